/*
 * Shows a confirmation dialog whose confirm button can only be pressed while the agreement
 * checkbox is checked. onCreate inflates the layout, puts in any non-blank texts from the
 * constructor, wires the two buttons and the checkbox, then stretches the window to full width.
 * onAgreeChanged keeps the confirm button's enabled and selected flags in step with the checkbox.
 * Confirm runs the optional onConfirm callback and closes the dialog, while cancel only closes it.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R

/**
 * footer becomes the cancel button's label and buttonText the confirm button's label; a null or
 * blank value keeps the text set in the layout.
 */
class MerchantsPublishDialog(
    context: Context,
    private val title: String? = null,
    private val subtitle: String? = null,
    private val body: String? = null,
    private val footer: String? = null,
    private val buttonText: String? = null,
    private var onConfirm: (() -> Unit)? = null
) :Dialog(context, R.style.PXNFormDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_merchants_publish)

        // Replaces the container's layout background with a rectangle drawable that has no color
        // set.
        findViewById<FrameLayout>(R.id.layout_fl).background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
        }

        // Only override the layout's texts when a value was given
        if (!title.isNullOrBlank()) {
            findViewById<TextView>(R.id.title).text = title
        }
        if (!subtitle.isNullOrBlank()) {
            findViewById<TextView>(R.id.subtitle).text = subtitle
        }
        if (!body.isNullOrBlank()) {
            findViewById<TextView>(R.id.body_tv).text = body
        }
        if (!footer.isNullOrBlank()) {
            findViewById<DittoTextView>(R.id.publish_cancel_btn).text = footer
        }
        if (!buttonText.isNullOrBlank()) {
            findViewById<DittoTextView>(R.id.publish_confirm_btn).text = buttonText
        }

        findViewById<DittoTextView>(R.id.publish_cancel_btn).setOnClickListener(::onDismissClick)
        findViewById<DittoTextView>(R.id.publish_confirm_btn).run {
            setOnClickListener(::onConfirmClick)
            // The starting state is copied from the checkbox, so the button matches whatever
            // checked state the layout gives the box; after that, onAgreeChanged keeps them in
            // step.
            isEnabled = this@MerchantsPublishDialog.findViewById<CheckBox>(R.id.publish_agree_cb).isChecked
            isSelected = this@MerchantsPublishDialog.findViewById<CheckBox>(R.id.publish_agree_cb).isChecked
        }

        findViewById<CheckBox>(R.id.publish_agree_cb).setOnCheckedChangeListener(::onAgreeChanged)

        // Full width with content height; attributes has to be assigned back for the window to
        // apply the changed params.
        window!!.run {
            val layoutParams = attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = layoutParams
        }
    }

    private fun onDismissClick(v: View) {
        dismiss()
    }

    private fun onConfirmClick(v: View) {
        // The callback runs before dismiss, so it runs while the dialog is still showing; a null
        // callback just closes the dialog.
        onConfirm?.invoke()
        dismiss()
    }

    private fun onAgreeChanged(button: CompoundButton, checked: Boolean) {
        findViewById<DittoTextView>(R.id.publish_confirm_btn).run {
            isEnabled = checked
            isSelected = checked
        }
    }
}
