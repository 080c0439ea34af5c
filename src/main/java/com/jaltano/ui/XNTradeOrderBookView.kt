/*
 * Renders a live order book for one trading pair as two stacks of 18 inflated rows each, asks
 * above and bids below, fed by a depth subscription on the market socket client. The host must
 * call setAssetPair before refresh, which resets the rows and subscribes. A snapshot replaces the
 * stored depth and updates merge into it. Each change is grouped into price buckets at the chosen
 * scale, trimmed to the display limit and bound to the rows on the main thread. Socket callbacks
 * and background recomputation share depthData through a lock on the view itself, while row
 * binding is posted to the main-thread handler.
 */
package com.jaltano.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.jaltano.MarketSocketClient
import com.jaltano.JaltanoException
import com.jaltano.SimpleCallback
import com.jaltano.app.AppHolder
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.model.DepthPatch
import com.jaltano.model.PriceLevel
import com.jaltano.model.TradingPair
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.flipVertical
import com.jaltano.util.hide
import com.jaltano.util.isColorReversed
import com.jaltano.util.isLightTheme
import com.jaltano.util.pickTrendColor
import com.jaltano.util.show
import com.jaltano.view.DiyFontTextView
import kotlinx.android.synthetic.main.view_trade_orderbook.view.*
import one.big.R
import java.math.BigDecimal
import kotlin.math.min

class XNTradeOrderBookView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

  init {
    View.inflate(context, R.layout.view_trade_orderbook, this)
    // Eighteen rows per side is the fixed capacity that applyMode, refresh and showDepth all index
    // into; a single side shows all 18 and the default mode shows 9 of each.
    for (i in 1..18) {
      askContainer.addView((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
          as LayoutInflater).inflate(R.layout.row_xn_trade_order_book, askContainer, false))
      bidContainer.addView((context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
          as LayoutInflater).inflate(R.layout.row_xn_trade_order_book, bidContainer, false))
    }
    //rounded bg
    cardScale.background = GradientDrawable().apply {
      cornerRadius = dpToPx(2).toFloat()
      color = ColorStateList.valueOf(AppUtils.resolveThemeColor(context, R.attr.b1_edittext_bg))
    }
    cardScale.setOnClickListener {
      if (lastPrice.isNotBlank()) {
        tickerClickListener?.invoke(lastPrice)
      }
    }
    // The dialog offers every scale from minScale up to quoteScale, preselecting the current one
    // by its offset from minScale. A new choice re-groups the stored depth off the main thread.
    tvScale.setOnClickListener {
      SingleChoiceDialog(
          context,
          (minScale..quoteScale).toList().toTypedArray(),
          { context.getString(R.string.order_book_scale, it.toString()) },
          { scale ->
            if (currentScale != scale) {
              tvScale.text = context.getString(R.string.order_book_scale, scale.toString())
              runAsync {
                currentScale = scale

                val (asks, bids) = aggregateDepth(depthData!!.asks, depthData!!.bids, currentScale)
                showDepth(asks, bids)
              }
            }
          }, currentScale - minScale).show()
    }
    // Each tap cycles the mode DEFAULT, then BID, then ASK, then back to DEFAULT.
    cardMode.setOnClickListener {
      applyMode(when (displayMode) {
                  ViewMode.DEFAULT -> ViewMode.BID
                  ViewMode.BID -> ViewMode.ASK
                  ViewMode.ASK -> ViewMode.DEFAULT
                })
    }
    // The scale and mode buttons stay disabled until the first snapshot arrives, because both
    // recompute from depthData.
    setButtonsEnabled(false)
    applyMode(ViewMode.DEFAULT)
  }


  /**
   * Lowest decimal scale offered in the scale dialog; setDepthData derives it from the top bid.
   */
  private var minScale = 0

  /**
   * Scale used to group prices, which starts at the pair's quoteScale and is changed through the
   * dialog.
   */
  private var currentScale = 0
  private var quoteScale = 0

  private lateinit var assetPair: TradingPair
  private var depthData: DepthPatch? = null

  private lateinit var orderBookSub: SimpleCallback

  private val depthService = MarketSocketClient.getInstance(AppHolder.app)

  private val handler = Handler(Looper.getMainLooper())

  private var displayMode = ViewMode.DEFAULT
  private var lastPrice = ""

  private enum class ViewMode {
    DEFAULT, BID, ASK
  }

  /**
   * Clears every row, reapplies each side's trend color and progress drawable, and then opens a
   * fresh depth subscription. Depends on setAssetPair having already set assetPair.
   */
  fun refresh() {
    //reset ui
    tvQuote.text = "${context.getString(R.string.str_price)}(${assetPair.quoteName})"
    tvAmount.text = "${context.getString(R.string.str_amount)}(${assetPair.baseName})"
    // Pairs with a fixed depth scale hide the scale selector but keep its space in the layout.
    tvScale.visibility = if (assetPair.assetPair?.isDepthScaleFixed == true) View.INVISIBLE else View.VISIBLE
    for (rounds in 0 until 18) {
      askContainer.getChildAt(rounds).apply {
        findViewById<DiyFontTextView>(R.id.leftText).text = ""
        findViewById<DiyFontTextView>(R.id.leftText).setTextColor(pickTrendColor(false))
        findViewById<DiyFontTextView>(R.id.tv_quantity).text = ""
        findViewById<ProgressBar>(R.id.pbDepth).progressDrawable =
            context.getDrawable(
                if (isColorReversed()) R.drawable.pb_kline_book_buy
                else R.drawable.pb_trade_book_sell)
        findViewById<ProgressBar>(R.id.pbDepth).progress = 0
        setOnClickListener(null)
      }
      bidContainer.getChildAt(rounds).apply {
        findViewById<DiyFontTextView>(R.id.leftText).text = ""
        findViewById<DiyFontTextView>(R.id.leftText).setTextColor(pickTrendColor(true))
        findViewById<DiyFontTextView>(R.id.tv_quantity).text = ""
        findViewById<ProgressBar>(R.id.pbDepth).progressDrawable =
            context.getDrawable(
                if (isColorReversed()) R.drawable.pb_trade_book_sell
                else R.drawable.pb_kline_book_buy)
        findViewById<ProgressBar>(R.id.pbDepth).progress = 0
        setOnClickListener(null)
      }
    }
    tvLastPrice.text = ""
    fiatPrice.text = ""
    applyMode(displayMode)
    subscribe()
  }

  /**
   * Valid only after refresh has created orderBookSub. It drops the stored depth so that nothing
   * stale is redrawn.
   */
  fun unsubscribe() {
    setButtonsEnabled(false)
    orderBookSub.onFinish()
    depthData = null
    lastPrice = ""
  }

  /**
   * Resets both the grouping scale and its upper bound to the pair's quote precision.
   */
  fun setAssetPair(assetPair: TradingPair) {
    this.assetPair = assetPair
    currentScale = assetPair.quoteScale
    quoteScale = assetPair.quoteScale
    tvScale.text = context.getString(R.string.order_book_scale, assetPair.quoteScale.toString())
  }

  /**
   * The ticker is truncated to quoteScale for display, while the raw string is kept in lastPrice
   * for the ticker click callback.
   */
  fun showTickerPrice(impliedUp: Boolean, price: String) {
    if (price.isBlank()) {
      return
    }
    lastPrice = price
    tvLastPrice.setTextColor(pickTrendColor(impliedUp))
    tvLastPrice.text = BigDecimal(price)
        .setScale(assetPair.quoteScale, BigDecimal.ROUND_DOWN)
        .toPlainString()
    FiatPriceManager.convertAmount(assetPair.quoteName, price)?.let {
      setPriceText(fiatPrice, it)
    } ?: run {
      fiatPrice.text = ""
    }
  }

  /**
   * Ends any earlier subscription first, so only one stream ever writes into depthData.
   */
  private fun subscribe() {
    if (::orderBookSub.isInitialized) {
      orderBookSub.onFinish()
    }
    orderBookSub = depthService.subscribeDepth(
        assetPair.name,
        object : MarketSocketClient.SubscriptionCallback<DepthPatch, DepthPatch> {

          // Runs off the main thread. Failures while storing the snapshot are swallowed, yet the
          // buttons are still enabled and snapshotListener still fires on the main thread.
          override fun onSnapshot(data: DepthPatch) {
            try {
              synchronized(this@XNTradeOrderBookView) { setDepthData(data) }
            } catch (ignore: Exception) {
            }
            handler.post {
              setButtonsEnabled(true)
              snapshotListener?.invoke()
            }
          }

          // Each update is merged into the stored snapshot while holding the same lock as
          // runAsync.
          override fun onUpdate(data: DepthPatch) {
            try {
              synchronized(this@XNTradeOrderBookView) { mergeDepthData(data) }
            } catch (ignore: Exception) {
            }
          }

          override fun onError(e: JaltanoException) {
            e.printStackTrace()
          }
        })
  }

  /**
   * Sets row visibility for the mode and then recomputes the depth in the background, because
   * getMaxDisplay depends on the mode. In DEFAULT, ask rows 9 to 17 and bid rows 0 to 8 are
   * visible, so the two sides meet in the middle.
   */
  private fun applyMode(mode: ViewMode) {
    displayMode = mode
    val bidFlipIcon = if (isLightTheme()) R.drawable.ic_order_book_bid_light else R.drawable.ic_order_book_bid
    val askFlipIcon = if (isLightTheme()) R.drawable.ic_order_book_ask_light else R.drawable.ic_order_book_ask
    when (mode) {
      ViewMode.DEFAULT -> {
        askContainer.show()
        bidContainer.show()
        for (i in 0 until 18) {
          askContainer.getChildAt(i).visibility = if (i < 9) View.GONE else View.VISIBLE
          bidContainer.getChildAt(i).visibility = if (i < 9) View.VISIBLE else View.GONE
        }
        modeIv.setImageResource(if (isLightTheme()) R.drawable.ic_order_book_light else R.drawable.ic_order_book_default)
      }
      ViewMode.BID -> {
        askContainer.hide()
        bidContainer.show()
        for (i in 0 until 18) {
          bidContainer.getChildAt(i).show()
        }
        modeIv.setImageResource(if (isColorReversed()) askFlipIcon else bidFlipIcon)
      }
      ViewMode.ASK -> {
        askContainer.show()
        bidContainer.hide()
        for (i in 0 until 18) {
          askContainer.getChildAt(i).show()
        }
        modeIv.setImageResource(if (isColorReversed()) bidFlipIcon else askFlipIcon)
      }
    }
    // When trend colors are reversed, the mode icon is flipped to match the swapped sides.
    modeIv.flipVertical(isColorReversed())
    runAsync {
      val (asks, bids) = aggregateDepth(depthData!!.asks, depthData!!.bids, currentScale)
      showDepth(asks, bids)
    }
  }


  private fun setButtonsEnabled(enabled: Boolean) {
    tvScale.isEnabled = enabled
    cardMode.isEnabled = enabled
  }

  /**
   * With top bid 0.00052, the first nonzero decimal is at index 3, so minDepthScale is 4. With
   * quoteScale 8, the gap of 4 is not below 4, so minScale becomes 5 and the dialog offers 5 to 8.
   * With quoteScale 6, minScale stays 4. Prices of 1 or more, or an empty bid side, leave
   * minDepthScale at 0.
   */
  private fun setDepthData(data: DepthPatch) {
    depthData = data
    // min scale: first significant decimal of the top bid, but at most 4 scales to choose from
    var minDepthScale = 0
    if (data.bids.isNotEmpty()) {
      val price = data.bids.sortedWith(PriceDescComparator())[0].price
      val remainSplits = if (BigDecimal(price) > BigDecimal.ZERO && BigDecimal(price) < BigDecimal.ONE)
        price.split(".") else null
      remainSplits?.let {
        for ((index, c) in it[1].withIndex()) {
          if (c.toString() != "0") {
            minDepthScale = index + 1
            break
          }
        }
      }
    }
    // This caps the dialog at four options whenever the top bid's precision would allow more.
    minScale = if (quoteScale - minDepthScale < 4) minDepthScale else quoteScale - 4 + 1
    val (asks, bids) = aggregateDepth(depthData!!.asks, depthData!!.bids, currentScale)
    showDepth(asks, bids)
  }

  // a quantity of "0" removes the level, an unknown positive level is added
  private fun mergeLevels(levels: List<PriceLevel>, depth: MutableList<PriceLevel>) {
    for (l in levels) {
      val levelInList = depth.find { it.price == l.price }
      if (levelInList == null) {
        if (BigDecimal(l.quantity) > BigDecimal.ZERO) {
          depth.add(l)
        }
      } else if (l.quantity == "0") {
        depth.remove(levelInList)
      } else {
        levelInList.setQuantity(l.quantity)
      }
    }
  }

  private fun mergeDepthData(patch: DepthPatch) {
    mergeLevels(patch.asks, depthData!!.asks)
    mergeLevels(patch.bids, depthData!!.bids)
    val (asks, bids) = aggregateDepth(depthData!!.asks, depthData!!.bids, currentScale)
    showDepth(asks, bids)
  }

  /**
   * A missing or non-positive pair limit falls back to the row capacity of the current mode: 9 in
   * DEFAULT and 18 otherwise. A positive limit is capped to that capacity.
   */
  private fun getMaxDisplay() : Int {
    val max = assetPair.assetPair?.maxDisplayPriceLevel ?: 0
    return when {
      max <= 0 -> if (displayMode == ViewMode.DEFAULT) 9 else 18
      else -> when (displayMode) {
        ViewMode.DEFAULT -> min(max, 9)
        ViewMode.BID, ViewMode.ASK -> min(max, 18)
      }
    }
  }

  /**
   * Asks are sorted with the lowest first and bids with the highest first, so the best prices are
   * kept when trimming. avg is the mean notional per shown level, found as the total of price
   * times quantity divided by the level count, at quoteScale. For example, levels worth 10 and 30
   * give an avg of 20.
   */
  private fun showDepth(rawAsks: List<PriceLevel>, rawBids: List<PriceLevel>) {
    val maxDisplay = getMaxDisplay()
    val asks = rawAsks.sortedWith(PriceAscComparator()).subList(0, if (rawAsks.size > maxDisplay) maxDisplay else rawAsks.size)
    val bids = rawBids.sortedWith(BidDepthComparator()).subList(0, if (rawBids.size > maxDisplay) maxDisplay else rawBids.size)
    val avg = if (asks.isEmpty() && bids.isEmpty()) BigDecimal.ZERO
    else totalAmount(asks)
        .add(totalAmount(bids))
        .divide(BigDecimal.valueOf((asks.size + bids.size).toLong()), assetPair.quoteScale, BigDecimal.ROUND_DOWN)
    handler.post {
      //validate asks bid: a crossed book is resubscribed
      val crossIndex = if (asks.isEmpty() || bids.isEmpty()) 1 else BigDecimal(asks.first().price).compareTo(BigDecimal(bids.first().price))
      if (crossIndex <= 0) {
        subscribe()
        return@post
      }
      for (i in 0 until 18) {
        // Asks fill from the bottom row upward, so the best ask sits at row 17 beside the bids'
        // best at row 0.
        val askIndex = 18 - i - 1
        askContainer.getChildAt(askIndex).bind(i, asks, avg)
        bidContainer.getChildAt(i).bind(i, bids, avg)
      }
    }
  }

  /**
   * At scale 2, asks 1.231 and 1.235 both round up to 1.24 and their quantities add together,
   * while a bid of 1.229 rounds down to 1.22. Grouped asks never show below their real price, and
   * grouped bids never show above theirs. LinkedHashMap keeps the first-seen bucket order, and
   * showDepth sorts the result afterward.
   */
  private fun aggregateDepth(asks: List<PriceLevel>, bids: List<PriceLevel>, scale: Int):
      Pair<List<PriceLevel>, List<PriceLevel>> {
    val aggregatedAsks = ArrayList<PriceLevel>()
    val aggregatedBids = ArrayList<PriceLevel>()
    //aggregate asks
    var map = LinkedHashMap<String, String>()
    for (item in asks) {
      val key = BigDecimal(item.price).setScale(scale, BigDecimal.ROUND_CEILING).toPlainString()
      val old = BigDecimal(map[key] ?: "0")
      map[key] = old.add(BigDecimal(item.quantity)).toPlainString()
    }
    for ((k, v) in map) {
      aggregatedAsks.add(PriceLevel.PriceLevelBuilder()
                             .setPrice(k)
                             .setQuantity(v)
                             .build())
    }
    //aggregate bids
    map = LinkedHashMap()
    for (item in bids) {
      val key = BigDecimal(item.price).setScale(scale, BigDecimal.ROUND_DOWN).toPlainString()
      val old = BigDecimal(map[key] ?: "0")
      map[key] = old.add(BigDecimal(item.quantity)).toPlainString()
    }
    for ((k, v) in map) {
      aggregatedBids.add(PriceLevel.PriceLevelBuilder()
                             .setPrice(k)
                             .setQuantity(v)
                             .build())
    }
    return Pair(aggregatedAsks, aggregatedBids)
  }

  /**
   * Each price is truncated to quoteScale and each quantity to baseScale before they are
   * multiplied, matching what the rows display.
   */
  private fun totalAmount(depth: List<PriceLevel>): BigDecimal {
    var result = BigDecimal.ZERO
    depth.forEach { result = result.add(BigDecimal(it.price).setScale(assetPair.quoteScale, BigDecimal.ROUND_DOWN).multiply(
        BigDecimal(it.quantity).setScale(assetPair.baseScale, BigDecimal.ROUND_DOWN))) }
    return result
  }

  // The depth lists are read under the lock the socket thread takes to set and merge them.
  private fun runAsync(action: () -> Unit) {
    io.reactivex.Completable.fromAction {
      // Holding the view's monitor here serializes recomputation with the socket thread's
      // setDepthData and mergeDepthData.
      synchronized(this) { action() }
    }.subscribeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe()
  }

  /**
   * Binds level index to this row, or blanks it when the side has fewer levels. In DEFAULT an
   * empty row stays in place to keep the two halves aligned, but in single-side mode it is hidden.
   */
  private fun View.bind(index: Int, levels: List<PriceLevel>, avg: BigDecimal) {
    if (index < levels.size) {
      show()
      val level = levels[index]
      findViewById<DiyFontTextView>(R.id.leftText).text = level.price
      findViewById<DiyFontTextView>(R.id.tv_quantity).text =
          BigDecimal(level.quantity).setScale(assetPair.baseScale, BigDecimal.ROUND_DOWN).toPlainString()
      findViewById<ProgressBar>(R.id.pbDepth).let {
        // The bar is the row's displayed notional as a multiple of avg, times 100. A level at avg
        // fills 100, and anything above avg is whatever the bar does with values beyond its
        // maximum.
        it.progress =
            if (avg.compareTo(BigDecimal.ZERO) == 0)
              0
            else
              BigDecimal(findViewById<DiyFontTextView>(R.id.leftText).text.toString())
                  .multiply(BigDecimal(findViewById<DiyFontTextView>(R.id.tv_quantity).text.toString()))
                  .divide(avg, BigDecimal.ROUND_DOWN)
                  .multiply(BigDecimal.valueOf(100)).toInt()
      }
      setOnClickListener { orderBookClickListener?.invoke(level.price, level.quantity) }
      setOnLongClickListener {
        // A long press reports the cumulative quantity from the best level through this one.
        // Quantities 2, 3 and 5 at index 1 give 5.
        orderBookLongClickListener?.invoke(
            level.price,
            levels.foldIndexed(BigDecimal.ZERO) { i, acc, element ->
              if (i <= index) acc.add(BigDecimal(element.quantity)) else acc.add(
                  BigDecimal.ZERO)
            }
                .toPlainString())
        true
      }
    } else {
      if (displayMode == ViewMode.DEFAULT) {
        findViewById<DiyFontTextView>(R.id.leftText).text = ""
        findViewById<DiyFontTextView>(R.id.tv_quantity).text = ""
        findViewById<ProgressBar>(R.id.pbDepth).progress = 0
        setOnClickListener(null)
      } else {
        hide()
      }
    }
  }

  /**
   * The click callback receives the raw price and quantity strings of the tapped level.
   */
  var orderBookClickListener: ((String, String) -> Unit)? = null
  var orderBookLongClickListener: ((String, String) -> Unit)? = null
  var tickerClickListener: ((String) -> Unit)? = null
  var snapshotListener: (() -> Unit)? = null

  /**
   * Used only to find the highest bid when deriving minScale.
   */
  private class PriceDescComparator : Comparator<PriceLevel> {
    override fun compare(o1: PriceLevel, o2: PriceLevel): Int {
      return o2.price.toBigDecimal().compareTo(o1.price.toBigDecimal())
    }
  }

  private class PriceAscComparator : Comparator<PriceLevel> {
    override fun compare(o1: PriceLevel, o2: PriceLevel): Int {
      return o1.price.toBigDecimal().compareTo(o2.price.toBigDecimal())
    }
  }

  /**
   * Orders bids from the highest price to the lowest so that the best bid comes first after
   * sorting.
   */
  private class BidDepthComparator : Comparator<PriceLevel> {
    override fun compare(o1: PriceLevel, o2: PriceLevel): Int {
      return o2.price.toBigDecimal().compareTo(o1.price.toBigDecimal())
    }
  }
}
