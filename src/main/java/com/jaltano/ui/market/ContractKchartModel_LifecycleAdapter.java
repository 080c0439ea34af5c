/*
 * Calls the model's onStop when its lifecycle owner reaches ON_STOP; no other event reaches the
 * model.
 */
package com.jaltano.ui.market;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ContractKchartModel_LifecycleAdapter implements GeneratedAdapter {
    final ContractKchartModel model;

    ContractKchartModel_LifecycleAdapter(ContractKchartModel receiver) {
      this.model = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean importantOnly, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;
      // Only the pass with importantOnly false does any work here.
      if (importantOnly) {
        return;
      }
      if (event == Lifecycle.Event.ON_STOP) {
        // The logger, if present, lets onStop run once per dispatch. A null logger skips that
        // check.
        if (!hasLogger || logger.approveCall("onStop", 1)) {
          model.onStop();
        }
        return;
      }
    }
}
