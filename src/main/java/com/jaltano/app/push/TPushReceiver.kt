/*
 * Receives callbacks from the push service. Only notification clicks and displays do any work, and
 * both are logged. A clicked notification whose action type is 3 has its custom content handed to
 * PushRouterActivity, which starts the routing. All the other result and message callbacks are
 * empty, so their results are dropped.
 */
package com.jaltano.app.push

import android.content.Context
import com.jaltano.util.LogUtils
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage

class TPushReceiver : XGPushBaseReceiver() {
    private val tag: String = "TPushReceiver"

    override fun onRegisterResult(context: Context?, i: Int, xGPushRegisterResult: XGPushRegisterResult?) {
    }

    override fun onUnregisterResult(context: Context?, i: Int) {
    }

    override fun onSetTagResult(context: Context?, i: Int, s: String?) {
    }

    override fun onDeleteTagResult(context: Context?, i: Int, s: String?) {
    }

    override fun onSetAttributeResult(context: Context?, i: Int, s: String?) {
    }

    override fun onQueryTagsResult(context: Context?, i: Int, s: String?, s1: String?) {
    }

    override fun onDeleteAttributeResult(context: Context?, i: Int, s: String?) {
    }

    override fun onTextMessage(context: Context?, xGPushTextMessage: XGPushTextMessage?) {
    }

    override fun onNotificationClickedResult(context: Context?, xGPushClickedResult: XGPushClickedResult?) {
        LogUtils.logMessage(tag, "onNotificationClickedResult::: $xGPushClickedResult")
        // A null context or result stops handling after logging, because the launch below needs
        // both.
        if (context == null) return

        if (xGPushClickedResult == null) return

        val actionType: Int = xGPushClickedResult.getNotificationActionType()

        // Clicks with any other action type are logged only and never routed.
        if (actionType != 3) return
        // The custom content is passed on unparsed, and the receiver's own context is used to
        // start the activity.
        val data: String = xGPushClickedResult.getCustomContent()

        PushRouterActivity.launch(context, data)
    }

    override fun onNotificationShowedResult(context: Context?, xGPushShowedResult: XGPushShowedResult?) {
        // A displayed notification is only logged and routes nowhere.
        LogUtils.logMessage(tag, "onNotificationShowedResult::: $xGPushShowedResult")
    }

    override fun onSetAccountResult(context: Context?, i: Int, s: String?) {
    }

    override fun onDeleteAccountResult(context: Context?, i: Int, s: String?) {
    }
}
