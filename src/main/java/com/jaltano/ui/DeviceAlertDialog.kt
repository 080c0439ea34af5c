/*
 * Shows an alert with a title and an optional message on a white card with 8dp rounded corners; a
 * touch outside does not close it, so only the close icon or the back key end it.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jaltano.util.dpToPx
import one.big.R

class DeviceAlertDialog(context: Context, private val title: String, private val message: String?) : Dialog(
    context,
    R.style.PXNFormDialogTheme
) {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(
            layoutInflater.inflate(R.layout.view_device_alert_dialog, null, false).apply {
                // The rounded background is set on the inflated root in code, replacing any
                // background the layout gives it.
                background = GradientDrawable().apply {
                    setColor(ColorStateList.valueOf(Color.WHITE))
                    cornerRadius = dpToPx(8).toFloat()
                }
            })
        setCanceledOnTouchOutside(false)

        findViewById<ImageView>(one.big.R.id.closeIv).setOnClickListener(::onCloseClick)

        findViewById<TextView>(one.big.R.id.alertTitleTv).text = title
        findViewById<TextView>(one.big.R.id.alertMessageTv).text = message
    }

    private fun onCloseClick(view: View) {
        // Uses cancel() rather than dismiss(), so a cancel listener set by the caller also runs.
        cancel()
    }
}
