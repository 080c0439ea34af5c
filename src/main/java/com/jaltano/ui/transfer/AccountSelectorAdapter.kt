/*
 * Binds one market-balance row per item: the row matching the given base/quote pair is highlighted
 * and checked, and the transferable amount of the given asset is shown, truncated to that asset's
 * scale. Items arrive as Any and are cast to MarketBalance, so the data set must hold only
 * MarketBalance objects.
 */
package com.jaltano.ui.transfer

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.model.MarketBalance
import com.jaltano.util.AppUtils
import one.big.R
import org.jetbrains.anko.backgroundColor
import java.math.BigDecimal

class AccountSelectorAdapter(
        private val asset: String,
        private val sBaseName: String,
        private val sQuoteName: String)
    : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.row_margin_account_selector_item) {
    override fun convert(holder: BaseViewHolder, item: Any) {
        bindItem(holder, item as MarketBalance)
    }

    protected fun bindItem(helper: BaseViewHolder, item: MarketBalance) {
        helper.setText(R.id.name, item.base.assetSymbol + "/" + item.quote.assetSymbol)
        // Symbols are compared ignoring case, so "btc" and "usdt" still select a BTC/USDT row.
        if (item.base.assetSymbol.equals(sBaseName, true) && item.quote.assetSymbol.equals(sQuoteName, true)) {
            helper.itemView.backgroundColor = AppUtils.resolveThemeColor(mContext, R.attr.b1_above_auxiliary_bg)
            helper.setVisible(R.id.checked, true)
        } else {
            helper.itemView.backgroundColor = Color.TRANSPARENT
            helper.setVisible(R.id.checked, false)
        }
        // Uses the base side when it equals asset, otherwise the quote side; e.g. "1.23456" with
        // assetScale 2 gives 1.23, since ROUND_DOWN truncates.
        val amount = if (item.base.assetSymbol.equals(asset, true)) {
            BigDecimal(item.base.transferableAmount).setScale(item.base.assetScale, BigDecimal.ROUND_DOWN)
        } else {
            BigDecimal(item.quote.transferableAmount).setScale(item.quote.assetScale, BigDecimal.ROUND_DOWN)
        }
        // The label is visible only for a positive amount.
        helper.setGone(R.id.amountTv, amount > BigDecimal.ZERO)
        helper.setText(R.id.amountTv, "${mContext.getString(R.string.str_active)}:  ${amount.toPlainString()} $asset")
    }
}
