/*
 * Stand-in for the Tingyun APM agent (com.networkbench.agent.impl), which no registry serves:
 * the agent only measures the app, so these hooks record nothing and hand the work to the
 * platform / library call they wrap.
 */
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONArray;
import org.json.JSONException;

public final class NBSJSONArrayInstrumentation {
    private NBSJSONArrayInstrumentation() {
    }

    public static String toString(JSONArray array) {
        return array.toString();
    }

    public static JSONArray init(String json) throws JSONException {
        return new JSONArray(json);
    }
}
