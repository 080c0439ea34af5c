/*
 * Provides static logging helpers over android.util.Log; because the enable check returns a
 * constant false, every debug and warn call returns without writing anything.
 */
package com.jaltano.internal;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String message, Throwable t) {
        if (isEnabled()) {
            Log.d(tag, message, t);
        }
    }

    public static void warn(String tag, String message, Throwable t) {
        if (isEnabled()) {
            Log.w(tag, message, t);
        }
    }

    /**
     * The two-argument overloads forward a null Throwable.
     */
    public static void debug(String tag, String message) {
        debug(tag, message, null);
    }

    public static void warn(String tag, String message) {
        warn(tag, message, null);
    }

    // Logging is switched off.
    private static boolean isEnabled() {
        return false;
    }

}
