package cn.welvarex.liveness.util;

import android.util.Log;

/** Log of the liveness screens; off unless enabled. */
public final class Logger {
    public static boolean enabled = false;

    private Logger() {
    }

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (enabled) Log.w(tag, msg, tr);
    }
}
