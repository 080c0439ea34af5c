/*
 * Stand-in for the Tingyun APM agent (com.networkbench.agent.impl), which no registry serves:
 * the agent only measures the app, so these hooks record nothing and hand the work to the
 * platform / library call they wrap.
 */
package com.networkbench.agent.impl.instrumentation;

public final class NBSAppInstrumentation {
    private NBSAppInstrumentation() {
    }

    public static void activityCreateBeginIns(String name) {
    }

    public static void activityCreateEndIns() {
    }

    public static void activityResumeBeginIns(String name) {
    }

    public static void activityResumeEndIns() {
    }

    public static void activityRestartBeginIns(String name) {
    }

    public static void activityRestartEndIns() {
    }

    public static void activityStartBeginIns(String name) {
    }

    public static void activityStartEndIns() {
    }
}
