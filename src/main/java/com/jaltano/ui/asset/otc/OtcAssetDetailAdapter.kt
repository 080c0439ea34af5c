/*
 * Binds one OTC asset record into a row of the shared item_asset_detail layout. The type label
 * comes from categoryGroupId, and the sign and colour come from the text of deltaBalance.
 */
package com.jaltano.ui.asset.otc

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.OtcAssetDetail
import com.jaltano.util.getColorRes
import com.jaltano.util.getStringRes
import com.jaltano.util.pickTrendColor
import com.jaltano.util.slashDateTimeFormat
import one.big.R

class OtcAssetDetailAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.item_asset_detail) {

    /**
     * Any item that is not an OtcAssetDetail throws ClassCastException here.
     */
    override fun convert(helper: BaseViewHolder, item: Any) =
        bindOtcDetail(helper, item as OtcAssetDetail)

    protected fun bindOtcDetail(helper: BaseViewHolder, item: OtcAssetDetail) {
        when (item.categoryGroupId) {
            1 -> helper.setText(R.id.tvType, getStringRes(R.string.otc_transfer))
            3 -> helper.setText(R.id.tvType, getStringRes(R.string.asset_detail_buy_order))
            4 -> helper.setText(R.id.tvType, getStringRes(R.string.asset_detail_sell_order))
            // 255 and any unlisted group both show the generic other text.
            255 -> helper.setText(R.id.tvType, getStringRes(R.string.account_customer_service_other))
            else -> helper.setText(R.id.tvType, getStringRes(R.string.account_customer_service_other))
        }

        // The sign is found by searching the text for "-". For example, "-3.2" is shown unchanged,
        // while "3.2" or "0" gets a plus and becomes "+3.2" or "+0".
        if (item.deltaBalance.toString().contains("-")) {
            helper.setText(R.id.tvMoney, item.deltaBalance)

            // Group 1 stays orange whatever the sign; other groups take the trend colour for their
            // sign.
            if (item.categoryGroupId == 1) {
                helper.setTextColor(
                    R.id.tvType,
                    getColorRes(R.color.orange_FF9820)
                )
            } else {
                helper.setTextColor(R.id.tvType, pickTrendColor(false))
            }
        } else {
            helper.setText(R.id.tvMoney, "+" + item.deltaBalance)

            if (item.categoryGroupId == 1) {
                helper.setTextColor(
                    R.id.tvType,
                    getColorRes(R.color.orange_FF9820)
                )
            } else {
                helper.setTextColor(R.id.tvType, pickTrendColor(true))
            }
        }
        // tvAmount shows the record's balance field, not the change.
        helper.setText(R.id.tvAmount, item.balance)

        helper.setText(R.id.tvTime, slashDateTimeFormat.format(item.time))
    }
}
