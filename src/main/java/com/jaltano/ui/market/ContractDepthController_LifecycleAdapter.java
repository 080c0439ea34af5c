/*
 * Keeps the controller in step with its owner's started state by calling onStart on ON_START and
 * onStop on ON_STOP. Each event runs at most one branch, and any other event does nothing.
 */
package com.jaltano.ui.market;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ContractDepthController_LifecycleAdapter implements GeneratedAdapter {
    final ContractDepthController controller;

    ContractDepthController_LifecycleAdapter(ContractDepthController receiver) {
      this.controller = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean importantOnly, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;
      // Only the pass with importantOnly false does any work in this adapter.
      if (importantOnly) {
        return;
      }
      if (event == Lifecycle.Event.ON_START) {
        // approveCall refuses a name and call type it has already recorded in this dispatch.
        // Without a logger the method runs unconditionally.
        if (!hasLogger || logger.approveCall("onStart", 1)) {
          controller.onStart();
        }
        return;
      }
      if (event == Lifecycle.Event.ON_STOP) {
        if (!hasLogger || logger.approveCall("onStop", 1)) {
          controller.onStop();
        }
        return;
      }
    }
}
