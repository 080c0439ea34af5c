/*
 * Keeps a fixed set of rows listing the latest trades of one symbol. The constructor inflates the
 * rows and registers as a lifecycle observer, so ON_START subscribes to the BFWS trade stream and
 * ON_STOP unsubscribes. A snapshot hides the rows and clears the held list. Snapshots and updates
 * both go through mergeTrades, which keeps the newest trades by matchedAt, and then renderTrades
 * fills the rows. A separate trickLayout row is laid out with the newest price to find the right
 * margin that all rows share.
 */
package com.jaltano.ui.market

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Symbol
import com.jaltano.basefex.Trade
import com.jaltano.symbol.SymbolCache
import com.jaltano.util.dpToPx
import com.jaltano.util.flipVertical
import com.jaltano.util.formatContractAmount
import com.jaltano.util.formatTruncated
import com.jaltano.util.getScreenHeight
import com.jaltano.util.getScreenWidth
import com.jaltano.util.isColorReversed
import com.jaltano.util.makeInvisible
import com.jaltano.util.pickTrendColor
import com.jaltano.util.show
import com.jaltano.view.DiyFontTextView
import one.big.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

/**
 * Rows are addressed by child index 0 to MAX_TRADE_RECORDS-1, so the container should hold no
 * other children ahead of the inflated rows.
 */
class ContractTradeController(
    val activity: BaseActivity,
    private val tradeContainer: ViewGroup,
    private val trickLayout: View,
    val symbol: String,
    val pricePrecision: Int
) : LifecycleObserver {

    private var subscription: BFWSSubscription? = null

    /**
     * Resolved from SymbolCache on first use; it is used only to format trade amounts.
     */
    private val symbolLazy: Symbol by lazy {
        SymbolCache.getSymbolOrDefault(symbol)
    }

    init {
        for (i in 0 until MAX_TRADE_RECORDS) {
            tradeContainer.addView(activity.layoutInflater.inflate(
                R.layout.row_latest_trade, tradeContainer, false
            ))
        }

        // Lifecycle brings a newly added observer up to the current state, so building this
        // controller in an already started activity still triggers onStart.
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        subscribeTrades()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        unsubscribeTrades()
    }

    // 订阅全部成交信息
    private fun subscribeTrades() {
        subscription = BFWS.getInstance(AppHolder.getApp()).trade(
            symbol,
            object : BFWSDataListener<List<Trade>, List<Trade>> {
                override fun snapshot(snapshot: List<Trade>) {
                    // 隐藏所有
                    for (i in 0 until MAX_TRADE_RECORDS) {
                        tradeContainer.getChildAt(i).visibility = View.INVISIBLE
                    }
                    trades.clear()
                    appendTrades(snapshot)
                }

                override fun update(update: List<Trade>) {
                    appendTrades(update)
                }
            }
        )
    }

    private fun unsubscribeTrades() {
        subscription?.unsubscribe()
    }

    companion object {

        const val MAX_TRADE_RECORDS = 20

    }

    /**
     * A var because mergeTrades replaces it with a new trimmed list each time.
     */
    private var trades = mutableListOf<Trade>()

    // Keeps the newest 20 trades, sorted by match time descending
    @Synchronized
    private fun mergeTrades(newTrades: List<Trade>) {
        trades.addAll(newTrades)
        trades = trades.sortedByDescending { it.matchedAt }.toMutableList().run {
            subList(0, if (size > MAX_TRADE_RECORDS) MAX_TRADE_RECORDS else size)
        }
    }

    /**
     * 全量刷新成交信息
     */
    private fun appendTrades(newTrades: List<Trade>) {
        mergeTrades(newTrades)
        renderTrades(trades)
    }

    private fun renderTrades(trades: List<Trade>) {
        // The margin depends only on the newest trade's price width. An empty list gives a zero
        // margin.
        val (layoutOffset, priceHeight) = if (trades.isNotEmpty()) {
            computeLayoutOffset(trades[0])
        } else {
            Pair(0, 0f)
        }
        for (i in 0 until MAX_TRADE_RECORDS) {
            val tradeView = tradeContainer.getChildAt(i)
            if (trades.size > i) {
                val trade = trades[i]
                val ivTrade = tradeView.findViewById<TextView>(R.id.tv_trade)
                ivTrade.text =  trade.size.formatContractAmount(
                    symbolLazy,
                    false,
                    trade.price
                )
                tradeView.findViewById<DiyFontTextView>(R.id.tv_price).run {
                    text = trade.price.formatTruncated(pricePrecision, false)
                    // Any side other than "SELL" is coloured as up.
                    this.textColor = pickTrendColor(trade.side != "SELL")
                }

                tradeView.findViewById<ImageView>(R.id.icon).run {
                    this.imageResource =
                        if (trade.side == "SELL" == isColorReversed()) {
                            R.drawable.ic_price_arrow_up_green
                        } else {
                            R.drawable.ic_price_arrow_down_red
                        }
                    if (isColorReversed()) {
                        flipVertical()
                    }
                }

                val ivTime = tradeView.findViewById<TextView>(R.id.time)
                // The time uses the device's default time zone. matchedAt must be non-null, or !!
                // throws.
                val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                ivTime.text = dateFormat.format(Date(trade.matchedAt!!))

                // 设置成交时间固定位置
                tradeView.findViewById<LinearLayout>(R.id.ll_price_time).run {
                    // The cast requires the block's parent to be a RelativeLayout. Every row gets
                    // the same right margin, so the price and time columns line up.
                    val param = layoutParams as RelativeLayout.LayoutParams
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    param.rightMargin = layoutOffset
                    layoutParams = param
                }

                tradeView.show()
            } else {
                tradeView.makeInvisible()
            }
        }
    }

    private fun computeLayoutOffset(trade: Trade): Pair<Int, Float> {
        // layout trickView
        trickLayout.findViewById<DiyFontTextView>(R.id.tv_price).run {
            text = trade.price.formatTruncated(pricePrecision, false)
        }

        trickLayout.findViewById<LinearLayout>(R.id.ll_price_time).run {
            val param = layoutParams as RelativeLayout.LayoutParams
            param.addRule(RelativeLayout.CENTER_IN_PARENT)
            layoutParams = param
        }
        // The row is measured at up to the screen width minus 36dp and laid out at full screen
        // size. The centred block's left edge then equals the free space on each side, and that
        // value is used as the right margin.
        trickLayout.measure(
            View.MeasureSpec.makeMeasureSpec(
                getScreenWidth() - dpToPx(36),
                View.MeasureSpec.AT_MOST
            ),
            View.MeasureSpec.UNSPECIFIED
        )

        trickLayout.layout(0, 0, getScreenWidth(), getScreenHeight())

        val ll_price_time = trickLayout.findViewById<LinearLayout>(R.id.ll_price_time)
        val layoutOffset =  ll_price_time.left
        // One tenth of the measured price view's height.
        val priceHeight = trickLayout.findViewById<DiyFontTextView>(
            R.id.tv_price).height * .1f

        return Pair(layoutOffset, priceHeight)
    }

}
