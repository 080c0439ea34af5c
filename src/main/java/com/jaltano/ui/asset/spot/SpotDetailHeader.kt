/*
 * Builds the header for a spot account's detail screen. It shows total, available and locked
 * balances plus a fiat estimate, and lists trading pairs whose base asset is this account's asset.
 * It also offers two pickers, one for time range and one for flow type. Choosing an item updates
 * the header label and the startTime, endTime and flowType fields. All three are then pushed
 * together to the hosting SpotAssetDetailActivity through setFilter. Until the user picks
 * anything, the filter is unbounded in time with type "ALL", and nothing is pushed.
 */
package com.jaltano.ui.asset.spot

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import one.big.R.id as ViewIds
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.Account
import com.jaltano.model.TradingPair
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.wallet.WalletDateUtil
import com.jaltano.util.dpToPx
import com.jaltano.util.formatStrippedDigits
import com.jaltano.util.getStringRes
import com.jaltano.util.show
import com.jaltano.util.subtractDecimal
import com.jaltano.view.DiyFontTextView
import com.jaltano.view.DrawableTextView
import one.big.R
import org.threeten.bp.Instant

class SpotDetailHeader(context: Context, val account: Account) : FrameLayout(context) {

    /**
     * Computed on first access, which happens in init. The group with id "FAV_MARKET" is skipped.
     * Pairs from every other group are kept only when their base asset uuid equals this account's
     * asset uuid.
     */
    private val tradingPairs: List<TradingPair> by lazy {
        MarketFavouriteManager.getInstance().marketGroups
                .filterNot { it.id == "FAV_MARKET" }
                .flatMap { it.pairs }
                .filter { it.baseAssetUuid == account.asset.uuid }
    }

    /**
     * A null startTime means no lower time bound. When set by applyTimeRange, these hold
     * Instant.toString text, which is an ISO-8601 UTC instant.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Passed as-is to setFilter. Each value is a FlowType constant name, except that ALLTYPE maps
     * to "ALL".
     */
    private var flowType: String = "ALL"
    /**
     * Assigned in init before the click listeners that show the pickers are attached, so show()
     * never sees an unset picker.
     */
    private lateinit var timeRangePicker: SingleChoiceDialog<TimeRange>
    private lateinit var flowTypePicker: SingleChoiceDialog<FlowType>

    init {
        View.inflate(context, R.layout.view_spot_asset_header, this)
        // All three amounts are formatted to the asset's scale. Available is derived as balance
        // minus lockedBalance.
        findViewById<DiyFontTextView>(ViewIds.tvBalance)
                .text = account.balance.formatStrippedDigits(account.asset.scale)
        findViewById<TextView>(ViewIds.tvAvailable)
                .text = (account.balance.subtractDecimal(account.lockedBalance)).formatStrippedDigits(account.asset.scale)
        findViewById<TextView>(ViewIds.tvLocked)
                .text = account.lockedBalance.formatStrippedDigits(account.asset.scale)

        // If estimatedBtc is null, or the conversion returns null, tvConvert keeps its layout
        // text.
        account.estimatedBtc?.let {
            FiatPriceManager.convertAmount(base = "", amount = it)?.let { fiatPrice ->
                setPriceText(findViewById<TextView>(ViewIds.tvConvert), fiatPrice)
            }
        }
        // The picker lists every TimeRange value in declaration order and renders each one through
        // this when. A click hands the chosen value to applyTimeRange.
        timeRangePicker = SingleChoiceDialog(context, TimeRange.values(),
                renderItemAction = {
                    when (it) {
                        TimeRange.ALL -> getStringRes(R.string.bc_all)
                        TimeRange.SEVEN -> getStringRes(R.string.bc_a_week)
                        TimeRange.ONR -> getStringRes(R.string.bc_one_month)
                        TimeRange.THREE -> getStringRes(R.string.bc_three_months)
                        TimeRange.SIX -> getStringRes(R.string.bc_six_months)
                    }
                },
                itemClickListener = { applyTimeRange(it) })

        // Works the same way for FlowType: every value is listed in declaration order, and a click
        // goes to applyFlowType.
        flowTypePicker = SingleChoiceDialog(context, FlowType.values(),
                renderItemAction = {
                    when (it) {
                        FlowType.ALLTYPE -> getStringRes(R.string.bc_all)
                        FlowType.DEPOSIT -> getStringRes(R.string.str_deposit)
                        FlowType.WITHDRAWAL -> getStringRes(R.string.str_withdraw)
                        FlowType.TRANSFERIN -> getStringRes(R.string.asset_detail_transfer_in)
                        FlowType.TRANSFEROUT -> getStringRes(R.string.asset_detail_transfer_out)
                        FlowType.TRADE -> getStringRes(R.string.str_markets)
                        FlowType.COMMISSION -> getStringRes(R.string.str_recharge_detail_fee)
                    }
                },
                itemClickListener = {
                    applyFlowType(it)
                })

        findViewById<DrawableTextView>(ViewIds.tvTime).setOnClickListener {
            timeRangePicker.show()
        }
        findViewById<DrawableTextView>(ViewIds.tvType).setOnClickListener {
            flowTypePicker.show()
        }

        // The pair section appears only when at least one pair matches. The grid starts with at
        // most two pairs. With 5 pairs, the grid shows 2 and the tradeMore arrow toggles between 2
        // and 5.
        if (tradingPairs.isNotEmpty()) {
            findViewById<LinearLayout>(ViewIds.trading_pair_layout).show()
            val adapter = TradingPairAdapter()
            findViewById<NestGridView>(ViewIds.tradingPairGrid).adapter = adapter
            // coerceAtMost(2) keeps subList in range. With a single pair the call is subList(0,
            // 1).
            adapter.setItems(tradingPairs.subList(0, tradingPairs.size.coerceAtMost(2)))
            if (tradingPairs.size > 2) {
                findViewById<ImageView>(ViewIds.tradeMore).run {
                    show()
                    setOnClickListener {
                        // isSelected records the expanded state. When unselected, a click shows
                        // all pairs and rotates the arrow to -90. When selected, a click collapses
                        // to two pairs and rotates to 90. The flag flips after the layout change.
                        when (it.isSelected) {
                            true -> {
                                adapter.setItems(tradingPairs.subList(0, 2))
                                rotation = 90f
                            }
                            false -> {
                                adapter.setItems(tradingPairs)
                                rotation = -90f
                            }
                        }
                        it.isSelected = !it.isSelected
                    }
                }
            } else {
                // With two or fewer pairs there is no arrow, so the grid gets a 14dp bottom margin
                // instead.
                with(findViewById<NestGridView>(ViewIds.tradingPairGrid)) {
                    (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dpToPx(14)
                }
            }
        }
    }

    /**
     * 默认的结束时间是当前时间，需要同步时间
     */
    private fun applyTimeRange(timeRange: TimeRange) {
        // endTime is set to the current instant first, so every bounded range ends at the moment
        // of the choice. The ALL branch then clears both bounds.
        endTime = Instant.ofEpochMilli(System.currentTimeMillis()).toString()
        when (timeRange) {
            TimeRange.ALL -> {
                findViewById<DrawableTextView>(ViewIds.tvTime).text = getStringRes(R.string.bc_all)
                startTime = null
                endTime = null
            }
            TimeRange.SEVEN -> {
                findViewById<DrawableTextView>(ViewIds.tvTime).text = getStringRes(R.string.bc_a_week)
                // Each bounded range sets startTime from a WalletDateUtil "ago" millisecond value.
                // For example, SEVEN spans from a week ago up to now.
                startTime = Instant.ofEpochMilli(WalletDateUtil.weekAgoMillis()).toString()
            }
            TimeRange.ONR -> {
                findViewById<DrawableTextView>(ViewIds.tvTime).text = getStringRes(R.string.bc_one_month)
                WalletDateUtil.monthAgoText()
                startTime = Instant.ofEpochMilli(WalletDateUtil.monthAgoMillis()).toString()
            }
            TimeRange.THREE -> {
                findViewById<DrawableTextView>(ViewIds.tvTime).text = getStringRes(R.string.bc_three_months)
                startTime = Instant.ofEpochMilli(WalletDateUtil.threeMonthsAgoMillis()).toString()
            }
            TimeRange.SIX -> {
                findViewById<DrawableTextView>(ViewIds.tvTime).text = getStringRes(R.string.bc_six_months)
                WalletDateUtil.halfYearAgoText()
                startTime = Instant.ofEpochMilli(WalletDateUtil.halfYearAgoMillis()).toString()
            }
        }
        // Called after the fields are updated, so the activity receives the new range together
        // with the current flowType.
        notifyFilterChanged()
    }

    /**
     * Sets the label and the filter string for the chosen type, then pushes the whole filter.
     */
    private fun applyFlowType(type: FlowType) {
        when (type) {
            FlowType.ALLTYPE -> {
                findViewById<DrawableTextView>(ViewIds.tvType).text = getStringRes(R.string.bc_all)
                flowType = "ALL"
            }
            FlowType.DEPOSIT -> {
                findViewById<DrawableTextView>(ViewIds.tvType).text = getStringRes(R.string.str_deposit)
                flowType = "DEPOSIT"
            }
            FlowType.WITHDRAWAL -> {
                findViewById<DrawableTextView>(ViewIds.tvType).text = getStringRes(R.string.str_withdraw)
                flowType = "WITHDRAWAL"
            }
            FlowType.TRANSFERIN -> {
                findViewById<DrawableTextView>(ViewIds.tvType).text = getStringRes(R.string.asset_detail_transfer_in)
                flowType = "TRANSFERIN"
            }
            FlowType.TRANSFEROUT -> {
                findViewById<DrawableTextView>(ViewIds.tvType).text = getStringRes(R.string.asset_detail_transfer_out)
                flowType = "TRANSFEROUT"
            }
            FlowType.TRADE -> {
                findViewById<DrawableTextView>(ViewIds.tvType).text = getStringRes(R.string.str_markets)
                flowType = "TRADE"
            }
            FlowType.COMMISSION -> {
                findViewById<DrawableTextView>(ViewIds.tvType).text = getStringRes(R.string.str_recharge_detail_fee)
                flowType = "COMMISSION"
            }
        }
        // Runs after flowType changes. startTime and endTime are passed unchanged from the last
        // range choice.
        notifyFilterChanged()
    }

    private fun notifyFilterChanged() {
        // The safe cast yields null when the header is hosted by any other context, and the filter
        // change is then dropped.
        val activity = context as? SpotAssetDetailActivity
        activity?.setFilter(startTime, endTime, flowType)
    }

    /**
     * The declaration order here fixes the order of items in the time-range picker.
     */
    private enum class TimeRange {ALL, SEVEN, ONR, THREE, SIX }

    /**
     * The declaration order here fixes the order of items in the flow-type picker.
     */
    private enum class FlowType {ALLTYPE, DEPOSIT, WITHDRAWAL, TRANSFERIN, TRANSFEROUT, TRADE, COMMISSION }
}
