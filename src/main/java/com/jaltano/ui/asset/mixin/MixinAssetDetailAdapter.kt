/*
 * Binds one Mixin asset record into a row of the shared item_asset_detail layout. The adapter
 * passes each item to bindAssetDetail. That method fills the time, a type label, a signed amount
 * and a status line with an icon. It picks each text and colour from the record's direction and
 * state strings.
 */
package com.jaltano.ui.asset.mixin

import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.MixinAssetDetail
import com.jaltano.util.getDrawableRes
import com.jaltano.util.getStringRes
import com.jaltano.util.pickTrendColor
import com.jaltano.util.setLeftDrawable
import com.jaltano.util.slashDateTimeFormat
import one.big.R

class MixinAssetDetailAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.item_asset_detail) {

    /**
     * Every list item is cast to MixinAssetItem, so putting any other type into this adapter
     * throws ClassCastException at bind time.
     */
    override fun convert(helper: BaseViewHolder, item: Any) =
        bindAssetDetail(helper, item as MixinAssetDetail.MixinAssetItem)

    protected fun bindAssetDetail(
        helper: BaseViewHolder,
        item: MixinAssetDetail.MixinAssetItem
    ) {
        helper.setText(
            R.id.tvTime,
            slashDateTimeFormat.format(item.createdAt)
        )
        // Direction is matched as an exact, case-sensitive string, and null falls to else. That
        // branch shows the amount unsigned and the type in the time text's colour.
        when (item.direction) {
            "IN" -> {
                // An "IN" record gets the out label, pickTrendColor(false) and a minus sign. The
                // amount is joined as text, so an amount of 2.5 shows as "-2.5".
                helper.setText(R.id.tvType, getStringRes(R.string.asset_detail_out))
                helper.setTextColor(R.id.tvType, pickTrendColor(false))
                helper.setText(R.id.tvMoney, "-" + item.amount)
            }
            "OUT" -> {
                // OUT mirrors that with the in label, pickTrendColor(true) and a plus prefix, so
                // 2.5 becomes "+2.5".
                helper.setText(R.id.tvType, getStringRes(R.string.asset_detail_in))
                helper.setTextColor(R.id.tvType, pickTrendColor(true))
                helper.setText(R.id.tvMoney, "+" + item.amount)
            }
            else -> {
                helper.setText(R.id.tvType, getStringRes(R.string.account_customer_service_other))
                helper.setTextColor(R.id.tvType, helper.getView<TextView>(R.id.tvTime).currentTextColor)
                helper.setText(R.id.tvMoney, item.amount.toString())
            }
        }
        // tvAmount here carries the transfer state text and a left icon rather than a number.
        val tvAmount = helper.getView<TextView>(R.id.tvAmount)
        // PENDING and CREATED share the pending icon but have different texts; CONFIRMED alone
        // gets the success icon.
        when (item.state) {
            "PENDING" -> {
                tvAmount.text = getStringRes(R.string.asset_detail_mixin_pending)
                tvAmount.setLeftDrawable(getDrawableRes(R.drawable.ic_mixin_pending))
            }
            "CREATED" -> {
                tvAmount.text = getStringRes(R.string.asset_detail_transfer_created)
                tvAmount.setLeftDrawable(getDrawableRes(R.drawable.ic_mixin_pending))
            }
            "CONFIRMED" -> {
                tvAmount.text = getStringRes(R.string.otc_exchange_transfer_success)
                tvAmount.setLeftDrawable(getDrawableRes(R.drawable.ic_mixin_success))
            }
            "FAILED" -> {
                tvAmount.text = getStringRes(R.string.asset_detail_transfer_fail)
                tvAmount.setLeftDrawable(getDrawableRes(R.drawable.ic_mixin_fail))
            }
            else -> {
                // Any state outside the four listed strings, including null, shows the generic
                // other text with the fail icon.
                tvAmount.text = getStringRes(R.string.account_customer_service_other)
                tvAmount.setLeftDrawable(getDrawableRes(R.drawable.ic_mixin_fail))
            }
        }

    }

}
