/*
 * Each row shows one loan order: asset symbol, a status label and colour, creation time, amount,
 * interest, and the interest rate as a percentage. Whenever the discount string is anything other
 * than exactly "1", the discounted rate becomes the main rate. In that case the original rate
 * appears beside it, struck through.
 */
package com.jaltano.ui.loan

import android.graphics.Color
import android.graphics.Paint
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.Loan
import com.jaltano.util.AppUtils
import one.big.R
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textColor
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

class LoanOrderAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.row_loan_order) {
    /**
     * Formats the creation time as month/day-time with no year, for example "11/02-09:30:00".
     */
    private val dateFormat = SimpleDateFormat("MM/dd-HH:mm:ss", Locale.getDefault())

    override fun convert(helper: BaseViewHolder, item: Any) {
        bindItem(helper, item as Loan)
    }

    protected fun bindItem(helper: BaseViewHolder, item: Loan) {
        helper.setText(R.id.assetSymbolTv, item.assetSymbol)

        val statusTv = helper.getView<TextView>(R.id.statusTv)
        // Accrual is always drawn white. Cleared takes its colour from the current theme's
        // attribute.
        when (item.status) {
            Loan.LoanStatus.Accrual -> {
                statusTv.textResource = R.string.str_borrow_accrual
                statusTv.textColor = Color.WHITE
            }
            Loan.LoanStatus.Cleared -> {
                statusTv.textResource = R.string.str_borrow_cleared
                statusTv.textColor = AppUtils.resolveThemeColor(
                        helper.itemView.context,
                        R.attr.b1_text_white_or_black
                    )
            }
        }
        helper.setText(R.id.time, dateFormat.format(item.createdAt))
        // Amount and interest are shown as the strings received, without reformatting.
        helper.setText(R.id.amountTv, item.amount)

        // The rate string is scaled by 100. Trailing zeros are stripped, and toPlainString avoids
        // exponent notation. For example, "0.1" becomes 10.0, then 1E+1, then prints as "10%".
        val originalRate: String =
            BigDecimal(item.interestRate).multiply(BigDecimal("100")).stripTrailingZeros()
                .toPlainString() + "%"
        // The result is rate × discount × 100. For example, rate "0.001" with discount "0.8" gives
        // 0.08000, which prints as "0.08%". BigDecimal(String) throws NumberFormatException on
        // non-numeric text.
        val discountedRate: String =
            BigDecimal(item.interestRate).multiply(
                BigDecimal(
                    item.discount
                )
            ).multiply(BigDecimal("100")).stripTrailingZeros().toPlainString() + "%"
        // The comparison is on the string, so only exactly "1" counts as no discount. In this
        // library, setGone(id, false) sets the view GONE and true makes it VISIBLE.
        if (item.discount == "1") {
            helper.setGone(R.id.discountRateTv, false)
            helper.setText(R.id.rateTv, originalRate)
        } else {
            helper.setGone(R.id.discountRateTv, true)
            helper.setText(R.id.rateTv, discountedRate)
            helper.setText(R.id.discountRateTv, originalRate)
        }
        // The strike-through flag is OR-ed in on every bind. Repeating it on a recycled view
        // changes nothing, and it stays set while the view is hidden.
        val discountRateTv = helper.getView<TextView>(R.id.discountRateTv)
        discountRateTv.paintFlags = discountRateTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        helper.setText(R.id.interestTv, item.interest)
    }
}
