/*
 * Renders one OTC order per row: convert casts each item to IOTCOrder and hands it to bindOrder,
 * which fills in the time, the counterpart's name, a colored buy or sell label, a lightning icon,
 * the price, amount, total and status. Each quantity is shown as a number followed by its unit,
 * styled with spans so the number takes the primary theme text color and the unit the gray one.
 * The formatters and the row background are built once per adapter and reused for every row.
 */
package com.jaltano.ui.trade

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCOrder
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.getStringRes
import com.jaltano.util.pickTrendColor
import com.jaltano.util.spToPx

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import one.big.R

class OTCOrdersAdapter(val context: Context?) : BaseAdapter<Any, BaseViewHolder>(R.layout.row_otc_order) {
    /**
     * The same drawable instance is assigned to every row, so changing its color or radius here
     * restyles all rows at once.
     */
    private val background = GradientDrawable().apply {
        this.cornerRadius = 6.dpToPx().toFloat()
        this.setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(context, R.attr.b1_background)))
    }
    /**
     * API timestamps are read as GMT, while displayDateFormat keeps the device zone, so 12:00:00
     * GMT shows as 20:00:00 on a device set to GMT+8.
     */
    private val apiDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
    private val displayDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())

    /**
     * Every item in this adapter must be an IOTCOrder, or the cast throws ClassCastException.
     */
    override fun convert(holder: BaseViewHolder, item: Any) {
        bindOrder(holder, item as IOTCOrder)
    }

    protected fun bindOrder(helper: BaseViewHolder, item: IOTCOrder) {
        helper.itemView.background = background
        // A createdAt that does not match yyyy-MM-dd HH:mm:ss makes parse throw ParseException out
        // of bindOrder.
        helper.setText(R.id.time, displayDateFormat.format(apiDateFormat.parse(item.createdAt)))
        // setColoredLabel returns Unit, so let never yields null and the run branch is reached
        // only when seller is null; that branch shows the buyer's nickname with the sell label.
        item.seller?.let {
            helper.setText(R.id.name, it.nickName)
            setColoredLabel(getStringRes(R.string.otc_trade_buy),
                pickTrendColor(true),
                item.tokenType,
                helper.getView<View>(R.id.action) as TextView)
        } ?: run {
            helper.setText(R.id.name, item.buyer?.nickName)
            setColoredLabel(getStringRes(R.string.otc_trade_sell),
                pickTrendColor(false),
                item.tokenType,
                helper.getView<View>(R.id.action) as TextView)
        }
        // The lightning drawable goes in the end slot only for LIGHTNING orders, and passing 0
        // clears an icon left over from a recycled row.
        helper.getView<TextView>(R.id.action).setCompoundDrawablesWithIntrinsicBounds(0,
            0,
            if (item.bu == Constants.OTCOrderBu.LIGHTNING) R.drawable.ic_lightning else 0,
            0)
        // The spans cover the number and the unit but not the space between them: for "6.50 USD"
        // (length 8) the number span is 0..4 and the unit span is 5..8.
        helper.getView<TextView>(R.id.price)
            .text = SpannableString.valueOf("${item.price} ${item.currency}").apply {
            this.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context,
                R.attr.b1_text_white_or_black)),
                0,
                item.price.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context,
                R.attr.b1_text_light_dark_gray)),
                length - item.currency.length,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        helper.getView<TextView>(R.id.amount)
            .text = SpannableString.valueOf("${item.amount} ${item.tokenType}").apply {
            this.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context,
                R.attr.b1_text_white_or_black)),
                0,
                item.amount.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context,
                R.attr.b1_text_light_dark_gray)),
                length - item.tokenType.length,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        helper.getView<TextView>(R.id.total)
            .text = SpannableString.valueOf("${item.totalPrice} ${item.currency}").apply {
            this.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context,
                R.attr.b1_text_white_or_black)),
                0,
                item.totalPrice.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Unlike price and amount, the total's currency also gets a fixed 14sp size, over the
            // same range as its gray color span.
            this.setSpan(AbsoluteSizeSpan(14.spToPx()),
                length - item.currency.length,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context,
                R.attr.b1_text_light_dark_gray)),
                length - item.currency.length,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Status 1 maps to underway, 2 to finished and 4 to cancelled, and any other code, such as
        // 3, leaves the field blank.
        helper.setText(R.id.status, when (item.status) {
            1 -> getStringRes(R.string.otc_trade_underway)
            2 -> getStringRes(R.string.otc_trade_finish)
            4 -> getStringRes(R.string.otc_trade_cancel)
            else -> ""
        })
    }

    /**
     * Builds "label  suffix" with two spaces between the parts, giving the label the trend color
     * and the suffix the primary text color; a 3-letter label with suffix "BTC" has length 8, with
     * spans 0..3 and 5..8.
     */
    private fun setColoredLabel(label: String, color: Int, suffix: String, textView: TextView) {
        textView.text = SpannableString.valueOf("$label  $suffix").apply {
            this.setSpan(ForegroundColorSpan(color),
                0,
                label.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context,
                R.attr.b1_text_white_or_black)),
                length - suffix.length,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
