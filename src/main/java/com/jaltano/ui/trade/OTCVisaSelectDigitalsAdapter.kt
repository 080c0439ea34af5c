/*
 * Binds each digital asset to a row of the currency picker by loading its logo, showing its
 * symbol, and showing a check mark only on the row whose symbol equals the currency given to the
 * constructor.
 */
package com.jaltano.ui.trade

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.VisaCurrencies
import com.jaltano.util.ImageLoader
import one.big.R

class OTCVisaSelectDigitalsAdapter(
    private val currency: String
) : BaseAdapter<VisaCurrencies.DigitalAsset, BaseViewHolder>(R.layout.view_otc_visa_select_currency) {

    override fun convert(helper: BaseViewHolder, item: VisaCurrencies.DigitalAsset) {
        bindItem(helper, item as VisaCurrencies.DigitalAsset)
    }

    /**
     * The match is exact, case-sensitive string equality, so if no symbol matches, no row shows a
     * check.
     */
    protected fun bindItem(helper: BaseViewHolder, item: VisaCurrencies.DigitalAsset) {
        ImageLoader.loadPlaceholderImage(mContext, helper.getView(R.id.iconIma), item.logoUrl)
        helper.setText(R.id.currencyTv, item.symbol)
        helper.getView<ImageView>(R.id.checkedIma).visibility =
            if (currency == item.symbol) View.VISIBLE else View.GONE
    }
}
