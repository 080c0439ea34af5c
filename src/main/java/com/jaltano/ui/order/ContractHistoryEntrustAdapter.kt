package com.jaltano.ui.order

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.basefex.OrdersOpening
import com.jaltano.util.isColorReversed
import com.jaltano.util.pickTrendColor
import one.big.R
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Binds one finished contract order row: side, symbol, order type, price, filled / size, status
 * and time. Tapping the row opens the order detail (the fragment's item click).
 */
class ContractHistoryEntrustAdapter : BaseQuickAdapter<OrdersOpening, BaseViewHolder>(R.layout.view_contract_history_entrust_item) {
    private val dateFormat = SimpleDateFormat("MM/dd-HH:mm:ss", Locale.getDefault())

    override fun convert(helper: BaseViewHolder, item: OrdersOpening) {
        val sell = item.side == "SELL"
        helper.setText(R.id.status, if (sell) R.string.str_sell else R.string.str_buy)
        helper.setTextColor(R.id.status, pickTrendColor(!sell != isColorReversed()))
        helper.setText(R.id.type_tv, item.symbol)
        helper.setText(R.id.restriction, when {
            item.type == "ADL" -> R.string.order_automatic_underweight
            item.isLiquidate -> R.string.order_forced_to_unwind
            item.type == "MARKET" -> R.string.order_market_price
            else -> R.string.order_limit_price
        })
        helper.setText(R.id.price_number, if (item.type == "MARKET") item.avgPrice else item.price)
        helper.setText(R.id.entry_rders_number, "${item.filled} / ${item.size}")
        helper.setText(R.id.order_status_tv, statusText(item.status))
        helper.setText(R.id.time_tv, dateFormat.format(Date(item.ts)))
        // A zero size shows no fill ratio instead of dividing by zero.
        val size = item.size.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val filled = item.filled.toBigDecimalOrNull() ?: BigDecimal.ZERO
        helper.setText(R.id.progressNum, if (size.signum() == 0) "- -" else
            "${filled.multiply(BigDecimal(100)).divide(size, 2, BigDecimal.ROUND_DOWN).toPlainString()}%")
    }

    private fun statusText(status: String): Int = when (status) {
        "PARTIALLY_FILLED" -> R.string.order_status_partially_filled
        "NEW" -> R.string.order_status_new
        "REJECTED" -> R.string.order_status_reject
        "CANCELED" -> R.string.order_status_cancel
        "PARTIALLY_CANCELED" -> R.string.order_status_partially_cancel
        "UNTRIGGERED" -> R.string.order_status_untriggered
        "PENDING_CANCELED" -> R.string.order_status_pending_cancel
        "FILLED" -> R.string.order_status_filled
        "TRIGGERED" -> R.string.order_filter_trigger_triggered
        else -> R.string.order_status_new
    }
}
