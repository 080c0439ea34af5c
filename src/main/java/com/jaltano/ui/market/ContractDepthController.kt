/*
 * Keeps a live order book for one contract symbol and draws it twice: as a depth chart through
 * `depthData`, and as ten ask rows and ten bid rows inside the two given layouts. The constructor
 * builds the rows and registers for lifecycle events, so `ON_START` subscribes to the book stream
 * and `ON_STOP` ends the subscription. Every snapshot or update passes through `mergeDepth`, which
 * folds it into `mDepth`. `buildMergedRows` and `buildTopLevels` then read that merged book to
 * feed the chart and the rows. The merged book and the `takeNextAsBase` flag are the shared state,
 * and the methods that touch `mDepth` are synchronized on the controller.
 */
package com.jaltano.ui.market

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Depth
import com.jaltano.basefex.Symbol
import com.jaltano.symbol.SymbolCache
import com.jaltano.text.TextStyle
import com.jaltano.util.formatContractAmount
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.isColorReversed
import com.jaltano.util.pickTrendColor
import com.jaltano.view.DiyFontTextView
import com.wk.chart.ChartView
import com.wk.chart.data.DepthData
import com.wk.chart.entry.OhlcEntry
import one.big.R
import java.math.BigDecimal
import java.math.RoundingMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor

class ContractDepthController(
    val activity: BaseActivity,
    depthView: ChartView,
    private val bidsLayout: ViewGroup,
    private val asksLayout: ViewGroup,
    private val symbol: String,
    quoteName: String,
    val scale: Int
) : LifecycleObserver {
    /**
     * Resolved on first use, which is only when `bindRow` formats a contract amount.
     */
    private val symbolInfo: Symbol by lazy { SymbolCache.getSymbolOrDefault(symbol) }
    /**
     * Chart adapter; its scale sets the precision of prices in the chart entries and of the
     * truncated cumulative price.
     */
    private val depthData = DepthData(
        activity.getString(R.string.contract_per_unit),
        quoteName,
        scale
    )
    /**
     * Handle of the current stream, replaced on every `subscribe`.
     */
    private var subscription: BFWSSubscription? = null
    /**
     * The merged book; `mergeDepth` assigns it before either builder reads it.
     */
    private lateinit var mDepth: Depth
    /**
     * True at start and after each snapshot, so the next merge replaces the book instead of
     * applying a delta; it is written from the listener outside the synchronized methods.
     */
    @Volatile
    private var takeNextAsBase = true


    /**
     * Rows must exist before the first message, since `applyDepth` reaches children 0 to 9 through
     * `getChildAt`.
     */
    init {
        depthData.setOffset(0)
        depthView.setAdapter(depthData)
        createRows()

        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        subscribe()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        unsubscribe()
    }

    private fun subscribe() {
        // Snapshots reset the base; updates are deltas merged onto it.
        subscription = BFWS.getInstance(AppHolder.app).orderBook(symbol, object : BFWSDataListener<Depth, Depth> {
            override fun snapshot(snapshot: Depth) {
                // Set before merging so a snapshot replaces the book even when it carries a
                // nonzero `from`.
                takeNextAsBase = true
                applyDepth(snapshot)
            }

            override fun update(update: Depth) {
                applyDepth(update)
            }

            // Merges the message, rebuilds chart entries, rebuilds the top ten levels per side,
            // then rebinds every row.
            private fun applyDepth(newDepth: Depth) {
                mergeDepth(newDepth)
                val rows = buildMergedRows()
                val (asks, bids) = buildTopLevels()
                depthData.loadData(rows)

                // Ten matches the rows made in `createRows` and the cap in `buildTopLevels`; rows
                // past the available levels are hidden so they do not keep earlier prices.
                for (line in 0..9) {
                    if (asks.size > line) {
                        bindRow(asksLayout.getChildAt(line), asks[line], true)
                    } else {
                        asksLayout.getChildAt(line).visibility = View.INVISIBLE
                    }
                    if (bids.size > line) {
                        bindRow(bidsLayout.getChildAt(line), bids[line], false)
                    } else {
                        bidsLayout.getChildAt(line).visibility = View.INVISIBLE
                    }
                }
            }

        })
    }

    /**
     * The field keeps the old handle after this call.
     */
    private fun unsubscribe() {
        subscription?.unsubscribe()
    }

    /**
     * Each pass adds one ask row and one bid row as mirror images: ask rows show the price on the
     * left, bid rows on the right.
     */
    private fun createRows() {
        for (line in 0..9) {
            // Ask
            var itemView = activity.layoutInflater.inflate(R.layout.row_order_book, asksLayout, false)
            val askPriceText = itemView.findViewById<DiyFontTextView>(R.id.text_left)
            askPriceText.setPadding(askPriceText.context.dip(8), askPriceText.paddingTop, askPriceText.paddingRight, askPriceText.paddingBottom)
            askPriceText.textStyle = TextStyle.BOLD
            askPriceText.textColor = pickTrendColor(false)
            itemView.findViewById<DiyFontTextView>(R.id.text_right).textStyle = TextStyle.NORMAL
            val asksProgressBar = itemView.findViewById<ProgressBar>(R.id.percent_bar)
            // The drawable follows `isColorReversed()` when the rows are built; later changes do
            // not reach rows that already exist.
            asksProgressBar.progressDrawable = activity.getDrawable(
                if (isColorReversed()) R.drawable.pb_kline_book_sell_reverse
                else R.drawable.pb_kline_book_sell
            )
            // The cast requires the row layout's root to be a `RelativeLayout`; aligning the bar
            // to the price text makes it span the text's height.
            val asksLayoutParams = asksProgressBar.layoutParams as RelativeLayout.LayoutParams
            asksLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.text_left)
            asksLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.text_left)
            asksProgressBar.layoutParams = asksLayoutParams
            asksLayout.addView(itemView)

            // BID
            itemView = activity.layoutInflater.inflate(R.layout.row_order_book, bidsLayout, false)
            val bidPriceText = itemView.findViewById<DiyFontTextView>(R.id.text_right)
            bidPriceText.setPadding(bidPriceText.paddingLeft, bidPriceText.paddingTop, bidPriceText.context.dip(8), bidPriceText.paddingBottom)
            bidPriceText.textStyle = TextStyle.BOLD
            bidPriceText.textColor = pickTrendColor(true)
            itemView.findViewById<DiyFontTextView>(R.id.text_left).textStyle = TextStyle.NORMAL
            val bidsProgressBar = itemView.findViewById<ProgressBar>(R.id.percent_bar)
            bidsProgressBar.progressDrawable = activity.getDrawable(
                if (isColorReversed()) R.drawable.pb_kline_book_buy_reverse
                else R.drawable.pb_kline_book_buy
            )
            val bidsLayoutParams = bidsProgressBar.layoutParams as RelativeLayout.LayoutParams
            bidsLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.text_right)
            bidsLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.text_right)
            bidsProgressBar.layoutParams = bidsLayoutParams
            bidsLayout.addView(itemView)
        }
    }

    /**
     * `isAsk` decides which side shows the price and which shows the formatted amount, matching
     * the mirrored layout.
     */
    private fun bindRow(v: View, data: PriceLevel, isAsk: Boolean) {
        val leftTV = v.findViewById<DiyFontTextView>(R.id.text_left)
        leftTV.text = if (isAsk) {
            data.price.formatTruncatedDecimal(scale, false)
        } else {
            data.amount.toPlainString().formatContractAmount(symbolInfo, false, data.price.toPlainString())
        }
        val rightTV = v.findViewById<DiyFontTextView>(R.id.text_right)
        rightTV.text = if (isAsk) {
            data.amount.toPlainString().formatContractAmount(symbolInfo, false, data.price.toPlainString())
        } else {
            data.price.formatTruncatedDecimal(scale, false)
        }
        // Cumulative percent from `computePercents`, not this level's own share.
        v.findViewById<ProgressBar>(R.id.percent_bar).progress = data.percent
        v.visibility = View.VISIBLE
    }

    @Synchronized
    private fun mergeDepth(newDepth: Depth) {
        // The first message, and every snapshot, is taken as the base book, whatever its "from".
        if (this::mDepth.isInitialized && !takeNextAsBase) {
            val from = newDepth.from
            // A null or zero `from` is treated as a full book and replaces the merged one.
            if (from == null || from == 0L) {
                mDepth = newDepth
            } else if (from != mDepth.to + 1L) {
                unsubscribe()
                subscribe()
            } else {
                // Contiguous delta: advance `to`, write each price key, and remove keys whose
                // amount is the string "0", so asks {"10":"5"} plus {"10":"0","11":"2"} gives
                // {"11":"2"}.
                mDepth.to = newDepth.to
                for ((key, value) in newDepth.asks) {
                    mDepth.asks[key] = value
                    if (value == "0")
                        mDepth.asks.remove(key)
                }
                for ((key, value) in newDepth.bids) {
                    mDepth.bids[key] = value
                    if (value == "0")
                        mDepth.bids.remove(key)
                }
            }
        } else {
            mDepth = newDepth
            takeNextAsBase = false
        }
    }

    /**
     * Asks come first with type 1, then bids with type 0.
     */
    @Synchronized
    private fun buildMergedRows(): List<OhlcEntry> {
        val rows = mutableListOf<OhlcEntry>()
        rows.addAll(buildLevels(mDepth.asks, 1))
        rows.addAll(buildLevels(mDepth.bids, 0))
        return rows
    }

    /**
     * Keys are parsed as `BigDecimal`, so "9.5" sorts below "10". Asks go ascending and bids
     * descending, which puts the best price first. It then keeps up to ten levels and accumulates
     * running totals.
     */
    private fun buildLevels(
        map: MutableMap<String, String>,
        type: Int
    ): List<OhlcEntry> {
        var totalPrice = BigDecimal.ZERO
        var totalAmount = BigDecimal.ZERO
        val list: List<Pair<String, String>> = map.toList().run {
            if (type == 1) {
                sortedWith(Comparator{ a, b ->
                    BigDecimal(a.first).compareTo(BigDecimal(b.first))
                })
            } else {
                sortedWith(Comparator{ a, b ->
                    BigDecimal(b.first).compareTo(BigDecimal(a.first))
                })
            }
        }

        // An empty map yields an empty list.
        val subList = list.subList(0, if (map.size > 10) 10 else map.size)

        // `map` runs in sorted order, so each entry carries totals up to and including its level:
        // asks 10→2 and 11→3 give amounts 2 and 5 and prices 20 and 53.
        return subList.map {
            totalAmount = totalAmount.add(BigDecimal(it.second))
            totalPrice = totalPrice.add(BigDecimal(it.first).multiply(BigDecimal(it.second)))
            OhlcEntry(null,
                depthData.getOffset(),
                depthData.getScale(),
                BigDecimal(it.first),
                BigDecimal(it.second),
                totalAmount,
                totalPrice.setScale(depthData.getScale(), RoundingMode.DOWN),
                type
            )
        }.toList()
    }

    /**
     * Same ordering and cap as `buildLevels`, but produces row models with cumulative percents.
     */
    @Synchronized
    private fun buildTopLevels(): Pair<List<PriceLevel>, List<PriceLevel>> {
        val asks = mDepth.asks.toList().map {
            PriceLevel(BigDecimal(it.first), BigDecimal(it.second))
        }.sortedWith(PriceAscComparator())
        val subAsks = asks.subList(0, if (mDepth.asks.size > 10) 10 else mDepth.asks.size)

        computePercents(subAsks)

        val bids = mDepth.bids.toList().map {
            PriceLevel(BigDecimal(it.first), BigDecimal(it.second))
        }.sortedWith(PriceDescComparator())
        val subBids = bids.subList(0, if (mDepth.bids.size > 10) 10 else mDepth.bids.size)

        computePercents(subBids)
        return Pair(subAsks, subBids)
    }

    companion object {
        /**
         * Each level gets its running share of the list's total amount, divided to two decimals
         * with `DOWN`, so amounts 1, 1 and 2 give 25, 50 and 100. A zero total gives 0 for every
         * level.
         */
        private fun computePercents(list: List<PriceLevel>) {
            var total = BigDecimal.ZERO
            list.forEach {
                total = total.add(it.amount)
            }
            var cur = BigDecimal.ZERO
            list.forEach {
                cur = cur.add(it.amount)
                it.percent = if (total.compareTo(BigDecimal.ZERO) == 0) {
                    0
                } else {
                    cur.divide(total, 2, RoundingMode.DOWN).multiply(BigDecimal("100")).toInt()
                }
            }
        }
    }

    /**
     * `percent` starts at 0 and is filled in place by `computePercents`.
     */
    class PriceLevel(
        val price: BigDecimal,
        val amount: BigDecimal,
        var percent: Int = 0
    )

    private class PriceAscComparator : Comparator<PriceLevel> {
        override fun compare(a: PriceLevel, b: PriceLevel): Int = a.price.compareTo(b.price)
    }

    private class PriceDescComparator : Comparator<PriceLevel> {
        override fun compare(a: PriceLevel, b: PriceLevel): Int = b.price.compareTo(a.price)
    }
}
