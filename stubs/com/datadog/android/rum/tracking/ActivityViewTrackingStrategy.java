// Stand-in for the Datadog Android SDK 1.x (com.datadoghq:dd-sdk-android), which no registry
// serves: initialisation, user info, RUM monitor and the OkHttp hooks, recording what the app
// hands it in memory (nothing is sent anywhere).
package com.datadog.android.rum.tracking;

public class ActivityViewTrackingStrategy {
    public final boolean trackExtras;

    public ActivityViewTrackingStrategy(boolean trackExtras) {
        this.trackExtras = trackExtras;
    }
}
