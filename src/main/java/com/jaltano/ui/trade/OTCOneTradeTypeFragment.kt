/*
 * Shows the buy/sell entry screen for one asset. It has a reference price, a line chart of candle
 * close prices with selectable periods, several collapsible panels and pull-to-refresh. Arguments
 * from createInstance are read in onActivityCreated, which then wires every view in setupViews.
 * Each resume posts loadData once; it fetches the reference price and the candles in parallel and
 * routes each result by type through onDataResult. Changing the period reloads only the candles
 * through reloadCandles, whose subscription is kept in refreshCandleDisposable so that a newer
 * load cancels the older one. candlePeriod and candleCount are shared state read by both loaders
 * on the IO thread.
 */
package com.jaltano.ui.trade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.danielstudio.lib.ditto.DittoTextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.jaltano.JaltanoConfig
import one.big.R
import com.jaltano.activity.AbsActivity
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.Constants
import com.jaltano.otc.IONETradeCandle
import com.jaltano.otc.OTCApiException
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.setBackgroundByState
import com.jaltano.view.LineChartUtil
import com.jaltano.view.VpSwipeRefreshLayout
import java.math.BigDecimal

class OTCOneTradeTypeFragment : AbsFragment() {
    /**
     * Set when a load has been posted in onResume and cleared in onPause, so each resume triggers
     * at most one automatic load.
     */
    private var refreshPosted = false
    private var assetSymbol = ""
    /**
     * Starts as DAY to match the day tab that setupViews marks selected, and with candleCount 30,
     * matching what onDayPeriodClick would set.
     */
    private var candlePeriod = Constants.ONETradeCandlePeriod.DAY
    /**
     * Number of candles requested; each period handler sets it together with candlePeriod (hour
     * 24, day 30, week 30, month 12).
     */
    private var candleCount = 30
    /**
     * Reused buffers rebuilt from scratch on every updateChart call; they are only touched on the
     * main thread.
     */
    private val chartEntries = ArrayList<Entry>()
    private val closePrices = ArrayList<Float>()
    private var currencySymbol = ""
    /**
     * Overwritten in onActivityCreated; the literal only matters before arguments are read.
     */
    private var currencyShortSymbol = "￥"
    /**
     * Not used for display here; it is only forwarded to the exchange screen on buy or sell.
     */
    private var assetScale = 8

    override fun getLayoutId(): Int {
        return one.big.R.layout.fragment_otc_one_trade_type
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // The `!!` and getString calls throw if a key is missing; createInstance always writes all
        // four keys.
        assetSymbol = requireArguments().getString("assetSymbol")!!
        currencySymbol = requireArguments().getString("currencySymbol")!!
        currencyShortSymbol = requireArguments().getString("currencyShortSymbol")!!
        assetScale = requireArguments().getInt("assetScale")

        setupViews()
    }

    /**
     * Must run after the view exists, since every lookup goes through requireView; it sets the
     * initial visual state that the period and panel handlers later toggle.
     */
    fun setupViews() {
        val buy = requireView().findViewById<View>(R.id.buy)
        buy.setBackgroundByState(true)
        val sell = requireView().findViewById<View>(R.id.sell)
        sell.setBackgroundByState(false)
        requireView().findViewById<DittoTextView>(R.id.buy).setOnClickListener {
            onBuyClick(it)
        }
        requireView().findViewById<DittoTextView>(R.id.sell).setOnClickListener {
            onSellClick(it)
        }
        requireView().findViewById<TextView>(R.id.priceTitle).text =
                assetSymbol + " " + getString(one.big.R.string.otc_price)

        requireView().findViewById<RelativeLayout>(R.id.hourLayout).setOnClickListener {
            onHourPeriodClick(it)
        }
        requireView().findViewById<RelativeLayout>(R.id.dayLayout).setOnClickListener {
            onDayPeriodClick(it)
        }
        requireView().findViewById<RelativeLayout>(R.id.weekLayout).setOnClickListener {
            onWeekPeriodClick(it)
        }
        requireView().findViewById<RelativeLayout>(R.id.monthLayout).setOnClickListener {
            onMonthPeriodClick(it)
        }
        requireView().findViewById<RelativeLayout>(R.id.detailsHeader).setOnClickListener {
            toggleDetailsPanel(it)
        }
        requireView().findViewById<RelativeLayout>(R.id.infoHeader).setOnClickListener {
            toggleInfoPanel(it)
        }
        requireView().findViewById<RelativeLayout>(R.id.tradesHeader).setOnClickListener {
            toggleTradesPanel(it)
        }
        requireView().findViewById<RelativeLayout>(R.id.ordersHeader).setOnClickListener {
            toggleOrdersPanel(it)
        }
        requireView().findViewById<RelativeLayout>(R.id.chartPanelHeader).setOnClickListener {
            toggleChartPanel(it)
        }
        requireView().findViewById<RelativeLayout>(R.id.limitsHeader).setOnClickListener {
            toggleLimitsPanel(it)
        }

        // An empty no-data text keeps the chart blank while it is cleared during loads instead of
        // showing a placeholder message.
        requireView().findViewById<LineChart>(R.id.lineChart).setNoDataText("")
        // The details panel starts expanded with its arrow at 180 degrees, the same pose
        // toggleDetailsPanel uses for the shown state.
        requireView().findViewById<ImageView>(R.id.detailsArrow).rotation = 180f
        requireView().findViewById<LinearLayout>(R.id.detailsContent).visibility = View.VISIBLE

        val layout = requireView().findViewById<VpSwipeRefreshLayout>(R.id.swipeRefresh)
        // Inflated with no parent; the refresh layout takes ownership of it through setHeaderView.
        val mHeaderView = LayoutInflater.from(activity).inflate(one.big.R.layout.view_swipe_refresh, null, false)
        layout.setHeaderView(mHeaderView)
        // Three header states: onPullEnable shows the pull animation, a pull scrubs its frames,
        // and onRefresh swaps to the refreshing animation and starts a full load.
        layout.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                requireView().findViewById<LottieAnimationView>(R.id.refreshingAnim).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.refreshingIcon).visibility = View.VISIBLE
                requireView().findViewById<LottieAnimationView>(R.id.pullAnim).visibility = View.GONE
                loadData()
            }

            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    // Maps pull distance to an animation frame by integer division; for example
                    // 100 px gives 100/5-10 = 10 and 50 px gives 0, while shorter pulls give
                    // negative values.
                    requireView().findViewById<LottieAnimationView>(R.id.pullAnim).frame = distance / 5 - 10
                }
            }

            override fun onPullEnable(enable: Boolean) {
                requireView().findViewById<LottieAnimationView>(R.id.refreshingAnim).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.refreshingIcon).visibility = View.GONE
                requireView().findViewById<LottieAnimationView>(R.id.pullAnim).visibility = View.VISIBLE
            }

        })

        // Marks the day tab to agree with the default candlePeriod.
        val currentDay = requireView().findViewById<DittoTextView>(R.id.dayTab)
        currentDay.isSelected = true
    }

    /**
     * The direction, asset, currency and scale are handed to the exchange screen; the clicked view
     * is not used.
     */
    private fun onBuyClick(v: View) {
        ActivityNavigator.openOneTradeExchange(activity as AbsActivity,
                Constants.ONETradeExchangeType.BUY, assetSymbol, currencySymbol, assetScale)
    }

    private fun onSellClick(v: View) {
        ActivityNavigator.openOneTradeExchange(activity as AbsActivity,
                Constants.ONETradeExchangeType.SELL, assetSymbol, currencySymbol, assetScale)
    }

    private fun onHourPeriodClick(v: View) {
        // Ignored while a full refresh is running or when the period is already selected, so a tap
        // on the active tab does not refetch; a candle-only reload does not set the refreshing
        // flag, so quick tab changes rely on reloadCandles cancelling the prior request.
        if (!requireView().findViewById<VpSwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing() && candlePeriod != Constants.ONETradeCandlePeriod.HOUR1) {
            clearPeriodSelection()
            requireView().findViewById<DittoTextView>(R.id.hourTab).isSelected = true
            candlePeriod = Constants.ONETradeCandlePeriod.HOUR1
            // Hourly view shows the last 24 candles.
            candleCount = 24
            reloadCandles()
        }
    }

    private fun onDayPeriodClick(v: View) {
        if (!requireView().findViewById<VpSwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing() && candlePeriod != Constants.ONETradeCandlePeriod.DAY) {
            clearPeriodSelection()
            requireView().findViewById<DittoTextView>(R.id.dayTab).isSelected = true
            candlePeriod = Constants.ONETradeCandlePeriod.DAY
            candleCount = 30
            reloadCandles()
        }
    }

    private fun onWeekPeriodClick(v: View) {
        if (!requireView().findViewById<VpSwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing() && candlePeriod != Constants.ONETradeCandlePeriod.WEEK) {
            clearPeriodSelection()
            requireView().findViewById<DittoTextView>(R.id.weekTab).isSelected = true
            candlePeriod = Constants.ONETradeCandlePeriod.WEEK
            // Week keeps the same count of 30 as day.
            candleCount = 30
            reloadCandles()
        }
    }

    private fun onMonthPeriodClick(v: View) {
        if (!requireView().findViewById<VpSwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing() && candlePeriod != Constants.ONETradeCandlePeriod.MON) {
            clearPeriodSelection()
            requireView().findViewById<DittoTextView>(R.id.monthTab).isSelected = true
            candlePeriod = Constants.ONETradeCandlePeriod.MON
            // Monthly view asks for 12 candles.
            candleCount = 12
            reloadCandles()
        }
    }

    /**
     * The arrow's tag stores the panel state: only the exact tag "hide" is treated as collapsed,
     * so an unset tag counts as shown and the first tap collapses the panel.
     */
    private fun toggleDetailsPanel(v: View) {
        val tab = requireView().findViewById<ImageView>(R.id.detailsArrow)
        if (tab.tag == "hide") {
            tab.tag = "show"
            tab.rotation = 180f
            requireView().findViewById<LinearLayout>(R.id.detailsContent).visibility = View.VISIBLE
        } else {
            tab.tag = "hide"
            tab.rotation = 0f
            requireView().findViewById<LinearLayout>(R.id.detailsContent).visibility = View.GONE
        }
    }

    /**
     * Same tag-driven toggle as toggleDetailsPanel, applied to the info panel; with no tag set
     * initially, the first tap sets it to "hide" and makes the content GONE.
     */
    private fun toggleInfoPanel(v: View) {
        val tab = requireView().findViewById<ImageView>(R.id.infoArrow)
        if (tab.tag == "hide") {
            tab.tag = "show"
            tab.rotation = 180f
            requireView().findViewById<LinearLayout>(R.id.infoContent).visibility = View.VISIBLE
        } else {
            tab.tag = "hide"
            tab.rotation = 0f
            requireView().findViewById<LinearLayout>(R.id.infoContent).visibility = View.GONE
        }
    }

    private fun toggleTradesPanel(v: View) {
        val tab = requireView().findViewById<ImageView>(R.id.tradesArrow)
        if (tab.tag == "hide") {
            tab.tag = "show"
            tab.rotation = 180f
            requireView().findViewById<LinearLayout>(R.id.tradesContent).visibility = View.VISIBLE
        } else {
            tab.tag = "hide"
            tab.rotation = 0f
            requireView().findViewById<LinearLayout>(R.id.tradesContent).visibility = View.GONE
        }
    }

    private fun toggleOrdersPanel(v: View) {
        val tab = requireView().findViewById<ImageView>(R.id.ordersArrow)
        if (tab.tag == "hide") {
            tab.tag = "show"
            tab.rotation = 180f
            requireView().findViewById<LinearLayout>(R.id.ordersContent).visibility = View.VISIBLE
        } else {
            tab.tag = "hide"
            tab.rotation = 0f
            requireView().findViewById<LinearLayout>(R.id.ordersContent).visibility = View.GONE
        }
    }

    /**
     * Hides or shows only the chart's container, not the chart data, so no reload is needed when
     * it reopens.
     */
    private fun toggleChartPanel(v: View) {
        val tab = requireView().findViewById<ImageView>(R.id.chartPanelArrow)
        if (tab.tag == "hide") {
            tab.tag = "show"
            tab.rotation = 180f
            requireView().findViewById<LinearLayout>(R.id.chartPanelContent).visibility = View.VISIBLE
        } else {
            tab.tag = "hide"
            tab.rotation = 0f
            requireView().findViewById<LinearLayout>(R.id.chartPanelContent).visibility = View.GONE
        }
    }

    private fun toggleLimitsPanel(v: View) {
        val tab = requireView().findViewById<ImageView>(R.id.limitsArrow)
        if (tab.tag == "hide") {
            tab.tag = "show"
            tab.rotation = 180f
            requireView().findViewById<LinearLayout>(R.id.limitsContent).visibility = View.VISIBLE
        } else {
            tab.tag = "hide"
            tab.rotation = 0f
            requireView().findViewById<LinearLayout>(R.id.limitsContent).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting to the refresh layout defers loadData until after the pending layout pass, so
        // the refresh indicator and chart are measured when the load starts.
        if (!refreshPosted) {
            val layout = requireView().findViewById<VpSwipeRefreshLayout>(R.id.swipeRefresh)
            layout.post { this.refreshAfterLayout() }
            refreshPosted = true
        }
    }

    private fun refreshAfterLayout() {
        loadData()
    }

    /**
     * Clearing the flag lets the next onResume load fresh data again.
     */
    override fun onPause() {
        super.onPause()
        refreshPosted = false
    }

    /**
     * Deselects all four tabs so exactly one stays selected after the caller marks its own tab.
     */
    private fun clearPeriodSelection() {
        requireView().findViewById<DittoTextView>(R.id.hourTab).isSelected = false
        requireView().findViewById<DittoTextView>(R.id.dayTab).isSelected = false
        requireView().findViewById<DittoTextView>(R.id.weekTab).isSelected = false
        requireView().findViewById<DittoTextView>(R.id.monthTab).isSelected = false
    }

    /**
     * Cancels any pending candle-only reload, resets price, chart and scroll position, then runs
     * both requests in parallel on the IO scheduler with results delivered on the main thread.
     */
    private fun loadData() {
        refreshCandleDisposable?.let {
            if (!it.isDisposed()) {
                it.dispose()
            }
        }
        // "--" stays visible if the price request fails, since onDataResult is only called on
        // success.
        requireView().findViewById<TextView>(R.id.priceText).text = "--"
        requireView().findViewById<LineChart>(R.id.lineChart).clear()
        requireView().findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, 0)
        // mergeDelayError lets the successful request still deliver its value when the other
        // fails; errors are held until both finish, and if both fail they arrive together as a
        // CompositeException.
        addDisposable(io.reactivex.Observable.mergeDelayError(io.reactivex.Single.create<Any> {
            fetchReferencePrice(it)
        }.toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()), io.reactivex.Single.create<Any> {
            fetchCandles(it)
        }.toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())).doOnSubscribe { showRefreshing(it) }.doFinally { hideRefreshing() }.subscribe({ onDataResult(it) }, { onLoadError(it) }))
    }

    /**
     * Runs a blocking API call on the IO thread; any exception thrown here is turned into an
     * onError by Single.create.
     */
    private fun fetchReferencePrice(emitter: io.reactivex.SingleEmitter<Any>) {
        val api = JaltanoConfig.getOtcApi()
        val resp = api.getONETradeAssetReferPrice(Constants.ONETradeExchangeType.BUY, assetSymbol, currencySymbol).value
        // Skips delivery when the subscription was disposed while the call was in flight, for
        // example by a newer load.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(resp)
        }
    }

    /**
     * Uses the current candlePeriod and candleCount, as read when the IO thread runs the call.
     */
    private fun fetchCandles(emitter: io.reactivex.SingleEmitter<Any>) {
        val api = JaltanoConfig.getOtcApi()
        val resp = api.getONETradeCandle(assetSymbol, candlePeriod, currencySymbol, candleCount)
        if (!emitter.isDisposed()) {
            emitter.onSuccess(resp)
        }
    }

    private fun showRefreshing(it: io.reactivex.disposables.Disposable) {
        // A pull gesture has already set refreshing, so this only turns it on for loads started
        // from onResume.
        if (!requireView().findViewById<VpSwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing()) {
            requireView().findViewById<VpSwipeRefreshLayout>(R.id.swipeRefresh).setRefreshing(true)
        }
    }

    private fun hideRefreshing() {
        requireView().findViewById<VpSwipeRefreshLayout>(R.id.swipeRefresh).setRefreshing(false)
        // Also hides the chart spinner in case a candle-only reload was cancelled by this full
        // load before its own doFinally ran.
        requireView().findViewById<ProgressBar>(R.id.chartProgress).visibility = View.GONE
    }

    /**
     * Both merged streams emit Any, so the type decides the target: a String is the reference
     * price, for example "6.50" becomes "￥ 6.50", and anything else is taken as a candle list.
     */
    private fun onDataResult(result: Any?) {
        if (result is String) {
            requireView().findViewById<TextView>(R.id.priceText).text = currencyShortSymbol + " " + result
        } else {
            @Suppress("UNCHECKED_CAST")
            val data = result as List<IONETradeCandle>
            updateChart(data)
        }
    }

    private fun onLoadError(e: Throwable) {
        var e = e
        // When both requests fail, only the last wrapped error is reported, so the user sees a
        // single message.
        if (e is io.reactivex.exceptions.CompositeException) {
            val errors = e.exceptions
            if (errors.isNotEmpty()) {
                e = errors.last()
            }
        }
        // If handleTokenExpiry returns true nothing more is shown here; otherwise code 200018 gets
        // its own snackbar and every other error goes to ErrorToaster.
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            if (e is OTCApiException) {
                if (e.errorCode == 200018) {
                    showSnackbarRes(one.big.R.string.otc_merchants_errorcode_no_reference_price_as_of_now, 1)
                } else {
                    ErrorToaster.showError(e, activity, null)
                }
            } else {
                ErrorToaster.showError(e, activity, "")
            }
        }
    }

    /**
     * Holds the latest candle-only request so both reloadCandles and loadData can cancel it before
     * starting new work.
     */
    private var refreshCandleDisposable: io.reactivex.disposables.Disposable? = null

    /**
     * Disposing the earlier request first prevents an older period's result from overwriting the
     * chart after a newer period was chosen.
     */
    private fun reloadCandles() {
        refreshCandleDisposable?.let {
            if (!it.isDisposed()) {
                it.dispose()
            }
        }

        // The chart is cleared and the spinner shown on subscribe, and the spinner is hidden on
        // success, error or disposal.
        val v = io.reactivex.Single.create<List<IONETradeCandle>> {
            fetchCandlesForChart(it)
        }.toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe { showChartLoading(it) }.doFinally { hideChartLoading() }.subscribe({ updateChart(it) }, {
            onCandleLoadError(it)
        })
        // Kept for later cancellation and also passed to addDisposable with the fragment's other
        // subscriptions.
        refreshCandleDisposable = v
        addDisposable(v)
    }

    private fun fetchCandlesForChart(emitter: io.reactivex.SingleEmitter<List<IONETradeCandle>>) {
        val api = JaltanoConfig.getOtcApi()
        val resp = api.getONETradeCandle(assetSymbol, candlePeriod, currencySymbol, candleCount)
        if (!emitter.isDisposed()) {
            emitter.onSuccess(resp)
        }
    }

    private fun showChartLoading(it: io.reactivex.disposables.Disposable) {
        requireView().findViewById<LineChart>(R.id.lineChart).clear()
        requireView().findViewById<ProgressBar>(R.id.chartProgress).visibility = View.VISIBLE
    }

    private fun hideChartLoading() {
        requireView().findViewById<ProgressBar>(R.id.chartProgress).visibility = View.GONE
    }

    /**
     * Same handling as onLoadError, but it receives a single error because only one request is
     * involved.
     */
    private fun onCandleLoadError(it: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
            if (it is OTCApiException) {
                if (it.errorCode == 200018) {
                    showSnackbarRes(one.big.R.string.otc_merchants_errorcode_no_reference_price_as_of_now, 1)
                } else {
                    ErrorToaster.showError(it, activity, null)
                }
            } else {
                ErrorToaster.showError(it, activity, "")
            }
        }
    }

    /**
     * The buffers are rebuilt on every call, so repeated loads replace the chart rather than
     * append to it.
     */
    private fun updateChart(result: List<IONETradeCandle>) {
        if (chartEntries.isNotEmpty()) {
            chartEntries.clear()
        }
        if (closePrices.isNotEmpty()) {
            closePrices.clear()
        }
        // Inserting at index 0 reverses the response order: candles [a, b, c] become closes [c, b,
        // a], so the last candle returned is plotted at x = 0.
        for (candle in result) {
            // Each close is truncated toward zero to two decimals, for example 12.349 becomes
            // 12.34, before conversion to float.
            closePrices.add(0, BigDecimal(candle.close).setScale(2, BigDecimal.ROUND_DOWN).toFloat())
        }
        // X values are positions 0..n-1, not timestamps, so spacing is even whatever the period.
        for ((index, closePrice) in closePrices.withIndex()) {
            chartEntries.add(Entry(index.toFloat(), closePrice))
        }
        // Setup receives the freshly filled chartEntries; invalidate forces a redraw with the new
        // data.
        LineChartUtil.setupChart(activity, requireView().findViewById<LineChart>(R.id.lineChart), chartEntries)
        requireView().findViewById<LineChart>(R.id.lineChart).invalidate()
    }

    companion object Factory {
        /**
         * Writes the four arguments under the exact keys that onActivityCreated reads, so a
         * fragment built here will not hit the null assertions.
         */
        fun createInstance(assetSymbol: String, currencySymbol: String, currencyShortSymbol: String, assetScale: Int): OTCOneTradeTypeFragment {
            var fragment = OTCOneTradeTypeFragment()
            val args = Bundle()
            args.putString("assetSymbol", assetSymbol)
            args.putString("currencySymbol", currencySymbol)
            args.putString("currencyShortSymbol", currencyShortSymbol)
            args.putInt("assetScale", assetScale)
            fragment.arguments = args

            return fragment
        }
    }
}
