/*
 * Binds one AccountBalance per contract-account row, controlled by two flags. While
 * showPlaceholder is true, which is the default, only three amount fields are filled with default
 * text, and the icon, name and other amounts are not set. When it is false, the row gets a
 * theme-picked logo, the symbol and six amounts, each falling back to default text. hideValues
 * then overwrites those six amounts with hide text. setHideValues rebinds at once, while
 * setShowPlaceholder only stores the flag, so the caller must refresh afterwards.
 */
package com.jaltano.ui.wallet

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.model.AccountBalance
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import one.big.R

class ContractAccountAdapter : BaseQuickAdapter<AccountBalance, BaseViewHolder>(R.layout.row_contract_account) {
    /**
     * Applied only when the placeholder is off. It masks the amounts after they are bound, so
     * masking always wins.
     */
    private var hideValues: Boolean = false
    private var showPlaceholder = true

    override fun convert(holder: BaseViewHolder, item: AccountBalance) {
        bindContractAccount(holder, item)
    }

    fun setHideValues(isHidden: Boolean) {
        hideValues = isHidden
        notifyDataSetChanged()
    }

    /**
     * Takes effect on the next bind, since it does not notify the adapter.
     */
    fun setShowPlaceholder(isShow: Boolean) {
        showPlaceholder = isShow
    }

    protected fun bindContractAccount(helper: BaseViewHolder, item: AccountBalance) {
        if (showPlaceholder) {
            helper.setText(R.id.positionMarginTv, R.string.str_default_text)
            helper.setText(R.id.orderMarginTv, R.string.str_default_text)
            helper.setText(R.id.availableBalanceTv, R.string.str_default_text)
        } else {
            val assetIconIv = helper.getView<ImageView>(R.id.assetIconIv)
            // Two logo URLs are read, and pickByTheme decides which one is loaded.
            val lightIconUrl = item.getAsset().getLogo().getDefaultLogo()
            val darkIconUrl  = item.getAsset().getLogo().getWhiteLogo()
            loadCoinIcon(assetIconIv, pickByTheme(lightIconUrl, darkIconUrl))
            helper.setText(R.id.assetNameTv, item.getAsset().getSymbol())

            // Passed with each amount to AccountActions.getStringOrDefault.
            val defaultText = helper.itemView.context.getString(R.string.str_default_text)

            helper.setText(R.id.positionMarginTv, AccountActions.getStringOrDefault(item.getPositionMargin(), defaultText))
            helper.setText(R.id.orderMarginTv, AccountActions.getStringOrDefault(item.getOrderMargin(), defaultText))
            helper.setText(R.id.unrealizedPNLTv, AccountActions.getStringOrDefault(item.getUnrealizedPnl(), defaultText))
            helper.setText(R.id.marginBalanceTv, AccountActions.getStringOrDefault(item.getMarginBalance(), defaultText))
            helper.setText(R.id.totalBalanceTv, AccountActions.getStringOrDefault(item.getBalance(), defaultText))
            helper.setText(R.id.availableBalanceTv, AccountActions.getStringOrDefault(item.getAvailable(), defaultText))

            // setGone shows the view only when its flag is true, so bonusIv is visible only when
            // the symbol is exactly "USDT".
            helper.setGone(R.id.bonusIv, item.getAsset().getSymbol() == "USDT")
            // Registers bonusLayout for child clicks, so the adapter's item-child click listener
            // receives its taps.
            helper.addOnClickListener(R.id.bonusLayout)

            if (hideValues) {
                helper.setText(R.id.positionMarginTv, R.string.str_hide_text)
                helper.setText(R.id.orderMarginTv, R.string.str_hide_text)
                helper.setText(R.id.unrealizedPNLTv, R.string.str_hide_text)
                helper.setText(R.id.marginBalanceTv, R.string.str_hide_text)
                helper.setText(R.id.totalBalanceTv, R.string.str_hide_text)
                helper.setText(R.id.availableBalanceTv, R.string.str_hide_text)
            }
        }
    }
}
