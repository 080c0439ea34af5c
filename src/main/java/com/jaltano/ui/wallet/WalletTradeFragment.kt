/*
 * Hosts the wallet's account pages in a ViewPager linked to a TabLayout. The tab list is built
 * once from the customer flag and fixes the order of pages. Each page that is Refreshable is
 * recorded in pageFragments under its position, both when it is created and when it is reattached.
 * This lets refresh() and page selection reload only the visible page. The resumed flag blocks
 * outside refreshes while the fragment is paused.
 */
package com.jaltano.ui.wallet

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.fragment.AbsFragment
import com.jaltano.model.Asset
import com.jaltano.model.WalletAsset
import com.jaltano.util.AppUtils
import one.big.R

class WalletTradeFragment : AbsFragment(), Refreshable {

    /**
     * Set in onResume and cleared in onPause, so refresh() does nothing while the fragment is in
     * the background.
     */
    private var resumed = false

    /**
     * Lazy, so the tab list is fixed on first use and later changes to the customer flag do not
     * alter it for this instance.
     */
    private val tabEntries by lazy { AccountTabs.loadTabs() }
    private val pagerAdapter by lazy { TabPagerAdapter() }
    /**
     * Keyed by pager position; a recreated page replaces the earlier entry.
     */
    private val pageFragments = linkedMapOf<Int, Refreshable>()

    /**
     * With this behavior only the current page reaches RESUMED, and the other pages stay at most
     * STARTED.
     */
    private inner class TabPagerAdapter : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Pages restored from saved state skip getItem, so they are registered here as well.
            return super.instantiateItem(container, position).also { page ->
                (page as? Refreshable)?.let { pageFragments[position] = it }
            }
        }
        override fun getItem(position: Int): Fragment {
            // The branch follows the tab type at this position. The fallback Fragment is not
            // Refreshable and is never registered, so refreshes do nothing for that position.
            return when (tabEntries[position].first) {
                WalletAsset.AssetType.SPOT -> AssetListFragment.newInstance(Asset.Type.SPOT).also {
                    pageFragments[position] = it
                }
                WalletAsset.AssetType.MARGIN -> MarginAccountListFragment().also { pageFragments[position] = it }
                WalletAsset.AssetType.CONTRACT -> ContractAccountsFragment().also{ pageFragments[position] = it }
                WalletAsset.AssetType.OTC -> AssetListFragment.newInstance(Asset.Type.OTC).also {
                    pageFragments[position] = it
                }
                else -> Fragment()
            }
        }

        override fun getCount(): Int {
            return tabEntries.size
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_wallet_trade
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter must be set before setupWithViewPager, because the tabs are built from the
        // adapter's pages.
        requireView().findViewById<ViewPager>(R.id.viewPager).let {
            it.adapter = pagerAdapter
            it.addOnPageChangeListener(PageSelectListener(it, this))
        }
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPager))
        // getTabAt succeeds only because setupWithViewPager has already created one tab per entry;
        // the !! throws if an index has no tab.
        tabEntries.forEachIndexed { index, (_, nameRes) ->
            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!
                    .customView = WalletTabView(parentAct).apply { setText(nameRes) }
        }
        WalletAccountTipController(this)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun refresh() {
        // Only the visible page is refreshed, and only while the fragment is resumed and attached
        // to an activity.
        if (resumed && activity != null) {
            pageFragments[requireView().findViewById<ViewPager>(R.id.viewPager).currentItem]?.refresh()
        }
    }

    class PageSelectListener(private val pager: ViewPager, private val fragment: WalletTradeFragment) : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            // This keeps up to four pages on each side alive once any page is selected; until then
            // the pager's default limit applies.
            pager.offscreenPageLimit = 4
            AppUtils.hideKeyboard(fragment.activity)
            // A page not yet registered at this position is silently skipped.
            fragment.pageFragments[position]?.refresh()
        }
    }

    private object AccountTabs {
        fun loadTabs(): List<Pair<WalletAsset.AssetType, Int>> {

            // With the customer flag there are two tabs, spot and contract; otherwise there are
            // four: spot, margin, contract and OTC. List order sets tab order and the
            // pageFragments keys.
            val hasCustomer = AccountSessionManager.getInstance().hasCustomerFlag()
            val contractRes = R.string.wallet_account_tab_contract
            val spotRes = R.string.wallet_account_tab_spot
            return when {
                hasCustomer -> listOf(
                    WalletAsset.AssetType.SPOT to spotRes,
                    WalletAsset.AssetType.CONTRACT to contractRes
                )
                else -> listOf(
                    WalletAsset.AssetType.SPOT to spotRes,
                    WalletAsset.AssetType.MARGIN to R.string.wallet_account_tab_margin,
                    WalletAsset.AssetType.CONTRACT to contractRes,
                    WalletAsset.AssetType.OTC to R.string.wallet_account_tab_otc

                )
            }
        }
    }
}
