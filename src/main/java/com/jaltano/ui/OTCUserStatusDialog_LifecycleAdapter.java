/*
 * Forwards lifecycle events to the dialog, calling requestRefreshView on each ON_RESUME; no other
 * event has any effect.
 */
package com.jaltano.ui;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class OTCUserStatusDialog_LifecycleAdapter implements GeneratedAdapter {
    final OTCUserStatusDialog dialog;

    OTCUserStatusDialog_LifecycleAdapter(OTCUserStatusDialog receiver) {
      this.dialog = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean importantOnly, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;
      // A pass limited to important calls finds nothing to do, because nothing here is routed
      // through it.
      if (importantOnly) {
        return;
      }
      if (event == Lifecycle.Event.ON_RESUME) {
        // The logger, when present, lets a given method name run once per dispatch. A null logger
        // skips that check.
        if (!hasLogger || logger.approveCall("requestRefreshView", 1)) {
          dialog.requestRefreshView();
        }
        return;
      }
    }
}
