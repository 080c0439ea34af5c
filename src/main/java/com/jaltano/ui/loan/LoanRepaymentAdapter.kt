/*
 * Each row shows one loan adjustment record: its asset symbol, a label chosen by its kind, the
 * amount string as received, and the creation time with a four-digit year, a 24-hour clock and
 * seconds.
 */
package com.jaltano.ui.loan

import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.LoanAdjustment
import one.big.R
import org.jetbrains.anko.textResource
import java.text.SimpleDateFormat
import java.util.Locale

class LoanRepaymentAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.row_loan_repayment) {
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault())

    override fun convert(helper: BaseViewHolder, item: Any) {
        // Items that are not LoanAdjustment fail here with a ClassCastException.
        bindItem(helper, item as LoanAdjustment)
    }

    protected fun bindItem(helper: BaseViewHolder, item: LoanAdjustment) {
        helper.setText(R.id.assetSymbolTv, item.assetSymbol)
        // Used as an expression with no else branch, this when must cover every
        // LoanAdjustmentKind. Adding a kind therefore fails compilation here until it is given a
        // label.
        helper.getView<TextView>(R.id.typeTv).textResource = when (item.kind) {
                LoanAdjustment.LoanAdjustmentKind.ManualInterest -> {
                    R.string.str_manual_interest
                }
                LoanAdjustment.LoanAdjustmentKind.ManualPrincipal -> {
                    R.string.str_manual_principal
                }
                LoanAdjustment.LoanAdjustmentKind.AutoInterest -> {
                    R.string.str_auto_interest
                }
                LoanAdjustment.LoanAdjustmentKind.LiquidationPrincipal -> {
                    R.string.str_liquidation_principal
                }
                LoanAdjustment.LoanAdjustmentKind.LiquidationInterest -> {
                    R.string.str_liquidation_interest
                }
            }
        helper.setText(R.id.amountTv, item.amount)
        helper.setText(R.id.timeTv, dateFormat.format(item.createdAt))
    }
}
