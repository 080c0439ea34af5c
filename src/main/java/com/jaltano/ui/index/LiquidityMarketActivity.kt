/*
 * An Android screen that lists liquidity markets fetched from JaltanoApi, reloading them every 20
 * seconds while the screen is resumed and showing them sorted by a three-column sort bar. The
 * shouldShowXn check decides between polling the list and showing a maintenance notice. It runs on
 * resume, on pull-to-refresh and when the inner receiver gets the local broadcasts
 * "action_xn_status" or "action_xn_status_off". Each load replaces the shared markets list, then
 * updateSortState re-sorts it with the current SortState. Tapping a row or the record button goes
 * through AccountActions.checkSecurityAndLogin first.
 */
package com.jaltano.ui.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseViewHolder
import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.AppSettingsCache
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.YieldProduct
import com.jaltano.model.SortState
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SortHelper
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.addDecimal
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.dpToPx
import com.jaltano.util.formatPercentage
import com.jaltano.util.formatRounded
import com.jaltano.util.formatWithDigits
import com.jaltano.util.getColorRes
import com.jaltano.util.hide
import com.jaltano.util.isThrottled
import com.jaltano.util.localizeLanguage
import com.jaltano.util.show
import com.jaltano.util.shouldShowXn
import com.jaltano.util.toObservableOnMain
import com.jaltano.view.DiyFontTextView
import com.jaltano.view.EmptyView

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import org.jetbrains.anko.startActivity

import java.util.concurrent.TimeUnit

class LiquidityMarketActivity : BaseActivity(), View.OnClickListener {

    private val marketAdapter by lazy { MarketAdapter() }
    /**
     * Holds the last list returned by the API in arrival order; the adapter gets the sorted
     * result, not this list.
     */
    private val markets by lazy { mutableListOf<YieldProduct>() }
    /**
     * The position of each header here is the column index passed to getSortOrder and toSortType,
     * so this order must match SortState's columns.
     */
    private val sortViews by lazy {
        listOf<TextView>(findViewById(ViewIds.firstSortTitle), findViewById(ViewIds.secondSortTitle), findViewById(ViewIds.thirdSortTitle))
    }
    /**
     * Handle for the 20-second interval, kept apart from addDisposable so polling can be stopped
     * and restarted on its own.
     */
    private var pollDisposable: Disposable? = null
    private val sortState by lazy { SortState() }
    private val loadingDialog by lazy { LoadingDialog(this).apply { setCanceledOnTouchOutside(false) } }
    /**
     * Set in onCreate; onDestroy checks isInitialized before unregistering.
     */
    private lateinit var xnModuleReceiver: XNModuleReceiver

    /**
     * Each header at index i gets the icon for column i, then markets is sorted with the state and
     * the result replaces the adapter data. This runs after every sort tap and every successful
     * load, so the chosen order holds across reloads.
     */
    private fun updateSortState(state: SortState) {
        val views = sortViews
        for (i in views.indices) {
            SortHelper.run { views[i].applySortIcon(state.getSortOrder(i)) }
        }
        marketAdapter.setNewData(SortHelper.sortYieldProducts(markets, state))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(one.big.R.layout.activity_liquidity_market)
        // Registered here and unregistered in onDestroy, so broadcasts also arrive while the
        // screen is paused.
        val filter = IntentFilter().apply {
            addAction("action_xn_status")
            addAction("action_xn_status_off")
        }
        xnModuleReceiver = XNModuleReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(xnModuleReceiver, filter)
        initViews()
        // The dialog is only shown when a load will follow; onResume starts polling, and the first
        // load's doFinally dismisses it.
        if (shouldShowXn()) {
            loadingDialog.show()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        // Pull-to-refresh reruns the gate; hideMaintenance restarts polling, whose first tick
        // loads at once, and loadMarkets clears the spinner.
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener {
            if (!shouldShowXn()) showMaintenance() else hideMaintenance()
        }
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.recordButton).setOnClickListener(this)
        for (view in sortViews) {
            view.setOnClickListener(this)
        }

        val context = this
        findViewById<RecyclerView>(ViewIds.marketRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(createDividerDecoration(context))
            setHasFixedSize(true)
            // With no item animator, replacing the whole list on each poll does not run per-item
            // change animations.
            itemAnimator = null
            adapter = marketAdapter
        }
        marketAdapter.setEmptyView(EmptyView(context))
        // position indexes the adapter's sorted data, which may differ in order from markets.
        marketAdapter.setOnItemClickListener { adapter, view, position ->
            AccountActions.checkSecurityAndLogin(this) {
                startActivity<LiquidityActivity>("uuid" to marketAdapter.data[position].marketUuid, "liquidity" to marketAdapter.data[position])
            }
        }
    }

    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        // The class simple name is the throttle key for every view on this screen; the exit call
        // before return keeps enter and exit paired.
        if (isThrottled(javaClass.simpleName) || v == null) {
            NBSActionInstrumentation.onClickEventExit()
            return
        }
        when (v) {
            findViewById<ImageView>(ViewIds.backButton) -> finish()
            findViewById<ImageView>(ViewIds.recordButton) -> AccountActions.checkSecurityAndLogin(this) {
                startActivity<LiquidityRecordActivity>()
            }
            in sortViews -> {
                // indexOf maps the tapped header to 0, 1 or 2, which toSortType turns into the
                // column to toggle.
                sortState.toggle(sortState.toSortType(sortViews.indexOf(v)))
                updateSortState(sortState)
            }
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    // Reloads the market list right away and then every 20 seconds.
    private fun startPolling() {
        // Disposing first keeps resume, refresh and the receiver from stacking several intervals;
        // an initial delay of 0 makes the first tick load at once.
        stopPolling()
        pollDisposable = Observable.interval(0, 20, TimeUnit.SECONDS).subscribe {
            loadMarkets()
        }
    }

    private fun stopPolling() {
        // The reference is kept after dispose; disposing an already disposed handle does nothing
        // in RxJava.
        pollDisposable?.dispose()
    }

    private fun loadMarkets() {
        // Each tick adds a new request to the activity's tracked disposables.
        addDisposable(
            Single.create<List<YieldProduct>> { emitter ->
                val result: List<YieldProduct> = JaltanoApi.getInstance().liquidities
                // Skips emitting when the subscriber was disposed during the blocking fetch.
                if (!emitter.isDisposed) {
                    emitter.onSuccess(result)
                }
            }.toObservableOnMain()
                .doFinally {
                    loadingDialog.dismiss()
                    val swipeRefreshLayout = findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
                    if (swipeRefreshLayout.isRefreshing) {
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
                .subscribe({
                    // An empty result clears the list so the adapter shows its EmptyView; the sort
                    // bar is only ever shown here, never hidden.
                    markets.clear()
                    markets.addAll(it)
                    if (markets.isNotEmpty()) {
                        findViewById<RelativeLayout>(ViewIds.market_sort_layout).show()
                    }
                    updateSortState(sortState)
                }) {
                    handleError(it)
                }
        )
    }

    private fun handleError(throwable: Throwable) {
        // When the token-expiry handler reports it handled the error, no toast is shown.
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            ErrorToaster.showError(throwable, this, null)
        }
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // The gate is checked on every resume, so returning to the screen either restarts polling
        // or keeps the notice.
        if (!shouldShowXn()) {
            showMaintenance()
        } else {
            hideMaintenance()
        }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onPause() {
        super.onPause()
        // Stopping here means no new ticks while paused; a request already started is still
        // tracked by addDisposable.
        stopPolling()
    }

    override fun onDestroy() {
        if (this::xnModuleReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(xnModuleReceiver)
        }
        super.onDestroy()
    }

    // Stops polling and shows the maintenance view.
    fun showMaintenance() {
        loadingDialog.dismiss()
        stopPolling()
        // The notice stays until hideMaintenance hides it; its button opens the localized
        // upgradePath in a web page.
        val noteEmptyFrameLayout = findViewById<View>(ViewIds.maintainContainer)
        noteEmptyFrameLayout.show()
        findViewById<DittoTextView>(ViewIds.maintainButton).setOnClickListener {
            ActivityNavigator.openWebUrl(this, AppSettingsCache.upgradePath.localizeLanguage())
        }
    }

    // Starts polling and hides the maintenance view.
    fun hideMaintenance() {
        startPolling()
        val noteEmptyFrameLayout = findViewById<View>(ViewIds.maintainContainer)
        noteEmptyFrameLayout.hide()
    }

    class MarketAdapter : BaseAdapter<YieldProduct, BaseViewHolder>(one.big.R.layout.item_liq_market) {
        override fun convert(holder: BaseViewHolder, item: YieldProduct) {
            // A name like "AAA-BBB" shows "AAA" as the base and "/BBB" as the quote.
            val split = item.marketName.split("-")
            holder.setText(one.big.R.id.item_liq_base_name, split[0])
            holder.setText(one.big.R.id.item_liq_quote_name, "/${split[1]}")
            holder.setText(one.big.R.id.item_liq_volume, mContext.getString(one.big.R.string.str_vol_24h, item.volume.formatRounded(2)))
            holder.setText(one.big.R.id.item_liq_tvl, item.totalLock.formatWithDigits())

            val apyTv = holder.getView<DiyFontTextView>(one.big.R.id.item_liq_apr)
            val plus = holder.getView<View>(one.big.R.id.item_liq_plus)
            // A new rounded green background with 3 dp corners is built on each bind.
            val shape = GradientDrawable()
            shape.setColor(ColorStateList.valueOf(getColorRes(one.big.R.color.green_212CC597)))
            shape.cornerRadius = 3.dpToPx().toFloat()
            apyTv.background = shape

            // The shown yield adds every platform yield to the base yield.
            var totalApy = item.yield7d
            // The plus mark appears only when there is at least one platform yield. For example, a
            // base of 0.05 with platform yields 0.01 and 0.02 gives 0.08 before formatPercentage.
            if (item.platYields.isNullOrEmpty()) {
                plus.hide()
            } else {
                plus.show()
                if (item.platYields != null) {
                    for (platBoost in item.platYields) {
                        totalApy = totalApy.addDecimal(platBoost.yield7d)
                    }
                }
            }
            apyTv.text = totalApy.formatPercentage()
        }
    }


    /**
     * Only delegates to the superclass, so key handling is unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Lifecycle overrides from here on only wrap the superclass calls with NBS instrumentation
     * hooks.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    inner class XNModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or any other action is ignored.
            when (intent?.action) {
                "action_xn_status" -> {
                    // Shows the notice in any lifecycle state, which also stops polling.
                    showMaintenance()
                }
                "action_xn_status_off" -> {
                    // A paused list is not polled: onResume hides the notice and polls again.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) hideMaintenance()
                }
            }
        }
    }
}
