/*
 * Stand-in for the Tingyun APM agent (com.networkbench.agent.impl), which no registry serves:
 * the agent only measures the app, so these hooks record nothing and hand the work to the
 * platform / library call they wrap.
 */
package com.networkbench.agent.impl.background;

public final class NBSApplicationStateMonitor {
    private static final NBSApplicationStateMonitor INSTANCE = new NBSApplicationStateMonitor();
    private int startedActivities;

    private NBSApplicationStateMonitor() {
    }

    public static NBSApplicationStateMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void activityStarted(String activityName) {
        startedActivities++;
    }

    public synchronized void activityStopped(String activityName) {
        if (startedActivities > 0) startedActivities--;
    }

    /** True while some activity is started (the app is in the foreground). */
    public synchronized boolean isForeground() {
        return startedActivities > 0;
    }
}
