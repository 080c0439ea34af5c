/*
 * Binds each OTC ad into a row_otc_ad row. The list library calls convert for each visible item,
 * which casts it and passes it to bindAd; bindAd fills the name, counts, styled limit and price
 * text, payment icons and action button. The adapter keeps two pieces of state: one rounded
 * background drawable built at construction, and the adsType string from the constructor, which
 * sets the button's label and look on every row.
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
import com.jaltano.otc.IOTCAd
import com.jaltano.util.dpToPx
import com.jaltano.util.formatPercentage
import com.jaltano.util.formatStripedDigits
import com.jaltano.util.formatWithDigits
import com.jaltano.util.multiplyDecimal
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.setBackgroundByState
import com.jaltano.util.spToPx
import one.big.R

class AdsAdapter(val context: Context, private val adsType: String) : BaseAdapter<IOTCAd, BaseViewHolder>(R.layout.row_otc_ad) {

    /**
     * Built once per adapter and assigned to every row, so all rows share this single drawable.
     * Its colour is resolved from the theme of the context passed in.
     */
    private val background = GradientDrawable().apply {
        cornerRadius = 6.dpToPx().toFloat()
        setColor(ColorStateList.valueOf(resolveThemeColor(context, R.attr.b1_background)))
    }

    /**
     * A null item fails this cast, so the adapter's data must not contain nulls.
     */
    override fun convert(holder: BaseViewHolder, item: IOTCAd?) {
        bindAd(holder, item as IOTCAd)
    }

    protected fun bindAd(helper: BaseViewHolder, item: IOTCAd) {
        helper.itemView.background = background
        helper.setText(R.id.name, item.userName)
        helper.setText(R.id.dealCount, item.totalTimes)
        helper.setText(R.id.dealRate, item.monthRate.formatPercentage())
        // Upper bound is multiplyDecimal of price and remainAmount, formatted to currencyPrecision
        // digits.
        val limitText = "${item.minPay}-${item.price.multiplyDecimal(item.remainAmount).formatWithDigits(item.currencyPrecision)}"
        // The range gets the primary colour and the trailing currency code the grey one, while the
        // space between keeps the default. Example: limitText "100-5000" with currency "USD" gives
        // "100-5000 USD", coloured over 0..8 and 9..12.
        helper.getView<TextView>(R.id.limit).text = SpannableString.valueOf("$limitText ${item.currency}")
                .apply {
                    setSpan(ForegroundColorSpan(resolveThemeColor(context, R.attr.b1_text_white_or_black)),
                            0, limitText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(resolveThemeColor(context, R.attr.b1_text_light_dark_gray)),
                            this.length - item.currency.length, this.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
        helper.setText(R.id.amount, item.remainAmount.formatStripedDigits(item.tokenPrecision))
        helper.getView<TextView>(R.id.price)
                .text = SpannableString.valueOf("${item.price.formatWithDigits(item.currencyPrecision)} ${item.currency}")
                .apply {
                    // The price is formatted again with the same precision, so the span end
                    // matches the shown digits. The currency code is drawn at 14sp and in grey.
                    setSpan(ForegroundColorSpan(resolveThemeColor(context, R.attr.b1_text_white_or_black)),
                            0, item.price.formatWithDigits(item.currencyPrecision).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(AbsoluteSizeSpan(14.spToPx()),
                            this.length - item.currency.length, this.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(resolveThemeColor(context, R.attr.b1_text_light_dark_gray)),
                            this.length - item.currency.length, this.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
        // payment holds "%"-separated entries; the part before "-" is the payment type id
        val paymentTypes = item.payment.split("%")
                .map {
                    // Example: "1-x%3-y" gives [1, 3]. An entry whose leading part is not an
                    // integer makes toInt throw NumberFormatException, and so does an empty
                    // payment string.
                    it
                            .split("-")
                            .first()
                            .toInt()
                }
        // setGone shows each icon only when its type id is in the list and sets it to GONE
        // otherwise.
        helper.setGone(R.id.alipay, paymentTypes.contains(Constants.OTCPaymentType.ALIPAY.value))
        helper.setGone(R.id.wechat, paymentTypes.contains(Constants.OTCPaymentType.WECHAT.value))
        helper.setGone(R.id.bank, paymentTypes.contains(Constants.OTCPaymentType.BANK.value))
        helper.setGone(R.id.pix, paymentTypes.contains(Constants.OTCPaymentType.PIX.value))
        if (adsType == "buy") {
            helper.setText(R.id.actionButton, R.string.otc_trade_sell)
        } else {
            helper.setText(R.id.actionButton, R.string.otc_trade_buy)
        }
        // The state flag is true exactly when the label reads buy, so label and background stay
        // paired.
        helper.getView<View>(R.id.actionButton).setBackgroundByState(adsType != "buy")
        // Registers the button as a child-click target, so taps reach the adapter's item-child
        // click listener.
        helper.addOnClickListener(R.id.actionButton)
    }
}
