// Stand-in for the Datadog Android SDK 1.x (com.datadoghq:dd-sdk-android), which no registry
// serves: initialisation, user info, RUM monitor and the OkHttp hooks, recording what the app
// hands it in memory (nothing is sent anywhere).
package com.datadog.android.core.configuration;

public final class Credentials {
    public final String clientToken;
    public final String envName;
    public final String variant;
    public final String rumApplicationId;

    public Credentials(String clientToken, String envName, String variant, String rumApplicationId) {
        this.clientToken = clientToken;
        this.envName = envName;
        this.variant = variant;
        this.rumApplicationId = rumApplicationId;
    }
}
