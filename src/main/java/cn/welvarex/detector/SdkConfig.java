/*
 * Process-wide SDK settings stored by init; CardDetector needs appId and appSecret non-empty, and
 * ExtraDataBuilder reads appContext.
 */
package cn.welvarex.detector;

import android.content.Context;

public class SdkConfig {
    public static String sdkVersion = "6.2.1";

    public static String appId;
    public static String appSecret;

    public static Context appContext = null;

    public static void init(Context context, String appId, String appSecret) {
        SdkConfig.appContext = context;
        SdkConfig.appId = appId;
        SdkConfig.appSecret = appSecret;
    }
}
