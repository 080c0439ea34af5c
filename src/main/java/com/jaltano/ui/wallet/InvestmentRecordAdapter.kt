/*
 * Binds one investment record per list row: the asset symbol, a period and date range, a status
 * label with its colour, the invested amount and up to two profit rates. convert casts each item
 * and hands it to bindInvestmentRecord, which fills the row in a fixed order. The running type
 * writes the period and dates first, and the status may then overwrite them for settled or
 * finished records, so the second when must stay after the first. Amounts and rates are cut down,
 * never rounded up, and printed without trailing zeros.
 */
package com.jaltano.ui.wallet

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.InvestmentsData.InvestmentItem
import com.jaltano.model.InvestmentsData.InvestmentRecordStatus
import com.jaltano.model.InvestmentsData.RunningType
import com.jaltano.util.getStringRes
import one.big.R
import java.math.BigDecimal
import java.text.SimpleDateFormat

class InvestmentRecordAdapter :
    BaseAdapter<Any, BaseViewHolder>(R.layout.view_investment_record_item) {

    /**
     * Month/day-hour:minute:second with no year, in the default locale and time zone; this one
     * instance is shared by every row the adapter binds.
     */
    private val dateFormat = SimpleDateFormat("MM/dd-HH:mm:ss")


    override fun convert(holder: BaseViewHolder, item: Any) {

        // The adapter is typed Any, but any item that is not an InvestmentItem throws
        // ClassCastException here.
        bindInvestmentRecord(
            holder, item as InvestmentItem
        )

    }

    protected fun bindInvestmentRecord(helper: BaseViewHolder, data: InvestmentItem) {

        // The same symbol labels both the currency column and the unit of the amount.
        helper.setText(R.id.currency_tv, data.asset.symbol)
            .setText(R.id.earnings_limit_quant, data.asset.symbol)
        // Fetched directly because every branch below sets its visibility explicitly, so a
        // recycled row never keeps the previous record's state.
        val unitTv = helper.itemView.findViewById<TextView>(R.id.service_period_unit)
        when (data.miningPoolDetail.runningType) {
            // Demand deposits have no fixed term: a label replaces the number, the unit is hidden
            // and only the start time is shown.
            RunningType.DEMAND -> {
                helper.setText(R.id.service_period_num, getStringRes(R.string.bc_demand_deposits))
                unitTv.visibility = View.GONE
                helper.setText(
                    R.id.time_tv,
                    dateFormat.format(data.startedAt)
                )
            }
            // A fixed term shows the period with its unit and a range from the start to the
            // distribution time.
            RunningType.FIXED -> {
                helper.setText(
                    R.id.service_period_num,
                    "${data.investPeriod}"
                )
                unitTv.visibility = View.VISIBLE
                helper.setText(
                    R.id.time_tv,
                    dateFormat.format(data.startedAt) + " ~" + dateFormat.format(data.distributedAt)
                )
            }
            // An uncertain term shows the same range but marks the period as approximate, e.g. a
            // period of 30 becomes "≈ 30".
            RunningType.UNCERTAINTY -> {
                helper.setText(R.id.service_period_num, "\u2248 " + data.investPeriod)
                unitTv.visibility = View.VISIBLE
                helper.setText(
                    R.id.time_tv,
                    dateFormat.format(data.startedAt) + " ~" + dateFormat.format(data.distributedAt)
                )
            }
        }
        // COLLECTED and ACTIVATED only set the status text and colour, so the period and dates
        // from the running type stay. Every other status also rewrites them with the period and a
        // range ending at endedAt, which for a demand record brings back the unit hidden above.
        when (data.status) {
            InvestmentRecordStatus.COLLECTED -> {
                helper.setText(R.id.invest_status, getStringRes(R.string.bc_ongoing))
                helper.setTextColor(R.id.invest_status, Color.parseColor("#2CC597"))
            }
            InvestmentRecordStatus.ACTIVATED -> {
                helper.setText(R.id.invest_status, getStringRes(R.string.bc_ongoing))
                helper.setTextColor(R.id.invest_status, Color.parseColor("#2CC597"))
            }
            InvestmentRecordStatus.FINISH_SETTLED -> {
                helper.setText(R.id.invest_status, getStringRes(R.string.bc_maturity_setting))
                helper.setTextColor(R.id.invest_status, Color.parseColor("#2CC597"))
                helper.setText(
                    R.id.service_period_num,
                    "${data.investPeriod}"
                )
                unitTv.visibility = View.VISIBLE
                helper.setText(
                    R.id.time_tv,
                    dateFormat.format(data.startedAt) + " ~" + dateFormat.format(data.endedAt)
                )
            }
            InvestmentRecordStatus.CANCEL_SETTLED -> {
                helper.setText(R.id.invest_status, getStringRes(R.string.bc_exit_setting))
                helper.setTextColor(R.id.invest_status, Color.parseColor("#2CC597"))
                helper.setText(
                    R.id.service_period_num,
                    "${data.investPeriod}"
                )
                unitTv.visibility = View.VISIBLE
                helper.setText(
                    R.id.time_tv,
                    dateFormat.format(data.startedAt) + " ~" + dateFormat.format(data.endedAt)
                )
            }
            InvestmentRecordStatus.QUICK_CANCEL_SETTLED -> {
                helper.setText(R.id.invest_status, getStringRes(R.string.bc_light_exit_setting))
                helper.setTextColor(R.id.invest_status, Color.parseColor("#2CC597"))
                helper.setText(
                    R.id.service_period_num,
                    "${data.investPeriod}"
                )
                unitTv.visibility = View.VISIBLE
                helper.setText(
                    R.id.time_tv,
                    dateFormat.format(data.startedAt) + " ~" + dateFormat.format(data.endedAt)
                )
            }
            // Finished, cancelled and quick-cancelled records share one label and white text,
            // while each of the three settling states gets its own label.
            InvestmentRecordStatus.FINISHED -> {
                helper.setText(R.id.invest_status, getStringRes(R.string.bc_completed))
                helper.setTextColor(R.id.invest_status, Color.parseColor("#FFFFFF"))
                helper.setText(
                    R.id.service_period_num,
                    "${data.investPeriod}"
                )
                unitTv.visibility = View.VISIBLE
                helper.setText(
                    R.id.time_tv,
                    dateFormat.format(data.startedAt) + " ~" + dateFormat.format(data.endedAt)
                )
            }
            InvestmentRecordStatus.CANCELLED -> {
                helper.setText(R.id.invest_status, getStringRes(R.string.bc_completed))
                helper.setTextColor(R.id.invest_status, Color.parseColor("#FFFFFF"))
                helper.setText(
                    R.id.service_period_num,
                    "${data.investPeriod}"
                )
                unitTv.visibility = View.VISIBLE
                helper.setText(
                    R.id.time_tv,
                    dateFormat.format(data.startedAt) + " ~" + dateFormat.format(data.endedAt)
                )
            }
            InvestmentRecordStatus.QUICK_CANCELLED -> {
                helper.setText(R.id.invest_status, getStringRes(R.string.bc_completed))
                helper.setTextColor(R.id.invest_status, Color.parseColor("#FFFFFF"))
                helper.setText(
                    R.id.service_period_num,
                    "${data.investPeriod}"
                )
                unitTv.visibility = View.VISIBLE
                helper.setText(
                    R.id.time_tv,
                    dateFormat.format(data.startedAt) + " ~" + dateFormat.format(data.endedAt)
                )
            }
        }

        // Example: amount 12.3456789 at asset scale 4 is cut to 12.3456; 5.10000 at scale 2
        // becomes 5.10 and prints "5.1". Zero is returned as "0" directly, so the text never
        // depends on how stripTrailingZeros treats a zero that has a scale.
        helper.setText(
            R.id.earnings_limit_num,
            BigDecimal(data.amount).setScale(data.asset.scale.toInt(), BigDecimal.ROUND_DOWN)
                .run {
                    if (compareTo(BigDecimal.ZERO) == 0) {
                        "0"
                    } else {
                        stripTrailingZeros().toPlainString()

                    }
                })


        // only the first two profit rates are shown, joined by " | "
        var yearRateStr = ""

        if (data.profits != null) {
            // Entries after index 1 are visited but add nothing, and a null or empty list leaves
            // the text empty.
            data.profits.forEachIndexed { index, investmentItem ->
                if (index == 0)
                {
                    // The rate is multiplied by 100 and cut to two decimals: 0.12345 gives 12.345,
                    // then 12.34. Building the BigDecimal from the rate's string form keeps the
                    // digits as printed. A CREDIT entry gets the contribution-value label in front
                    // instead of appearing as a bare number.
                    yearRateStr += if (data.profits[index].symbol == "CREDIT") {
                        "${getStringRes(R.string.bc_contribution_value)} " + BigDecimal("${data.profits[index].rate}").multiply(
                            BigDecimal("100")
                        ).setScale(2, BigDecimal.ROUND_DOWN).run {
                            if (compareTo(BigDecimal.ZERO) == 0) {
                                "0"
                            } else {
                                stripTrailingZeros().toPlainString()
                            }
                        }
                    } else {
                        BigDecimal("${data.profits[index].rate}").multiply(BigDecimal("100"))
                            .setScale(2, BigDecimal.ROUND_DOWN).run {
                                if (compareTo(BigDecimal.ZERO) == 0) {
                                    "0"
                                } else {
                                    stripTrailingZeros().toPlainString()
                                }
                            }
                    }

                }
                // e.g. rates 0.05 and 0.1 give "5 | 10"; a CREDIT second entry puts its label
                // after the separator.
                if (index == 1) {
                    yearRateStr += if (data.profits[index].symbol == "CREDIT") {
                        " | " + "${getStringRes(R.string.bc_contribution_value)} " + BigDecimal("${data.profits[index].rate}").multiply(
                            BigDecimal("100")
                        ).setScale(2, BigDecimal.ROUND_DOWN).run {
                            if (compareTo(BigDecimal.ZERO) == 0) {
                                "0"
                            } else {
                                stripTrailingZeros().toPlainString()
                            }
                        }
                    } else {
                        " | " + BigDecimal("${data.profits[index].rate}").multiply(BigDecimal("100"))
                            .setScale(2, BigDecimal.ROUND_DOWN).run {
                                if (compareTo(BigDecimal.ZERO) == 0) {
                                    "0"
                                } else {
                                    stripTrailingZeros().toPlainString()
                                }
                            }
                    }
                }
            }

        }
        // Always set, even to an empty string, so a recycled row never shows an earlier record's
        // rates.
        helper.setText(R.id.annual_interest_rate_num, yearRateStr)

    }
}
