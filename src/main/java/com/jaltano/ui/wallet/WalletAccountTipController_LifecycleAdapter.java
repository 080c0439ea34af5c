/*
 * Runs the controller's onFragmentCreate on ON_CREATE and onFragmentDestroy on ON_DESTROY, pairing
 * its setup and teardown with the owner's lifetime. Other events do nothing.
 */
package com.jaltano.ui.wallet;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class WalletAccountTipController_LifecycleAdapter implements GeneratedAdapter {
    final WalletAccountTipController controller;

    WalletAccountTipController_LifecycleAdapter(WalletAccountTipController receiver) {
      this.controller = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean importantOnly, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;
      // Only the pass with importantOnly false does any work here.
      if (importantOnly) {
        return;
      }
      if (event == Lifecycle.Event.ON_CREATE) {
        // approveCall refuses a method already run with this call type in the same dispatch. A
        // null logger lets every matching event through.
        if (!hasLogger || logger.approveCall("onFragmentCreate", 1)) {
          controller.onFragmentCreate();
        }
        return;
      }
      if (event == Lifecycle.Event.ON_DESTROY) {
        if (!hasLogger || logger.approveCall("onFragmentDestroy", 1)) {
          controller.onFragmentDestroy();
        }
        return;
      }
    }
}
