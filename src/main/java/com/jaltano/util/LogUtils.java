/*
 * Provides a static logMessage entry point taking a key and a message; its body does nothing.
 */
package com.jaltano.util;

public class LogUtils {

  public static void logMessage(String key, String message) {
  }
}
