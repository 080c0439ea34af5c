/*
 * Shares a bitmap to WeChat as an image message with a 200 by 200 PNG thumbnail, sending to a chat
 * when scene is 0 and to the timeline for any other value.
 */
package com.jaltano.util

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import one.big.R
import java.io.ByteArrayOutputStream

class WeChatShareHelper {
    companion object {
        @JvmStatic
        fun shareImage(context: Context, appId: String, bitmap: Bitmap?, scene: Int): Boolean {
            // False means nothing was sent; a missing WeChat app also shows a toast.
            if (bitmap == null) {
                return false
            }

            val api = WXAPIFactory.createWXAPI(context, appId)
            if (!api.isWXAppInstalled) {
                val toast = Toast.makeText(context, R.string.no_wx, Toast.LENGTH_SHORT)
                toast.show()
                return false
            }

            val image = WXImageObject(bitmap)

            val msg = WXMediaMessage()
            msg.mediaObject = image

            val thumbBmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true)
            // The caller's bitmap is recycled only after the thumbnail is scaled from it, and must
            // not be used after this call.
            bitmap.recycle()
            val outputStream = ByteArrayOutputStream()
            thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            msg.thumbData = outputStream.toByteArray()
            val req = SendMessageToWX.Req()
            req.transaction = "webpage"
            req.message = msg
            req.scene = if (scene == 0) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
            api.sendReq(req)

            // True only means the request was handed to sendReq; its own result is ignored.
            return true
        }
    }
}
