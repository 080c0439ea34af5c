// Stand-in for Tencent XG push (com.tencent.android.tpush), which no registry serves: a local
// push client that registers the device with a generated token and keeps accounts and tags on the
// device, so the app's push code runs without the vendor service.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push client's broadcasts and hands them to the callbacks. A notification click
 * arrives as action "com.tencent.android.tpush.action.FEEDBACK" with extras "action_type" and
 * "custom_content"; a text message as "com.tencent.android.tpush.action.PUSH_MESSAGE" with
 * "title" and "content".
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_FEEDBACK.equals(action)) {
            XGPushClickedResult result = new XGPushClickedResult(
                    intent.getIntExtra("action_type", 0), intent.getStringExtra("custom_content"));
            if (intent.getBooleanExtra("showed", false)) {
                onNotificationShowedResult(context, new XGPushShowedResult(result.getCustomContent()));
            } else {
                onNotificationClickedResult(context, result);
            }
        } else if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult result);

    public void onSetAccountResult(Context context, int errorCode, String account) {
    }

    public void onDeleteAccountResult(Context context, int errorCode, String account) {
    }

    public void onSetAttributeResult(Context context, int errorCode, String attribute) {
    }

    public void onDeleteAttributeResult(Context context, int errorCode, String attribute) {
    }

    public void onQueryTagsResult(Context context, int errorCode, String data, String operateName) {
    }
}
