/*
 * A drawer-style dialog lists spot trading pairs in market tabs, keeps their tickers live over a
 * socket, filters them by search text and passes the tapped pair to a callback before closing.
 * onCreate builds the views, then loads the market list from the cache or an observable into
 * populateTabs, which fills markets and the tab titles. Selecting a tab copies that market's pairs
 * into pairs, the list the adapter shows, and subscribes to their tickers; snapshot and update
 * callbacks patch those pair objects in place. A search swaps the adapter data for matches from
 * every market, and clearing it restores pairs. The Rx subscription and the ticker handle are both
 * released on dismiss.
 */
package com.jaltano.ui.index

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.MarketSocketClient
import com.jaltano.JaltanoException
import one.big.R.id.contentLayout
import one.big.R.id.marketRv
import one.big.R.id.progressBar
import one.big.R.id.refreshLayout
import one.big.R.id.searchEt
import one.big.R.id.tabLayout
import one.big.R.id.tabSplit
import com.jaltano.SimpleCallback
import com.jaltano.activity.BaseActivity
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.AppHolder
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.Market
import com.jaltano.model.MarketWithPairs
import com.jaltano.model.TickerPatch
import com.jaltano.model.TradingPair
import com.jaltano.ui.WrapContentTabLayout
import com.jaltano.util.AppUtils
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.applyInputTransformation
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.dpToPx
import com.jaltano.util.formatSignedPercent
import com.jaltano.util.formatTruncated
import com.jaltano.util.toBigDecimalOrZero
import com.jaltano.util.formatWithDigits
import com.jaltano.util.hide
import com.jaltano.util.makeInvisible
import com.jaltano.util.pickTrendColor
import com.jaltano.util.show
import com.jaltano.view.DiyFontTextView
import com.jaltano.view.EmptyView
import io.reactivex.disposables.Disposable
import java.math.BigDecimal
import one.big.R

/**
 * The row whose name equals currentPair is highlighted. If onPairSelected is null, tapping a row
 * only dismisses the dialog.
 */
class SpotMarketSelectorDialog(
    val activity: BaseActivity,
    val currentPair: TradingPair?,
    private val onPairSelected: ((TradingPair) -> Unit)?
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    private val adapter = SpotSelectorAdapter()
    /**
     * Market-list subscription; it is disposed before being replaced, on each tab switch and on
     * dismiss.
     */
    private var subscription: Disposable? = null
    /**
     * Handle returned by subscribeTickers; its onFinish is called before a new ticker subscription
     * is made and again on dismiss.
     */
    private var dismissListener: SimpleCallback? = null
    /**
     * Non-contract markets in tab order, so markets[pos] in the tab listener matches the tab at
     * pos.
     */
    private val markets = mutableListOf<MarketWithPairs>()
    /**
     * Passed to adapter.setNewData; the tab listener refills it in place and then notifies the
     * adapter.
     */
    private val pairs = arrayListOf<TradingPair>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
        // Must run after setupViews, because populateTabs looks up views in the content layout
        // that setupViews sets.
        loadMarkets()
    }

    private fun setupViews() {
        setContentView(R.layout.dialog_spot_market_selector)
        window?.let {
            // Pinned to the start edge, 265dp wide and full height, with a drawer animation.
            it.setGravity(Gravity.START)
            it.attributes = it.attributes.apply {
                width = dpToPx(265)
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            it.setWindowAnimations(R.style.LeftDrawerAnim)
        }
        findViewById<EditText>(searchEt).applyInputTransformation()
        findViewById<EditText>(searchEt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Searches all markets, not only the selected tab.
                applyFilter(editable.toString(), markets)
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        // Switching tabs replaces the listed pairs and re-subscribes to their tickers
        findViewById<WrapContentTabLayout>(tabLayout).onTabSelectedListener = { pos ->
            subscription?.dispose()
            pairs.clear()
            pairs.addAll(markets[pos].pairs)
            adapter.notifyDataSetChanged()
            dismissListener?.onFinish()

            val client = MarketSocketClient.getInstance(AppHolder.getApp())
            dismissListener = client.subscribeTickers(pairs.map { it.name }, object : MarketSocketClient.SubscriptionCallback<List<TickerPatch>, TickerPatch> {
                // Both callbacks post to the UI thread, so pairs and the adapter are only touched
                // there.
                override fun onSnapshot(data: List<TickerPatch>) {
                    activity.runOnUiThread { applyMarketData(data) }
                }
                override fun onUpdate(data: TickerPatch) {
                    activity.runOnUiThread { applyTicker(data) }
                }
                // Errors are ignored; rows keep their last ticker values.
                override fun onError(e: JaltanoException) {}

                // Each patch is matched by name against every listed pair, then the whole list is
                // redrawn.
                private fun applyMarketData(data: List<TickerPatch>) {
                    data.forEach { patch ->
                        pairs.forEach {
                            if (it.name == patch.assetPairName) {
                                it.ticker.applyPatch(patch)
                            }
                        }
                    }
                    adapter.notifyDataSetChanged()
                }

                private fun applyTicker(data: TickerPatch) {
                    val index = pairs.find { it.name == data.assetPairName }
                    if (index != null) {
                        index.ticker.applyPatch(data)
                        // The position is looked up in adapter.data, not pairs, because a search
                        // may be showing a different list. If the pair is not shown (-1), its
                        // ticker is still patched, so it is current once the filter is cleared.
                        adapter.data.indexOf(index).takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it) }
                    }
                }
            })
        }

        // Pull-to-refresh reloads markets and stays on the current tab.
        findViewById<SuperSwipeRefreshLayout>(refreshLayout).setOnRefreshListener {
            refreshMarkets()
        }

        adapter.setNewData(pairs)
        adapter.emptyView = EmptyView(activity)
        findViewById<RecyclerView>(marketRv).apply {
            layoutManager = LinearLayoutManager(activity)
            // With no animator, the frequent notifyItemChanged calls from ticker updates redraw
            // rows without change animations.
            itemAnimator = null
            addItemDecoration(createDividerDecoration(activity))
            // The qualified reference is needed because inside apply, adapter would resolve to the
            // RecyclerView's own property.
            this@SpotMarketSelectorDialog.adapter.bindToRecyclerView(this)
        }
        // getItem reads the adapter's current data, so a tap in search results returns the
        // matching pair; dismiss then also fires the cleanup listener.
        adapter.setOnItemClickListener { _, _, position ->
            onPairSelected?.invoke(adapter.getItem(position)!!)
            dismiss()
        }
        setOnDismissListener { subscription?.dispose(); dismissListener?.onFinish() }
    }

    /**
     * Replaces any earlier subscription. Each emission stops the spinner and rebuilds the tabs at
     * mCurrentIndex.
     */
    private fun refreshMarkets() {
        subscription?.dispose()
        subscription = MarketFavouriteManager.getInstance().marketListObservable.subscribe { marketList ->
            findViewById<SuperSwipeRefreshLayout>(refreshLayout).setRefreshing(false)
            populateTabs(marketList, findViewById<WrapContentTabLayout>(tabLayout).mCurrentIndex)
        }
    }

    private fun loadMarkets() {
        val cachedMarkets = MarketFavouriteManager.getInstance().marketGroups
        // Cached groups are shown at once; otherwise the content is hidden behind a spinner until
        // the observable emits.
        if (cachedMarkets.isNotEmpty()) {
            populateTabs(cachedMarkets)
        } else {
            subscription = MarketFavouriteManager.getInstance().marketListObservable.subscribe { marketList ->
                populateTabs(marketList)
            }
            makeInvisible(findViewById<LinearLayout>(contentLayout))
            findViewById<ProgressBar>(progressBar).show()
        }
    }

    /**
     * Example: [BTC, CONTRACT_MARKET, ETH] with two distinct favourite pairs becomes [FAV, BTC,
     * CONTRACT_MARKET, ETH]. markets is then [FAV, BTC, ETH], and the titles are the favourites
     * string plus the BTC and ETH titles.
     */
    private fun populateTabs(marketList: MutableList<MarketWithPairs>, defaultTab: Int = 0) {
        markets.clear()
        // Prepend a favourites market unless the list already starts with one
        if (marketList.getOrNull(0)?.id != "FAV_MARKET") {
            // distinctBy keeps the first favourite entry for each pair name.
            val pairs = MarketFavouriteManager.getInstance().favouriteMarkets
                .map { it.assetPair }
                .distinctBy { it.name }
            if (pairs.isNotEmpty()) {
                // The favourites market is inserted into the caller's list itself, so a later call
                // with the same list skips this branch.
                marketList.add(0, MarketWithPairs(Market.MarketBuilder().withAssetPairs(pairs).withMarketId("FAV_MARKET").build()))
            }
        }
        markets.addAll(marketList.filterNot { it.id == "CONTRACT_MARKET" })

        // Titles come from the same filtered list as markets, keeping tab indexes and markets
        // indexes aligned.
        findViewById<WrapContentTabLayout>(tabLayout).setTitles(
            marketList.filterNot {
                it.id == "CONTRACT_MARKET"
            }.map { market ->
                if (market.id == "FAV_MARKET") {
                    activity.getString(R.string.str_favourite_market_tab_title)
                } else market.title
            },
            defaultTab
        )
        findViewById<LinearLayout>(contentLayout).show()
        findViewById<ProgressBar>(progressBar).hide()
    }

    private fun applyFilter(keyword: String, marketList: List<MarketWithPairs>) {
        // Whitespace-only input counts as blank and restores the tabbed view.
        if (keyword.isNotBlank()) {
            findViewById<View>(tabSplit).hide()
            findViewById<WrapContentTabLayout>(tabLayout).hide()
            // Matching ignores case and checks baseName only, so "bt" matches a BTC pair. The same
            // pair can appear in favourites and its own market, so results are de-duplicated by
            // name.
            adapter.setNewData(
                marketList.flatMapTo(mutableListOf(), { it.pairs.toMutableList() })
                    .filter { it.baseName.contains(keyword, true) }
                    .distinctBy { it.name }
            )
        } else {
            findViewById<View>(tabSplit).show()
            findViewById<WrapContentTabLayout>(tabLayout).show()
            adapter.setNewData(pairs)
        }
    }

    inner class SpotSelectorAdapter : BaseAdapter<TradingPair, BaseViewHolder>(R.layout.row_spot_selector_item) {
        override fun convert(helper: BaseViewHolder, item: TradingPair) = bindItem(helper, item)
        fun bindItem(helper: BaseViewHolder, item: TradingPair) {
            helper.setText(R.id.baseNameTv, item.baseName)
            helper.setText(R.id.quoteNameTv, "/${item.quoteName}")
            val priceTv = helper.getView<DiyFontTextView>(R.id.priceTv)
            val changeTv = helper.getView<DiyFontTextView>(R.id.changeTv)
            // The change value goes through toBigDecimalOrZero, and zero counts as up, so a flat
            // change gets the up colour.
            val trendUp = item.ticker.dailyChangePerc.toBigDecimalOrZero() >= BigDecimal.ZERO

            // The last price is shown; a null or empty value shows a placeholder.
            priceTv.text = if (!item.ticker.close.isNullOrEmpty()) {
                // The price is formatted to the pair's quoteScale digits.
                item.ticker.close.formatWithDigits(item.quoteScale)
            } else "- -"

            // Price and change share one colour, chosen by the sign of the daily change.
            priceTv.setTextColor(pickTrendColor(trendUp))

            changeTv.text = item.ticker.dailyChangePerc.formatSignedPercent(usePlusPrefix = true)
            changeTv.setTextColor(pickTrendColor(trendUp))

            // Rows are compared with currentPair by name, not by identity.
            helper.itemView.setBackgroundColor(if (currentPair?.name == item.name) {
                AppUtils.resolveThemeColor(this@SpotMarketSelectorDialog.context, R.attr.b1_above_auxiliary_bg)
            } else Color.TRANSPARENT)
        }
    }
}
