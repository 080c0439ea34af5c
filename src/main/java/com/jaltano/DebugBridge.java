/*
 * Checks by name whether com.jaltano.Debug exists and, if it does, calls its static init,
 * isKeepLogin and okLogEnabled methods by reflection. Each call looks up the class and method
 * again and swallows any reflective or thrown error, so callers never see an exception. The two
 * flag queries fall back to false.
 */
package com.jaltano;

import java.lang.reflect.Method;

/**
 * Calls into the optional com.jaltano.Debug class when it is present.
 */
public class DebugBridge {

    /**
     * Checked once when the class loads; if com.jaltano.Debug is absent, every method returns at
     * once.
     */
    private static boolean debugAvailable = true;

    static {
        try {
            Class.forName("com.jaltano.Debug");
        } catch (ClassNotFoundException e) {
            debugAvailable = false;
        }
    }

    /**
     * Looks up a static no-argument init; a missing method, an access error or an exception thrown
     * inside it is caught and ignored.
     */
    public static void invokeDebugInit() {
        if (!debugAvailable) {
            return;
        }

        try {
            Class<?> debugClass = Class.forName("com.jaltano.Debug");
            Method initMethod = debugClass.getDeclaredMethod("init");
            // The receiver is null because the method is expected to be static; if it is an
            // instance method, invoke throws and the catch absorbs it.
            initMethod.invoke(null);
        } catch (Exception ignored) {

        }
    }

    public static boolean isKeepLoginEnabled() {
        if (!debugAvailable) {
            return false;
        }

        try {
            Class<?> debugClass = Class.forName("com.jaltano.Debug");
            Method keepLoginMethod = debugClass.getDeclaredMethod("isKeepLogin");
            // The cast unboxes the returned Boolean; a null or non-boolean result throws, and the
            // method falls through to false.
            return (boolean) keepLoginMethod.invoke(null);
        } catch (Exception ignored) {

        }

        return false;
    }

    public static boolean isOkLogEnabled() {
        if (!debugAvailable) {
            return false;
        }

        try {
            Class<?> debugClass = Class.forName("com.jaltano.Debug");
            Method okLogMethod = debugClass.getDeclaredMethod("okLogEnabled");
            return (boolean) okLogMethod.invoke(null);
        } catch (Exception ignored) {

        }

        return false;
    }
}
