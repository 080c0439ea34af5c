/*
 * Shows a full-width dialog with a rounded preview of the given bitmap. Its buttons pass the
 * bitmap to ShareHelper's session, timeline or system share calls, or save it to the gallery.
 * Every action, including cancel, dismisses the dialog afterwards.
 */
package com.jaltano.ui.contractshare

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.util.loadRoundedBitmap
import com.jaltano.util.saveImageToGallery
import com.jaltano.view.RTextView

import one.big.R

/**
 * 分享截图选择对话框。
 */
class ShareScreenshotDialog(val act: BaseActivity, private val bitmap: Bitmap) :
    Dialog(act, R.style.PXNFormDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutInflater.inflate(R.layout.dialog_share_screenshot, null, false))
        // The window is resized after setContentView so the dialog spans the screen width and
        // wraps its content height.
        window!!.attributes = window!!.attributes.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        // The preview and every button use the same bitmap, so it has to stay unrecycled while the
        // dialog is open.
        loadRoundedBitmap(act, findViewById<ImageView>(ViewIds.screenshotImage), bitmap)
        findViewById<RTextView>(ViewIds.shareWechat).setOnClickListener(this::onShareWechatClick)
        findViewById<RTextView>(ViewIds.shareMoments).setOnClickListener(this::onShareMomentsClick)
        findViewById<RTextView>(ViewIds.saveImage).setOnClickListener(this::onSaveClick)
        findViewById<RTextView>(ViewIds.shareOther).setOnClickListener(this::onShareOtherClick)
        findViewById<TextView>(ViewIds.cancel).setOnClickListener(this::onCloseClick)
    }

    /**
     * Sharing runs before dismiss and uses the activity, not the dialog, as its context.
     */
    private fun onShareWechatClick(view: View) {
        ShareHelper.shareToSession(act, bitmap)
        dismiss()
    }

    private fun onShareMomentsClick(view: View) {
        ShareHelper.shareToTimeline(act, bitmap)
        dismiss()
    }

    private fun onSaveClick(view: View) {
        bitmap.saveImageToGallery(act)
        dismiss()
    }

    private fun onShareOtherClick(view: View) {
        ShareHelper.shareBySystem(act, bitmap)
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onDismissRecycleBitmap(di: DialogInterface) {
        bitmap.takeIf { !it.isRecycled }?.recycle()
    }

}
