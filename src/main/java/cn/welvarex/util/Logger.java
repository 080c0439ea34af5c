/*
 * Debug-level logging under the detector's tag, silent until enabled is set to true.
 */
package cn.welvarex.util;

import android.util.Log;

public class Logger {

    public static boolean enabled = false;

    public static void logMessage(String msg) {
        logWithTag("LFCardDetector", msg);
    }

    public static void logWithTag(String tag, String msg) {
        if(enabled) Log.d(tag, msg);
    }


}
