/*
 * Binds each earnings row to the item layout. It shows the asset symbol in two views, a label for
 * the reason, the end time, the amount, the period and the rate in percent. The amount and the
 * rate are cut, not rounded, before trailing zeros are stripped.
 */
package com.jaltano.ui.wallet

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.InvestSummary
import com.jaltano.util.getStringRes

import java.math.BigDecimal
import java.text.SimpleDateFormat

import one.big.R

/**
 * 收益记录的适配器
 */
class EarningsRecordAdapter : BaseAdapter<Any?, BaseViewHolder>(R.layout.view_earning_record_item) {

    /**
     * Month and day, then the time, with no year; the default locale and time zone apply.
     */
    private val dateFormat = SimpleDateFormat("MM/dd-HH:mm:ss")

    /**
     * Rows arrive as Any?, and the cast throws for anything that is not an InvestSummary, null
     * included.
     */
    override fun convert(helper: BaseViewHolder, item: Any?) {
        item as InvestSummary
        bindItem(helper, item)
    }

    protected fun bindItem(helper: BaseViewHolder, data: InvestSummary) {
        helper.setText(R.id.currency_tv, data.getAssetSymbol())
        helper.setText(R.id.earnings_limit_quant, data.getAssetSymbol())
        when (data.getReason()) {
            InvestSummary.InvestReason.Finished -> helper.setText(R.id.reason, getStringRes(R.string.bc_maturity))
            InvestSummary.InvestReason.Cancelled -> helper.setText(R.id.reason, getStringRes(R.string.bc_normal_exit))
            InvestSummary.InvestReason.QuickCancelled -> helper.setText(R.id.reason, R.string.bc_lightning_exit)
            InvestSummary.InvestReason.Daily -> helper.setText(R.id.reason, R.string.bc_defi_daily_income)
        }
        helper.setText(R.id.time_tv, dateFormat.format(data.getEndAt()))

        /**
         * 格式化数据
         */
        val amount = BigDecimal(data.getAmount()).setScale(8, BigDecimal.ROUND_DOWN)
        // The amount is cut to 8 decimals and its trailing zeros are stripped, so 1.50000000 shows
        // as 1.5. A zero amount shows as plain 0.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            helper.setText(R.id.earnings_limit_num, "0")
        } else {
            helper.setText(R.id.earnings_limit_num, amount.stripTrailingZeros().toPlainString())
        }

        helper.setText(R.id.service_period_num, data.getPeriod().toString())

        // The rate is multiplied by 100 and cut to 2 decimals, so 0.12345 shows as 12.34. Anything
        // below 0.0001 becomes 0.00 and shows as 0.
        val exactRate = BigDecimal(data.getExactRate()).multiply(BigDecimal(100)).setScale(2, BigDecimal.ROUND_DOWN)
        if (exactRate.compareTo(BigDecimal.ZERO) != 0) {
            helper.setText(R.id.annual_interest_rate_num, exactRate.stripTrailingZeros().toPlainString())
        }else {
            helper.setText(R.id.annual_interest_rate_num, "0")
        }
    }
}
