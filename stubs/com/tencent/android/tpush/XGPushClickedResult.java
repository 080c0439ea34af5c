// Stand-in for Tencent XG push (com.tencent.android.tpush), which no registry serves: a local
// push client that registers the device with a generated token and keeps accounts and tags on the
// device, so the app's push code runs without the vendor service.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final int notificationActionType;
    private final String customContent;

    public XGPushClickedResult(int notificationActionType, String customContent) {
        this.notificationActionType = notificationActionType;
        this.customContent = customContent;
    }

    public int getNotificationActionType() {
        return notificationActionType;
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult{actionType=" + notificationActionType + ", customContent=" + customContent + "}";
    }
}
