// Stand-in for the Datadog Android SDK 1.x (com.datadoghq:dd-sdk-android), which no registry
// serves: initialisation, user info, RUM monitor and the OkHttp hooks, recording what the app
// hands it in memory (nothing is sent anywhere).
package com.datadog.android;

import android.content.Context;

import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.core.configuration.Credentials;
import com.datadog.android.privacy.TrackingConsent;

public final class Datadog {
    private static volatile boolean initialized;
    private static Credentials credentials;
    private static Configuration configuration;
    private static TrackingConsent consent;
    private static String userId;
    private static String userName;

    private Datadog() {
    }

    public static void initialize(Context context, Credentials credentials, Configuration configuration, TrackingConsent consent) {
        Datadog.credentials = credentials;
        Datadog.configuration = configuration;
        Datadog.consent = consent;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setUserInfo(String id, String name) {
        userId = id;
        userName = name;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getUserName() {
        return userName;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }
}
