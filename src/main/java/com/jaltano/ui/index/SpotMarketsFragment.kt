/*
 * Hosts a tabbed pager with one MarketListFragment page per MarketWithPairs from
 * MarketFavouriteManager's market list observable. Once the activity is created, it registers a
 * local broadcast receiver whose two actions show or hide an upgrade guide overlay. It then either
 * shows the guide or loads the markets. loadMarkets keeps one subscription in disposable; a result
 * replaces the adapter items and rebuilds the pages, and an error goes to the empty view or a
 * toast. The receiver is unregistered in onDestroy, and the subscription is disposed in
 * onDestroyView.
 */
package com.jaltano.ui.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jaltano.app.AppSettingsCache
import com.jaltano.fragment.AbsFragment
import com.jaltano.fragment.MarketListFragment
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.MarketWithPairs
import com.jaltano.model.SortState
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.hide
import com.jaltano.util.isLightTheme
import com.jaltano.util.localizeLanguage
import com.jaltano.util.makeInvisible
import com.jaltano.util.shouldShowXn
import com.jaltano.util.show
import com.jaltano.view.EmptyView
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_spot_markets.*
import one.big.R

class SpotMarketsFragment : AbsFragment() {

    override fun getLayoutId() = R.layout.fragment_spot_markets

    companion object {
        fun newInstance(forceRefresh: Boolean): SpotMarketsFragment {
            return SpotMarketsFragment().apply {
                arguments = Bundle().apply {
                    // This flag is read back in onActivityCreated. When the fragment has no
                    // arguments, it counts as false.
                    putBoolean("force_refresh", forceRefresh)
                }
            }
        }
    }

    private val pagerAdapter by lazy { MarketPagerAdapter() }

    private lateinit var xnModuleReceiver: XNModuleReceiver

    private var disposable: Disposable? = null

    private val marketModels = SparseArray<SortState>()

    private val marketFragments = SparseArray<MarketListFragment>()

    /**
     * The empty view's button retries the load, so an error shown there can be recovered without
     * leaving the screen.
     */
    private val mEmptyView: EmptyView by lazy {
        EmptyView.Builder(activity)
                .setIconId(if (isLightTheme()) R.drawable.ic_empty_purple else R.drawable.ic_empty)
                .setMessage(getString(R.string.str_common_not_result))
                .setButtonClickListener { loadMarkets() }
                .build()
    }

    fun updateXnStatus(hideXn: Boolean) {
        // The entry is null when no page has been created at the current position; in that case
        // the call does nothing.
        marketFragments[marketPager.currentItem]?.let {
            if (hideXn) {
                it.pausePriceSubscription()
            } else {
                it.resumePriceSubscription()
            }
        }
    }

    inner class XNModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_xn_status" -> showXnGuide()
                "action_xn_status_off" -> {
                    hideXnGuide()
                }
            }
        }
    }

    fun getMarketModel(type: Int): SortState {
        // SparseArray.get returns null for a missing key, so the first call for a type creates and
        // stores a SortState. Later calls then return that same instance.
        return marketModels.get(type) ?: SortState().also {
            marketModels.put(type, it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        xnModuleReceiver = XNModuleReceiver()
        // Registered here and unregistered in onDestroy, so broadcasts reach the fragment across
        // view recreation.
        LocalBroadcastManager.getInstance(activity).registerReceiver(xnModuleReceiver, IntentFilter().apply {
            addAction("action_xn_status")
            addAction("action_xn_status_off")
        })
        emptyContainer.addView(mEmptyView)
        marketPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(marketPager)
        // When shouldShowXn() is false, only the guide is shown and no load starts.
        val needRefresh = arguments?.getBoolean("force_refresh") ?: false
        val markets = emptyList<MarketWithPairs>()
        if (!shouldShowXn()){
            showXnGuide()
        } else if (needRefresh || markets.isEmpty()) {
            // Tabs stay invisible and progress shows until loadMarkets' doFinally hides the
            // progress and a successful result shows the tabs.
            tabLayout.makeInvisible()
            progress.show()
            loadMarkets()
        } else {
            tabLayout.show()
            setMarkets(markets)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(xnModuleReceiver)
        super.onDestroy()
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    private fun setMarkets(markets: List<MarketWithPairs>) {
        pagerAdapter.setItems(markets)
    }

    fun refresh() {
        // Disposing first makes the guard in loadMarkets let the new request through.
        disposable?.dispose()
        if (shouldShowXn())
            loadMarkets()
    }

    fun showXnGuide() {
        // When either check fails, the broadcast has no effect on the view.
        if (appState.isReady && viewReady) {
            xnGuideLayout.visibility = View.VISIBLE
            upgradeActivity.setOnClickListener {
                ActivityNavigator.openWebUrl(activity, AppSettingsCache.instance.upgradePath.localizeLanguage())
            }
        }
    }

    fun hideXnGuide() {
        if (appState.isReady && viewReady) {
            xnGuideLayout.visibility = View.GONE
            // Removing the guide triggers a load, because the market list may never have been
            // fetched while the guide was up.
            loadMarkets()
        }
    }

    private fun loadMarkets() {
        // With a null disposable the comparison is null == false, which is false, so a first load
        // proceeds. Only a live, undisposed subscription makes the call return early.
        if (disposable?.isDisposed == false) {
            return
        }
        disposable = MarketFavouriteManager.getInstance().getMarketListObservable()
                .doFinally {
                    progress.hide()
                }
                .subscribe({
                    tabLayout.show()
                    mEmptyView.hide()
                    setMarkets(it)
                }, {
                    // With no pages loaded yet, the error fills the empty view along with its
                    // retry button. Otherwise the current pages stay visible and the error is only
                    // toasted.
                    if (pagerAdapter.items.isEmpty()) {
                        mEmptyView.showError(it, activity)
                    } else {
                        ErrorToaster.showError(it, activity, null)
                    }
                })
    }

    // 1: only the current page is resumed
    private inner class MarketPagerAdapter : FragmentStatePagerAdapter(childFragmentManager, 1) {

        val items = arrayListOf<MarketWithPairs>()

        override fun getItem(position: Int) = newFragment(position)

        override fun getCount() = items.size

        override fun getPageTitle(position: Int) = getTitle(position)

        // -2: pages are always recreated when the data changes
        override fun getItemPosition(`object`: Any): Int {
            return -2
        }

        fun setItems(markets: List<MarketWithPairs>) {
            // The adapter copies the markets into its own list, so later changes to the caller's
            // list do not affect the pages.
            items.clear()
            items.addAll(markets)
            notifyDataSetChanged()
        }

        fun getTitle(position: Int) = items[position].title

        fun newFragment(position: Int): MarketListFragment {
            val fragment = MarketListFragment.newInstance(position)
            // Each created page is recorded by position, replacing any earlier fragment there, so
            // updateXnStatus reaches the page that is currently built.
            marketFragments.put(position, fragment)
            return fragment
        }
    }

}
