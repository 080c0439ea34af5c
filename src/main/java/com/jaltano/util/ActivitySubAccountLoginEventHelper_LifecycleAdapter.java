/*
 * Calls the helper's onActivityDestroy when its lifecycle owner reaches ON_DESTROY; every other
 * event is ignored.
 */
package com.jaltano.util;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ActivitySubAccountLoginEventHelper_LifecycleAdapter implements GeneratedAdapter {
    final ActivitySubAccountLoginEventHelper helper;

    ActivitySubAccountLoginEventHelper_LifecycleAdapter(ActivitySubAccountLoginEventHelper receiver) {
      this.helper = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean importantOnly, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;
      // Only the pass with importantOnly false does any work in this adapter.
      if (importantOnly) {
        return;
      }
      if (event == Lifecycle.Event.ON_DESTROY) {
        // The logger, when present, approves onActivityDestroy once per dispatch. With no logger
        // the call is made directly.
        if (!hasLogger || logger.approveCall("onActivityDestroy", 1)) {
          helper.onActivityDestroy();
        }
        return;
      }
    }
}
