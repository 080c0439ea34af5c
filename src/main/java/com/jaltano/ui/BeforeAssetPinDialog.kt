/*
 * Shows a full-width sheet anchored to the bottom of the screen, offering two choices and a close
 * icon. Each choice dismisses the sheet and then runs firstAction or secondAction.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import kotlinx.android.synthetic.main.view_before_asset_pin.*
import one.big.R

class BeforeAssetPinDialog(context: Context) : Dialog(context, R.style.PXNFormDialogTheme) {

    /**
     * Runs for the card option. It is read at tap time, so it can be assigned after the dialog is
     * shown.
     */
    var firstAction: (() -> Unit)? = null

    var secondAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_before_asset_pin)
        window?.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            setGravity(Gravity.BOTTOM)
        }
        imageViewAssetDocTemplateClose.setOnClickListener {
            dismiss()
        }
        textViewAssetDocTemplateCard.setOnClickListener {
            dismiss()
            // If the action is null, the tap simply closes the sheet.
            firstAction?.invoke()
        }
        textViewAssetDocTemplatePassport.setOnClickListener {
            dismiss()
            secondAction?.invoke()
        }
    }
}
