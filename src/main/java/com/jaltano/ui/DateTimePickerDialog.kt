/*
 * Shows a full-width dialog at the bottom of the screen with a date-and-time picker set to
 * currentDate and tinted for the light or dark theme. Confirm passes the picked date to callback
 * and closes the dialog only if it returns true, which lets the caller keep it open. The close
 * icon dismisses without calling back.
 */
package com.jaltano.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.jaltano.app.AppTheme
import org.jetbrains.anko.textResource
import one.big.R
import java.util.Date

class DateTimePickerDialog(
    private val activity: Activity,
    private val titleResId: Int,
    private val currentDate: Date,
    private val callback: (Date) -> Boolean
) : Dialog(activity, R.style.PXNFormDialogTheme) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_date_time_picker_layout)

        // Pins the window to the bottom edge at full screen width, with its height sized to the
        // content.
        window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            window.attributes = window.attributes.also { windowAttr ->
                windowAttr.width = WindowManager.LayoutParams.MATCH_PARENT
                windowAttr.height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }

        findViewById<TextView>(R.id.titleTv).let { titleTv ->
            titleTv.textResource = titleResId
        }

        findViewById<SingleDateAndTimePicker>(R.id.datePickerView).setDefaultDate(currentDate)
        // The selector band colour follows AppTheme.isLightTheme, read each time the dialog is
        // created.
        findViewById<SingleDateAndTimePicker>(R.id.datePickerView).setSelectorColor(
            if (AppTheme.isLightTheme)
                Color.parseColor("#FFF4F6F9")
            else
                Color.parseColor("#FF212C37")
        )



        findViewById<ImageView>(R.id.closeIv).setOnClickListener(::onCloseClick)
        findViewById<DittoTextView>(R.id.confirmBtn).setOnClickListener(::onConfirmClick)
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onConfirmClick(view: View) {
        val date = findViewById<SingleDateAndTimePicker>(R.id.datePickerView).date
        // A false result leaves the dialog showing, with the user's selection intact.
        if (callback(date)) {
            dismiss()
        }
    }
}
