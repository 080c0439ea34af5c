/*
 * Shows a live order book for one contract symbol, with a latest-trade ticker between the ask and
 * bid sides. init builds a fixed set of row views once; start() resets them and opens a depth
 * stream and a trade stream, and stop() closes both. Depth snapshots replace the held Depth, and
 * updates are merged into it. After each change the book is rebuilt into sorted, truncated price
 * levels with cumulative percent bars and bound to the rows. A mode button cycles between a split
 * view and full bid-only or ask-only views. EventBus registration follows window attachment, so
 * changes to the amount unit relabel and rebind the rows.
 */
package com.jaltano.ui.index.contract

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoFrameLayout
import com.danielstudio.lib.ditto.DittoLinearLayout
import one.big.R.id as ViewIds
import com.jaltano.account.event.ContractAmountEvent
import com.jaltano.app.AppHolder
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Depth
import com.jaltano.basefex.Symbol
import com.jaltano.basefex.Trade
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.flipVertical
import com.jaltano.util.formatRoundedDecimal
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.getUnitLabel
import com.jaltano.util.hide
import com.jaltano.util.isColorReversed
import com.jaltano.util.isLightTheme
import com.jaltano.util.pickTrendColor
import com.jaltano.util.show
import com.jaltano.view.DiyFontTextView
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.math.BigDecimal
import java.math.RoundingMode
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor
import com.jaltano.util.formatRounded

/** 合约交易盘口视图，按合约币种精度、合约手数展示深度并处理订单簿交互。 */
class ContractTradeOrderBookView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet
) : FrameLayout(context, attrs) {
    /**
     * Must be assigned before start() or any ContractAmountEvent, because the titles and every
     * non-empty row read it.
     */
    lateinit var mSymbol: Symbol

    /**
     * Receives the tapped level's price and its raw amount, not the converted amount shown in the
     * row.
     */
    var orderBookClickListener: ((price: String, amount: String) -> Unit)? = null
    /**
     * Receives the price and the sum of raw amounts from the best level through the pressed one.
     */
    var orderBookLongClickListener: ((price: String, amount: String) -> Unit)? = null
    /**
     * Receives the raw price string of the last trade shown in the ticker.
     */
    var tickerClickListener: ((price: String) -> Unit)? = null
    /**
     * Called after every rebuild with the best ask and best bid prices; a side with no levels
     * passes null.
     */
    var latestPriceListener: ((ask: String?, bid: String?) -> Unit)? = null

    private var depthSubscription: BFWSSubscription? = null
    private var tradeSubscription: BFWSSubscription? = null
    /**
     * Placeholder with sequence -1 and empty sides, used until the first snapshot replaces it.
     */
    private var depth: Depth = Depth(-1L, -1L, LinkedHashMap(), LinkedHashMap())

    private var displayMode: DisplayMode = DisplayMode.DEFAULT

    private enum class DisplayMode {
        DEFAULT,
        BID,
        ASK
    }

    companion object {
        /**
         * Each side always holds this many row views; the compact limit is half of them, 7.
         */
        private const val DEPTH_ROWS = 14
        private const val DEPTH_EXTENDED_ROWS = DEPTH_ROWS
        private const val DEPTH_COMPACT_ROWS = DEPTH_ROWS / 2
    }

    init {
        // The amount title starts with the per-unit label until start() or an event sets the
        // symbol's unit label.
        inflate(context, R.layout.view_contract_trade_orderbook, this)
        findViewById<TextView>(ViewIds.amountTitle).text = "${context.getString(R.string.str_amount)}(${context.getString(R.string.contract_per_unit)})"
        for (i in 1..DEPTH_ROWS) {
            // Rows are inflated with attachToRoot false and then added, so the container supplies
            // their layout params.
            findViewById<LinearLayout>(ViewIds.askContainer).addView((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.row_contract_trade_order_book, findViewById(ViewIds.askContainer), false))
            findViewById<LinearLayout>(ViewIds.bidContainer).addView((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.row_contract_trade_order_book, findViewById(ViewIds.bidContainer), false))
        }
        findViewById<DittoLinearLayout>(ViewIds.tickerLayout).setOnClickListener {
            (findViewById<ImageView>(ViewIds.currentPriceIv).tag as Trade?)?.let {
                tickerClickListener?.invoke(it.price)
            }
        }
        findViewById<FrameLayout>(ViewIds.optionLayout).visibility = View.INVISIBLE
        findViewById<DittoFrameLayout>(ViewIds.modeLayout).setOnClickListener {
            onModeClick(it)
        }
        // The buttons stay disabled until the first depth message arrives.
        setButtonsEnabled(false)
        // Depth is still empty here, so every row takes the empty branch of bindRow and mSymbol is
        // not read yet.
        applyDisplayMode(DisplayMode.DEFAULT)
    }

    private fun onModeClick(view: View) {
        // Cycles DEFAULT, then BID, then ASK, then back to DEFAULT.
        val nextMode = when (displayMode) {
            DisplayMode.DEFAULT -> DisplayMode.BID
            DisplayMode.BID -> DisplayMode.ASK
            DisplayMode.ASK -> DisplayMode.DEFAULT
        }
        applyDisplayMode(nextMode)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the unregister in onDetachedFromWindow, so events arrive only while the view
        // is attached.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Resets every row to "- -" placeholders and side colours before reopening the streams, so
     * data from a previous symbol does not stay visible.
     */
    fun start() {
        updateAmountTitle()
        findViewById<TextView>(ViewIds.priceTitle).text = "${context.getString(R.string.str_price)}(${mSymbol.quoteCurrency})"
        for (i in 0 until DEPTH_ROWS) {
            findViewById<LinearLayout>(ViewIds.askContainer).getChildAt(i).apply {
                findViewById<DiyFontTextView>(ViewIds.leftText).text = "- -"
                findViewById<DiyFontTextView>(ViewIds.rightText).text = "- -"
                findViewById<DiyFontTextView>(ViewIds.leftText).textColor = pickTrendColor(false)
                // Asks use the sell bar and bids use the buy bar; isColorReversed swaps them so
                // bar colours match the trend colours.
                findViewById<ProgressBar>(ViewIds.progressBar).progressDrawable = context.getDrawable(if (isColorReversed()) R.drawable.pb_kline_book_buy else R.drawable.pb_trade_book_sell)
                findViewById<ProgressBar>(ViewIds.progressBar).progress = 0
                setOnClickListener(null)
            }
            findViewById<LinearLayout>(ViewIds.bidContainer).getChildAt(i).apply {
                findViewById<DiyFontTextView>(ViewIds.leftText).text = "- -"
                findViewById<DiyFontTextView>(ViewIds.rightText).text = "- -"
                findViewById<DiyFontTextView>(ViewIds.leftText).textColor = pickTrendColor(true)
                findViewById<ProgressBar>(ViewIds.progressBar).progressDrawable = context.getDrawable(if (isColorReversed()) R.drawable.pb_trade_book_sell else R.drawable.pb_kline_book_buy)
                findViewById<ProgressBar>(ViewIds.progressBar).progress = 0
                setOnClickListener(null)
            }
        }
        findViewById<DiyFontTextView>(ViewIds.currentPriceTv).text = "- -"
        findViewById<ImageView>(ViewIds.currentPriceIv).tag = null
        findViewById<TextView>(ViewIds.currentPriceFiatTv).text = "- -"

        // Reapplies the mode chosen before stop(), so the view does not fall back to DEFAULT.
        applyDisplayMode(displayMode)

        subscribeDepth()
        // Snapshots and updates are handled the same way: only the last trade in the list is
        // shown.
        tradeSubscription = BFWS.getInstance(AppHolder.getApp()).trade(mSymbol.symbol, object : BFWSDataListener<List<Trade>, List<Trade>> {
            override fun snapshot(snapshot: List<Trade>) {
                updateLatestTrade(snapshot)
            }

            override fun update(update: List<Trade>) {
                updateLatestTrade(update)
            }
        })
    }

    /**
     * Clears both sides but keeps the last sequence number; the next snapshot replaces the whole
     * Depth anyway. The rows keep their last values until start() resets them.
     */
    fun stop() {
        unsubscribeDepth()
        tradeSubscription?.unsubscribe()
        setButtonsEnabled(false)
        depth.asks.clear()
        depth.bids.clear()
    }

    @Subscribe
    fun onContractAmountEvent(event: ContractAmountEvent) {
        // Rebinding matters because bindRow chooses between raw and converted amounts from the
        // current account mode.
        updateAmountTitle()
        rebuildRows()
    }

    private fun subscribeDepth() {
        // Called again by applyDepth after a sequence gap, which replaces depthSubscription. Every
        // message is applied, rebuilt and re-enables the buttons.
        depthSubscription = BFWS.getInstance(AppHolder.getApp()).orderBook(mSymbol.symbol, object : BFWSDataListener<Depth, Depth> {
            override fun snapshot(snapshot: Depth) {
                applyDepth(snapshot)
                rebuildRows()
                setButtonsEnabled(true)
            }

            override fun update(update: Depth) {
                applyDepth(update)
                rebuildRows()
                setButtonsEnabled(true)
            }
        })
    }

    private fun unsubscribeDepth() {
        depthSubscription?.unsubscribe()
    }

    private fun updateAmountTitle() {
        findViewById<TextView>(ViewIds.amountTitle).text = "${context.getString(R.string.str_amount)}(${mSymbol.getUnitLabel(context)})"
    }

    private fun updateLatestTrade(trades: List<Trade>) {
        // An empty list leaves the previous price and tag in place.
        if (trades.isEmpty()) return
        val trade = trades.last()
        findViewById<ImageView>(ViewIds.currentPriceIv).tag = trade
        findViewById<DiyFontTextView>(ViewIds.currentPriceTv).run {
            // A side of "BUY" takes the rising trend colour; any other value takes the falling
            // one.
            this.textColor = pickTrendColor(trade.side == "BUY")
            text = trade.price.formatRounded(mSymbol.pricePrecision, false)
        }
        val price = FiatPriceManager.convertAmount("", trade.price, reserveZero = false, refreshPrice = false)
        // When the conversion returns null, the fiat line keeps its previous text.
        price?.let {
            findViewById<TextView>(ViewIds.currentPriceFiatTv).run {
                setPriceText(this, price)
            }
        }
    }

    private fun applyDisplayMode(mode: DisplayMode) {
        displayMode = mode
        val bidIconRes = if (isLightTheme())
            R.drawable.ic_order_book_bid_light else R.drawable.ic_order_book_bid
        val askIconRes = if (isLightTheme())
            R.drawable.ic_order_book_ask_light else R.drawable.ic_order_book_ask
        when (mode) {
            DisplayMode.DEFAULT -> {

                show(findViewById<LinearLayout>(ViewIds.askContainer))
                show(findViewById<LinearLayout>(ViewIds.bidContainer))
                // In DEFAULT, only the last 7 ask children and the first 7 bid children are
                // visible. rebuildRows puts the best ask in the last ask child, so both halves
                // show the 7 best levels next to the ticker.
                for (i in 0 until DEPTH_ROWS) {
                    findViewById<LinearLayout>(ViewIds.askContainer).getChildAt(i).visibility =
                        if (i < DEPTH_COMPACT_ROWS) View.GONE else View.VISIBLE

                    findViewById<LinearLayout>(ViewIds.bidContainer).getChildAt(i).visibility =
                        if (i < DEPTH_COMPACT_ROWS) View.VISIBLE else View.GONE
                }
                findViewById<ImageView>(ViewIds.modeIv).imageResource =
                    if (isLightTheme()) R.drawable.ic_order_book_light else R.drawable.ic_order_book_default
            }
            DisplayMode.BID -> {
                hide(findViewById<LinearLayout>(ViewIds.askContainer))
                show(findViewById<LinearLayout>(ViewIds.bidContainer))
                for (i in 0 until DEPTH_ROWS) {
                    // BID mode hides the ask container and shows all 14 bid rows, undoing the GONE
                    // rows left over from DEFAULT.
                    show(findViewById<LinearLayout>(ViewIds.bidContainer).getChildAt(i))
                }
                findViewById<ImageView>(ViewIds.modeIv).imageResource =
                    if (isColorReversed()) askIconRes else bidIconRes
            }
            DisplayMode.ASK -> {

                show(findViewById<LinearLayout>(ViewIds.askContainer))
                hide(findViewById<LinearLayout>(ViewIds.bidContainer))
                for (i in 0 until DEPTH_ROWS) {
                    show(findViewById<LinearLayout>(ViewIds.askContainer).getChildAt(i))
                }
                findViewById<ImageView>(ViewIds.modeIv).imageResource =
                    if (isColorReversed()) bidIconRes else askIconRes
            }
        }
        findViewById<ImageView>(ViewIds.modeIv).flipVertical(isColorReversed())
        // The number of levels taken depends on the mode, so the rows must be rebuilt here.
        rebuildRows()
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        findViewById<FrameLayout>(ViewIds.optionLayout).setEnabled(enabled)
        findViewById<DittoFrameLayout>(ViewIds.modeLayout).setEnabled(enabled)
    }

    /** Replaces the book on a snapshot, merges consecutive updates and resubscribes on a sequence gap. */
    @Synchronized
    private fun applyDepth(newDepth: Depth) {
        // A from of null or 0 marks a full snapshot, which replaces the held book outright.
        if (newDepth.from == null || newDepth.from == 0L) {
            depth = newDepth
        } else {
            // An update must continue the sequence. For example, with held to = 100 it must have
            // from = 101. Otherwise the update is dropped and the subscription is reopened, and
            // the stale book stays until a later message replaces it.
            if (newDepth.from != depth.to + 1) {
                unsubscribeDepth()
                subscribeDepth()
            } else {
                // Advancing to first lets the next update chain on from this one.
                depth.to = newDepth.to
                for ((key, value) in newDepth.asks) {
                    // A level whose amount string is exactly "0" is removed; any other amount
                    // overwrites that price.
                    depth.asks[key] = value
                    if (value == "0") {
                        depth.asks.remove(key)
                    }
                }
                for ((key, value) in newDepth.bids) {
                    depth.bids[key] = value
                    if (value == "0") {
                        depth.bids.remove(key)
                    }
                }
            }
        }
    }

    /**
     * percent is filled in later by fillCumulativePercent for the progress bar.
     */
    class PriceLevel(
        val price: BigDecimal,
        val amount: BigDecimal,
        var percent: Int = 0
    )

    /**
     * Asks are sorted lowest price first, so index 0 is the best ask.
     */
    private class PriceAscComparator : Comparator<PriceLevel> {
        override fun compare(left: PriceLevel, right: PriceLevel): Int {
            return compareValues(left.price, right.price)
        }
    }

    /**
     * Bids are sorted highest price first, so index 0 is the best bid.
     */
    private class PriceDescComparator : Comparator<PriceLevel> {
        override fun compare(left: PriceLevel, right: PriceLevel): Int {
            return compareValues(right.price, left.price)
        }
    }

    /**
     * Each level's percent is its running total divided by the sum of all levels in the list, cut
     * down to two decimals and then multiplied by 100. For amounts 1, 2, 1 the total is 4, giving
     * 25, 75 and 100; for 1, 2 the total is 3, giving 33 and 100. A zero total gives 0 for every
     * level. Only the listed levels count, so the last row always reaches 100 when the total is
     * non-zero.
     */
    private fun fillCumulativePercent(levels: List<PriceLevel>) {
        val total = levels.fold(BigDecimal.ZERO) { acc, level -> acc.add(level.amount) }
        var cumulative = BigDecimal.ZERO
        levels.forEach { level ->
            cumulative = cumulative.add(level.amount)
            level.percent = if (total.compareTo(BigDecimal.ZERO) == 0) {
                0
            } else {
                cumulative.divide(total, 2, RoundingMode.DOWN)
                    .multiply(BigDecimal("100"))
                    .toInt()
            }
        }
    }

    private fun rebuildRows() {
        // DEFAULT takes 7 levels per side; BID and ASK take all 14.
        val limit = if (displayMode == DisplayMode.DEFAULT) {
            DEPTH_COMPACT_ROWS
        } else {
            DEPTH_EXTENDED_ROWS
        }
        // Every key and value must parse as a BigDecimal, or construction throws. subList takes at
        // most limit levels after sorting.
        val askList = depth.asks.toList()
            .map { (price, amount) -> PriceLevel(BigDecimal(price), BigDecimal(amount)) }
            .sortedWith(PriceAscComparator())
            .subList(0, if (depth.asks.size > limit) limit else depth.asks.size)
        fillCumulativePercent(askList)
        val bidList = depth.bids.toList()
            .map { (price, amount) -> PriceLevel(BigDecimal(price), BigDecimal(amount)) }
            .sortedWith(PriceDescComparator())
            .subList(0, if (depth.bids.size > limit) limit else depth.bids.size)
        fillCumulativePercent(bidList)
        for (i in 0 until DEPTH_ROWS) {
            // Asks are bound bottom-up: i = 0, the best ask, goes to child 13, the last child,
            // next to the ticker.
            val askIndex = DEPTH_ROWS - 1 - i
            bindRow(
                findViewById<LinearLayout>(ViewIds.askContainer).getChildAt(askIndex),
                i,
                askList
            )
            // Bids are bound top-down, so the best bid sits in the first child, just below the
            // ticker.
            bindRow(
                findViewById<LinearLayout>(ViewIds.bidContainer).getChildAt(i),
                i,
                bidList
            )
        }
        // Plain strings avoid scientific notation; an empty side gives null.
        val askPrice = askList.firstOrNull()?.price?.toPlainString()
        val bidPrice = bidList.firstOrNull()?.price?.toPlainString()
        latestPriceListener?.invoke(askPrice, bidPrice)
    }

    private fun bindRow(row: View, index: Int, data: List<PriceLevel>) {
        if (index < data.size) {
            val item = data[index]
            row.findViewById<DiyFontTextView>(ViewIds.leftText).text =
                item.price.formatTruncatedDecimal(mSymbol.pricePrecision, false)
            // For inverse symbols the amount is shown raw in secondary mode; otherwise it is
            // amount × multiplier ÷ price, rounded up to valuePrecision. For example, 10 × 100 ÷
            // 20000 at precision 4 gives 0.0500.
            row.findViewById<DiyFontTextView>(ViewIds.rightText).text = if (mSymbol.isInverse) {
                if (AccountActions.isSecondaryContractMode()) {
                    item.amount.toPlainString()
                } else {
                    item.amount.multiply(mSymbol.multiplier.toBigDecimal())
                        .divide(item.price, mSymbol.valuePrecision, RoundingMode.UP)
                        .toPlainString()
                }
            } else {
                // For other symbols the amount is shown raw in primary mode; otherwise it is
                // amount × multiplier.
                if (AccountActions.isPrimaryContractMode()) {
                    item.amount.toPlainString()
                } else {
                    item.amount.multiply(mSymbol.multiplier.toBigDecimal()).toPlainString()
                }
            }
            // Shows the level's cumulative percent from fillCumulativePercent.
            row.findViewById<ProgressBar>(ViewIds.progressBar).setProgress(item.percent)
            row.setOnClickListener { view ->
                orderBookClickListener?.invoke(
                    item.price.toPlainString(),
                    item.amount.toPlainString()
                )
            }
            row.setOnLongClickListener { view ->
                orderBookLongClickListener?.invoke(
                    item.price.toPlainString(),
                    data.foldIndexed(BigDecimal.ZERO) { i, acc, level ->
                        acc + if (i <= index) {
                            level.amount
                        } else {
                            BigDecimal.ZERO
                        }
                    }.toPlainString()
                )
                // Returning true consumes the long press, so the click does not also fire.
                true
            }
        } else {
            // Rows past the end of the list are blanked and stop responding to taps.
            row.findViewById<DiyFontTextView>(ViewIds.leftText).text = ""
            row.findViewById<DiyFontTextView>(ViewIds.rightText).text = ""
            row.findViewById<ProgressBar>(ViewIds.progressBar).setProgress(0)
            row.setOnClickListener(null)
        }
    }
}
