/*
 * Shows a confirmation dialog on a white panel with rounded corners, where confirm starts disabled
 * with a flat themed background. Checking the agreement box enables confirm and gives it a
 * drawable chosen by the current app theme, and unchecking restores the disabled look. Confirm
 * runs the optional onConfirm and then dismisses, while cancel only dismisses.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.jaltano.app.AppTheme
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import one.big.R
import org.jetbrains.anko.backgroundResource

class OtcConfirmCancelDialog(
    context: Context,
    val onConfirm: (() -> Unit)?
) : Dialog(context, R.style.PXNFormDialogTheme) {

    /**
     * Built once per dialog from the theme attribute b1_16blue with 3dp corners, and put back on
     * the button each time the box is unchecked.
     */
    private val disabledBackground = GradientDrawable().apply {
        val stateList = ColorStateList.valueOf(
            AppUtils.resolveThemeColor(context, R.attr.b1_16blue),
        )
        setColor(stateList)
        setCornerRadius(dpToPx(3).toFloat())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The white 6dp rounded background goes on the inflated root before setContentView, so the
        // panel shows rounded corners.
        val view = layoutInflater.inflate(R.layout.view_otc_confirm_cancel, null, false)
        val drawable = GradientDrawable()
        val colorStateList = ColorStateList.valueOf(Color.WHITE)
        drawable.setColor(colorStateList)
        drawable.setCornerRadius(dpToPx(6).toFloat())
        view.background = drawable
        setContentView(view)

        // Confirm stays disabled until the agreement box is checked
        findViewById<TextView>(R.id.confirm_btn).apply {
            background = disabledBackground
            // A disabled button takes no clicks, so the listener set below only fires after the
            // box is checked.
            isEnabled = false
            setOnClickListener(::onConfirmClick)
        }
        findViewById<TextView>(R.id.cancel_btn).apply {
            setOnClickListener(::onCancelClick)
        }
        findViewById<CheckBox>(R.id.agree_cb).apply {
            setOnCheckedChangeListener(::onAgreeChecked)
        }
    }

    private fun onConfirmClick(v: View) {
        // The callback runs before dismiss; when onConfirm is null, confirm only closes the
        // dialog.
        onConfirm?.invoke()
        dismiss()
    }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    private fun onAgreeChecked(button: CompoundButton, checked: Boolean) {
        if (checked) {
            findViewById<TextView>(R.id.confirm_btn).apply {
                // The theme is read at each check, so a change made while the dialog is open shows
                // up on the next toggle; LIGHT picks the light drawable and any other mode picks
                // the default.
                val themeMode = AppTheme.getCurrentTheme()
                val drawable = if (themeMode == AppTheme.ThemeMode.LIGHT) {
                    R.drawable.bg_common_confirm_btn_light
                } else {
                    R.drawable.bg_common_confirm_btn
                }
                backgroundResource = drawable
                isEnabled = true
            }
        } else {
            findViewById<TextView>(R.id.confirm_btn).apply {
                // Unchecking puts back the shared disabled drawable and blocks clicks again.
                background = disabledBackground
                isEnabled = false
            }
        }
    }
}
