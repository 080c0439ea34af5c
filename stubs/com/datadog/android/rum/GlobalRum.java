// Stand-in for the Datadog Android SDK 1.x (com.datadoghq:dd-sdk-android), which no registry
// serves: initialisation, user info, RUM monitor and the OkHttp hooks, recording what the app
// hands it in memory (nothing is sent anywhere).
package com.datadog.android.rum;

public final class GlobalRum {
    private static RumMonitor monitor;

    private GlobalRum() {
    }

    public static synchronized boolean registerIfAbsent(RumMonitor rumMonitor) {
        if (monitor != null) {
            return false;
        }
        monitor = rumMonitor;
        return true;
    }

    public static synchronized RumMonitor get() {
        return monitor;
    }
}
