/*
 * Fills item_asset_detail rows for fund asset entries: convert casts each item and hands it to
 * renderDetail, which turns the entry kind into a label, adds a sign to the balance change and
 * picks a trend color for it, formats the balance to the adapter's scale and writes the time in
 * slash date format.
 */
package com.jaltano.ui.asset.fund

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.FundAssetDetail
import com.jaltano.util.formatStrippedDigits
import com.jaltano.util.getSlashDateTimeFormat
import com.jaltano.util.getStringRes
import com.jaltano.util.pickTrendColor
import one.big.R

/**
 * scale is given to formatStrippedDigits as the digit count for the balance column.
 */
class FundAssetDetailAdapter(private val scale: Int) :
    BaseAdapter<Any?, BaseViewHolder>(R.layout.item_asset_detail) {
    override fun convert(holder: BaseViewHolder, o: Any?) {
        // Items must be FundAssetDetail; any other type, or null, throws ClassCastException.
        renderDetail(holder, o as FundAssetDetail)
    }

    protected fun renderDetail(helper: BaseViewHolder, data: FundAssetDetail) {
        val type = data.kind
        // REWARD and COMMISSIONREWARD share one label, and the else branch labels any kind not
        // listed here.
        helper.setText(R.id.tvType, getStringRes(when (type) {
            FundAssetDetail.Kind.ALL -> R.string.str_total
        FundAssetDetail.Kind.DEPOSIT -> R.string.str_deposit
        FundAssetDetail.Kind.TRADEOUT -> R.string.str_loan_sell
        FundAssetDetail.Kind.TRADEIN -> R.string.str_loan_buy
        FundAssetDetail.Kind.WITHDRAWAL -> R.string.str_withdraw
        FundAssetDetail.Kind.INIT -> R.string.asset_detail_account_init
        FundAssetDetail.Kind.REWARD -> R.string.asset_detail_reward
        FundAssetDetail.Kind.EVENT -> R.string.asset_detail_events
        FundAssetDetail.Kind.TRANSFERIN -> R.string.asset_detail_transfer_in
        FundAssetDetail.Kind.TRANSFEROUT -> R.string.asset_detail_transfer_out
        FundAssetDetail.Kind.EXCHANGE -> R.string.asset_detail_exchange
        FundAssetDetail.Kind.OTHERIN -> R.string.asset_detail_other_in
        FundAssetDetail.Kind.OTHEROUT -> R.string.asset_detail_other_out
        FundAssetDetail.Kind.COMMISSIONREWARD -> R.string.asset_detail_reward
        FundAssetDetail.Kind.UNKNOWN -> R.string.str_recharge_history_unknown
        else -> R.string.account_customer_service_other
        }))
        // A "-" anywhere in the string counts as negative, so "-5.2" is shown as it is while "5.2"
        // becomes "+5.2". The same test picks the type label's color, using pickTrendColor(false)
        // for negative changes.
        if (data.deltaBalance.contains("-")) {
            helper.setText(R.id.tvMoney, data.deltaBalance)
            helper.setTextColor(R.id.tvType,pickTrendColor(false))
        } else {
            helper.setText(R.id.tvMoney, "+${data.deltaBalance}")
            helper.setTextColor(R.id.tvType, pickTrendColor(true))
        }


        val balance = data.balance
        helper.setText(R.id.tvAmount, balance.formatStrippedDigits(scale))

        // Each bind fetches the slash date-time formatter again to format the entry's time.
        helper.setText(R.id.tvTime, getSlashDateTimeFormat().format(data.time))
    }
}
