/*
 * Shows a bottom-anchored sheet that lists complaint reasons, with one tappable centered row per
 * reason, thin dividers between rows and a cancel button. The caller passes the reasons to the
 * constructor and should set onReasonSelected before the dialog is shown. Tapping a row hands that
 * reason's content and id to the callback and then dismisses the dialog. All rows are built in
 * onCreate after the content view is set, because they are appended to the reasonLayout container
 * of the inflated layout.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.jaltano.otc.IOTCComplainReason
import one.big.R.id as ViewIds
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import one.big.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class ComplainReasonDialog(context: Context, val reasons: List<IOTCComplainReason>) : Dialog(context, R.style.PXNFormDialogTheme) {
    /**
     * Optional callback. When it is null, tapping a row still dismisses the dialog but reports
     * nothing.
     */
    var onReasonSelected: ((reason: String, id: Int) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated without a parent, so its size comes from the window attributes
        // set below. It gets a drawn rounded background instead of a flat colour.
        val layoutView = layoutInflater.inflate(R.layout.view_complain_reason_dialog, null, false)
        val background = GradientDrawable()
        val layoutDialogColor = AppUtils.resolveThemeColor(layoutView.context, R.attr.b1_background)
        background.setColor(ColorStateList.valueOf(layoutDialogColor))
        val radius = dpToPx(6).toFloat()
        // Only the top corners are rounded
        val radii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        // cornerRadii takes an x/y pair per corner in the order top-left, top-right, bottom-right,
        // bottom-left, so eight values are needed.
        background.cornerRadii = radii
        layoutView.background = background
        setContentView(layoutView)
        // A full-width, content-height window pinned to the bottom edge gives the sheet layout.
        // The block is skipped if the dialog has no window.
        window?.apply {
            setGravity(Gravity.BOTTOM)
            val params = attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = params
        }
        // For n reasons this adds n rows and n-1 dividers. For example, three reasons give row,
        // divider, row, divider, row. An empty list leaves only the cancel button.
        reasons.forEachIndexed { index, reason: IOTCComplainReason ->
            val reasonRootLayout = findViewById<LinearLayout>(ViewIds.reasonLayout)

            val itemTitle = AppCompatTextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                includeFontPadding = false
                textSize = 14f
                textColor = AppUtils.resolveThemeColor(context, R.attr.b1_text_white_or_black)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(0, dpToPx(20), 0, dpToPx(20))
                text = reason.content
                setOnClickListener {
                    // The callback runs before dismiss, so it fires while the dialog is still
                    // showing.
                    onReasonSelected?.invoke(reason.content, reason.id)
                    dismiss()
                }
            }
            reasonRootLayout.addView(itemTitle)

            // Skips the divider after the last row, whose index is reasons.size - 1.
            if (index < reasons.size - 1) {
                val divider = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1))
                    backgroundColor = AppUtils.resolveThemeColor(context, R.attr.b1_ve_tab_bottom_auxiliary_line)
                }
                reasonRootLayout.addView(divider)
            }
        }

        findViewById<TextView>(ViewIds.cancelTv).setOnClickListener {
            this.dismiss()
        }
    }
}
