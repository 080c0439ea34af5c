/*
 * Stand-in for the Tingyun APM agent (com.networkbench.agent.impl), which no registry serves:
 * the agent only measures the app, so these hooks record nothing and hand the work to the
 * platform / library call they wrap.
 */
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

public final class NBSActionInstrumentation {
    private NBSActionInstrumentation() {
    }

    public static void onClickEventEnter(View view, Object listener) {
    }

    public static void onClickEventExit() {
    }

    public static void onItemClickEnter(View view, int position, Object listener) {
    }

    public static void onItemClickExit() {
    }

    public static void onPageSelectedEnter(int position, Object listener) {
    }

    public static void onPageSelectedExit() {
    }
}
