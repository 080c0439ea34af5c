/*
 * Stand-in for the Tingyun APM agent (com.networkbench.agent.impl), which no registry serves:
 * the agent only measures the app, so these hooks record nothing and hand the work to the
 * platform / library call they wrap.
 */
package com.networkbench.agent.impl.instrumentation;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class NBSWebChromeClient extends WebChromeClient {
    /** Called from onProgressChanged; the agent would inject its page monitor script here. */
    public static void initJSMonitor(WebView view, int newProgress) {
    }
}
