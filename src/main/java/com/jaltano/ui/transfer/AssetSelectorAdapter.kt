/*
 * Binds each asset entry to a row showing its symbol. The row whose symbol matches the selected
 * name, ignoring case, gets a themed background and a check mark.
 */
package com.jaltano.ui.transfer

import android.graphics.Color

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.model.AssetCategories
import com.jaltano.util.AppUtils

import one.big.R

class AssetSelectorAdapter(private val selectedAssetName: String) : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.row_asset_selector_item) {
    override fun convert(helper: BaseViewHolder?, o: Any?) {
        // Items are typed Any, so anything other than an AssetEntry makes this cast throw.
        bindItem(helper!!, o as AssetCategories.AssetEntry)
    }

    protected fun bindItem(helper: BaseViewHolder, item: AssetCategories.AssetEntry) {
        helper.setText(R.id.name, item.symbol)
        // Highlight the currently selected asset, ignoring case
        if (selectedAssetName.equals(item.symbol, true)) {
            helper.itemView.setBackgroundColor(AppUtils.resolveThemeColor(mContext, R.attr.b1_above_auxiliary_bg))
            helper.setVisible(R.id.checked, true)
        } else {
            // Both branches set the background and the check mark, so a recycled row never keeps
            // the highlight from an item it showed before.
            helper.itemView.setBackgroundColor(Color.TRANSPARENT)
            helper.setVisible(R.id.checked, false)
        }

    }

}
