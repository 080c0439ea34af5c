/*
 * Fills one list row per coffer asset detail record with the signed change amount, the balance,
 * the time and a reason label with its colour. The scale given at construction is used to format
 * both the amount and the balance. convert first decides the direction of the change from the
 * amount string. That choice sets the sign prefix and the label colour, and then the reason type
 * alone picks the label text.
 */
package com.jaltano.ui.asset.coffer

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.CofferAssetDetail
import com.jaltano.model.CofferAssetDetail.ReasonType
import com.jaltano.util.formatStrippedDigits
import com.jaltano.util.getColorRes
import com.jaltano.util.getStringRes
import com.jaltano.util.pickTrendColor
import com.jaltano.util.getSlashDateTimeFormat

import one.big.R

/**
 * scale is passed unchanged to formatStrippedDigits for every amount and balance this adapter
 * shows.
 */
class CofferAssetDetailAdapter(private val scale: Int) :
    BaseAdapter<CofferAssetDetail, BaseViewHolder>(R.layout.item_asset_detail) {

    override fun convert(helper: BaseViewHolder, data: CofferAssetDetail) {
        // A "-" anywhere in the string counts as a decrease, so "-5" keeps its own minus while "5"
        // becomes "+5" in the else branch.
        if (data.amount.contains("-")) {
            helper.setText(R.id.tvMoney, data.amount.formatStrippedDigits(scale))
            // 减少金额
            if (data.reasonType == ReasonType.TRANSFER) {
                // TRANSFER gets the same orange in both branches, so the direction only changes
                // the colour for the other reason types.
                helper.setTextColor(R.id.tvType, getColorRes(R.color.orange_FF9820))
            } else {
                helper.setTextColor(R.id.tvType, pickTrendColor(false))
            }
        } else {
            helper.setText(R.id.tvMoney, "+" + data.amount.formatStrippedDigits(scale))
            // 增加金额
            if (data.reasonType == ReasonType.TRANSFER) {
                helper.setTextColor(R.id.tvType, getColorRes(R.color.orange_FF9820))
            } else {
                helper.setTextColor(R.id.tvType, pickTrendColor(true))
            }
        }
        // The balance gets no sign prefix, whatever the direction of the change.
        helper.setText(R.id.tvAmount, data.balance.formatStrippedDigits(scale))
        helper.setText(R.id.tvTime, getSlashDateTimeFormat().format(data.timestamp))

        // Only the text is set here, so the colour chosen above stays. DEBIT, BORROW, BURST and
        // PAYBACK all share the loan label, and any reason not listed falls back to the generic
        // label.
        when (data.reasonType) {
            ReasonType.TRANSFER -> helper.setText(R.id.tvType, getStringRes(R.string.otc_transfer))
            ReasonType.PROFIT -> helper.setText(R.id.tvType, getStringRes(R.string.bc_profits))
            ReasonType.DAMAGES -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.asset_detail_default)
            )
            ReasonType.PAYMENT -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.asset_detail_expense)
            )
            ReasonType.REDEMPTION -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.asset_detail_redemption)
            )
            ReasonType.DEBIT -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.asset_detail_loan)
            )
            ReasonType.BORROW -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.asset_detail_loan)
            )
            ReasonType.BURST -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.asset_detail_loan)
            )
            ReasonType.PAYBACK -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.asset_detail_loan)
            )
            ReasonType.LOTTERY -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.asset_detail_lucky)
            )
            ReasonType.REBASE -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.asset_detail_rebase)
            )
            ReasonType.FEE -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.str_exit_fee)
            )
            else -> helper.setText(
                R.id.tvType,
                getStringRes(R.string.account_customer_service_other)
            )
        }
    }
}
