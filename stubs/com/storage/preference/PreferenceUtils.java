/*
 * Stand-in for com.storage.preference.PreferenceUtils, a small key-value store no registry serves: the code uses it
 * exactly like Hawk (static get(key, default) / put(key, value)), so it delegates to Hawk, which
 * the app initialises at start.
 */
package com.storage.preference;

import com.orhanobut.hawk.Hawk;

public final class PreferenceUtils {
    private PreferenceUtils() {
    }

    public static <T> boolean put(String key, T value) {
        return Hawk.put(key, value);
    }

    public static <T> T get(String key) {
        return Hawk.get(key);
    }

    public static <T> T get(String key, T defaultValue) {
        return Hawk.get(key, defaultValue);
    }

    public static boolean contains(String key) {
        return Hawk.contains(key);
    }

    public static boolean delete(String key) {
        return Hawk.delete(key);
    }
}
