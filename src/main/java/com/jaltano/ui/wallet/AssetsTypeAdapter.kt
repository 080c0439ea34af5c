/*
 * Binds each WalletAsset's symbol and name into a row. The row whose adapterPosition equals
 * selectedPosition is painted with the highlight theme colour, and every other row gets the plain
 * background. Changing the selection does not repaint by itself, so callers follow it with
 * notifyDataSetChanged.
 */
package com.jaltano.ui.wallet

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.WalletAsset
import com.jaltano.util.resolveThemeColor
import one.big.R

class AssetsTypeAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.view_asset_type_item) {
    override fun convert(holder: BaseViewHolder, item: Any) {
        bindAssetItem(holder, item as WalletAsset)
    }

    /**
     * -1 matches no row, so nothing is highlighted.
     */
    private var selectedPosition = -1

    fun setSelectedPosition(position: Int){
        selectedPosition = position
    }

    protected fun bindAssetItem(helper: BaseViewHolder, data: WalletAsset) {
        helper.setText(R.id.assetSymbol, data.getSymbol())
        helper.setText(R.id.assetName, data.getName())

        if(selectedPosition == helper.adapterPosition){
            helper.setBackgroundColor(R.id.rl,resolveThemeColor(mContext,R.attr.b1_above_auxiliary_bg))
        }else{
            helper.setBackgroundColor(R.id.rl,resolveThemeColor(mContext,R.attr.b1_background))
        }

    }

}
