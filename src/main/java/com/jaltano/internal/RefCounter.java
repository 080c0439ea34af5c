/*
 * Counts references per string key so a caller can tell when the last holder of a key lets go:
 * retain increments the count, and release decrements it and reports the key once its count
 * reaches zero.
 */
package com.jaltano.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide counters keyed by name. The same name always returns the same instance, which is
 * never removed from instances.
 */
public class RefCounter {

    private static HashMap<String, RefCounter> instances = new HashMap<>();

    private HashMap<String, Integer> counts = new HashMap<>();

    private RefCounter() { }

    /**
     * An absent key starts at one, so retaining "a" twice stores 2.
     */
    public synchronized void retain(String key) {
        Integer count = counts.get(key);
        if (count == null) {
            counts.put(key, 1);
        } else {
            counts.put(key, (count + 1));
        }
    }

    public synchronized void retainAll(String... keys) {
        for (String key : keys) {
            retain(key);
        }
    }

    // Returns the key once no references remain, otherwise null.
    public synchronized String release(String key) {
        Integer count = counts.get(key);
        // A key that was never retained, or was already fully released, is reported as released at
        // once.
        if (count == null) {
            return key;
        } else if (count == 1) {
            counts.remove(key);
            return key;
        } else {
            counts.put(key, count - 1);
            return null;
        }
    }

    /**
     * With counts a=1 and b=2, releaseAll("a", "b") returns [a] and leaves b at 1.
     */
    public synchronized List<String> releaseAll(String... keys) {
        List<String> released = new ArrayList<>();
        for (String key : keys) {
            String rel = release(key);
            if (rel != null) {
                released.add(rel);
            }
        }
        return released;
    }

    /**
     * Locks on the class, which is separate from each instance's own lock used by the counting
     * methods.
     */
    public static synchronized RefCounter getInstance(String name){
        RefCounter counter = instances.get(name);
        if (counter == null) {
            counter = new RefCounter();
            instances.put(name, counter);
        }
        return counter;
    }
}
