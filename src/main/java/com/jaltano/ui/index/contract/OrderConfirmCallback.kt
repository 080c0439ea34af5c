/*
 * Runs when the order cost arrives: it closes the loading dialog and opens
 * ContractOrderConfirmDialog, filled from the create-order view's current fields and the returned
 * Cost. The Boolean argument is ignored. When the order succeeds, the amount input is cleared.
 */
package com.jaltano.ui.index.contract

import android.widget.CheckBox
import one.big.R
import com.jaltano.basefex.Cost
import com.jaltano.dialog.LoadingDialog
import com.jaltano.ui.ContractInputView

internal class OrderConfirmCallback(
    private val dialog: LoadingDialog,
    private val view: ContractCreateOrderView,
    private val submitCallback: ContractProfit?
) : (Cost, Boolean) -> Unit {
    override fun invoke(it: Cost, ignored: Boolean) {
        dialog.dismiss()
        ContractOrderConfirmDialog(
            view.activity,
            view.isBuy,
            mPriceMode = view.priceMode,
            mTriggerPriceMode = view.mTriggerPrice,
            mTimeMode = view.mTimeMode,
            postOnly = view.findViewById<CheckBox>(R.id.postOnlyTv).isChecked,
            reduceOnly = view.findViewById<CheckBox>(R.id.cb_contract_tpsl).isChecked,
            mPrice = view.findViewById<ContractInputView>(R.id.limitPriceInputView).inputValue,
            mAmount = view.contractAmount,
            mTriggerPrice = view.findViewById<ContractInputView>(R.id.triggerPriceInputView).inputValue,
            mCost = it,
            mPosition = view.mPosition!!,
            mSymbol = view.mSymbol,
            profitLoss = submitCallback,
            instrument = view.mInstrument,
            mOnSuccessListener = { view.findViewById<ContractAmountInputView>(R.id.view_contract_create_order_amount).setText("") }
        ).show()
    }
}
