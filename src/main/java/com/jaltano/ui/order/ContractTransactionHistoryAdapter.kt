/*
 * Binds one filled contract trade to a history row: side badge, symbol, time, price, contract
 * value, fee, size, fee rate and realized profit. convert passes each row to bindTradeItem, which
 * stores the row's context first because the labels and theme colors after it depend on it. The
 * trade side picks both the badge text and a buy flag. That flag drives the badge's selected state
 * and, for ADL sides, a dashed underline and a click listener on the badge. Fee and profit are
 * shown as unsigned amounts, with a sign and a color chosen from their own sign.
 */
package com.jaltano.ui.order

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.adapter.BaseAdapter
import com.jaltano.basefex.Trade
import com.jaltano.symbol.SymbolCache
import com.jaltano.util.dpToPx
import com.jaltano.util.formatAwayFromZero
import com.jaltano.util.formatContractAmount
import com.jaltano.util.formatPriceByCurrency
import com.jaltano.util.formatTruncated
import com.jaltano.util.getUnitLabel
import com.jaltano.util.isColorReversed
import com.jaltano.util.pickTrendColor
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.toPlainStripped
import one.big.R
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContractTransactionHistoryAdapter : BaseAdapter<Trade, BaseViewHolder>(R.layout.view_transaction_history_item) {
    private lateinit var context: Context
    private val dateFormat = SimpleDateFormat("MM/dd-HH:mm:ss", Locale.getDefault())

    override fun convert(helper: BaseViewHolder, item: Trade) {
        bindTradeItem(helper, item)
    }

    protected fun bindTradeItem(helper: BaseViewHolder, item: Trade) {
        this.context = helper.itemView.context
        // Unknown sides map to false and 0, and the 0 resource id then makes the badge show
        // item.side as raw text. FUNDING counts as not a buy.
        val (isBuy, sideText) = when (item.side) {
            "ADL_BUY" -> true to R.string.order_automatic_short_position_buy
            "ADL_SELL" -> false to R.string.order_sell_at_autopilot
            "BUY" -> true to R.string.str_buy
            "SELL" -> false to R.string.str_sell
            "FUNDING" -> false to R.string.order_capital_cost
            else -> false to 0
        }
        val tv = helper.getView<DittoTextView>(R.id.status)
        // Selected exactly when isBuy differs from isColorReversed(): a buy is selected in normal
        // colors, and a sell is selected in reversed colors.
        tv.setSelected(isBuy != isColorReversed())
        if (sideText != 0) helper.setText(R.id.status, sideText) else helper.setText(R.id.status, item.side)
        val dashLineView: View = helper.getView(R.id.dashLineView)
        // ADL trades get a dashed line (1dp stroke, 2dp dashes and gaps) in the trend color and a
        // clickable badge; all other rows hide the line.
        if (item.side.startsWith("ADL_")) {
            // set background
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.LINE
            drawable.setStroke(1.dpToPx(), pickTrendColor(isBuy), 2.dpToPxFloat(), 2.dpToPxFloat())
            dashLineView.background = drawable
            dashLineView.visibility = View.VISIBLE
            helper.addOnClickListener(R.id.status)
        } else {
            dashLineView.visibility = View.GONE
        }
        helper.setText(R.id.type_tv, item.symbol)
        // ts, notional, fee and feeRate are unwrapped with !!, so a null in any of them throws
        // NullPointerException.
        val date = Date(item.ts!!)
        helper.setText(R.id.time_tv, dateFormat.format(date))
        val symbol = SymbolCache.getSymbolOrDefault(item.symbol)
        helper.setText(R.id.price_tv, "${context.getString(R.string.str_price)} (${symbol.quoteCurrency})")
        helper.setText(R.id.price_number, item.price)
        helper.setText(R.id.bargain_tv, "${context.getString(R.string.order_contract_value)} (${symbol.settleCurrency})")
        helper.setText(R.id.bargain_number, item.notional!!.formatAwayFromZero(symbol.valuePrecision))

        helper.setText(R.id.commissionTv, "${context.getString(R.string.order_commission)} (${symbol.settleCurrency})")

        val fee = item.fee!!
        val feeText = BigDecimal(fee)
        // A fee of zero or more is a charge, shown with "-" in the pickTrendColor(false) color. A
        // negative fee is shown with "+" in the pickTrendColor(true) color, e.g. fee -0.2 displays
        // as +0.2.
        val (plusMinusSign, textColor) = if (feeText.signum() >= 0) {
            "-" to pickTrendColor(false)
        } else {
            "+" to pickTrendColor(true)
        }
        val text = feeText.abs().toPlainString().formatTruncated(symbol.feePrecision)
        val spanText =
            "<font color='$textColor'>$plusMinusSign$text</font>"
        helper.getView<TextView>(R.id.commissionNum).setText(Html.fromHtml(spanText))

        helper.setText(R.id.entry_rders_tv, "${context.getString(R.string.str_recharge_detail_amount)} (${symbol.getUnitLabel(context)})")
        helper.setText(R.id.entry_rders_number, item.size.formatContractAmount(symbol, price = item.price).toString())
        // The fee rate is scaled to a percentage, e.g. 0.0005 becomes 0.0500 before
        // toPlainStripped formats it.
        helper.setText(R.id.commCommissionRateNum, "${item.feeRate!!.toBigDecimal().multiply(BigDecimal.valueOf(100)).toPlainStripped()}%")

        helper.setText(R.id.profitTv, "${context.getString(R.string.bc_profits)} (${symbol.settleCurrency})")

        // Trades without pnl show a gray placeholder instead of a number.
        if (item.pnl == null) {
            helper.setText(R.id.profitNumTv, "- -")
            helper.setTextColor(R.id.profitNumTv, resolveThemeColor(context,
                R.attr.b1_text_light_dark_gray))
        } else {
            // The amount is shown unsigned, and pnl's signum picks the sign and color: positive
            // gets "+" and pickTrendColor(true), negative gets "-" and pickTrendColor(false), and
            // zero gets no sign and the primary text color.
            val pnl = item.pnl!!.toBigDecimal().abs().toPlainString().formatPriceByCurrency(symbol.settleCurrency)
            val pnlTextColor = if (item.pnl!!.toBigDecimal().signum() > 0) {
                pickTrendColor(true)
            } else if (item.pnl!!.toBigDecimal().signum() < 0) {
                pickTrendColor(false)
            } else {
                resolveThemeColor(context,
                    R.attr.b1_text_white_or_black)
            }
            val pnlPlusSign = if (item.pnl!!.toBigDecimal().signum() > 0) {
                "+"
            } else if (item.pnl!!.toBigDecimal().signum() < 0) {
                "-"
            } else {
                ""
            }
            val pnlSpanText = "<font color='$pnlTextColor'>$pnlPlusSign$pnl</font>"
            helper.setText(R.id.profitNumTv, Html.fromHtml(pnlSpanText))
        }
    }

}
