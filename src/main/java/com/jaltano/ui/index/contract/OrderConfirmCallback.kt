package com.jaltano.ui.index.contract

import android.widget.CheckBox
import one.big.R
import com.jaltano.basefex.Cost
import com.jaltano.dialog.LoadingDialog
import com.jaltano.ui.ContractInputView

internal class OrderConfirmCallback(
    private val dialog: LoadingDialog,
    private val view: ContractCreateOrderView,
    private val submitCallback: ContractProfit
) : (Cost, Boolean) -> Unit {
    override fun invoke(it: Cost, ignored: Boolean) {
        // Closes the loading dialog, then shows the confirmation built from the form's current
        // values. mPosition must not be null.
        dialog.dismiss()
        ContractOrderConfirmDialog(
            view.activity,
            view.isBuy(),
            priceMode = view.priceMode,
            triggerPriceMode = view.mTriggerPrice,
            timeMode = view.mTimeMode,
            onlyMaker = view.findViewById<CheckBox>(R.id.mContractCreateOnlyMaker).isChecked,
            forceClose = view.findViewById<CheckBox>(R.id.mContractCreateCanForceClose).isChecked,
            price = view.findViewById<ContractInputView>(R.id.mContractPrice).inputValue,
            size = view.contractAmountOf(),
            forcePrice = view.findViewById<ContractInputView>(R.id.mContractForceClosePrice).inputValue,
            cost = it,
            position = view.mPosition!!,
            symbol = view.mSymbol,
            orderSubmitCallback = submitCallback,
            baseInstrument = view.mInstrument,
            clear = { view.findViewById<ContractAmountInputView>(R.id.mContractAmount).setText("") }
        ).show()
    }
}
