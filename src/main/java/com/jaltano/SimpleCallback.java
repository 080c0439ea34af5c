/*
 * Single-method callback that reports only that some work has finished.
 */
package com.jaltano;

public interface SimpleCallback {
    void onFinish();
}
