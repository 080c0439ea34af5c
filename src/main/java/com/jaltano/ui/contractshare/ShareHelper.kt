/*
 * Sends a captured bitmap out of the app. Two of the calls differ only in the last integer passed
 * to WeChatShareHelper.shareImage, while the third writes the bitmap to a cache file and offers it
 * through the system chooser.
 */
package com.jaltano.ui.contractshare

import android.content.Intent
import android.graphics.Bitmap

import com.jaltano.activity.BaseActivity
import com.jaltano.util.WeChatShareHelper
import com.jaltano.util.getUriForFile
import com.jaltano.util.getWechatAppId
import com.jaltano.util.saveBitmapToCache

class ShareHelper {
    companion object {
        fun shareToSession(act: BaseActivity, bitmap: Bitmap) {
            WeChatShareHelper.shareImage(act, getWechatAppId(), bitmap, 0)
        }

        fun shareToTimeline(act: BaseActivity, bitmap: Bitmap) {
            WeChatShareHelper.shareImage(act, getWechatAppId(), bitmap, 1)
        }

        fun shareBySystem(act: BaseActivity, bitmap: Bitmap) {
            // The intent is built inside the callback, so it waits until the cache file exists.
            // The read-URI flag lets the receiving app open the file's content URI, and if no
            // activity resolves the chooser, nothing is started.
            bitmap.saveBitmapToCache(act) { file ->
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, file.getUriForFile(act))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val chooserIntent = Intent.createChooser(shareIntent, null)

                if (chooserIntent.resolveActivity(act.packageManager) != null) {
                    act.startActivity(chooserIntent)
                }
            }
        }
    }
}
