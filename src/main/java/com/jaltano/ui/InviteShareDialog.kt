/*
 * Builds a full-width share sheet pinned to the bottom of the screen from a layout resource, and
 * turns each share-row tap into a dismiss followed by an optional callback that the caller
 * supplies. All wiring happens in the init block, so the views exist and their listeners are
 * attached as soon as the dialog is constructed. Callers assign the public callback properties
 * afterwards. A null callback makes a tap only close the sheet. Which of two share rows is visible
 * depends on whether one package is installed on the device.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import one.big.R.id as ViewIds
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import one.big.R

class InviteShareDialog(context: Context) : Dialog(context, R.style.PXNFormDialogTheme) {

    init {
        setContentView(R.layout.view_one_invite)

        // If the window is null, the dialog keeps the size and position its theme gives it.
        window?.let {
            it.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.setGravity(Gravity.BOTTOM)
        }

        // Exactly one of the two rows is visible. The first shows when the package is installed
        // and the second otherwise, so the sheet never shows both.
        if (AppUtils.isAppInstalled(context, "com.tencent.mm")) {
            findViewById<LinearLayout>(ViewIds.wechatShareRow).visibility =
                View.VISIBLE
            findViewById<LinearLayout>(ViewIds.noWechatShareRow).visibility =
                View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.wechatShareRow).visibility =
                View.GONE
            findViewById<LinearLayout>(ViewIds.noWechatShareRow).visibility =
                View.VISIBLE
        }

        findViewById<LinearLayout>(ViewIds.shareWechat).setOnClickListener {
            onWechatClick(it)
        }
        findViewById<LinearLayout>(ViewIds.shareMoments).setOnClickListener {
            onMomentsClick(it)
        }
        findViewById<LinearLayout>(ViewIds.shareQq).setOnClickListener {
            onQqClick(it)
        }
        findViewById<LinearLayout>(ViewIds.shareQzone).setOnClickListener {
            onQzoneClick(it)
        }
        findViewById<LinearLayout>(ViewIds.shareSms).setOnClickListener {
            onSmsClick(it)
        }
        findViewById<LinearLayout>(ViewIds.shareEmail).setOnClickListener {
            onEmailClick(it)
        }
        findViewById<LinearLayout>(ViewIds.shareCopy).setOnClickListener {
            onCopyClick(it)
        }
        findViewById<LinearLayout>(ViewIds.shareMore).setOnClickListener {
            onMoreClick(it)
        }

        val btnCancel = findViewById<TextView>(ViewIds.btnCancel)

        // The cancel button gets a transparent fill, a 1 dp light-grey stroke and 2 dp rounded
        // corners. The dp values go through dpToPx so the outline scales with screen density.
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = dpToPx(2).toFloat()
        gradientDrawable.setStroke(dpToPx(1), Color.parseColor("#d9d9d9"))
        gradientDrawable.setColor(ColorStateList.valueOf(Color.TRANSPARENT))

        btnCancel.background = gradientDrawable

        btnCancel.setOnClickListener {
            onCancelClick(it)
        }
    }

    /**
     * The callback is read when the row is tapped, not at construction, so it can be assigned at
     * any time before the user taps. Each handler calls dismiss first and then the callback.
     */
    var onWechatCallback: (() -> Unit)? = null
    private fun onWechatClick(view: View) {
        dismiss()
        onWechatCallback?.invoke()
    }

    var onMomentsCallback: (() -> Unit)? = null
    private fun onMomentsClick(view: View) {
        dismiss()
        onMomentsCallback?.invoke()
    }

    var onQqCallback: (() -> Unit)? = null
    private fun onQqClick(view: View) {
        dismiss()
        onQqCallback?.invoke()
    }

    private fun onQzoneClick(view: View) {
        dismiss()
        onQqCallback?.invoke()
    }

    var onSmsCallback: (() -> Unit)? = null
    private fun onSmsClick(view: View) {
        dismiss()
        onSmsCallback?.invoke()
    }

    private fun onEmailClick(view: View) {
        dismiss()
        onSmsCallback?.invoke()
    }

    var onCopyCallback: (() -> Unit)? = null
    private fun onCopyClick(view: View) {
        dismiss()
        onCopyCallback?.invoke()
    }

    private fun onMoreClick(view: View) {
        dismiss()
        onCopyCallback?.invoke()
    }

    /**
     * Cancel only closes the sheet and invokes none of the callbacks.
     */
    private fun onCancelClick(view: View) {
        dismiss()
    }

}
