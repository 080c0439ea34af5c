/*
 * Stand-in for the Tingyun APM agent (com.networkbench.agent.impl), which no registry serves:
 * the agent only measures the app, so these hooks record nothing and hand the work to the
 * platform / library call they wrap.
 */
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public final class NBSJSONObjectInstrumentation {
    private NBSJSONObjectInstrumentation() {
    }

    public static String toString(JSONObject object) {
        return object.toString();
    }

    public static String toString(JSONObject object, int indentSpaces) throws JSONException {
        return object.toString(indentSpaces);
    }

    public static JSONObject init(String json) throws JSONException {
        return new JSONObject(json);
    }
}
