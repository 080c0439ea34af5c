package com.jaltano.ui.market;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ContractKchartFullModel_LifecycleAdapter implements GeneratedAdapter {
    final ContractKchartFullModel model;

    ContractKchartFullModel_LifecycleAdapter(ContractKchartFullModel receiver) {
      this.model = receiver;
    }

    /**
     * ON_START calls onStart, ON_STOP calls onStop and ON_DESTROY calls onDess. Other events and
     * importantOnly passes are ignored. A logger, when given, blocks a repeat call within one
     * dispatch.
     */
    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean importantOnly, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;
      if (importantOnly) {
        return;
      }
      if (event == Lifecycle.Event.ON_START) {
        if (!hasLogger || logger.approveCall("onStart", 1)) {
          model.onStart();
        }
        return;
      }
      if (event == Lifecycle.Event.ON_STOP) {
        if (!hasLogger || logger.approveCall("onStop", 1)) {
          model.onStop();
        }
        return;
      }
      if (event == Lifecycle.Event.ON_DESTROY) {
        if (!hasLogger || logger.approveCall("onDess", 1)) {
          model.onDess();
        }
        return;
      }
    }
}
