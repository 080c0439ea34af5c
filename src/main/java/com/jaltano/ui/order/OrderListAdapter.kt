/*
 * Binds open orders into rows of the view_present_entrust_item layout, showing price, amounts,
 * leverage, a cancel control, stop price and trigger status. convert casts each item to Order and
 * passes it to bindItem, which first stores the row's Context in a field that buildColoredSpan
 * later reads to resolve theme colors. The cancel view is registered for child clicks, so the
 * adapter's click handling decides what a cancel tap does.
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
import com.jaltano.util.formatTruncated
import com.jaltano.util.getStringRes
import com.jaltano.util.isColorReversed
import com.jaltano.util.dpToPxFloat
import java.text.SimpleDateFormat
import java.util.Locale
import one.big.R

class OrderListAdapter(private val uuId: String?) :
    BaseAdapter<Any, BaseViewHolder>(R.layout.view_present_entrust_item) {

    /**
     * Reassigned at the start of every bind; reading it before the first bind throws.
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
        val isBuy = data.side == OrderSide.BID
        helper.setText(R.id.status, (if (isBuy) R.string.str_buy else R.string.str_sell) )
        // Selected when isBuy differs from isColorReversed(), so reversed colors swap the buy and
        // sell styling.
        helper.getView<DittoTextView>(R.id.status).isSelected =
            isBuy != isColorReversed()


        // Splits a name like BTC-USDT into BTC and USDT; a name with no dash throws here.
        val (baseSign, quoteSign) = data.assetPair.name.split("-")

        // A null or empty uuId shows the whole pair, any other value only the base asset.
        if (TextUtils.isEmpty(uuId) ) {
            helper.setText(R.id.type_tv, "${baseSign}/${quoteSign}")
        } else {
            helper.setText(R.id.type_tv, "${baseSign}")
        }
        helper.setText(R.id.time_tv, timeFormat.format(data.insertedAt))

        // For a market buy the amounts are in the quote asset, so they use quoteScale and the
        // quote sign; every other order uses baseScale and the base sign.
        val isMarket = data.type == Order.OrderType.MARKET || data.type == Order.OrderType.STOP_MARKET

        // 委托价格
        helper.setText(R.id.price_number, if (isMarket) {
            context.getString(R.string.order_market_price)
        } else {
            buildColoredSpan(AppUtils.formatDecimalPlaces(data.price, data.assetPair.quoteScale!!), quoteSign)
        })

        // 委托数量
        helper.setText(R.id.entry_rders_number, buildColoredSpan(
            AppUtils.formatDecimalPlaces(data.amount, if (isMarket && isBuy) data.assetPair.quoteScale else data.assetPair.baseScale),
            if (isMarket && isBuy) quoteSign else baseSign))

        // 成交数量、币种
        helper.setText(R.id.bargain_number, buildColoredSpan(
            AppUtils.formatDecimalPlaces(data.filledAmount, if (isMarket && isBuy) data.assetPair.quoteScale else data.assetPair.baseScale),
            if (isMarket && isBuy) quoteSign else baseSign))

        // A margin order with leverage 3 shows 3X in an orange-outlined badge; setGone gets true
        // here and false for other businesses.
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

        // Each bind gives the vw view a new 2dp-rounded background in the theme's secondary gray.
        helper.itemView.findViewById<TextView>(R.id.vw).background = GradientDrawable().apply {
            cornerRadius = 2.dpToPx().toFloat()
            setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(context, R.attr.b1_secondary_gray)))
        }

        // Because && binds tighter than ||, the cancel view shows for LIMIT and STOP_LIMIT in any
        // state and for STOP_MARKET only when FIRED; other types never show it.
        helper.setVisible(R.id.cancel_tv, data.type == Order.OrderType.LIMIT
                || data.type == Order.OrderType.STOP_LIMIT || data.type == Order.OrderType.STOP_MARKET && data.state == Order.OrderState.FIRED)

        // Registered on every bind, whether the view is visible or not.
        helper.addOnClickListener(R.id.cancel_tv)

        // 下单类型
        helper.setText(R.id.restriction, when (data.type) {
            Order.OrderType.LIMIT -> context.getString(R.string.order_limit_price)
            Order.OrderType.MARKET -> context.getString(R.string.order_market_price)
            Order.OrderType.STOP_LIMIT, Order.OrderType.STOP_MARKET -> context.getString(R.string.stop_loss_order_type_str)
            else -> "- -"
        })

        // 止损
        helper.setText(R.id.slStopTv,
            if (data.type == Order.OrderType.LIMIT || data.type == Order.OrderType.MARKET) {
                "- -"
            } else {
                // Only stop types reach here: GTE gives ≥, any other operator ≤, and the stop
                // price is passed through formatTruncated with quoteScale before the quote sign is
                // added.
                val operate = if (data.operator == Order.OrderOperator.GTE) "≥" else "≤" // 大于等于用"≥", 小于等于用"≤"
                val stopPrice: String = data.stopPrice
                val accuracy: Int = data.assetPair.quoteScale
                buildColoredSpan("$operate ${stopPrice.formatTruncated(accuracy)}", quoteSign)
            }
        )

        // 是否触发
        helper.setText(R.id.triggerOrNotTv,
            if (data.type == Order.OrderType.LIMIT || data.type == Order.OrderType.MARKET) {
                "- -"
            } else if (data.state == Order.OrderState.FIRED) {
                context.getString(R.string.order_status_untriggered) // 未触发
            } else {
                context.getString(R.string.order_filter_trigger_triggered) // 已触发
            }
        )
    }

    /**
     * Puts value in the primary text color and unit in light gray, joined by a non-breaking space;
     * it needs context set by bindItem.
     */
    private fun buildColoredSpan(value: String, unit: String): Spanned {
        return Html.fromHtml("<font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_white_or_black)}" + ">$value</font>" +
                "<font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}" + ">&nbsp;$unit</font>")
    }
}
