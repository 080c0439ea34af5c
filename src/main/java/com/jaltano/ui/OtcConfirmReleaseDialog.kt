/*
 * Asks the user to confirm through a dialog on a white panel with rounded corners, where confirm
 * stays disabled until the agreement box is checked. onAgreeChecked switches the confirm button
 * between a shared flat disabled background and a theme-dependent enabled drawable, and sets its
 * enabled flag to match. Confirm calls the optional onConfirm and closes the dialog, while cancel
 * only closes it.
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

class OtcConfirmReleaseDialog(
    context: Context,
    val onConfirm: (() -> Unit)?
) : Dialog(context, R.style.PXNFormDialogTheme) {

    /**
     * One instance per dialog, resolved from b1_16blue through the dialog's context with 3dp
     * corners, and reused every time confirm is disabled.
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
        // The root is inflated without a parent and given its white 6dp rounded background before
        // being set as content.
        val view = layoutInflater.inflate(R.layout.view_otc_confirm_release, null, false)
        val drawable = GradientDrawable()
        val colorStateList = ColorStateList.valueOf(Color.WHITE)
        drawable.setColor(colorStateList)
        drawable.setCornerRadius(dpToPx(6).toFloat())
        view.background = drawable
        setContentView(view)

        // Confirm stays disabled until the agreement box is checked
        findViewById<TextView>(R.id.confirm_btn).apply {
            background = disabledBackground
            // The click listener is attached now but cannot fire while isEnabled is false.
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
        // onConfirm runs while the dialog is still showing, and dismiss follows; a null callback
        // only closes the dialog.
        onConfirm?.invoke()
        dismiss()
    }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    private fun onAgreeChecked(button: CompoundButton, checked: Boolean) {
        if (checked) {
            findViewById<TextView>(R.id.confirm_btn).apply {
                // Read again on every check: LIGHT gives the light drawable, and every other theme
                // mode gives the default one.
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
                // Unchecking reverts confirm to the disabled drawable and state.
                background = disabledBackground
                isEnabled = false
            }
        }
    }
}
