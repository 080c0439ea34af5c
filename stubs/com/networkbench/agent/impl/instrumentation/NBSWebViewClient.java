/*
 * Stand-in for the Tingyun APM agent (com.networkbench.agent.impl), which no registry serves:
 * the agent only measures the app, so these hooks record nothing and hand the work to the
 * platform / library call they wrap.
 */
package com.networkbench.agent.impl.instrumentation;

import android.webkit.WebViewClient;

/** The agent's WebViewClient base class; it adds nothing to the platform client here. */
public class NBSWebViewClient extends WebViewClient {
}
