/*
 * Binds OTC ads into view_merchant_item rows. convert casts each Any item to IOTCAd, and
 * bindMerchant fills the token type, a limit range, the remaining amount, the price and the
 * payment icons. The limit's upper bound is price times remaining amount, computed with BigDecimal
 * and truncated to currencyPrecision; price and amount are shown as received. The action button
 * depends on adsType, which setAdsType must assign before any row is bound.
 */
package com.jaltano.ui.trade

import android.content.Context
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
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.setBackgroundByState
import com.jaltano.util.spToPx
import java.math.BigDecimal
import one.big.R
import com.jaltano.util.formatTruncatedDecimal

class MerChantAdapter (val context: Context): BaseAdapter<Any, BaseViewHolder>(R.layout.view_merchant_item){


    /**
     * Because of helper!! and the cast, a null holder or an item that is not an IOTCAd throws
     * here.
     */
    override fun convert(helper: BaseViewHolder?, item: Any?) {
        bindMerchant(helper!!,item as IOTCAd)
    }

    protected fun bindMerchant(helper: BaseViewHolder, data: IOTCAd){
        helper.setText(R.id.currency,data.tokenType)
        val minLimit = data.minPay
        // BigDecimal's String constructor throws NumberFormatException if price or remainAmount is
        // not a plain number. Example: "7.2" times "100" gives 720.0.
        val maxLimit = BigDecimal(data.price).multiply(BigDecimal(data.remainAmount))
        val limitText = "$minLimit-${maxLimit.formatTruncatedDecimal(data.currencyPrecision)}"
        helper.getView<TextView>(R.id.limit).text = SpannableString.valueOf("$limitText ${data.currency}")
                .apply {
                    setSpan(ForegroundColorSpan(resolveThemeColor(context, R.attr.b1_text_white_or_black)),
                            0, limitText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(resolveThemeColor(context, R.attr.b1_text_light_dark_gray)),
                            this.length - data.currency.length, this.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
        helper.setText(R.id.amount,data.remainAmount)
        // The span ends use the raw price string's length, which matches because the price is
        // inserted unformatted.
        helper.getView<TextView>(R.id.price).text = SpannableString.valueOf("${data.price} ${data.currency}")
                .apply {
                    setSpan(ForegroundColorSpan(resolveThemeColor(context, R.attr.b1_text_white_or_black)),
                            0, data.price.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(AbsoluteSizeSpan(14.spToPx()),
                            this.length - data.currency.length, this.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(resolveThemeColor(context, R.attr.b1_text_light_dark_gray)),
                            this.length - data.currency.length, this.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
        // payment holds "%"-separated entries; the part before "-" is the payment type id
        val paymentTypes = data.payment.split("%")
                .map {
                    // Example: "2-a%5-b" gives [2, 5]. A leading part that is not an integer
                    // throws NumberFormatException.
                    it
                            .split("-")
                            .first()
                            .toInt()
                }

        helper.setGone(R.id.alipay, paymentTypes.contains(Constants.OTCPaymentType.ALIPAY.value))
        helper.setGone(R.id.wechat, paymentTypes.contains(Constants.OTCPaymentType.WECHAT.value))
        helper.setGone(R.id.bank, paymentTypes.contains(Constants.OTCPaymentType.BANK.value))

        // "buy" ads get a sell label with state false; any other type gets a buy label with state
        // true.
        if (adsType == "buy"){
            helper.getView<View>(R.id.actionButton).setBackgroundByState(false)
            helper.setText(R.id.actionButton, R.string.otc_trade_sell)
        }else{
            helper.getView<View>(R.id.actionButton).setBackgroundByState(true)
            helper.setText(R.id.actionButton, R.string.otc_trade_buy)
        }
        helper.addOnClickListener(R.id.actionButton)

    }


    /**
     * It is read on every bind, so access before setAdsType assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adsType:String

    /**
     * Changing the type rebinds every row through notifyDataSetChanged, so all buttons switch
     * label and background together.
     */
    fun setAdsType(type:String){
        adsType = type
        notifyDataSetChanged()
    }


}
