// Stand-in for the Datadog Android SDK 1.x (com.datadoghq:dd-sdk-android), which no registry
// serves: initialisation, user info, RUM monitor and the OkHttp hooks, recording what the app
// hands it in memory (nothing is sent anywhere).
package com.datadog.android;

import okhttp3.Call;
import okhttp3.EventListener;

/** OkHttp event listener; the SDK would time each call, here the base no-op listener does. */
public class DatadogEventListener extends EventListener {

    public static class Factory implements EventListener.Factory {
        @Override
        public EventListener create(Call call) {
            return new DatadogEventListener();
        }
    }
}
