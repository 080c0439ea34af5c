/*
 * Stand-in for the Tingyun APM agent (com.networkbench.agent.impl), which no registry serves:
 * the agent only measures the app, so these hooks record nothing and hand the work to the
 * platform / library call they wrap.
 */
package com.networkbench.agent.impl;

import android.content.Context;

public final class NBSAppAgent {
    private static volatile String userIdentifier;
    private static volatile String licenseKey;
    private static volatile String redirectHost;
    private static volatile boolean started;

    private NBSAppAgent() {
    }

    /** Starts configuring the agent; the key is kept, nothing is sent anywhere. */
    public static NBSAppAgent setLicenseKey(String key) {
        licenseKey = key;
        return new NBSAppAgent();
    }

    public NBSAppAgent setRedirectHost(String host) {
        redirectHost = host;
        return this;
    }

    public NBSAppAgent withLocationServiceEnabled(boolean enabled) {
        return this;
    }

    public void startInApplication(Context context) {
        started = true;
    }

    public static void setUserIdentifier(String id) {
        userIdentifier = id;
    }

    public static String getUserIdentifier() {
        return userIdentifier;
    }

    public static boolean isStarted() {
        return started;
    }
}
