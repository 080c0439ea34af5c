/*
 * Each row shows one loan history record. The item is cast to LoanHistoryDetail, its kind is
 * mapped to a localized label, and its time, amount, balance and market name are filled in. The
 * kinds TransferIn, TradeIn and Loan get a leading "+" and the trend colour for true. All other
 * kinds are shown unsigned with the colour for false. Amount and balance are both formatted with
 * the record's own scale.
 */
package com.jaltano.ui.loan

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.LoanHistoryDetail
import com.jaltano.util.formatTruncated
import com.jaltano.util.getStringRes
import com.jaltano.util.pickTrendColor
import one.big.R
import java.text.SimpleDateFormat

class LoanHistoryDetailAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.view_loan_history_detail_item) {
    /**
     * A single formatter is reused for every row. The pattern has no year and no explicit Locale,
     * so a time on the fifth of March at 14:07:09 renders as "03/05-14:07:09" in every year.
     */
    private var dateFormat = SimpleDateFormat("MM/dd-HH:mm:ss")

    /**
     * The adapter is typed on Any, so an item that is not a LoanHistoryDetail fails here with a
     * ClassCastException.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        bindDetail(helper, item as LoanHistoryDetail)
    }

    protected fun bindDetail(helper: BaseViewHolder, data: LoanHistoryDetail) {
        helper.setText(R.id.currencyTv, data.assetSymbol)

        // Kinds not listed fall into the empty else branch, which sets no text on typeTv.
        when (data.kind) {
            LoanHistoryDetail.LoanHistoryKind.TransferIn -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan_transfer_in))
            }
            LoanHistoryDetail.LoanHistoryKind.TransferOut -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan_transfer_out))
            }
            LoanHistoryDetail.LoanHistoryKind.TradeIn -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan_buy))
            }
            LoanHistoryDetail.LoanHistoryKind.TradeOut -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan_sell))
            }
            LoanHistoryDetail.LoanHistoryKind.Loan -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan))
            }
            LoanHistoryDetail.LoanHistoryKind.RepayPrincipal -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan_repay))
            }
            LoanHistoryDetail.LoanHistoryKind.RepayInterest -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan_interest))
            }
            LoanHistoryDetail.LoanHistoryKind.ForceInterest -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan_forced_interest))
            }
            LoanHistoryDetail.LoanHistoryKind.ForceLiquidation -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan_forced_liquidation))
            }
            LoanHistoryDetail.LoanHistoryKind.ForceLiquidationFee -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_loan_forced_scale_fee))
            }
            LoanHistoryDetail.LoanHistoryKind.AutoInterest -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_auto_interest))
            }
            LoanHistoryDetail.LoanHistoryKind.Commission -> {
                helper.setText(R.id.typeTv, getStringRes(R.string.str_recharge_detail_fee))
            }
            else -> {}
        }

        helper.setText(R.id.timeTv, dateFormat.format(data.time))

        // Only these three kinds get the added "+". Every other kind shows the formatted amount
        // with no sign added by this code.
        if (data.kind == LoanHistoryDetail.LoanHistoryKind.TransferIn
            || data.kind == LoanHistoryDetail.LoanHistoryKind.TradeIn
            || data.kind == LoanHistoryDetail.LoanHistoryKind.Loan) {
            // The same scale and false flag are passed here as for the other amount branch and for
            // the balance, so all three numbers use the same precision.
            helper.setText(R.id.amountNum, "+" + data.amount.formatTruncated(data.scale, false))
            helper.setTextColor(R.id.amountNum, pickTrendColor(true))
        } else {
            helper.setText(R.id.amountNum, data.amount.formatTruncated(data.scale, false))
            helper.setTextColor(R.id.amountNum, pickTrendColor(false))
        }

        helper.setText(R.id.balanceNum, data.balance.formatTruncated(data.scale, false))
        // Every hyphen is replaced, not just the first, so "BTC-USDT" displays as "BTC/USDT".
        helper.setText(R.id.assetPairNum, data.marketName.replace("-", "/"))
    }
}
