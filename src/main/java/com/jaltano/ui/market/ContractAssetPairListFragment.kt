/*
 * Shows contract market instruments as two stacked lists of inflated rows, with the second half of
 * each pair in the USDT container and the first half in the coin container. It fills them from
 * SymbolCache or a pull-to-refresh fetch. A live instrument feed rebinds matching rows through the
 * shared symbolViews map and also patches the cached instruments in place. Local broadcasts switch
 * the page between a maintenance panel and live data, or rebind every row when asset prices
 * change. The feed runs while the fragment is resumed and is dropped on pause or when maintenance
 * shows.
 */
package com.jaltano.ui.market

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R.id as ViewIds
import com.jaltano.activity.AbsActivity
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.inflateLayout
import com.jaltano.app.AppHolder
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Instrument
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.symbol.SymbolCache
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.*
import one.big.R
import java.math.BigDecimal

/**
 * ### 合约行情交易对列表
 */
class ContractAssetPairListFragment : AbsFragment() {
    private lateinit var contractModuleReceiver: ContractModuleReceiver
    private var assetPriceReceiver: AssetPriceReceiver? = null
    override fun getLayoutId(): Int = R.layout.fragment_contract_asset_pair_list

    /**
     * Maps each instrument symbol to its rendered row so feed updates and price broadcasts can
     * reach the row. It is rebuilt by each renderPairs, and if a symbol repeats, the later row
     * replaces the earlier entry.
     */
    private val symbolViews = mutableMapOf<String, View>()
    /**
     * The current feed subscription, which subscribeInstruments cancels before starting a new one
     * so two feeds never write to the rows at once.
     */
    private var instrumentSubscription: BFWSSubscription? = null

    private val textViewsLazy get() = lazy {
        listOf<TextView?>(
            view?.findViewById(ViewIds.sortNameTitle),
            view?.findViewById(ViewIds.sortPriceTitle),
            view?.findViewById(ViewIds.sortChangeTitle)
        )
    }

    /**
     * The view already exists here, so setupRefreshLayout and loadInitialPairs can use view!!. The
     * price receiver is registered only after the first rows may have been rendered.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        contractModuleReceiver = ContractModuleReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("action_contract_status")
        intentFilter.addAction("action_contract_status_off")
        val localBroadCastManager = LocalBroadcastManager.getInstance(activity)
        localBroadCastManager.registerReceiver(contractModuleReceiver, intentFilter)
        setupRefreshLayout()
        loadInitialPairs()
        val receiver = AssetPriceReceiver()
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(receiver, IntentFilter("action_asset_price_refresh"))
        assetPriceReceiver = receiver
    }

    override fun onResume() {
        super.onResume()
        // shouldShowContract decides between live push and the maintenance panel each time the
        // page resumes.
        if (shouldShowContract()) {
            // 状态未保存时开启实时推送
            if (fragmentManager?.isStateSaved == false) {
                subscribeInstruments()
            }
            hideMaintenance()
        } else {
            showMaintenance()
        }
    }

    override fun onPause() {
        // The feed is cancelled before super.onPause so no push reaches rows while the page is in
        // the background.
        unsubscribeInstruments()
        super.onPause()
    }

    override fun onDestroyView() {
        // Both receivers are registered in onActivityCreated and are removed here, so they cannot
        // call into a destroyed view.
        assetPriceReceiver?.let { LocalBroadcastManager.getInstance(activity).unregisterReceiver(it) }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(contractModuleReceiver)
        super.onDestroyView()
    }

    /**
     * 恢复实时推送订阅。
     */
    fun resumeSubscription() {
        subscribeInstruments()
    }

    /**
     * 取消实时推送订阅。
     */
    fun pauseSubscription() {
        unsubscribeInstruments()
    }

    private fun subscribeInstruments() {
        unsubscribeInstruments()
        instrumentSubscription = BFWS.getInstance(AppHolder.getApp())
            .instruments(object : BFWSDataListener<List<Instrument>, List<Instrument>> {
                override fun snapshot(snapshot: List<Instrument>) {
                    applyInstruments(snapshot)
                }

                override fun update(update: List<Instrument>) {
                    applyInstruments(update)
                }

                // Only symbols that already have a row are rebound, and others are skipped. Each
                // cached instrument with the same symbol is then updated in place, so a later
                // render from SymbolCache shows the pushed values.
                private fun applyInstruments(list: List<Instrument>) {
                    list.forEach { instrument ->
                        val view = symbolViews[instrument.symbol] ?: return@forEach
                        bindInstrumentView(instrument, view)
                    }
                    // 同步更新缓存中的合约数据
                    SymbolCache.instrumentPair?.let { pair ->
                        (pair.first + pair.second).forEach { instrument ->
                            list.firstOrNull { item -> item.symbol == instrument.symbol }?.let { new ->
                                instrument.update(new)
                            }
                        }
                    }
                }
            })
    }

    private fun unsubscribeInstruments() {
        instrumentSubscription?.unsubscribe()
    }

    private fun setupRefreshLayout() {
        // Clears the sort arrows on the three column titles, which all must exist because of the
        // !! unwrap.
        textViewsLazy.value.forEach { it!!.setRightDrawable(null as Drawable?) }
        val refreshLayout = view?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!
        refreshLayout.setTargetScrollWithLayout(true)
        val swipeView = layoutInflater.inflate(R.layout.view_swipe_refresh, null, false)
        refreshLayout.setHeaderView(swipeView)
        refreshLayout.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                view?.findViewById<View>(ViewIds.animation_refreshing)!!.apply {
                    show(this)
                }
                view?.findViewById<View>(ViewIds.iv_after)!!.apply {
                    show(this)
                }
                view?.findViewById<View>(ViewIds.animation_view)!!.apply {
                    hide(this)
                }
                fetchPairsRefresh()
            }

            // Maps pull distance to a Lottie frame with integer division. For example, y=100 gives
            // 100/5-10=10, and y=20 gives -6.
            override fun onPullDistance(y: Int) {
                if (y >= 0) {
                    view?.findViewById<LottieAnimationView>(ViewIds.animation_view)!!.apply {
                        frame = (y / 5) - 10
                    }
                }
            }

            // Shows the pull animation again and hides the refreshing indicators, undoing what
            // onRefresh displayed.
            override fun onPullEnable(toTop: Boolean) {
                view?.findViewById<View>(ViewIds.animation_refreshing)!!.apply {
                    hide(this)
                }
                view?.findViewById<View>(ViewIds.iv_after)!!.apply {
                    hide(this)
                }
                view?.findViewById<View>(ViewIds.animation_view)!!.apply {
                    show(this)
                }
            }
        })
        if (!shouldShowContract()) {
            showMaintenance()
        }
    }

    /**
     * Cached pairs render at once. Otherwise a fetch is posted to the refresh layout so it runs
     * after the current layout pass, but only when the contract module is open.
     */
    private fun loadInitialPairs() {
        val cachedPairs = SymbolCache.instrumentPair
        if (cachedPairs != null) {
            renderPairs(cachedPairs)
        } else if (shouldShowContract()) {
            view?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.post { fetchPairsRefresh() }
        }
    }

    /**
     * Both containers and symbolViews are cleared first so stale rows no longer receive feed
     * updates. When both lists are empty, the content is made invisible instead of being shown
     * empty.
     */
    private fun renderPairs(pairs: Pair<List<Instrument>, List<Instrument>>) {
        view?.findViewById<LinearLayout>(ViewIds.usdtContainer)!!.removeAllViews()
        view?.findViewById<LinearLayout>(ViewIds.coinContainer)!!.removeAllViews()
        symbolViews.clear()
        if (pairs.first.isEmpty() && pairs.second.isEmpty()) {
            view?.findViewById<View>(ViewIds.contentLayout)!!.apply {
                makeInvisible(this)
            }
        } else {
            addInstrumentViews(pairs.second, view?.findViewById(ViewIds.usdtContainer)!!)
            addInstrumentViews(pairs.first, view?.findViewById(ViewIds.coinContainer)!!)
            view?.findViewById<View>(ViewIds.contentLayout)!!.apply {
                show(this)
            }
        }
    }

    private fun addInstrumentViews(
        instrumentList: List<Instrument>,
        container: ViewGroup
    ) {
        // Each row keeps its Instrument as the tag so AssetPriceReceiver can rebind it without
        // looking it up again.
        instrumentList.forEach { instrument ->
            val view = container.context.inflateLayout(R.layout.item_coin_list)
            view.tag = instrument
            bindInstrumentView(instrument, view)
            view.setOnClickListener { v ->
                openInstrumentDetail(instrument, v)
            }
            symbolViews[instrument.symbol] = view
            container.addView(view)
        }
    }

    private fun bindInstrumentView(
        instrument: Instrument,
        view: View
    ) {
        hide(view.findViewById(R.id.item_coin_logo))
        // Price precision and quote currency come from the symbol's cached info.
        val symbolInfo = SymbolCache.symbolMap.getValue(instrument.symbol)
        view.findViewById<TextView>(R.id.item_coin_name).text = instrument.symbol
        view.findViewById<TextView>(R.id.item_coin_volume).text = getString(
            R.string.str_vol_24h,
            instrument.volume24h.formatRounded(2)
        )
        view.findViewById<TextView>(R.id.item_coin_price).text =
            instrument.latestPrice.formatAwayFromZero(symbolInfo.pricePrecision, false)
        // For a USD quote with USD requested, latestPrice is shown as is. For a USD quote with
        // another currency requested, the price is first turned into USDT by dividing by usdtPrice
        // to 2 places, rounding down: 100 / 1.25 gives 80.00 with source "USDT". Other quotes
        // convert from their own currency.
        if (symbolInfo.quoteCurrency == "USD"
            && FiatPriceManager.requestKey == "USD"
        ) {
            setPriceText(
                view.findViewById(R.id.item_coin_fiat),
                BigDecimal(instrument.latestPrice)
            )
        } else {
            val (source, amount) = if (symbolInfo.quoteCurrency == "USD") {
                "USDT" to BigDecimal(instrument.latestPrice)
                    .divide(
                        BigDecimal(instrument.usdtPrice), 2, BigDecimal.ROUND_DOWN
                    )
            } else {
                symbolInfo.quoteCurrency to BigDecimal(instrument.latestPrice)
            }
            val legalPrice = FiatPriceManager.convertDecimal(
                source,
                amount
            )
            // A failed conversion leaves the fiat field blank rather than showing an old value.
            if (legalPrice == null) {
                view.findViewById<TextView>(R.id.item_coin_fiat).text = ""
            } else {
                setPriceText(view.findViewById(R.id.item_coin_fiat), legalPrice)
            }
        }
        // Zero change counts as positive. A change of 0.0345 becomes +3.45% after multiplying by
        // 100 and taking the absolute value, while -0.012 gets the "-" sign in front of 1.2
        // formatted to two decimals.
        val isChangePositive =
            BigDecimal(instrument.last24hPriceChange).signum() >= 0
        view.findViewById<TextView>(R.id.item_coin_change).apply {
            text =
                "${if (isChangePositive) "+" else "-"}${
                BigDecimal(instrument.last24hPriceChange)
                    .multiply(BigDecimal("100"))
                    .abs()
                    .formatTruncatedDecimal(2, false)}%"
            setBackgroundByState(isChangePositive)
        }
    }

    private fun openInstrumentDetail(
        instrument: Instrument,
        anchor: View
    ) {
        ActivityNavigator.openContractMarketDetail(activity as AbsActivity, instrument)
    }

    /**
     * 拉取合约交易对并刷新列表。
     */
    private fun fetchPairsRefresh() {
        // The method returns quietly when the view is gone. Refreshing is switched on only if the
        // pull gesture has not already done so.
        val swipeRefreshLayout =
            view?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout) ?: return
        if (!swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = true
        }
        // Both outcomes stop the spinner first. On error, the message is shown only when
        // TokenExpiryHandler does not claim the throwable.
        addDisposable(SymbolCache.refreshInstruments(
            onSuccess = { pairs ->
                view?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isRefreshing = false
                renderPairs(pairs)
            },
            onError = { throwable ->
                view?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isRefreshing = false
                if (TokenExpiryHandler.handleTokenExpiry(throwable)) return@refreshInstruments
                throwable.showError(activity, null)
            }
        ))
    }

    /**
    * Show合约status is closed on this page
    */
    fun showMaintenance() {
        // requireParentFragment throws when this fragment has no parent, so the page must be
        // hosted as a child fragment. The method does nothing unless both fragments are added.
        if (!requireParentFragment().isAdded || !isAdded) {
            return
        }
        view?.findViewById<View>(ViewIds.maintainContainer)!!.apply {
            show(this)
        }
        val textView = view?.findViewById<DittoTextView>(ViewIds.maintainDetail)
        textView!!.setOnClickListener { v ->
            activity.openWebUrl(
                AppSettingsCache.upgradePath.localizeLanguage()
            )
        }
        // Live push is stopped while maintenance is shown, and hideMaintenance restarts it.
        unsubscribeInstruments()
    }

    /**
     * Show合约status is open
     */
    fun hideMaintenance() {
        if (!requireParentFragment().isAdded || !isAdded) {
            return
        }
        view?.findViewById<View>(ViewIds.maintainContainer)!!.apply {
            hide(this)
        }
        // Rows are fetched only when none are rendered, posted so the fetch runs after layout. The
        // feed is then restarted unconditionally.
        if (symbolViews.isEmpty()) {
            view?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.post { fetchPairsRefresh() }
        }
        subscribeInstruments()
    }

    inner class ContractModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // "action_contract_status" shows maintenance and "action_contract_status_off" hides
            // it. Other actions are ignored.
            when (intent?.action) {
                "action_contract_status" -> {
                    showMaintenance()
                }
                "action_contract_status_off" -> {
                    hideMaintenance()
                }
            }
        }
    }

    private inner class AssetPriceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Rebinds every rendered row from its tagged Instrument, so fiat prices follow new
            // rates without a fetch.
            symbolViews.values.forEach { it ->
                val instrument = it.tag as Instrument
                bindInstrumentView(instrument, it)
            }
        }
    }
}
