/*
 * Binds each ValuatedAccount into a wallet row showing icon, name, available, frozen and
 * fiat-equivalent amounts. Two flags drive every bind: placeholder mode ignores the item and fills
 * each field with default text, while hidden mode overwrites the amounts with masking text after
 * the real values are written. setHidden redraws at once, but setPlaceholder only changes the
 * flag, so it shows on the next bind.
 */
package com.jaltano.ui.wallet

import android.annotation.SuppressLint
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.model.ValuatedAccount
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.getStringRes
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import one.big.R
import java.math.BigDecimal

@SuppressLint("SetTextI18n")
internal class AssetBalanceAdapter : BaseQuickAdapter<Any, BaseViewHolder>
    (R.layout.row_currency_list) {
    private var hidden = false
    private var placeholder = true

    override fun convert(holder: BaseViewHolder, item: Any) {
        // Items are stored as Any, so each must be a ValuatedAccount or this cast throws
        // ClassCastException.
        bindItem(holder, item as ValuatedAccount)
    }


    /**
     * Redraws every row so amounts are masked or restored straight away.
     */
    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
        notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    protected fun bindItem(helper:BaseViewHolder, item:ValuatedAccount) {
        // Placeholder rows use none of the item's data, so they can be shown before real balances
        // arrive.
        if (this.placeholder) {
            helper.setImageResource(R.id.assetIcon, R.drawable.coin_placeholder)
            helper.setText(R.id.assetName, R.string.str_default_text)
            helper.setText(R.id.availableCount, R.string.str_default_text)
            helper.setText(R.id.frozenCount, R.string.str_default_text)
            helper.setText(R.id.fiatCount, R.string.str_default_text)
        } else {
            // pickByTheme chooses one of the two logo URLs.
            helper.getView<ImageView>(R.id.assetIcon).loadCoinIcon(
                    pickByTheme(item.asset.logo.defaultUrl, item.asset.logo.whiteUrl)
            )
            helper.setText(R.id.assetName, item.asset.name)
            // Available is the total minus the locked part, e.g. balance 10.5 and locked 2.25 give
            // 8.25, which is then formatted to the asset's scale.
            val available = BigDecimal(item.balance).subtract(BigDecimal(item.lockedBalance))
            helper.setText(R.id.availableCount, available.formatTruncatedDecimal(item.asset.scale))
            helper.setText(R.id.frozenCount, BigDecimal(item.lockedBalance).formatTruncatedDecimal(item.asset.scale))
            // The fiat column falls back to default text when estimatedBtc is null or when the
            // conversion returns null.
            item.estimatedBtc?.let {
                val fiatAmount = FiatPriceManager.convertAmount("", it)
                if (fiatAmount != null) {
                    setPriceText( helper.getView<TextView>(R.id.fiatCount), fiatAmount, false)
                }
                if (fiatAmount == null) {
                    helper.setText(R.id.fiatCount, R.string.str_default_text)
                }
            } ?: kotlin.run {
                helper.setText(R.id.fiatCount, R.string.str_default_text)
            }
            // The title is the equivalent label followed by FiatPriceManager.requestKey in
            // parentheses.
            helper.setText(R.id.fiatTitle, getStringRes(R.string.equivalent_str) + " (" + FiatPriceManager.requestKey + ")")
            // Masking runs last so it overwrites the amounts just set; the icon, name and title
            // stay visible.
            if (this.hidden) {
                helper.setText(R.id.availableCount, R.string.str_hide_text)
                helper.setText(R.id.frozenCount, R.string.str_hide_text)
                helper.setText(R.id.fiatCount, R.string.str_hide_text)
            }
        }
    }

    fun isPlaceholder(): Boolean {
        return placeholder
    }

    /**
     * This does not notify the adapter, so the caller must trigger a redraw for the change to
     * show.
     */
    fun setPlaceholder(placeholder: Boolean) {
        this.placeholder = placeholder
    }


}
