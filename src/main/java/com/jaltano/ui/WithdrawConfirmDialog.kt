/*
 * Shows a withdrawal summary in a full-width sheet at the bottom of the screen, built in onCreate.
 * It lists the amount, fee, total and target address, and the whitelist flag chooses the address
 * label. Confirm runs the callback and then dismisses; close only dismisses.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import one.big.R.id as ViewIds
import com.jaltano.model.WalletEntry
import com.jaltano.util.formatTruncatedDecimal
import one.big.R
import java.math.BigDecimal

class WithdrawConfirmDialog(
        private val mContext: Context,
        private val amount: String,
        private val fee: BigDecimal,
        private val precision: Int,
        private val whitelist: Boolean,
        private val addressValue: String,
        private val accountWrapper: WalletEntry,
        private val onConfirm: (() -> Unit)?
) : Dialog(mContext, R.style.PXNFormDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.view_withdraw_confirmation_dialog)
        window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            val attributes = window.attributes
            attributes.width = android.view.WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = attributes
        }

        // amount must be a numeric string, or the BigDecimal constructor throws. Amount and fee
        // are truncated to precision digits, and the asset label comes from the entry's status
        // field.
        findViewById<TextView>(ViewIds.withdraw_amount).text = "${BigDecimal(amount).formatTruncatedDecimal(precision)} ${accountWrapper.status}"
        // The total is the exact sum and is not truncated; for example, 1.5 plus a fee of 0.01
        // shows 1.51.
        findViewById<TextView>(ViewIds.withdraw_total).text = "${BigDecimal(amount).add(fee)} ${accountWrapper.status}"
        findViewById<TextView>(ViewIds.withdraw_fee).text = fee.formatTruncatedDecimal(precision)
        findViewById<TextView>(ViewIds.address_title).text = mContext.getString(if (whitelist) R.string.wl_normal_address else R.string.wl_whitelist_address)
        findViewById<TextView>(ViewIds.address).text = addressValue

        findViewById<TextView>(ViewIds.withdraw_confirm).setOnClickListener { onConfirmClicked(it) }
        findViewById<ImageView>(ViewIds.withdraw_close).setOnClickListener { onCancelClicked(it) }
    }

    private fun onConfirmClicked(v : View) {
        // The callback runs before dismissal, while the dialog is still showing.
        onConfirm?.invoke()
        dismiss()
    }

    private fun onCancelClicked(v : View) {
        dismiss()
    }
}
