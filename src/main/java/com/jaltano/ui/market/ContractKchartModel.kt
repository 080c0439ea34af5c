/*
 * Draws a candlestick chart for one contract symbol and keeps it current. At start it restores the
 * chosen period and indicator overlays from KlineSettings. loadCandles fetches candles from
 * JaltanoConfig.getBaseFexApi() on an IO thread, sorts them, hands them to a KLineChartAdapter on
 * the main thread, and then opens a BFWS candle feed whose updates are merged into the adapter and
 * whose close prices go to onResult. Period tabs, the "more" popup and the indicator toggles write
 * their choice back to KlineSettings and reload. A one-second timer watches the chart's load-more
 * flag and prepends an older window that ends at the first shown candle. The fields displayType,
 * candleType, isDaily and noMoreData are shared by the loader, the timer, the feed and toEntity.
 * On ON_STOP the feed and the timer are shut down.
 */
package com.jaltano.ui.market

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.github.fujianlian.klinechart.KLineChartView
import com.github.fujianlian.klinechart.KLineEntity
import com.github.fujianlian.klinechart.draw.Status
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
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Symbol
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.ui.UnderLineTextLayout
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.KlineSettings
import com.jaltano.util.isColorReversed
import com.jaltano.util.show
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import one.big.R
import org.jetbrains.anko.startActivity
import java.math.BigDecimal
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Only the instrument passes through to the click handlers, for the full-screen and settings
 * screens. onResult receives the close price of each live candle update, or nothing when it is
 * null.
 */
class ContractKchartModel(private val activity: BaseActivity,
                          private val kLineChartView: KLineChartView,
                          private val kLineChartLayout: View,
                          private val depthChartView: View,
                          private val symbol: Symbol,
                          private val candleTime15m: UnderLineTextLayout,
                          private val candleTime1h: UnderLineTextLayout,
                          private val candleTime4h: UnderLineTextLayout,
                          private val candleTime1d: UnderLineTextLayout,
                          private val candleTimeMoreLayout: View,
                          private val candleTimeMoreTextLayout:View,
                          private val candleTimeMore: UnderLineTextLayout,
                          private val candleDepthTv: UnderLineTextLayout,
                          private val candleTimeIndex: View,
                          private val candleTimeFullScreen:ImageView,
                          private val depthTitleView:View,
                          private val progressBar: ProgressBar,
                          private val popView:View,
                          private val   mainLogo: ImageView,
                          private val   subLogo: ImageView,
                          private val indexMA: View,
                          private val indexEMA: View,
                          private val indexBoll: View,
                          private val indexMacd: View,
                          private val indexKdj: View,
                          private val indexRsi: View,
                          instrument: Instrument,
                          private val onResult : ((Price:String)->Unit)?
) : LifecycleObserver {

    companion object {
    }

    // Holds the pending REST load. Each loadCandles disposes it first, so only the newest request
    // can reach the chart.
    private var candleDisposable: Disposable? = null
    // Holds the live candle feed for the current period. It is replaced by every subscribeCandles,
    // unsubscribed when the next load subscribes, and unsubscribed in onStop.
    private var subscription: BFWSSubscription? = null
    // Assigned only in onMoreClick. The onMore handlers that dismiss it are attached to views
    // inside that popup, so the field is set before any of them can run.
    private lateinit var morePop: PopupWindow
    // Set to true when a load returns an empty list or fails. The refresh timer then stops asking
    // for older candles until a period switch clears it.
    private var noMoreData = false
    // Chooses date-only labels in toEntity. Only select1d sets it to true, and every other period
    // selection clears it.
    private var isDaily = false
    private val adapter = KLineChartAdapter()
    // Tracks the period currently shown. The timer passes it when paging and addOrUpdate uses it
    // for live candles. loadCandles works from its own argument, not from this field.
    private var displayType = DisplayType.fifteenMinute
    // Tracks the candle type of the current period. loadCandles computes a local candleType from
    // its DisplayType argument and passes that local one to the feed, not this field.
    private var candleType = CandleStick.Type.MIN15
    // Main overlay code: 0 MA, 1 BOLL, 2 hidden, 3 EMA. It stays -1 when no main flag was
    // restored, and updateIndexViews treats -1 like hidden.
    private var mainIndex = -1
    // Sub-chart code, passed directly to setChildDraw: 0 MACD, 1 KDJ, 2 RSI, 4 hidden. It is -1
    // only before init finishes.
    private var childIndex = -1
    // A single Timer thread runs refreshTask. It is cancelled in onStop, and a cancelled Timer
    // cannot schedule again.
    private val timer = Timer()
    // Runs on the Timer thread, so all adapter and view work is posted to the UI thread.
    private val refreshTask: TimerTask = object : TimerTask() {
        override fun run() {
            // Once a load has come back empty or failed, paging stops until a period switch clears
            // the flag.
            if (noMoreData) {
                return
            }
            // loadMoreRequested is a flag on the chart view. The task only reacts while it is
            // true, so one raise of the flag leads to at most one request.
            activity.runOnUiThread { if (kLineChartView.loadMoreRequested) {
                val datas = adapter.getDatas()
                // With no data yet there is no oldest time to page back from. The flag stays set,
                // and the check repeats on the next tick.
                if (!datas.isNullOrEmpty()) {
                    progressBar.show()
                    val first = adapter.getItem(0)
                    // Time of the oldest loaded candle, because the adapter keeps candles sorted
                    // oldest first.
                    val time: Long = first.getTime()
                    // Example for 15-minute candles with a first time of 1,700,000,000,000: the
                    // window is 100 × 15 min = 90,000,000 ms, so the request covers
                    // 1,699,910,000,000 to 1,700,000,000,000, and the result is prepended.
                    loadCandles(displayType, true, time)
                    // Cleared right after dispatch, so the next tick does not send a second
                    // request for the same edge.
                    kLineChartView.loadMoreRequested = false
                }

            } }

        }
    }


    // The scale comes from the symbol's price precision. toEntity reads it back through
    // adapter.getScale(), so it must be set before any candle is converted.
    init {
        adapter.setScale(symbol.pricePrecision)
        kLineChartView.setAdapter(this.adapter)
        kLineChartView.setDateTimeFormatter(com.github.fujianlian.klinechart.formatter.DateFormatter())
        kLineChartView.setGridRows(4)
        kLineChartView.setGridColumns(4)
        // Registering as an observer is what lets onStop run when the activity stops.
        activity.lifecycle.addObserver(this)
        if (isColorReversed()){
            kLineChartView.reverseColors()
        }

        // First tick after 1 s, then one every 1 s.
        timer.schedule(refreshTask, 1000, 1000)
        initEvent(instrument)

        // Stored period codes are 0 15m, 1 1h, 2 4h, 3 1d, 4 1m, 5 5m, 6 30m and 7 12h, as written
        // by the click handlers. If a select call below loads again, the earlier request is
        // disposed, so only the last load reaches the chart.
        when (KlineSettings.getContractKlinePeriod()) {
            4 -> {
                displayType = DisplayType.oneMinute
                candleType = CandleStick.Type.MIN1
                loadCandles(DisplayType.oneMinute, false)
            }
            5 -> {
                displayType = DisplayType.fiveMinute
                candleType = CandleStick.Type.MIN5
                loadCandles(DisplayType.fiveMinute, false)
            }
            6 -> {
                displayType = DisplayType.thirtyMinute
                candleType = CandleStick.Type.MIN30
                loadCandles(DisplayType.thirtyMinute, false)
            }
            7 -> {
                displayType = DisplayType.twelveHour
                candleType = CandleStick.Type.H12
                loadCandles(DisplayType.twelveHour, false)
            }
            8 -> {
                loadCandles(DisplayType.oneWeek, false)
            }
            9 -> {
                loadCandles(DisplayType.oneMinute, false)
            }

        }
        // The boolean flags are checked in this order and the first true one wins. Each select
        // call sets the period fields and reloads.
        if (KlineSettings.isContractKline15m()) {
            select15m()
        }
        else if (KlineSettings.isContractKline1h()) {
            select1h()
        }
        else if (KlineSettings.isContractKline4h()) {
            select4h()
        }
        else if (KlineSettings.isContractKline1d()) {
            select1d()
        }
        else if (KlineSettings.isContractKlineFenshi()) {

            // Line mode reloads by stored period code. Code 0 keeps the default 15-minute fields,
            // and codes 1–3 set them first. The chart then draws its main series as a line, and
            // the more tab shows the timeslot label.
            when (KlineSettings.getContractKlinePeriod()) {
                0 -> {
                    loadCandles(DisplayType.fifteenMinute, false)
                }
                1 -> {
                    displayType = DisplayType.oneHour
                    candleType = CandleStick.Type.H1
                    loadCandles(DisplayType.oneHour, false)
                }
                2 -> {
                    displayType = DisplayType.fourHour
                    candleType = CandleStick.Type.H4
                    loadCandles(DisplayType.fourHour, false)
                }
                3 -> {
                    displayType = DisplayType.oneDay
                    candleType = CandleStick.Type.D1
                    loadCandles(DisplayType.oneDay, false)
                }
            }
            kLineChartView.hideSelectData()
            kLineChartView.setMainDrawLine(true)
            selectMoreTab()
            candleTimeMore.setText(R.string.market_trade_kline_timeslot)

        }
        else if (KlineSettings.isContractKline1m() || KlineSettings.isContractKline5m() || KlineSettings.isContractKline30m()) {
            // For these more-popup periods only the more tab is highlighted. Their data comes from
            // the period-code load above.
            selectMoreTab()
            candleTimeMore.setText("")
        }
        else if (KlineSettings.isContractKline12h()) {
            selectMoreTab()
            candleTimeMore.setText("")
        }
        else if (KlineSettings.isContractKline1w()) {
            selectMoreTab()
            candleTimeMore.setText("")
        }
        else if (KlineSettings.isContractKline1mon()) {
            selectMoreTab()
            candleTimeMore.setText("")
        }
        else {
            select15m()
        }

        // Restores the main overlay. If no flag is set, mainIndex stays -1 and the chart keeps its
        // default main draw type.
        if (KlineSettings.isContractKlineMa()){
            kLineChartView.hideSelectData()
            kLineChartView.changeMainDrawType(Status.MA)
            mainIndex = 0
        }else if (KlineSettings.isContractKlineBoll()){
            kLineChartView.hideSelectData()
            kLineChartView.changeMainDrawType(Status.BOLL)
            mainIndex = 1
        }else if (KlineSettings.isContractKlineMainHide()){
            kLineChartView.hideSelectData()
            kLineChartView.changeMainDrawType(Status.NONE)
            mainIndex = 2
        }else if (KlineSettings.isContractKlineEma()){
            kLineChartView.hideSelectData()
            kLineChartView.changeMainDrawType(Status.EMA)
            mainIndex = 3
        }

        // Restores the sub-chart. When no flag is set, the final else falls back to MACD. Whenever
        // a sub-chart is drawn, subLogo is shown in place of mainLogo.
        if (KlineSettings.isContractKlineMacd()){
            mainLogo.setVisibility(View.GONE)
            subLogo.setVisibility(View.VISIBLE)
            this.childIndex = 0
            kLineChartView.hideSelectData()
            kLineChartView.setChildDraw(childIndex)
        }else if (KlineSettings.isContractKlineKdj()){
            mainLogo.setVisibility(View.GONE)
            subLogo.setVisibility(View.VISIBLE)
            this.childIndex = 1
            kLineChartView.hideSelectData()
            kLineChartView.setChildDraw(childIndex)
        }else if (KlineSettings.isContractKlineRsi()){
            mainLogo.setVisibility(View.GONE)
            subLogo.setVisibility(View.VISIBLE)
            this.childIndex = 2
            kLineChartView.hideSelectData()
            kLineChartView.setChildDraw(childIndex)
        }else if (KlineSettings.isContractKlineSubHide()){
            this.childIndex = 4
            kLineChartView.hideSelectData()
            kLineChartView.hideChildDraw()
        }else {
            mainLogo.setVisibility(View.GONE)
            subLogo.setVisibility(View.VISIBLE)
            this.childIndex = 0
            kLineChartView.hideSelectData()
            kLineChartView.setChildDraw(childIndex)
        }
        // Runs after both indices are known, so the selected states match what was restored.
        initIndex()

    }

    // The instrument is captured by the full-screen and settings closures, since it is not kept as
    // a field.
    private fun initEvent(instrument: Instrument) {
        this.candleTime15m.setOnClickListener {
            onCandle15mClick()
        }
        this.candleTime1h.setOnClickListener {
            onCandle1hClick()
        }
        this.candleTime4h.setOnClickListener {
             onCandle4hClick()
        }
        this.candleTime1d.setOnClickListener {
            onCandle1dClick()
        }
        this.candleTimeMoreLayout.setOnClickListener {
            onMoreClick(popView)
        }
        this.candleDepthTv.setOnClickListener {
          onDepthClick(it)
        }
        this.candleTimeIndex.setOnClickListener {
            onBackClick(instrument)
        }
        this.candleTimeFullScreen.setOnClickListener {
            onFullScreenClick(instrument)
        }
    }

    private fun initIndex(){
        updateIndexViews()
        indexMA.setOnClickListener {
            onMaClick()
        }
        indexEMA.setOnClickListener {
            onEmaClick()
        }
        indexBoll.setOnClickListener {
            onBollClick()
        }
        indexMacd.setOnClickListener {
            onMacdClick()
        }
        indexKdj.setOnClickListener {
            onKdjClick()
        }
        indexRsi.setOnClickListener {
            onRsiClick()
        }
    }

    // Selects and reloads first, then saves period code 0 with 15m as the only true period flag,
    // so the next init restores 15 minutes through select15m.
    private fun onCandle15mClick() {
        select15m()
        KlineSettings.setContractKlinePeriod(0)
        KlineSettings.setContractKline15m(true)
        KlineSettings.setContractKline1h(false)
        KlineSettings.setContractKline4h(false)
        KlineSettings.setContractKline1d(false)
        KlineSettings.setContractKlineFenshi(false)
        KlineSettings.setContractKline1m(false)
        KlineSettings.setContractKline5m(false)
        KlineSettings.setContractKline30m(false)
        KlineSettings.setContractKline12h(false)
        KlineSettings.setContractKline1w(false)
        KlineSettings.setContractKline1mon(false)
    }

    // Same pattern as the 15-minute tab, with period code 1 and the 1h flag.
    private fun onCandle1hClick() {
        select1h()
        KlineSettings.setContractKlinePeriod(1)
        KlineSettings.setContractKline15m(false)
        KlineSettings.setContractKline1h(true)
        KlineSettings.setContractKline4h(false)
        KlineSettings.setContractKline1d(false)
        KlineSettings.setContractKlineFenshi(false)
        KlineSettings.setContractKline1m(false)
        KlineSettings.setContractKline5m(false)
        KlineSettings.setContractKline30m(false)
        KlineSettings.setContractKline12h(false)
        KlineSettings.setContractKline1w(false)
        KlineSettings.setContractKline1mon(false)
    }

    // Same pattern, with period code 2 and the 4h flag.
    private fun onCandle4hClick() {
       select4h()
        KlineSettings.setContractKlinePeriod(2)
        KlineSettings.setContractKline15m(false)
        KlineSettings.setContractKline1h(false)
        KlineSettings.setContractKline4h(true)
        KlineSettings.setContractKline1d(false)
        KlineSettings.setContractKlineFenshi(false)
        KlineSettings.setContractKline1m(false)
        KlineSettings.setContractKline5m(false)
        KlineSettings.setContractKline30m(false)
        KlineSettings.setContractKline12h(false)
        KlineSettings.setContractKline1w(false)
        KlineSettings.setContractKline1mon(false)
    }

    // Same pattern, with period code 3 and the 1d flag. select1d also turns on date-only labels.
    private fun onCandle1dClick() {
        select1d()
        KlineSettings.setContractKlinePeriod(3)
        KlineSettings.setContractKline15m(false)
        KlineSettings.setContractKline1h(false)
        KlineSettings.setContractKline4h(false)
        KlineSettings.setContractKline1d(true)
        KlineSettings.setContractKlineFenshi(false)
        KlineSettings.setContractKline1m(false)
        KlineSettings.setContractKline5m(false)
        KlineSettings.setContractKline30m(false)
        KlineSettings.setContractKline12h(false)
        KlineSettings.setContractKline1w(false)
        KlineSettings.setContractKline1mon(false)
    }

    // Works as a toggle. Clicking MA while it is active hides the main overlay. Otherwise MA is
    // saved as the only true main flag and drawn.
    private fun onMaClick() {
        if (mainIndex == 0) {
            hideMainIndex()
            return
        }
        KlineSettings.setContractKlineMa(true)
        KlineSettings.setContractKlineEma(false)
        KlineSettings.setContractKlineBoll(false)
        KlineSettings.setContractKlineMainHide(false)
        kLineChartView.hideSelectData()
        kLineChartView.changeMainDrawType(Status.MA)
        mainIndex = 0
        updateIndexViews()
    }

    // Works as a toggle on code 3, the same way as MA, for EMA.
    private fun onEmaClick() {
        if (mainIndex == 3) {
            hideMainIndex()
            return
        }
        KlineSettings.setContractKlineMa(false)
        KlineSettings.setContractKlineEma(true)
        KlineSettings.setContractKlineBoll(false)
        KlineSettings.setContractKlineMainHide(false)
        kLineChartView.hideSelectData()
        kLineChartView.changeMainDrawType(Status.EMA)
        mainIndex = 3
        updateIndexViews()
    }

    // Works as a toggle on code 1, the same way as MA, for BOLL.
    private fun onBollClick() {
        if (mainIndex == 1) {
            hideMainIndex()
            return
        }
        KlineSettings.setContractKlineMa(false)
        KlineSettings.setContractKlineEma(false)
        KlineSettings.setContractKlineBoll(true)
        KlineSettings.setContractKlineMainHide(false)
        kLineChartView.hideSelectData()
        kLineChartView.changeMainDrawType(Status.BOLL)
        mainIndex = 1
        updateIndexViews()
    }

    // Works as a toggle on childIndex 0. Turning MACD on saves it as the only true sub flag, draws
    // it, and shows subLogo.
    private fun onMacdClick() {
        if (childIndex == 0) {
            hideChildIndex()
            return
        }
        KlineSettings.setContractKlineMacd(true)
        KlineSettings.setContractKlineKdj(false)
        KlineSettings.setContractKlineRsi(false)
        KlineSettings.setContractKlineSubHide(false)
        childIndex = 0
        kLineChartView.hideSelectData()
        kLineChartView.setChildDraw(childIndex)
        mainLogo.setVisibility(View.GONE)
        subLogo.setVisibility(View.VISIBLE)
        updateIndexViews()
    }

    // Works as a toggle on childIndex 1, the same way as MACD, for KDJ.
    private fun onKdjClick() {
        if (childIndex == 1) {
            hideChildIndex()
            return
        }
        KlineSettings.setContractKlineMacd(false)
        KlineSettings.setContractKlineKdj(true)
        KlineSettings.setContractKlineRsi(false)
        KlineSettings.setContractKlineSubHide(false)
        childIndex = 1
        kLineChartView.hideSelectData()
        kLineChartView.setChildDraw(childIndex)
        mainLogo.setVisibility(View.GONE)
        subLogo.setVisibility(View.VISIBLE)
        updateIndexViews()
    }

    // Works as a toggle on childIndex 2, the same way as MACD, for RSI.
    private fun onRsiClick() {
        if (childIndex == 2) {
            hideChildIndex()
            return
        }
        KlineSettings.setContractKlineMacd(false)
        KlineSettings.setContractKlineKdj(false)
        KlineSettings.setContractKlineRsi(true)
        KlineSettings.setContractKlineSubHide(false)
        childIndex = 2
        kLineChartView.hideSelectData()
        kLineChartView.setChildDraw(childIndex)
        mainLogo.setVisibility(View.GONE)
        subLogo.setVisibility(View.VISIBLE)
        updateIndexViews()
    }

    // Mirrors mainIndex and childIndex into the selected states of the six indicator views. Codes
    // 2 and -1 clear all three main views.
    private fun updateIndexViews() {
        when (mainIndex) {
            0 -> {
                indexMA.setSelected(true)
                indexEMA.setSelected(false)
                indexBoll.setSelected(false)
            }
            1 -> {
                indexMA.setSelected(false)
                indexEMA.setSelected(false)
                indexBoll.setSelected(true)
            }
            3 -> {
                indexMA.setSelected(false)
                indexEMA.setSelected(true)
                indexBoll.setSelected(false)
            }
            else -> {
                indexMA.setSelected(false)
                indexEMA.setSelected(false)
                indexBoll.setSelected(false)
            }
        }
        when (childIndex) {
            0 -> {
                indexMacd.setSelected(true)
                indexKdj.setSelected(false)
                indexRsi.setSelected(false)
            }
            1 -> {
                indexMacd.setSelected(false)
                indexKdj.setSelected(true)
                indexRsi.setSelected(false)
            }
            2 -> {
                indexMacd.setSelected(false)
                indexKdj.setSelected(false)
                indexRsi.setSelected(true)
            }
            else -> {
                // Any childIndex outside 0–2 (hidden or unset) also brings back mainLogo and hides
                // subLogo.
                indexMacd.setSelected(false)
                indexKdj.setSelected(false)
                indexRsi.setSelected(false)
                mainLogo.setVisibility(View.VISIBLE)
                subLogo.setVisibility(View.GONE)
            }
        }
    }

    // Uses code 2 together with the MainHide flag. That is the pair init reads back to restore a
    // hidden main overlay.
    private fun hideMainIndex() {
        KlineSettings.setContractKlineMa(false)
        KlineSettings.setContractKlineEma(false)
        KlineSettings.setContractKlineBoll(false)
        KlineSettings.setContractKlineMainHide(true)
        kLineChartView.hideSelectData()
        kLineChartView.changeMainDrawType(Status.NONE)
        mainIndex = 2
        updateIndexViews()
    }

    // Uses code 4 together with the SubHide flag, matching init's restore branch, and removes the
    // sub-chart.
    private fun hideChildIndex() {
        KlineSettings.setContractKlineMacd(false)
        KlineSettings.setContractKlineKdj(false)
        KlineSettings.setContractKlineRsi(false)
        KlineSettings.setContractKlineSubHide(true)
        childIndex = 4
        kLineChartView.hideSelectData()
        kLineChartView.hideChildDraw()
        mainLogo.setVisibility(View.VISIBLE)
        subLogo.setVisibility(View.GONE)
        updateIndexViews()
    }

    // Inflates a new popup on every click and anchors it under the passed view, which is popView,
    // not the clicked layout. The last constructor argument makes it focusable.
    private fun onMoreClick(view:View) {
        val pop = LayoutInflater.from(activity).inflate(R.layout.contract_kline_morepopwindow, null)
        morePop = PopupWindow(pop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true)
        //点击外部消失
        morePop.setFocusable(true)
        morePop.setOutsideTouchable(true)
        if (morePop.isShowing()){
            morePop.dismiss()
        }else{
            morePop.showAsDropDown(view)//pop展开的位置
        }
        // Lookups and listeners run on the main thread in the same pass as showAsDropDown, so they
        // are in place before any touch reaches the popup.
        val fenshi:TextView=pop.findViewById(R.id.fenText)
        val kline=pop.findViewById<TextView>(R.id.candle_time_1m)
        val candle_time_5m=pop.findViewById<TextView>(R.id.candle_time_5m)
        val candle_time_30m=pop.findViewById<TextView>(R.id.candle_time_30m)
        val candle_time_12h=pop.findViewById<TextView>(R.id.candle_time_12h)
        val timer=candleTimeMore.text
        // Pre-selects the line-mode item when the more tab currently shows the timeslot label.
        if (timer==activity.getString(R.string.market_trade_kline_timeslot)){
          fenshi.isSelected=true
        }else if (timer==""){
            kline.isSelected=true
        }else if (timer==""){
            candle_time_5m.isSelected=true
        }else if (timer==""){
            candle_time_30m.isSelected=true
        }else if (timer==""){
            candle_time_12h.isSelected=true
        }

        // Each handler receives all five items, so it can color the chosen one b1_blue and reset
        // the others.
        fenshi.setOnClickListener {
            onMoreDefaultClick(fenshi,kline,candle_time_5m,candle_time_30m,candle_time_12h,it)
        }
        kline.setOnClickListener{
            onMore1mClick(fenshi,kline,candle_time_5m,candle_time_30m,candle_time_12h,it)
        }
        candle_time_5m.setOnClickListener{
            onMore5mClick(fenshi,kline,candle_time_5m,candle_time_30m,candle_time_12h,it)
        }
        candle_time_30m.setOnClickListener{
            onMore30mClick(fenshi,kline,candle_time_5m,candle_time_30m,candle_time_12h,it)
        }
        candle_time_12h.setOnClickListener{
            onMore12hClick(fenshi,kline,candle_time_5m,candle_time_30m,candle_time_12h,it)
        }

    }


    // Switches to line drawing without calling loadCandles or writing a period code. The next init
    // then enters the fenshi branch and reloads using whatever code an earlier tab saved.
    private fun onMoreDefaultClick(fenshi: TextView,
                                   kline: TextView,
                                   candle_time_5m: TextView,
                                   candle_time_30m: TextView,
                                   candle_time_12h: TextView,
                                   pop: View
    ) {
        KlineSettings.setContractKline15m(false)
        KlineSettings.setContractKline1h(false)
        KlineSettings.setContractKline4h(false)
        KlineSettings.setContractKline1d(false)
        KlineSettings.setContractKlineFenshi(true)
        KlineSettings.setContractKline1m(false)
        KlineSettings.setContractKline5m(false)
        KlineSettings.setContractKline30m(false)
        KlineSettings.setContractKline12h(false)
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(true)
        noMoreData = false
        isDaily = false
        selectMoreTab()
        candleTimeMore.setText(R.string.market_trade_kline_timeslot)
        // b1_blue marks the chosen item. The rest take the theme's ordinary text color.
        fenshi.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        kline.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_5m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_30m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_12h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        morePop.dismiss()

    }

    // Saves period code 4, which init maps back to one-minute candles. The fields are set before
    // loadCandles, so the timer and the feed use the same period.
    private fun onMore1mClick(fenshi: TextView,
                              kline: TextView,
                              candle_time_5m: TextView,
                              candle_time_30m: TextView,
                              candle_time_12h: TextView,
                              pop: View) {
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
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        noMoreData = false
        isDaily = false
        displayType = DisplayType.oneMinute
        candleType = CandleStick.Type.MIN1
        loadCandles(displayType, false)
        selectMoreTab()
        candleTimeMore.setText("")
        fenshi.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        kline.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        candle_time_5m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_30m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_12h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        morePop.dismiss()
    }

    // Same pattern as 1m, with period code 5 and five-minute candles.
    private fun onMore5mClick(fenshi: TextView,
                              kline: TextView,
                              candle_time_5m: TextView,
                              candle_time_30m: TextView,
                              candle_time_12h: TextView,  pop: View ) {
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
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        noMoreData = false
        isDaily = false
        displayType = DisplayType.fiveMinute
        candleType = CandleStick.Type.MIN5
        loadCandles(displayType, false)
        selectMoreTab()
        candleTimeMore.setText("")
        fenshi.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        kline.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_5m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        candle_time_30m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_12h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        morePop.dismiss()


    }

    // Same pattern, with period code 6 and thirty-minute candles.
    private fun onMore30mClick(fenshi: TextView,
                               kline: TextView,
                               candle_time_5m: TextView,
                               candle_time_30m: TextView,
                               candle_time_12h: TextView,  pop: View ) {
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
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        noMoreData = false
        isDaily = false
        displayType = DisplayType.thirtyMinute
        candleType = CandleStick.Type.MIN30
        loadCandles(displayType, false)
        selectMoreTab()
        candleTimeMore.setText("")
        fenshi.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        kline.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_5m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_30m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        candle_time_12h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        morePop.dismiss()

    }

    // Same pattern, with period code 7 and 12-hour candles.
    private fun onMore12hClick(fenshi: TextView,
                               kline: TextView,
                               candle_time_5m: TextView,
                               candle_time_30m: TextView,
                               candle_time_12h: TextView,  pop: View ) {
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
        noMoreData = false
        isDaily = false
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        kLineChartView.justShowLoading()

        displayType = DisplayType.twelveHour
        candleType = CandleStick.Type.H12
        loadCandles(displayType, false)

        selectMoreTab()

        candleTimeMore.setText("")
        fenshi.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        kline.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_5m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_30m.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black))
        candle_time_12h.setTextColor(AppUtils.resolveThemeColor(activity, R.attr.b1_blue))
        morePop.dismiss()


    }



    // Used by the four fixed period tabs. It clears every tab's selection, swaps the more tab for
    // its plain text layout, and brings the candle chart back in front of the depth chart.
    private fun resetTimeTabs() {


        candleTime15m.setSelected(false)
        candleTime1h.setSelected(false)
        candleTime4h.setSelected(false)
        candleTime1d.setSelected(false)
        candleTimeMore.setSelected(false)
        candleTimeIndex.setSelected(false)
        candleTimeMore.setText(R.string.str_share_more)

        candleTimeMore.setVisibility(View.GONE)
        candleTimeMoreTextLayout.setVisibility(View.VISIBLE)
        candleDepthTv.setSelected(false)
        kLineChartLayout.setVisibility(View.VISIBLE)
        depthChartView.setVisibility(View.GONE)
        depthTitleView.setVisibility(View.GONE)


    }

    // The state fields are set before loadCandles because the timer and the live feed read them
    // later. resetTimeTabs runs before the new tab is marked selected, so the selection sticks.
    private  fun select15m() {
        noMoreData = false
        isDaily = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.fifteenMinute
        candleType = CandleStick.Type.MIN15

        loadCandles(displayType, false)
        resetTimeTabs()
        candleTime15m.setSelected(true)
    }

    // Same sequence as select15m, for one-hour candles.
    private fun select1h() {
        noMoreData = false
        isDaily = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.oneHour
        candleType = CandleStick.Type.H1
        loadCandles(displayType, false)

        resetTimeTabs()
        candleTime1h.setSelected(true)
    }

    // Same sequence as select15m, for four-hour candles.
    private fun select4h() {
        noMoreData = false
        isDaily = false
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.fourHour
        candleType = CandleStick.Type.H4

        loadCandles(displayType, false)
        resetTimeTabs()
        candleTime4h.setSelected(true)

    }

    // isDaily is set before the load because toEntity reads it on the IO thread while converting
    // the response, and again for each live update.
    private fun select1d() {
        noMoreData = false
        isDaily = true
        kLineChartView.justShowLoading()
        kLineChartView.hideSelectData()
        kLineChartView.setMainDrawLine(false)
        displayType = DisplayType.oneDay
        candleType = CandleStick.Type.D1

        loadCandles(displayType, false)
        resetTimeTabs()
        candleTime1d.setSelected(true)

    }

    // Does the reverse of resetTimeTabs: only the more tab is selected, and it is shown in place
    // of its text layout.
    private fun selectMoreTab() {


        candleTime15m.setSelected(false)
        candleTime1h.setSelected(false)
        candleTime4h.setSelected(false)
        candleTime1d.setSelected(false)
        candleTimeIndex.setSelected(false)
        candleTimeMore.setSelected(true)

        candleTimeMore.setVisibility(View.VISIBLE)
        candleTimeMoreTextLayout.setVisibility(View.GONE)
        candleDepthTv.setSelected(false)
        kLineChartLayout.setVisibility(View.VISIBLE)
        depthChartView.setVisibility(View.GONE)
        depthTitleView.setVisibility(View.GONE)


    }

    // Stops the live feed and the paging timer. Nothing here schedules the timer again, so paging
    // stays off for this instance after a stop.
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        subscription?.unsubscribe()
        timer.cancel()
        refreshTask.cancel()
    }

    // Runs in two modes. With setAll false it asks for the latest 100 candles by count, and the 0
    // multiplier makes from equal to. With setAll true it asks for a time window of 100 periods
    // ending at endTime; for example, four-hour candles give 100 h × 4 = 1,440,000,000 ms.
    private fun loadCandles(displayType: DisplayType, setAll: Boolean = false, endTime: Long = System.currentTimeMillis()) {
        // Disposing the previous load keeps a slow, stale response from overwriting the chart
        // after a period switch.
        candleDisposable?.takeIf { !it.isDisposed }?.dispose()
        val millis: Long
        val candleType: CandleStick.Type
        when (displayType) {
            DisplayType.oneMinute -> {
                candleType = CandleStick.Type.MIN1
                millis = TimeUnit.MINUTES.toMillis(if (setAll) 100L else 0)
            }
            DisplayType.fiveMinute -> {
                candleType = CandleStick.Type.MIN5
                millis = TimeUnit.MINUTES.toMillis(if (setAll) 100L else 0).times(5)
            }
            DisplayType.fifteenMinute -> {
                candleType = CandleStick.Type.MIN15
                millis = TimeUnit.MINUTES.toMillis(if (setAll) 100L else 0).times(15)
            }
            DisplayType.thirtyMinute -> {
                candleType = CandleStick.Type.MIN30
                millis = TimeUnit.MINUTES.toMillis(if (setAll) 100L else 0).times(30)
            }
            DisplayType.oneHour -> {
                candleType = CandleStick.Type.H1
                millis = TimeUnit.HOURS.toMillis(if (setAll) 100L else 0)
            }
            DisplayType.fourHour -> {
                candleType = CandleStick.Type.H4
                millis = TimeUnit.HOURS.toMillis(if (setAll) 100L else 0).times(4)
            }
            DisplayType.twelveHour -> {
                candleType = CandleStick.Type.H12
                millis = TimeUnit.HOURS.toMillis(if (setAll) 100L else 0).times(12)
            }
            DisplayType.oneDay -> {
                candleType = CandleStick.Type.D1
                millis = TimeUnit.DAYS.toMillis(if (setAll) 100L else 0)
            }
            else -> {
                // Any DisplayType not listed above throws before a request is made.
                throw RuntimeException()
            }
        }
        // Both bounds are epoch milliseconds sent as strings to the range query.
        val from = (endTime - millis).toString()
        val to = endTime.toString()
        // The fetch, the toEntity conversion and the sort all run inside Single.create on the IO
        // scheduler. Sorting ascending by time gives the adapter its candles oldest first.
        candleDisposable = Single.create(SingleOnSubscribe<List<KLineEntity>> { emitter ->
            val list = if (setAll) {
                JaltanoConfig.getBaseFexApi().getCandlesticks(symbol.symbol, candleType, from, to)
            } else {
                JaltanoConfig.getBaseFexApi().getCandlesticks(symbol.symbol, candleType, 100)
            }.map { toEntity(it) }.sortedBy { it.time }
            // Skips emitting if the load was disposed while the request was still running.
            emitter.takeIf { !it.isDisposed }?.onSuccess(list)
        })
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {
                    // The old period's feed stops as soon as a new load subscribes. A new feed
                    // opens only after this load succeeds or fails.
                    subscription?.unsubscribe()
                })
                .subscribe(Consumer<List<KLineEntity>> {
                    onLoadCandlesData(displayType, setAll, candleType, it)
                }, Consumer<Throwable> {
                    onLoadCandlesError(displayType, setAll, candleType, it)
                })
        // The assignment above makes the field non-null. Registering it with the activity ties the
        // load to the activity's own disposal.
        activity.addDisposable(candleDisposable!!)
    }

    // The chart is filled first, so live updates that arrive later merge into data that is already
    // loaded.
    private fun onLoadCandlesData(displayType: DisplayType, setAll: Boolean, candleType: CandleStick.Type, data: List<KLineEntity>) {
        showCandles(displayType, data, setAll)
        subscribeCandles(candleType)
    }

    // Null or empty data means the server has nothing more, either at the start of history or
    // after a failed load. It marks noMoreData and ends the loading and refresh states without
    // touching the adapter.
    private fun showCandles(displayType: DisplayType, data: List<KLineEntity>?, setAll: Boolean) {
        if (data.isNullOrEmpty()) {
            noMoreData = true
            progressBar.visibility = View.GONE
            kLineChartView.hideLoading()
            kLineChartView.refreshEnd()
            return
        }
        // This already runs on the main thread because of observeOn, so runOnUiThread runs the
        // block right away.
        activity.runOnUiThread {
            if (setAll) {
                noMoreData = false
                progressBar.visibility = View.GONE
                kLineChartView.hideLoading()
                // Paging: the older candles are prepended. Indicators are recomputed over the
                // whole series, because MA and MACD values near the join depend on the older
                // candles.
                adapter.addHeaderData(data)
                // Indicator periods are read from KlineSettings on every load, so changes saved on
                // the settings screen take effect on the next load.
                adapter.calculate(KlineSettings.getKlineMaI(), KlineSettings.getKlineMaII(), KlineSettings.getKlineMaIII(),
                        KlineSettings.getKlineEmaI(), KlineSettings.getKlineEmaII(), KlineSettings.getKlineEmaIII(),
                        KlineSettings.getKlineBollI(), KlineSettings.getKlineBollII(), KlineSettings.getKlineMacdI(),
                        KlineSettings.getKlineMacdII(), KlineSettings.getKlineMacdIII(), KlineSettings.getKlineKdjI(),
                        KlineSettings.getKlineKdjII(), KlineSettings.getKlineKdjIII(), KlineSettings.getKlineRsiI(),
                        KlineSettings.getKlineRsiII(), KlineSettings.getKlineRsiIII())
                adapter.notifyDataSetChanged()
                kLineChartView.startAnimation()
                kLineChartView.refreshEnd()
            } else {
                noMoreData = false
                kLineChartView.hideLoading()
                // Fresh load: indicators are computed on the fetched list itself before it
                // replaces the adapter's data.
                com.github.fujianlian.klinechart.DataHelper.calculate(data, KlineSettings.getKlineMaI(), KlineSettings.getKlineMaII(),
                        KlineSettings.getKlineMaIII(), KlineSettings.getKlineEmaI(), KlineSettings.getKlineEmaII(),
                        KlineSettings.getKlineEmaIII(), KlineSettings.getKlineBollI(), KlineSettings.getKlineBollII(),
                        KlineSettings.getKlineMacdI(), KlineSettings.getKlineMacdII(), KlineSettings.getKlineMacdIII(),
                        KlineSettings.getKlineKdjI(), KlineSettings.getKlineKdjII(), KlineSettings.getKlineKdjIII(),
                        KlineSettings.getKlineRsiI(), KlineSettings.getKlineRsiII(), KlineSettings.getKlineRsiIII())
                adapter.setNewData(data)
                adapter.notifyDataSetChanged()
                kLineChartView.startAnimation()
                kLineChartView.refreshEnd()
            }
        }
    }

    private fun subscribeCandles(candleType: CandleStick.Type) {
        // Opens a feed for the period's candle type and keeps it so the next load or onStop can
        // unsubscribe it.
        subscription = BFWS.getInstance(AppHolder.app).candle(symbol.symbol, candleType, object : BFWSDataListener<List<CandleStick>, CandleStick> {
            // The snapshot is ignored because the REST load has already supplied the history.
            override fun snapshot(data: List<CandleStick>) {

            }

            // Each update converts one candle and lets the adapter add it or update it,
            // recomputing indicators with the stored periods.
            override fun update(data: CandleStick) {
                // Reads the displayType field when the update arrives, not the value it had when
                // the feed was opened.
                adapter.addOrUpdate(this@ContractKchartModel.displayType, toEntity(data),
                        KlineSettings.getKlineMaI(), KlineSettings.getKlineMaII(), KlineSettings.getKlineMaIII(),
                        KlineSettings.getKlineEmaI(), KlineSettings.getKlineEmaII(), KlineSettings.getKlineEmaIII(),
                        KlineSettings.getKlineBollI(), KlineSettings.getKlineBollII(), KlineSettings.getKlineMacdI(),
                        KlineSettings.getKlineMacdII(), KlineSettings.getKlineMacdIII(), KlineSettings.getKlineKdjI(),
                        KlineSettings.getKlineKdjII(), KlineSettings.getKlineKdjIII(), KlineSettings.getKlineRsiI(),
                        KlineSettings.getKlineRsiII(), KlineSettings.getKlineRsiIII())
                // Reports the latest close price, for example to show the current price outside
                // the chart.
                onResult?.invoke(data.close)
            }

        })
    }

    // A failed load is treated like an empty one, which sets noMoreData. The live feed still
    // opens, and the error is shown only if TokenExpiryHandler did not handle it.
    private fun onLoadCandlesError(displayType: DisplayType, setAll: Boolean, candleType: CandleStick.Type, throwable: Throwable) {
        showCandles(displayType, null, setAll)
        subscribeCandles(candleType)
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            ErrorToaster.showError(throwable, activity, null)
        }
    }

    // The symbol and instrument are passed as extras named "symbol" and "instrument".
    private fun onFullScreenClick(instrument: Instrument) {
        activity.startActivity<ContractKchartFullScreenActivity>("symbol" to symbol, "instrument" to instrument)
    }

    // Shows the depth chart in place of the candles and selects the clicked tab. No data is loaded
    // here, and the live feed keeps updating the hidden candle chart.
    private fun onDepthClick(view: View) {
        kLineChartLayout.setVisibility(View.GONE)
        depthChartView.setVisibility(View.VISIBLE)
        depthTitleView.setVisibility(View.VISIBLE)
        candleTime15m.setSelected(false)
        candleTime1h.setSelected(false)
        candleTime4h.setSelected(false)
        candleTime1d.setSelected(false)
        candleTimeMore.setSelected(false)
        view.setSelected(true)

    }

    // Opens the index settings for this instrument and then finishes the current activity.
    private fun onBackClick(instrument: Instrument) {
        ActivityNavigator.openContractKlineIndexSettings(activity, instrument)
        activity.finish()

    }

    // Each price field goes into a BigDecimal and is tagged with the adapter's scale. The time is
    // used both as a label and as a Date. Daily candles get formatDate labels, and the other
    // periods get formatDateTime labels. The current theme's light flag is passed along as well.
    private  fun toEntity(it: CandleStick): KLineEntity {
        return if (isDaily) {
            KLineEntity(adapter.getScale(), BigDecimal(it.open), BigDecimal(it.high), BigDecimal(it.low), BigDecimal(it.close), BigDecimal(it.volume),
                    AppUtils.formatDate(it.time.toLong()), Date(it.time.toLong()), AppTheme.manager.isLightTheme)
        } else {
            KLineEntity(adapter.getScale(), BigDecimal(it.open), BigDecimal(it.high), BigDecimal(it.low), BigDecimal(it.close), BigDecimal(it.volume),
                    AppUtils.formatDateTime(it.time.toLong()), Date(it.time.toLong()), AppTheme.manager.isLightTheme)
        }
    }



}
