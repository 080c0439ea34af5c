/*
 * Builds a JSON string describing the request mode, the app package, the SDK version, the device
 * and the OS, and logs and returns it to the caller.
 */
package cn.welvarex.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.welvarex.detector.SdkConfig;

import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExtraDataBuilder {

    /**
     * Returns the text "null" when SdkConfig.init has stored no context, and a real null if the
     * package lookup throws.
     */
    private static synchronized String getBundleId() {
        if (SdkConfig.appContext == null) return "null";
        PackageManager pm = SdkConfig.appContext.getPackageManager();
        String bundleId = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(SdkConfig.appContext.getPackageName(), 0);
            bundleId = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bundleId;
    }

    private static String getOsVersion() {
        StringBuilder builder = new StringBuilder();
        builder.append("Android ").append(Build.VERSION.RELEASE);
        return builder.toString();
    }

    private static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static String getSdkVersion() {
        return SdkConfig.sdkVersion;
    }

    /**
     * isAuto passes through unchanged, isVertical becomes 1 or 0, and detectionType and platform
     * are fixed strings.
     */
    public static String buildExtraData(int isAuto, boolean isVertical) {
        Map map = new HashMap();
        map.put("isAuto", isAuto);
        map.put("isVertical", isVertical ? 1 : 0);
        map.put("bundleId", getBundleId());
        map.put("sdkVersion", getSdkVersion());
        map.put("deviceModel", getDeviceModel());
        map.put("osVersion", getOsVersion());
        map.put("detectionType", "OCR");
        map.put("platform", "Android");
        JSONObject json = new JSONObject(map);
        // Serialisation goes through the instrumentation helper for JSONObject.
        String extraData = (json instanceof JSONObject) ? NBSJSONObjectInstrumentation.toString((JSONObject) json) : json.toString();
        Logger.logMessage("extraData:" + extraData);
        return extraData;
    }
}
