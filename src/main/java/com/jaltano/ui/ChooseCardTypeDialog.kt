/*
 * Shows a bottom sheet with two choices; each dismisses the dialog, then runs firstAction or
 * secondAction if set. The content, window size and listeners are all set up in init, at
 * construction, rather than in onCreate.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import kotlinx.android.synthetic.main.view_choose_card_type.*
import one.big.R

class ChooseCardTypeDialog(context: Context) : Dialog(context, R.style.PXNFormDialogTheme) {

    var firstAction: (() -> Unit)? = null

    var secondAction: (() -> Unit)? = null

    init {
        setContentView(R.layout.view_choose_card_type)
        window?.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            setGravity(Gravity.BOTTOM)
        }
        textViewAssetCardType.setOnClickListener {
            dismiss()
            // Actions are read when tapped, so they may be assigned after construction.
            firstAction?.invoke()
        }
        textViewAssetPassport.setOnClickListener {
            dismiss()
            secondAction?.invoke()
        }
    }
}
