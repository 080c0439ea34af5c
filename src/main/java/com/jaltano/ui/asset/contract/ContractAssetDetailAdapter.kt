/*
 * Binds each contract asset ledger entry into an item_asset_detail row, filling in the time, the
 * signed amount, the balances value and a localized type label. The list holds Any, so convert
 * casts every item to ContractAssetDetail before bindItem fills the views. The sign of the amount
 * picks the type label's trend colour, except for transfers, which are always orange.
 */
package com.jaltano.ui.asset.contract

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.ContractAssetDetail
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.getColorRes
import com.jaltano.util.getStringRes
import com.jaltano.util.pickTrendColor
import com.jaltano.util.slashDateTimeFormat
import one.big.R
import java.math.BigDecimal

class ContractAssetDetailAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.item_asset_detail) {
    /**
     * An item that is not a ContractAssetDetail throws ClassCastException here.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        bindItem(helper, item as ContractAssetDetail)
    }

    protected fun bindItem(helper: BaseViewHolder, data: ContractAssetDetail) {
        helper.setText(R.id.tvTime, slashDateTimeFormat.format(data.time))
        // Going through BigDecimal.toPlainString drops exponent notation, so only a real sign
        // counts: a value printing as "1.0E-8" has a minus in its exponent but becomes
        // "0.000000010", which is treated as positive.
        var isMinus = BigDecimal(data.amount.toString()).toPlainString().contains("-");
        if (isMinus){
            helper.setText(R.id.tvMoney, AccountActions.formatAmount(BigDecimal(data.amount.toString())))
            if (data?.type== ContractAssetDetail.ContractAssetType.TRANSFER){
                helper.setTextColor(R.id.tvType, getColorRes(R.color.orange_FF9820))
            }else{
                helper.setTextColor(R.id.tvType, pickTrendColor(false))
            }
        }else{
            // Zero and positive amounts land here and get an explicit "+" before the formatted
            // text; negative amounts are shown exactly as formatAmount returns them, with no
            // prefix added.
            helper.setText(R.id.tvMoney, "+" + AccountActions.formatAmount(BigDecimal(data.amount.toString())))
            if (data?.type== ContractAssetDetail.ContractAssetType.TRANSFER){
                helper.setTextColor(R.id.tvType, getColorRes(R.color.orange_FF9820))
            }else{
                helper.setTextColor(R.id.tvType, pickTrendColor(true))
            }
        }
        // The balances value is formatted without any sign prefix or colour change.
        helper.setText(R.id.tvAmount, AccountActions.formatAmount(BigDecimal(data.balances.toString())))
        // Any type not listed in the branches below falls to the generic "other" label.
        when(data.type){
            ContractAssetDetail.ContractAssetType.TRANSFER->{
                helper.setText(R.id.tvType, getStringRes(R.string.asset_detail_transfer))
            }
            ContractAssetDetail.ContractAssetType.REALIZED_PNL->{
                helper.setText(R.id.tvType, getStringRes(R.string.bc_profits))
            }
            ContractAssetDetail.ContractAssetType.TRADING_FEE->{
                helper.setText(R.id.tvType, getStringRes(R.string.asset_detail_trade_fee))
            }
            ContractAssetDetail.ContractAssetType.FUNDING_FEE->{
                helper.setText(R.id.tvType, getStringRes(R.string.asset_detail_funding))
            }
            ContractAssetDetail.ContractAssetType.AFFILIATE_PAYOUT->{
                helper.setText(R.id.tvType, getStringRes(R.string.asset_detail_referral))
            }
            ContractAssetDetail.ContractAssetType.COMMISSION_PAYOUT->{
                helper.setText(R.id.tvType, getStringRes(R.string.asset_detail_trading_fee))
            }
            else->{
                helper.setText(R.id.tvType, getStringRes(R.string.account_customer_service_other))
            }
        }
    }
}
