/*
 * Stand-in for the Tingyun APM agent (com.networkbench.agent.impl), which no registry serves:
 * the agent only measures the app, so these hooks record nothing and hand the work to the
 * platform / library call they wrap.
 */
package com.networkbench.agent.impl.instrumentation;

import android.view.ViewGroup;

public final class NBSFragmentSession {
    private static final NBSFragmentSession INSTANCE = new NBSFragmentSession();

    private NBSFragmentSession() {
    }

    public static NBSFragmentSession getInstance() {
        return INSTANCE;
    }

    public static void fragmentOnCreateBegin(String name) {
    }

    public static void fragmentOnCreateEnd(String name) {
    }

    public static void fragmentOnCreateViewBegin(String name, String superName, ViewGroup container) {
    }

    public static void fragmentOnCreateViewEnd(String name, String superName) {
    }

    public static void setUserVisibleHint(boolean isVisibleToUser, String name) {
    }

    public static void fragmentStartBegin(String name, String superName) {
    }

    public static void fragmentStartEnd(String name, String superName) {
    }

    public static void fragmentSessionResumeBegin(String name, String superName) {
    }

    public static void fragmentSessionResumeEnd(String name, String superName) {
    }

    public void fragmentSessionStarted(String name, String superName, Object fragment) {
    }

    public void fragmentSessionPause(String name, Object fragment) {
    }

    public void fragmentSessionStopped(String name, Object fragment) {
    }
}
