/*
 * Binds historical orders into rows of the view_history_entrust_item layout. convert casts each
 * item to Order and passes it to bindItem, which fills the side, type, pair, time, price, amounts,
 * average deal price, leverage badge and final-state label. bindItem stores the row's Context in a
 * field first, because buildColoredSpan reads that field for theme colors.
 */
package com.jaltano.ui.order

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.Order
import com.jaltano.model.OrderSide
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.getStringRes
import com.jaltano.util.isColorReversed
import com.jaltano.util.dpToPxFloat
import java.text.SimpleDateFormat
import java.util.Locale
import one.big.R

class OrderHistoryListAdapter(private val uuId: String?) :
    BaseAdapter<Any, BaseViewHolder>(R.layout.view_history_entrust_item) {

    /**
     * Reassigned at the start of every bind from the row view; reading it before the first bind
     * throws.
     */
    private lateinit var context: Context
    /**
     * Built once per adapter from a resource pattern and the default locale, then reused for every
     * row.
     */
    private val timeFormat = SimpleDateFormat(getStringRes(R.string.str_recharge_history_time_format), Locale.getDefault())

    /**
     * An item that is not an Order fails the cast with ClassCastException.
     */
    override fun convert(helper: BaseViewHolder, item: Any) = bindItem(helper, item as Order)

    protected fun bindItem(helper: BaseViewHolder, data: Order) {
        context = helper.itemView.context
        // Selected is isBuy XOR isColorReversed(): a buy row is selected unless colors are
        // reversed, and a sell row the opposite.
        val isBuy = data.side == OrderSide.BID
        helper.getView<DittoTextView>(R.id.status).isSelected =
            isBuy != isColorReversed()
        helper.setText(R.id.status, (if (isBuy) R.string.str_buy else R.string.str_sell))

        // 下单类型
        helper.setText(R.id.restriction, when (data.type) {
            Order.OrderType.LIMIT -> context.getString(R.string.order_limit_price)
            Order.OrderType.MARKET -> context.getString(R.string.order_market_price)
            Order.OrderType.STOP_LIMIT, Order.OrderType.STOP_MARKET -> context.getString(R.string.stop_loss_order_type_str)
            else -> "- -"
        })
        // Turns a name like BTC-USDT into BTC and USDT; a name without a dash throws on
        // destructuring, and parts after the second are dropped.
        val (baseSign, quoteSign) = data.assetPair.name.split("-")

        // A null or empty uuId shows BTC/USDT, any other value only BTC.
        if (TextUtils.isEmpty(uuId)) {
            helper.setText(R.id.type_tv, "${baseSign}/${quoteSign}")
        } else {
            helper.setText(R.id.type_tv, "${baseSign}")
        }
        helper.setText(R.id.time_tv, timeFormat.format(data.insertedAt))

        // Market and stop-market orders have no fixed price, so the price cell shows the
        // market-price label; for a market buy the amounts use quoteScale and the quote sign, all
        // others baseScale and the base sign.
        val isMarket = data.type == Order.OrderType.MARKET || data.type == Order.OrderType.STOP_MARKET

        // 委托价格
        helper.setText(R.id.entrust_number, if (isMarket) {
            context.getString(R.string.order_market_price)
        } else {
            buildColoredSpan(AppUtils.formatDecimalPlaces(data.price, data.assetPair.quoteScale!!), quoteSign)
        })

        // 委托数量
        helper.setText(R.id.entry_rders_number, buildColoredSpan(AppUtils.formatDecimalPlaces(data.amount,
            if (isMarket && isBuy) data.assetPair.quoteScale else data.assetPair.baseScale),
            if (isMarket && isBuy) quoteSign else baseSign))

        // 成交数量、币种
        helper.setText(R.id.bargain_number, buildColoredSpan(AppUtils.formatDecimalPlaces(data.filledAmount,
            if (isMarket && isBuy) data.assetPair.quoteScale else data.assetPair.baseScale),
            if (isMarket && isBuy) quoteSign else baseSign))

        // 成交均价
        helper.setText(R.id.bargain_average_number, buildColoredSpan(AppUtils.formatDecimalPlaces(data.avgDealPrice, data.assetPair.quoteScale!!), quoteSign))

        // A margin order with leverage 5 shows 5X, drawn with a transparent fill, a 1dp orange
        // stroke and 2dp corners; setGone gets true here and false otherwise.
        if (data.business == Order.OrderBusiness.MARGIN) {
            helper.setText(R.id.leverageTv, "${data.assetPair.leverage}X")
            helper.getView<View>(R.id.leverageTv).background = GradientDrawable().apply {
                setColor(ColorStateList.valueOf(0))
                setStroke(1.dpToPx(), context.resources.getColor(R.color.orange_FF9820))
                cornerRadius =  2.dpToPxFloat()
            }
            helper.setGone(R.id.leverageTv, true)
        } else {
            helper.setGone(R.id.leverageTv, false)
        }

        helper.itemView.findViewById<TextView>(R.id.vw).background = GradientDrawable().apply {
            cornerRadius = 2.dpToPx().toFloat()
            setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(context, R.attr.b1_secondary_gray)))
        }

        // Only these three states have a label; any other state clears it.
        when (data.state){
            Order.OrderState.CANCELLED -> helper.setText(R.id.cancle_tv, (R.string.str_order_state_cancelled) )
            Order.OrderState.REJECTED -> helper.setText(R.id.cancle_tv, (R.string.error_rejected) )
            Order.OrderState.FILLED -> helper.setText(R.id.cancle_tv, (R.string.str_order_state_filled) )
            else -> helper.setText(R.id.cancle_tv, "")
        }
    }

    /**
     * Puts value in the primary text color and unit in light gray, joined by a non-breaking space
     * so they stay together; it needs context set by bindItem.
     */
    private fun buildColoredSpan(value: String, unit: String): Spanned {
        return Html.fromHtml("<font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_white_or_black)}" + ">$value</font>" +
                "<font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}" + ">&nbsp;$unit</font>")
    }
}
