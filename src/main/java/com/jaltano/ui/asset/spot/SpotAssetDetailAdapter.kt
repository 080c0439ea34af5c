/*
 * Binds each SpotAssetDetail row of the spot account ledger into item_spot_asset_detail: a
 * localized label for its kind, the signed balance change, the resulting balance rounded to the
 * asset's scale, and the time.
 */
package com.jaltano.ui.asset.spot

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.SpotAssetDetail
import com.jaltano.model.SpotAssetDetail.SpotAssetKind
import com.jaltano.util.formatStrippedDigits
import com.jaltano.util.getSlashDateTimeFormat
import com.jaltano.util.getStringRes
import com.jaltano.util.parseFloatOr
import com.jaltano.util.pickTrendColor
import one.big.R

class SpotAssetDetailAdapter(private val scale: Int) : BaseAdapter<SpotAssetDetail, BaseViewHolder>(R.layout.item_spot_asset_detail) {

    override fun convert(helper: BaseViewHolder, data: SpotAssetDetail) {
        // TRADE rows are labelled by sign: a deltaBalance of "12.5" parses above zero and shows
        // the buy label, while "-3" or "0" shows sell. LIQUIDITYPLATREWARD shares the transfer-in
        // label.
        val resId = when (data.kind) {
            SpotAssetKind.DEPOSIT -> R.string.str_deposit
            SpotAssetKind.WITHDRAWAL -> R.string.str_withdraw
            SpotAssetKind.COMMISSION -> R.string.str_recharge_detail_fee
            SpotAssetKind.TRANSFERIN -> R.string.asset_detail_transfer_in
            SpotAssetKind.TRANSFEROUT -> R.string.asset_detail_transfer_out
            SpotAssetKind.LIQUIDITYIN -> R.string.str_recharge_detail_liquidity_in
            SpotAssetKind.LIQUIDITYOUT -> R.string.str_recharge_detail_liquidity_out
            SpotAssetKind.TRADE -> if (data.deltaBalance.parseFloatOr() > 0f) R.string.str_loan_buy else R.string.str_loan_sell
            SpotAssetKind.ONEEXCHANGE -> R.string.str_one_exchange_asset
            SpotAssetKind.ALL -> R.string.str_total
            SpotAssetKind.LIQUIDITYPLATREWARD -> R.string.asset_detail_transfer_in
            else -> R.string.account_customer_service_other
        }
        helper.setText(R.id.tvType, getStringRes(resId))
        // The sign is read from the text, not parsed: "-4.2" is shown as is, "4.2" becomes "+4.2";
        // the trend color goes to the type label, not the amount.
        if (data.deltaBalance.contains("-")) {
            helper.setText(R.id.tvMoney, data.deltaBalance)
            helper.setTextColor(R.id.tvType, pickTrendColor(false))
        } else {
            helper.setText(R.id.tvMoney, "+" + data.deltaBalance)
            helper.setTextColor(R.id.tvType, pickTrendColor(true))
        }
        helper.setText(R.id.tvAmount, data.balance.formatStrippedDigits(scale))
        helper.setText(R.id.tvTime, getSlashDateTimeFormat().format(data.time))
    }
}
