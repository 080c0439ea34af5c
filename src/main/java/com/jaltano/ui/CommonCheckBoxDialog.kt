/*
 * Shows a configurable confirm dialog with optional title, message, hint, cancel text and confirm
 * text, plus an optional check box. Fields left null or blank keep the layout's own text. The
 * box's state goes to onConfirmAction on confirm and to onCheckChange on each change. The
 * showCheckBox flag decides whether the confirm button follows that state or is always enabled.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import kotlinx.android.synthetic.main.view_common_check_box_dialog.*
import one.big.R

class CommonCheckBoxDialog(
    context: Context,
    private val title:String? = null,
    private val message:String? = null,
    private val hint:String? = null,
    private val content:String? = null,
    private val buttonText:String? = null,
    private val showCheckBox:Boolean = true,
    private var onCancelAction: (() -> Unit)? = null,
    private var onConfirmAction: ((Boolean) -> Unit)? = null,
    /** Initial state of the check box. */
    private val checked: Boolean = false,
    /** Runs on confirm, after onConfirmAction. */
    private val onConfirm: (() -> Unit)? = null,
    /** Runs each time the check box is toggled. */
    private val onCheckChange: ((Boolean) -> Unit)? = null
) : Dialog(context, R.style.PXNFormDialogTheme) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_common_check_box_dialog)
        val backgroundDrawable = GradientDrawable()
        backgroundDrawable.shape = GradientDrawable.RECTANGLE
        linearLayoutAppUpdateBody.background = backgroundDrawable

        if (!title.isNullOrBlank()){
            textViewTitle.text = title
        }

        if (!message.isNullOrBlank()){
            textViewMessage.text = message
        }

        if (!hint.isNullOrBlank()){
            textViewHint.text = hint
        }

        if (!content.isNullOrBlank()){
            // The content argument sets the text of the cancel button, textViewAppUpdateCancel.
            textViewAppUpdateCancel.text = content
        }

        if (!buttonText.isNullOrBlank()){
            textViewConfirm.text = buttonText
        }

        textViewAppUpdateCancel.setOnClickListener {
            onCancelAction?.invoke()
            dismiss()
        }

        textViewConfirm.setOnClickListener {
            // Confirm runs onConfirmAction, then onConfirm, then dismisses. The cancel button runs
            // onCancelAction, then dismisses.
            onConfirmAction?.invoke(checkBox.isChecked)
            onConfirm?.invoke()
            dismiss()
        }

        // The initial state is set before the change listener is attached, so onCheckChange does
        // not fire for it.
        checkBox.isChecked = checked

        // When the check box is shown, confirming requires it to be checked
        if (showCheckBox) {
            // For example, checked = false with showCheckBox = true starts the confirm button
            // disabled until the user ticks the box.
            textViewConfirm.isEnabled = checkBox.isChecked
            textViewConfirm.isSelected = checkBox.isChecked
        }else {
            // With the box hidden, confirm is always enabled. The user cannot toggle the box, so
            // onConfirmAction receives the initial checked value.
            checkBox.visibility = View.GONE
            textViewConfirm.isEnabled = true
            textViewConfirm.isSelected = true
        }

        checkBox.setOnCheckedChangeListener { _, isChecked ->
            onCheckChange?.invoke(isChecked)
            if (showCheckBox) {
                // Both flags follow the box, so the button's enabled and selected states stay in
                // step.
                textViewConfirm.isEnabled = isChecked
                textViewConfirm.isSelected = isChecked
            }
        }

        window!!.apply {
            attributes = attributes.apply {
                // The window is full width and its height wraps the content. The !! throws if
                // there is no window.
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }

    }
}
