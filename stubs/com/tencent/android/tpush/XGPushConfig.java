// Stand-in for Tencent XG push (com.tencent.android.tpush), which no registry serves: a local
// push client that registers the device with a generated token and keeps accounts and tags on the
// device, so the app's push code runs without the vendor service.
package com.tencent.android.tpush;

import android.content.Context;

/** Push client settings; kept in memory for this process. */
public class XGPushConfig {
    public static String notificationChannelID;
    public static String notificationChannelName;

    static long accessId;
    static String accessKey;
    static boolean debug;
    static boolean showInMsg;
    static boolean pullUpOtherApp;

    public static void setAccessId(Context context, long id) {
        accessId = id;
    }

    public static void setAccessKey(Context context, String key) {
        accessKey = key;
    }

    public static void enableDebug(Context context, boolean enabled) {
        debug = enabled;
    }

    public static void enableShowInMsg(Context context, boolean enabled) {
        showInMsg = enabled;
    }

    public static void enablePullUpOtherApp(Context context, boolean enabled) {
        pullUpOtherApp = enabled;
    }
}
