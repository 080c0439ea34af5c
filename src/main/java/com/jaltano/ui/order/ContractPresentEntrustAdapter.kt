/*
 * Binds one open contract order to a list row: side badge, order-type label, timestamp, price,
 * filled and total size, fill percentage and a two-layer progress bar, plus a separate
 * take-profit/stop-loss block. convert hands every row to bindEntrustItem. That method first
 * stores the row's context in the shared field, because buildColoredSpan and the string lookups
 * after it need it. The restriction label is chosen from order type, meta and conditional, but an
 * attached profit object later overwrites it and also switches which of the two layouts is
 * visible. A click listener on the cancel button is registered for every row.
 */
package com.jaltano.ui.order

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.widget.ProgressBar
import com.chad.library.adapter.base.BaseViewHolder
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.adapter.BaseAdapter
import com.jaltano.basefex.OrdersOpening
import com.jaltano.symbol.SymbolCache
import com.jaltano.util.formatTruncated
import com.jaltano.util.getFilledText
import com.jaltano.util.getProfitLabelRes
import com.jaltano.util.getSizeText
import com.jaltano.util.getUnitLabel
import com.jaltano.util.isColorReversed
import com.jaltano.util.pickTrendColor
import com.jaltano.util.resolveThemeColor
import one.big.R
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContractPresentEntrustAdapter : BaseAdapter<OrdersOpening, BaseViewHolder>(R.layout.view_contract_present_entrust_item) {

    private lateinit var context: Context
    /**
     * Shared by both timestamp fields; renders month/day and 24-hour time with no year, in the
     * device's default locale.
     */
    private val dateFormat = SimpleDateFormat("MM/dd-HH:mm:ss", Locale.getDefault())

    override fun convert(holder: BaseViewHolder, item: OrdersOpening) {
        bindEntrustItem(holder, item)
    }

    protected fun bindEntrustItem(helper: BaseViewHolder, item: OrdersOpening) {
        // Must run before anything else that reads context, including buildColoredSpan; the field
        // simply holds the context of whichever row was bound last.
        this.context = helper.itemView.context
        val isMarket = item.type == "MARKET"
        // The badge is selected for buys and unselected for sells. isColorReversed() flips both
        // cases, so a sell row is selected when colors are reversed.
        if (item.side == "SELL") {
            helper.getView<DittoTextView>(R.id.status).setSelected(isColorReversed())
            helper.setText(R.id.status, R.string.str_sell)
        } else {
            helper.getView<DittoTextView>(R.id.status).setSelected(!isColorReversed())
            helper.setText(R.id.status, R.string.str_buy)
        }
        helper.setText(R.id.type_tv, item.symbol.toString())
        // Label priority: ADL first, then forced liquidation, then meta (profit label, conditional
        // trigger, market, limit), then a conditional without meta, then plain market or limit.
        if (item.type == "ADL") {
            helper.setText(R.id.restriction, R.string.order_automatic_underweight)
        } else if (item.isLiquidate) {
            helper.setText(R.id.restriction, R.string.order_forced_to_unwind)
        } else if (item.meta != null) {
            val meta = item.meta!!
            if (meta.profit != null) {
                helper.setText(R.id.restriction,
                    item.getProfitLabelRes())
            } else if (item.conditional != null) {
                val conditional = item.conditional!!
                val price = conditional.price
                // Only a trigger price above zero counts as a trigger order; a price of zero or
                // below clears the label.
                if (BigDecimal(price).compareTo(BigDecimal.ZERO) > 0) {
                    if (item.type == "MARKET") {
                        helper.setText(R.id.restriction, R.string.order__market_price_to_trigger)
                    } else {
                        helper.setText(R.id.restriction, R.string.order_price_trigger)
                    }
                } else {
                    helper.setText(R.id.restriction, "")
                }
            } else if (item.type == "MARKET") {
                helper.setText(R.id.restriction, R.string.order_market_price)
            } else {
                helper.setText(R.id.restriction, R.string.order_limit_price)
            }
        } else if (item.conditional != null) {
            val conditional = item.conditional!!
            val price = conditional.price
            if (BigDecimal(price).compareTo(BigDecimal.ZERO) > 0) {
                if (item.type == "MARKET") {
                    helper.setText(R.id.restriction, R.string.order__market_price_to_trigger)
                } else {
                    helper.setText(R.id.restriction, R.string.order_price_trigger)
                }
            } else {
                helper.setText(R.id.restriction, "")
            }
        } else if (item.type == "MARKET") {
            helper.setText(R.id.restriction, R.string.order_market_price)
        } else {
            helper.setText(R.id.restriction, R.string.order_limit_price)
        }
        val date = Date(item.ts)
        helper.setText(R.id.time_tv, dateFormat.format(date))
        val symbol = SymbolCache.getSymbolOrDefault(item.symbol)
        helper.setText(R.id.price_tv,
            "${context.getString(R.string.str_price)} (${symbol.quoteCurrency})")
        // Market orders show the localized market-price text in place of a number; other orders
        // are truncated to the symbol's price precision.
        val priceText = if (isMarket) {
            context.getString(R.string.order_market_price)
        } else {
            item.price.formatTruncated(symbol.pricePrecision)
        }
        helper.setText(R.id.price_number, priceText)
        helper.setText(R.id.entry_rders_tv,
            "${context.getString(R.string.str_recharge_detail_amount)} (${symbol.getUnitLabel(context)})")
        // Filled part in the primary text color, then the total in gray, so the cell reads as
        // filled / size.
        helper.setText(R.id.entry_rders_number,
            buildColoredSpan(item.getFilledText(symbol), " / " + item.getSizeText(symbol)))

        // The ratio is truncated to two decimals before scaling: filled 1 and size 3 give 0.33,
        // then 33.00, shown as "33.00%".
        val percent = BigDecimal(item.filled).divide(BigDecimal(item.size), 2, BigDecimal.ROUND_DOWN).multiply(BigDecimal.valueOf(100))
        helper.setText(R.id.progressNum, "$percent%")

        // The percentage is colored only once something has filled: pickTrendColor(true) for
        // non-sell orders, pickTrendColor(false) for sells.
        if (BigDecimal(item.filled).compareTo(BigDecimal.ZERO) != 0) {
            helper.setTextColor(R.id.progressNum, pickTrendColor(item.side != "SELL"))
        }

        // The full bar stands for the order size, the secondary progress for the filled part
        val pb: ProgressBar = helper.getView(R.id.progressBar)
        val drawable = if (item.side == "SELL")
            context.getDrawable(R.drawable.progress_horizontal_contract_entrust_sell)
        else
            context.getDrawable(R.drawable.progress_horizontal_contract_entrust_buy)
        pb.progressDrawable = drawable
        // toInt() drops fractions, e.g. size 2.5 and filled 1.7 give max 2, progress 2 and
        // secondary 1. Progress equals max, so the primary layer is always full.
        pb.max = BigDecimal(item.size).toInt()
        pb.progress = BigDecimal(item.size).toInt()
        pb.secondaryProgress = BigDecimal(item.filled).toInt()

        // A profit object turns the row into a take-profit or stop-loss row: it overwrites the
        // restriction label set above and fills the profit/loss layout.
        val profit = item.profit
        if (profit != null) {
            helper.setText(R.id.time_2_tv, dateFormat.format(date))
            helper.setText(R.id.restriction, if (profit.type == "TAKE_PROFIT") {
                R.string.order_check_surplus
            } else {
                R.string.order_stop_loss
            })
            helper.setText(R.id.triggerPriceTitleTv,
                "${context.getString(R.string.stop_loss_trigger_price_str)} (${symbol.quoteCurrency})")
            // Take-profit on a buy triggers at or below the price and on a sell at or above it;
            // stop-loss is the reverse.
            val triggerOperator = if (profit.type == "TAKE_PROFIT") {
                if (item.side == "BUY") {
                    "≤"
                } else {
                    "≥"
                }
            } else {
                if (item.side == "BUY") {
                    "≥"
                } else {
                    "≤"
                }
            }
            helper.setText(R.id.triggerPriceTv, "$triggerOperator ${profit.price.formatTruncated(symbol.pricePrecision)}")
            helper.setText(R.id.orderPriceTitleTv,
                "${context.getString(R.string.order_entrust_price)} (${symbol.quoteCurrency})")
            helper.setText(R.id.orderPriceTv, if (isMarket) {
                context.getString(R.string.order_market_price)
            } else {
                item.price.formatTruncated(symbol.pricePrecision)
            })
            helper.setText(R.id.amountTitleTv,
                "${context.getString(R.string.str_recharge_detail_amount)} (${symbol.getUnitLabel(context)})")
            helper.setText(R.id.amountTv, item.getSizeText(symbol))

            // setGone(id, true) shows a view and false removes it, so profit rows show only
            // profitLossLayout and all other rows only normalTypeLayout.
            helper.setGone(R.id.normalTypeLayout, false)
            helper.setGone(R.id.profitLossLayout, true)
        }

        if (profit == null) {
            helper.setGone(R.id.normalTypeLayout, true)
            helper.setGone(R.id.profitLossLayout, false)
        }
        helper.addOnClickListener(R.id.cancel_tv)
    }

    /**
     * Builds an HTML snippet with both theme colors resolved from the stored context and a
     * non-breaking space between the two parts, then parses it into styled text.
     */
    private fun buildColoredSpan(filled: String, size: String): Spanned {
        val text =
            "<font color=" + resolveThemeColor(context, R.attr.b1_text_white_or_black) + ">" + filled +
                    "</font><font color=" + resolveThemeColor(context,
                R.attr.b1_text_light_dark_gray) + ">&nbsp;" + size + "</font>"
        return Html.fromHtml(text)
    }
}
