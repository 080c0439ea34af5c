/*
 * Fills each row of the currency picker with a fiat asset's logo and symbol. The check mark is
 * visible only where the symbol equals the constructor's currency.
 */
package com.jaltano.ui.trade

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.VisaCurrencies
import com.jaltano.util.ImageLoader
import one.big.R

class OTCVisaSelectFiatsAdapter(
    private val currency: String
) : BaseAdapter<VisaCurrencies.FiatAsset, BaseViewHolder>(R.layout.view_otc_visa_select_currency) {

    override fun convert(helper: BaseViewHolder, item: VisaCurrencies.FiatAsset) {
        bindItem(helper, item as VisaCurrencies.FiatAsset)
    }

    /**
     * Strings are compared exactly. A currency of "usd" would not mark a row whose symbol is
     * "USD".
     */
    protected fun bindItem(helper: BaseViewHolder, item: VisaCurrencies.FiatAsset) {
        ImageLoader.loadPlaceholderImage(mContext, helper.getView(R.id.iconIma), item.logoUrl)
        helper.setText(R.id.currencyTv, item.symbol)
        helper.getView<ImageView>(R.id.checkedIma).visibility =
            if (currency == item.symbol) View.VISIBLE else View.GONE
    }
}
