// Stand-in for the Datadog Android SDK 1.x (com.datadoghq:dd-sdk-android), which no registry
// serves: initialisation, user info, RUM monitor and the OkHttp hooks, recording what the app
// hands it in memory (nothing is sent anywhere).
package com.datadog.android.rum;

public class RumMonitor {
    public final float sampleRate;

    RumMonitor(float sampleRate) {
        this.sampleRate = sampleRate;
    }

    public static class Builder {
        private float sampleRate = 100f;

        public Builder sampleRumSessions(float rate) {
            sampleRate = rate;
            return this;
        }

        public RumMonitor build() {
            return new RumMonitor(sampleRate);
        }
    }
}
