/*
 * Drives a full-screen candlestick chart for one contract symbol: it loads a batch of candles over
 * REST, then follows a live candle feed, and lets the user choose the interval, the main overlay
 * and the sub chart. Each choice is saved through KlineSettings flags, and the init block reads
 * those flags back to restore the last choice. Every interval change goes through fetchCandles,
 * which cancels any load in flight, closes the live feed while loading, passes the sorted result
 * to renderCandles and then reopens the feed with subscribeCandles. A one-second timer pages older
 * candles in when the chart asks for them, and lifecycle callbacks close and reopen the feed
 * around stop and start. The fields displayType, candleType, dayLine and hasNoData are set by the
 * show methods and read by the fetch, render, timer and feed paths.
 */
package com.jaltano.ui.market

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.github.fujianlian.klinechart.KLineChartView
import com.github.fujianlian.klinechart.KLineEntity
import com.github.fujianlian.klinechart.draw.Status
import com.github.fujianlian.klinechart.DataHelper
import com.github.fujianlian.klinechart.DisplayType
import com.github.fujianlian.klinechart.KLineChartAdapter
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.app.AppTheme
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.CandleStick
import com.jaltano.basefex.Symbol
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.KlineSettings
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import one.big.R
import java.math.BigDecimal
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Constructing an instance is enough to start a load, the paging timer and the lifecycle observer.
 * The host passes in the chart view, every toggle label and icon, and the progress bar. When
 * priceCallback is not null, it receives the close price of each live update.
 */
class ContractKchartFullModel(
    private val activity: BaseActivity,
    private val kLineChartView: KLineChartView,
    private val mSymbol: Symbol,
    private val maText: TextView,
    private val emaText: TextView,
    private val bollText: TextView,
    private val mainHide: ImageView,
    private val macdText: TextView,
    private val kdjText: TextView,
    private val rsiText: TextView,
    private val subHide: ImageView,
    private val fenText: TextView,
    private val candle_time_1m: TextView,
    private val candle_time_5m: TextView,
    private val candle_time_15m: TextView,
    private val candle_time_30m: TextView,
    private val candle_time_1h: TextView,
    private val candle_time_4h: TextView,
    private val candle_time_12h: TextView,
    private val candle_time_1d: TextView,
    private val pb_progress: ProgressBar,
    private val mainLogo: ImageView,
    private val subLogo: ImageView,
    private val priceCallback: ((String) -> Unit)?
) : LifecycleObserver {

    /**
     * NORMAL_TIME is zero, so an initial load's endTime equals its startTime. The other constants
     * are paging windows; for example, ONE_MINUTE is 1000 × 60 × 100 = 6,000,000 ms, which is 100
     * one-minute candles.
     */
    companion object {
        // Time spans covering 100 candles of each interval
        private const val NORMAL_TIME = 0L
        private const val ONE_MINUTE = 1000L * 60 * 100
        private const val FIVE_MINUTE = 1000L * 60 * 5 * 100
        private const val FIFTEEN_MINUTE = 1000L * 60 * 15 * 100
        /**
         * ONE_HOUR is 360,000,000 ms. A 30-minute page uses FIFTEEN_MINUTE × 2 = 180,000,000 ms,
         * which is also 100 candles.
         */
        private const val ONE_HOUR = 1000L * 60 * 60 * 100
        /**
         * FOUR_HOUR is 1,440,000,000 ms. fetchCandles multiplies it by 3 for 12-hour pages and by
         * 6 for daily pages, giving 100 candles each time.
         */
        private const val FOUR_HOUR = 1000L * 60 * 60 * 4 * 100
    }

    /**
     * Handle of the live candle feed. It is replaced on every subscribeCandles call and
     * unsubscribed when a load starts, on stop, on start before reopening, and on destroy.
     */
    private var subscription: BFWSSubscription? = null
    /**
     * Set when a load returns null or an empty list. While it is set, the timer task stops paging;
     * every show method clears it and so does every non-empty render.
     */
    private var hasNoData = false
    /**
     * True only after showOneDay. It makes toEntity label candles with a date instead of a date
     * and time.
     */
    private var dayLine = false
    /**
     * The REST load in flight, if any. fetchCandles disposes it before starting another, and
     * onStart checks it to decide whether to reopen the feed itself.
     */
    private var candleDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * A java.util.Timer runs its tasks on one background thread, which is why refreshTask posts
     * its work to the UI thread.
     */
    private val timer = Timer()
    /**
     * Records the main overlay: 0 is MA, 1 is BOLL, 2 is hidden and 3 is EMA. It stays -1 until
     * init applies a choice.
     */
    private var mainDrawType = -1
    /**
     * Sub chart code passed to setChildDraw: 0 is MACD, 1 is KDJ and 2 is RSI. The value 4 marks
     * the hidden state, which uses hideChildDraw instead.
     */
    private var childDrawType = -1
    /**
     * Holds the entities the chart draws. Full batches replace its data, older pages are prepended
     * to it, and live ticks are merged into it.
     */
    private var adapter = KLineChartAdapter()
    /**
     * Feed type that onStart uses to reopen the live stream. Each show method sets it together
     * with displayType.
     */
    private var candleType = CandleStick.Type.MIN15
    /**
     * Interval used by the timer's page loads and by adapter.addOrUpdate for live ticks. It starts
     * at 15 minutes to match candleType.
     */
    private var displayType = DisplayType.fifteenMinute
    /**
     * Assigned in init before timer.schedule, and cancelled in onDess.
     */
    private lateinit var refreshTask: TimerTask

    /**
     * The price scale is set on the adapter before any entity is built, because toEntity passes
     * adapter.getScale() to every KLineEntity. MACD (code 0) is the starting sub chart code.
     */
    init {
        childDrawType = 0
        adapter.setScale(mSymbol.pricePrecision)
        kLineChartView.setAdapter(adapter)
        kLineChartView.setDateTimeFormatter(com.github.fujianlian.klinechart.formatter.DateFormatter())
        kLineChartView.setGridRows(4)
        kLineChartView.setGridColumns(4)
        // Loads the candles before the first entry whenever the chart raises its flag
        refreshTask = object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread once a second, so the check and the load are posted to
                // the UI thread.
                activity.runOnUiThread { if (!hasNoData && kLineChartView.loadMoreRequested) {
                    pb_progress.visibility = View.VISIBLE
                    // Pages back from the time of the entry at index 0. Loads are sorted oldest
                    // first and older pages are prepended, so index 0 always holds the oldest
                    // candle shown.
                    fetchCandles(displayType, true, adapter.getItem(0).time)
                    // The flag is cleared right after the load starts, so later ticks do not start
                    // another page until the chart raises the flag again.
                    kLineChartView.loadMoreRequested = false
                } }
            }
        }
        // The first run comes after one second, and then the task runs every second until onDess
        // cancels it.
        timer.schedule(refreshTask, 1000L, 1000L)
        // Registers onStart, onStop and onDess. The live feed stops at ON_STOP and reopens at
        // ON_START. The timer ends at ON_DESTROY.
        activity.lifecycle.addObserver(this)
        bindClickListeners()
        // If the host is already started, adding the observer delivers ON_START at once, and
        // onStart opens a 15-minute feed; the load started below closes it in doOnSubscribe. The
        // main overlay follows the first set flag, checked in the order MA, BOLL, hidden, EMA.
        // With none set, it falls back to MA and also shows MACD.
        when {
            KlineSettings.isContractKlineMa() -> showMaChart()
            KlineSettings.isContractKlineBoll() -> showBollChart()
            KlineSettings.isContractKlineMainHide() -> hideMainChart()
            KlineSettings.isContractKlineEma() -> showEmaChart()
            else -> {
                showMaChart()
                showMacdChart()
            }
        }
        when {
            // The sub chart follows the first set flag among MACD, KDJ, RSI and hidden. With none
            // set, nothing here changes what the first block chose.
            KlineSettings.isContractKlineMacd() -> showMacdChart()
            KlineSettings.isContractKlineKdj() -> showKdjChart()
            KlineSettings.isContractKlineRsi() -> showRsiChart()
            KlineSettings.isContractKlineSubHide() -> hideSubChart()
        }
        when {
            // The interval is restored last, and each show method starts a load. The Fenshi flag
            // is checked before every interval flag; with no flag set, the chart opens on 15
            // minutes.
            KlineSettings.isContractKlineFenshi() -> showFenLine()
            KlineSettings.isContractKline1m() -> showOneMinute()
            KlineSettings.isContractKline5m() -> showFiveMinute()
            KlineSettings.isContractKline15m() -> showFifteenMinute()
            KlineSettings.isContractKline30m() -> showThirtyMinute()
            KlineSettings.isContractKline1h() -> showOneHour()
            KlineSettings.isContractKline4h() -> showFourHour()
            KlineSettings.isContractKline12h() -> showTwelveHour()
            KlineSettings.isContractKline1d() -> showOneDay()
            else -> showFifteenMinute()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // A load in flight reopens the live feed itself when it finishes.
        if (candleDisposable?.isDisposed != false) {
            // Unsubscribing first keeps only one feed open when ON_START comes after an earlier
            // subscription.
            subscription?.unsubscribe()
            subscribeCandles(candleType)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        subscription?.unsubscribe()
        // The timer keeps running until ON_DESTROY, so history paging works again on return.
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDess() {
        // Ends the live feed and the timer. Cancelling a Timer or TimerTask a second time has no
        // further effect.
        subscription?.unsubscribe()
        timer.cancel()
        refreshTask.cancel()
    }

    /**
     * Each listener writes every flag in its group, so only its own flag stays set, which is the
     * shape the init block reads back; then it applies the choice. The groups are main (MA, EMA,
     * BOLL, hidden), sub (MACD, KDJ, RSI, hidden) and interval (nine flags including Fenshi).
     */
    private fun bindClickListeners() {
        maText.setOnClickListener {
            KlineSettings.setContractKlineMa(true)
            KlineSettings.setContractKlineEma(false)
            KlineSettings.setContractKlineBoll(false)
            KlineSettings.setContractKlineMainHide(false)
            showMaChart()
        }
        emaText.setOnClickListener {
            KlineSettings.setContractKlineMa(false)
            KlineSettings.setContractKlineEma(true)
            KlineSettings.setContractKlineBoll(false)
            KlineSettings.setContractKlineMainHide(false)
            showEmaChart()
        }
        bollText.setOnClickListener {
            KlineSettings.setContractKlineMa(false)
            KlineSettings.setContractKlineEma(false)
            KlineSettings.setContractKlineBoll(true)
            KlineSettings.setContractKlineMainHide(false)
            showBollChart()
        }
        mainHide.setOnClickListener {
            KlineSettings.setContractKlineMa(false)
            KlineSettings.setContractKlineEma(false)
            KlineSettings.setContractKlineBoll(false)
            KlineSettings.setContractKlineMainHide(true)
            hideMainChart()
        }
        macdText.setOnClickListener {
            KlineSettings.setContractKlineMacd(true)
            KlineSettings.setContractKlineKdj(false)
            KlineSettings.setContractKlineRsi(false)
            KlineSettings.setContractKlineSubHide(false)
            showMacdChart()
        }
        kdjText.setOnClickListener {
            KlineSettings.setContractKlineMacd(false)
            KlineSettings.setContractKlineKdj(true)
            KlineSettings.setContractKlineRsi(false)
            KlineSettings.setContractKlineSubHide(false)
            showKdjChart()
        }
        rsiText.setOnClickListener {
            KlineSettings.setContractKlineMacd(false)
            KlineSettings.setContractKlineKdj(false)
            KlineSettings.setContractKlineRsi(true)
            KlineSettings.setContractKlineSubHide(false)
            showRsiChart()
        }
        subHide.setOnClickListener {
            KlineSettings.setContractKlineMacd(false)
            KlineSettings.setContractKlineKdj(false)
            KlineSettings.setContractKlineRsi(false)
            KlineSettings.setContractKlineSubHide(true)
            hideSubChart()
        }
        fenText.setOnClickListener {
            KlineSettings.setContractKline15m(false)
            KlineSettings.setContractKline1h(false)
            KlineSettings.setContractKline4h(false)
            KlineSettings.setContractKline1d(false)
            KlineSettings.setContractKlineFenshi(true)
            KlineSettings.setContractKline1m(false)
            KlineSettings.setContractKline5m(false)
            KlineSettings.setContractKline30m(false)
            KlineSettings.setContractKline12h(false)
            showFenLine()
        }
        candle_time_1m.setOnClickListener {
            // Only the 1m, 5m, 30m and 12h listeners also store a period number (4, 5, 6 and 7).
            // The other listeners leave the stored period as it was.
            KlineSettings.setContractKlinePeriod(4)
            KlineSettings.setContractKline15m(false)
            KlineSettings.setContractKline1h(false)
            KlineSettings.setContractKline4h(false)
            KlineSettings.setContractKline1d(false)
            KlineSettings.setContractKlineFenshi(false)
            KlineSettings.setContractKline1m(true)
            KlineSettings.setContractKline5m(false)
            KlineSettings.setContractKline30m(false)
            KlineSettings.setContractKline12h(false)
            showOneMinute()
        }
        candle_time_5m.setOnClickListener {
            KlineSettings.setContractKlinePeriod(5)
            KlineSettings.setContractKline15m(false)
            KlineSettings.setContractKline1h(false)
            KlineSettings.setContractKline4h(false)
            KlineSettings.setContractKline1d(false)
            KlineSettings.setContractKlineFenshi(false)
            KlineSettings.setContractKline1m(false)
            KlineSettings.setContractKline5m(true)
            KlineSettings.setContractKline30m(false)
            KlineSettings.setContractKline12h(false)
            showFiveMinute()
        }
        candle_time_15m.setOnClickListener {
            KlineSettings.setContractKline15m(true)
            KlineSettings.setContractKline1h(false)
            KlineSettings.setContractKline4h(false)
            KlineSettings.setContractKline1d(false)
            KlineSettings.setContractKlineFenshi(false)
            KlineSettings.setContractKline1m(false)
            KlineSettings.setContractKline5m(false)
            KlineSettings.setContractKline30m(false)
            KlineSettings.setContractKline12h(false)
            showFifteenMinute()
        }
        candle_time_30m.setOnClickListener {
            KlineSettings.setContractKlinePeriod(6)
            KlineSettings.setContractKline15m(false)
            KlineSettings.setContractKline1h(false)
            KlineSettings.setContractKline4h(false)
            KlineSettings.setContractKline1d(false)
            KlineSettings.setContractKlineFenshi(false)
            KlineSettings.setContractKline1m(false)
            KlineSettings.setContractKline5m(false)
            KlineSettings.setContractKline30m(true)
            KlineSettings.setContractKline12h(false)
            showThirtyMinute()
        }
        candle_time_1h.setOnClickListener {
            KlineSettings.setContractKline15m(false)
            KlineSettings.setContractKline1h(true)
            KlineSettings.setContractKline4h(false)
            KlineSettings.setContractKline1d(false)
            KlineSettings.setContractKlineFenshi(false)
            KlineSettings.setContractKline1m(false)
            KlineSettings.setContractKline5m(false)
            KlineSettings.setContractKline30m(false)
            KlineSettings.setContractKline12h(false)
            showOneHour()
        }
        candle_time_4h.setOnClickListener {
            KlineSettings.setContractKline15m(false)
            KlineSettings.setContractKline1h(false)
            KlineSettings.setContractKline4h(true)
            KlineSettings.setContractKline1d(false)
            KlineSettings.setContractKlineFenshi(false)
            KlineSettings.setContractKline1m(false)
            KlineSettings.setContractKline5m(false)
            KlineSettings.setContractKline30m(false)
            KlineSettings.setContractKline12h(false)
            showFourHour()
        }
        candle_time_12h.setOnClickListener {
            KlineSettings.setContractKlinePeriod(7)
            KlineSettings.setContractKline15m(false)
            KlineSettings.setContractKline1h(false)
            KlineSettings.setContractKline4h(false)
            KlineSettings.setContractKline1d(false)
            KlineSettings.setContractKlineFenshi(false)
            KlineSettings.setContractKline1m(false)
            KlineSettings.setContractKline5m(false)
            KlineSettings.setContractKline30m(false)
            KlineSettings.setContractKline12h(true)
            showTwelveHour()
        }
        candle_time_1d.setOnClickListener {
            KlineSettings.setContractKline15m(false)
            KlineSettings.setContractKline1h(false)
            KlineSettings.setContractKline4h(false)
            KlineSettings.setContractKline1d(true)
            KlineSettings.setContractKlineFenshi(false)
            KlineSettings.setContractKline1m(false)
            KlineSettings.setContractKline5m(false)
            KlineSettings.setContractKline30m(false)
            KlineSettings.setContractKline12h(false)
            showOneDay()
        }
    }

    /**
     * Greys every interval label. Each show method calls this and then colours its own label blue.
     */
    private fun resetTimeColors() {
        fenText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        candle_time_1m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        candle_time_5m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        candle_time_15m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        candle_time_30m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        candle_time_1h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        candle_time_4h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        candle_time_12h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        candle_time_1d.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
    }

    /**
     * All interval show methods follow the same steps: clear hasNoData so paging can resume, show
     * the loading state, drop any selected candle, choose line or candle drawing, set both types,
     * start a fresh load and recolour the labels.
     */
    private fun showOneDay() {
        hasNoData = false
        // dayLine is set before fetchCandles, so the entities built by this load already use
        // date-only labels.
        dayLine = true
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.oneDay
        candleType = CandleStick.Type.D1
        fetchCandles(displayType)
        resetTimeColors()
        candle_time_1d.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
    }

    private fun showTwelveHour() {
        hasNoData = false
        dayLine = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.twelveHour
        candleType = CandleStick.Type.H12
        fetchCandles(displayType)
        resetTimeColors()
        candle_time_12h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
    }

    private fun showFourHour() {
        hasNoData = false
        dayLine = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.fourHour
        candleType = CandleStick.Type.H4
        fetchCandles(displayType)
        resetTimeColors()
        candle_time_4h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
    }

    private fun showOneHour() {
        hasNoData = false
        dayLine = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.oneHour
        candleType = CandleStick.Type.H1
        fetchCandles(displayType)
        resetTimeColors()
        candle_time_1h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
    }

    private fun showThirtyMinute() {
        hasNoData = false
        dayLine = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.thirtyMinute
        candleType = CandleStick.Type.MIN30
        fetchCandles(displayType)
        resetTimeColors()
        candle_time_30m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
    }

    private fun showFifteenMinute() {
        hasNoData = false
        dayLine = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.fifteenMinute
        candleType = CandleStick.Type.MIN15
        fetchCandles(displayType)
        resetTimeColors()
        candle_time_15m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
    }

    private fun showFiveMinute() {
        hasNoData = false
        dayLine = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.fiveMinute
        candleType = CandleStick.Type.MIN5
        fetchCandles(displayType)
        resetTimeColors()
        candle_time_5m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
    }

    private fun showOneMinute() {
        hasNoData = false
        dayLine = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.oneMinute
        candleType = CandleStick.Type.MIN1
        fetchCandles(displayType)
        resetTimeColors()
        candle_time_1m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
    }

    private fun showFenLine() {
        hasNoData = false
        dayLine = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        // Differs from showOneMinute only in drawing the main chart as a line and highlighting
        // fenText. It loads and streams the same one-minute candles.
        kLineChartView.setMainDrawLine(true)
        displayType = DisplayType.oneMinute
        candleType = CandleStick.Type.MIN1
        fetchCandles(displayType)
        resetTimeColors()
        fenText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
    }

    /**
     * Greys the three sub chart labels. Each sub chart method calls this before colouring its own
     * label.
     */
    private fun resetSubIndicatorColors() {
        macdText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        kdjText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        rsiText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
    }

    /**
     * While the sub chart is hidden, mainLogo is shown instead of subLogo. The MACD, KDJ and RSI
     * methods swap the two back.
     */
    private fun hideSubChart() {
        childDrawType = 4
        kLineChartView.hideSelectData()
        kLineChartView.hideChildDraw()
        mainLogo.visibility = View.VISIBLE
        subLogo.visibility = View.GONE
        resetSubIndicatorColors()
        subHide.setBackgroundResource(R.drawable.ic_kline_index_hide)
    }

    private fun showRsiChart() {
        childDrawType = 2
        kLineChartView.hideSelectData()
        kLineChartView.setChildDraw(childDrawType)
        mainLogo.visibility = View.GONE
        subLogo.visibility = View.VISIBLE
        resetSubIndicatorColors()
        rsiText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        subHide.setBackgroundResource(R.drawable.ic_kline_index_show)
    }

    private fun showKdjChart() {
        childDrawType = 1
        kLineChartView.hideSelectData()
        kLineChartView.setChildDraw(childDrawType)
        mainLogo.visibility = View.GONE
        subLogo.visibility = View.VISIBLE
        resetSubIndicatorColors()
        kdjText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        subHide.setBackgroundResource(R.drawable.ic_kline_index_show)
    }

    private fun showMacdChart() {
        childDrawType = 0
        kLineChartView.hideSelectData()
        kLineChartView.setChildDraw(childDrawType)
        mainLogo.visibility = View.GONE
        subLogo.visibility = View.VISIBLE
        resetSubIndicatorColors()
        macdText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        subHide.setBackgroundResource(R.drawable.ic_kline_index_show)
    }

    private fun resetMainColors() {
        maText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        emaText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
        bollText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_light_dark_gray))
    }

    /**
     * Status.NONE removes the overlay, all three main labels stay grey, and the hide icon switches
     * to its hidden drawable.
     */
    private fun hideMainChart() {
        kLineChartView.hideSelectData()
        kLineChartView.changeMainDrawType(Status.NONE)
        mainDrawType = 2
        resetMainColors()
        mainHide.setBackgroundResource(R.drawable.ic_kline_index_hide)
    }

    private fun showBollChart() {
        kLineChartView.hideSelectData()
        kLineChartView.changeMainDrawType(Status.BOLL)
        mainDrawType = 1
        resetMainColors()
        bollText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        mainHide.setBackgroundResource(R.drawable.ic_kline_index_show)
    }

    private fun showEmaChart() {
        kLineChartView.hideSelectData()
        kLineChartView.changeMainDrawType(Status.EMA)
        mainDrawType = 3
        resetMainColors()
        emaText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        mainHide.setBackgroundResource(R.drawable.ic_kline_index_show)
    }

    private fun showMaChart() {
        kLineChartView.hideSelectData()
        kLineChartView.changeMainDrawType(Status.MA)
        mainDrawType = 0
        resetMainColors()
        maText.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        mainHide.setBackgroundResource(R.drawable.ic_kline_index_show)
    }

    /**
     * Opens the BFWS candle stream for the symbol and the given type and stores its handle. The
     * old handle is not closed here: callers unsubscribe it first, or rely on doOnSubscribe in
     * fetchCandles.
     */
    private fun subscribeCandles(type: CandleStick.Type) {
        subscription = BFWS.getInstance(AppHolder.app)
            .candle(mSymbol.symbol, type, object : BFWSDataListener<List<CandleStick>, CandleStick> {
                override fun snapshot(snapshot: List<CandleStick>) {
                    // Only live updates are applied to the chart
                }

                override fun update(update: CandleStick) {
                    // Each tick is merged with the current displayType. The indicator periods are
                    // read from KlineSettings on every tick, so a settings change applies from the
                    // next update.
                    adapter.addOrUpdate(
                        displayType, toEntity(update),
                        KlineSettings.getKlineMaI(), KlineSettings.getKlineMaII(), KlineSettings.getKlineMaIII(),
                        KlineSettings.getKlineEmaI(), KlineSettings.getKlineEmaII(), KlineSettings.getKlineEmaIII(),
                        KlineSettings.getKlineBollI(), KlineSettings.getKlineBollII(),
                        KlineSettings.getKlineMacdI(), KlineSettings.getKlineMacdII(), KlineSettings.getKlineMacdIII(),
                        KlineSettings.getKlineKdjI(), KlineSettings.getKlineKdjII(), KlineSettings.getKlineKdjIII(),
                        KlineSettings.getKlineRsiI(), KlineSettings.getKlineRsiII(), KlineSettings.getKlineRsiIII()
                    )
                    // The close value is passed to the callback as the stream delivers it, after
                    // the chart has been updated.
                    priceCallback?.invoke(update.close)
                }
            })
    }

    /**
     * Builds a chart entity using the adapter's scale and the current theme flag. It wraps open,
     * high, low, close and volume in BigDecimal and treats stick.time as epoch milliseconds for
     * both the label and the Date. The two branches differ only in the label format. This runs on
     * the io thread during loads and in the feed callback, and reads dayLine at that moment.
     */
    private fun toEntity(stick: CandleStick): KLineEntity {
        return if (dayLine) {
            KLineEntity(
                adapter.getScale(),
                BigDecimal(stick.open),
                BigDecimal(stick.high),
                BigDecimal(stick.low),
                BigDecimal(stick.close),
                BigDecimal(stick.volume),
                AppUtils.formatDate(stick.time.toLong()),
                Date(stick.time.toLong()),
                AppTheme.manager.isDarkTheme
            )
        } else {
            KLineEntity(
                adapter.getScale(),
                BigDecimal(stick.open),
                BigDecimal(stick.high),
                BigDecimal(stick.low),
                BigDecimal(stick.close),
                BigDecimal(stick.volume),
                AppUtils.formatDateTime(stick.time.toLong()),
                Date(stick.time.toLong()),
                AppTheme.manager.isDarkTheme
            )
        }
    }

    /**
     * With isRefresh false, it asks for the latest 100 candles. With isRefresh true, it asks for
     * the window ending at startTime that spans 100 candles of the interval. Example: a one-hour
     * page whose oldest candle is at T gives endTime = T − 360,000,000, and the request is
     * (endTime, T).
     */
    private fun fetchCandles(
        displayType: DisplayType, isRefresh: Boolean = false, startTime: Long = System.currentTimeMillis()
    ) {
        // Disposing the previous load keeps its result from reaching renderCandles after an
        // interval change.
        candleDisposable?.let { if (!it.isDisposed) it.dispose() }
        val candleType: CandleStick.Type
        val requestTime: Long
        var endTime: Long? = null
        // The candle type is derived from the argument rather than read from the field. Any
        // DisplayType outside these eight throws.
        when (displayType) {
            DisplayType.oneMinute -> {
                candleType = CandleStick.Type.MIN1
                requestTime = if (isRefresh) ONE_MINUTE else NORMAL_TIME
            }
            DisplayType.fiveMinute -> {
                candleType = CandleStick.Type.MIN5
                requestTime = if (isRefresh) FIVE_MINUTE else NORMAL_TIME
            }
            DisplayType.fifteenMinute -> {
                candleType = CandleStick.Type.MIN15
                requestTime = if (isRefresh) FIFTEEN_MINUTE else NORMAL_TIME
            }
            DisplayType.thirtyMinute -> {
                candleType = CandleStick.Type.MIN30
                requestTime = if (isRefresh) FIFTEEN_MINUTE * 2 else NORMAL_TIME
            }
            DisplayType.oneHour -> {
                candleType = CandleStick.Type.H1
                requestTime = if (isRefresh) ONE_HOUR else NORMAL_TIME
            }
            DisplayType.fourHour -> {
                candleType = CandleStick.Type.H4
                requestTime = if (isRefresh) FOUR_HOUR else NORMAL_TIME
            }
            DisplayType.twelveHour -> {
                candleType = CandleStick.Type.H12
                // FOUR_HOUR × 3 = 4,320,000,000 ms, which is 100 twelve-hour candles.
                requestTime = if (isRefresh) FOUR_HOUR * 3 else NORMAL_TIME
            }
            DisplayType.oneDay -> {
                candleType = CandleStick.Type.D1
                // FOUR_HOUR × 6 = 8,640,000,000 ms, which is 100 daily candles.
                requestTime = if (isRefresh) FOUR_HOUR * 6 else NORMAL_TIME
            }
            else -> throw RuntimeException()
        }
        // For an initial load requestTime is 0, so endTime equals startTime, and the non-refresh
        // request does not use it.
        endTime = startTime - requestTime
        candleDisposable = Single.create(SingleOnSubscribe<List<KLineEntity>> { emitter ->
            val candles: List<CandleStick>
            // This body runs on an io thread through subscribeOn. An exception thrown here is
            // routed to the error consumer by Single.create.
            candles = if (isRefresh) {
                JaltanoConfig.getBaseFexApi().getCandlesticks(
                    mSymbol.symbol,
                    candleType,
                    endTime.toString(),
                    startTime.toString())
            } else {
                JaltanoConfig.getBaseFexApi().getCandlesticks(mSymbol.symbol, candleType, 100)
            }
            val entities = mutableListOf<KLineEntity>()
            candles.forEach {
                entities.add(toEntity(it))
            }
            // Sorting oldest first puts the oldest candle at index 0, which the timer task pages
            // back from.
            val sortedEntities = entities.sortedBy { it.time }
            // A load disposed by a newer fetch emits nothing.
            if (!emitter.isDisposed) {
                emitter.onSuccess(sortedEntities)
            }
        })
            .toObservable()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<io.reactivex.disposables.Disposable> { subscription?.unsubscribe() })
            .subscribe(
                Consumer<List<KLineEntity>> { list ->
                    renderCandles(displayType, list, isRefresh)
                    // The local candleType is used here, not the field. The live feed is reopened
                    // after a failed load too.
                    subscribeCandles(candleType)
                },
                Consumer<Throwable> { error ->
                    renderCandles(displayType, null, isRefresh)
                    subscribeCandles(candleType)
                    // Errors that TokenExpiryHandler reports as handled are not toasted; any other
                    // error is shown with ErrorToaster.
                    if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                        ErrorToaster.showError(error, activity, null)
                    }
                }
            )
            .also { activity.addDisposable(it) }
    }

    /**
     * A null or empty list sets hasNoData, which stops the timer from paging. It also ends the
     * loading and refresh states without touching the adapter's data.
     */
    private fun renderCandles(displayType: DisplayType, list: List<KLineEntity>?, isRefresh: Boolean) {
        if (list == null || list.isEmpty()) {
            hasNoData = true
            pb_progress.visibility = View.GONE
            kLineChartView.hideLoading()
            kLineChartView.refreshEnd()
            return
        }
        // The consumers in fetchCandles run on the main thread, where runOnUiThread runs the block
        // at once.
        activity.runOnUiThread {
            // A refresh prepends the page and leaves the existing entries in place; only this
            // branch hides pb_progress, which only the timer task shows.
            if (isRefresh) {
                hasNoData = false
                pb_progress.visibility = View.GONE
                kLineChartView.hideLoading()
                // Every non-empty refreshed batch is handed to the adapter, whatever its size.
                adapter.addHeaderData(list)
                // Indicators are recomputed over the whole adapter after the prepend, because each
                // value depends on the candles before it and the new ones come first.
                adapter.calculate(
                    KlineSettings.getKlineMaI(), KlineSettings.getKlineMaII(), KlineSettings.getKlineMaIII(),
                    KlineSettings.getKlineEmaI(), KlineSettings.getKlineEmaII(), KlineSettings.getKlineEmaIII(),
                    KlineSettings.getKlineBollI(), KlineSettings.getKlineBollII(),
                    KlineSettings.getKlineMacdI(), KlineSettings.getKlineMacdII(), KlineSettings.getKlineMacdIII(),
                    KlineSettings.getKlineKdjI(), KlineSettings.getKlineKdjII(), KlineSettings.getKlineKdjIII(),
                    KlineSettings.getKlineRsiI(), KlineSettings.getKlineRsiII(), KlineSettings.getKlineRsiIII()
                )
                adapter.notifyDataSetChanged()
                kLineChartView.startAnimation()
                kLineChartView.refreshEnd()
            } else {
                hasNoData = false
                kLineChartView.hideLoading()
                // An initial load computes the indicators on the list itself, and then setNewData
                // replaces all the adapter's data.
                DataHelper.calculate(
                    list,
                    KlineSettings.getKlineMaI(), KlineSettings.getKlineMaII(), KlineSettings.getKlineMaIII(),
                    KlineSettings.getKlineEmaI(), KlineSettings.getKlineEmaII(), KlineSettings.getKlineEmaIII(),
                    KlineSettings.getKlineBollI(), KlineSettings.getKlineBollII(),
                    KlineSettings.getKlineMacdI(), KlineSettings.getKlineMacdII(), KlineSettings.getKlineMacdIII(),
                    KlineSettings.getKlineKdjI(), KlineSettings.getKlineKdjII(), KlineSettings.getKlineKdjIII(),
                    KlineSettings.getKlineRsiI(), KlineSettings.getKlineRsiII(), KlineSettings.getKlineRsiIII()
                )
                adapter.setNewData(list)
                adapter.notifyDataSetChanged()
                kLineChartView.startAnimation()
                kLineChartView.refreshEnd()
            }
        }
    }
}
