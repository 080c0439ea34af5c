/*
 * Builds a tabbed pager of ad lists for one ad type: the first tab covers all assets and each
 * further tab one asset symbol taken from the markets passed in. newInstance packs the type, logos
 * and markets into the arguments bundle, and onActivityCreated reads them back under the same
 * keys, derives the tab labels and then wires the pager and tabs.
 */
package com.jaltano.ui.merchants

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltano.fragment.AbsFragment
import com.jaltano.model.OTCMarkets
import com.jaltano.model.OTCMerchantsLogo
import com.jaltano.ui.OTCCoinTabView
import java.io.Serializable
import java.util.ArrayList
import one.big.R

class OTCMerchantsBuyAndSellFragment : AbsFragment(){

    private lateinit var adsTypeList: Array<String>

    private var adsType = ""
    private lateinit var otcMerchantsAdsListFragment: OTCMerchantsAdsListFragment
    private val assetSymbols: ArrayList<String> = ArrayList()
    private lateinit var logoList: ArrayList<OTCMerchantsLogo>
    private lateinit var otcMarkets: List<OTCMarkets>

    override fun getLayoutId(): Int =
        R.layout.fragment_otc_merchants_buy_and_sell

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The !! operators require the fragment to be created through newInstance; arguments
        // missing a key throw here.
        adsType = arguments!!.getString("type")!!
        logoList = arguments!!.getSerializable("logo") as ArrayList<OTCMerchantsLogo>
        otcMarkets = arguments!!.getSerializable("otcMarkets") as List<OTCMarkets>
        // Symbols are deduplicated in first-seen order, so markets for USDT, BTC, USDT give tabs
        // total, USDT, BTC.
        for (i in 0 until otcMarkets.size) {
            if (!assetSymbols.contains(otcMarkets[i].assetSymbol)) {
                assetSymbols.add(otcMarkets[i].assetSymbol!!)
            }
        }
        // Slot 0 holds the localized total label, so every later index is shifted by one against
        // assetSymbols.
        adsTypeList = Array(assetSymbols.size + 1) {
            if (it == 0) {
                getString(R.string.str_total)
            } else {
                assetSymbols[it - 1]
            }
        }
        setupViewPager()
    }

    companion object {
        fun newInstance(type: String,logoList: ArrayList<OTCMerchantsLogo>,otcMarkets: List<OTCMarkets>): OTCMerchantsBuyAndSellFragment {
            val fragment = OTCMerchantsBuyAndSellFragment()
            val arguments = Bundle()
            arguments.putString("type", type)
            arguments.putSerializable("logo",logoList)
            arguments.putSerializable("otcMarkets",otcMarkets as Serializable)
            fragment.arguments = arguments

            return fragment
        }
    }

    private fun setupViewPager(){
        with(requireView()) {
            val pagerAdapter = object : FragmentPagerAdapter(childFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    val symbol = adsTypeList[position]
                    // The tab label itself is passed as the symbol, including the total label for
                    // the first page. The field keeps only the most recently created page.
                    otcMerchantsAdsListFragment = OTCMerchantsAdsListFragment.newInstance(symbol, adsType, logoList, otcMarkets)
                    return otcMerchantsAdsListFragment
                }

                override fun getCount(): Int {
                    return adsTypeList.size
                }
            }

            findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter

            findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
            // Custom tab views are set after setupWithViewPager, which creates the tabs from the
            // adapter; tabs are indexed the same as adsTypeList.
            for (i in adsTypeList.indices) {
                val symbol = adsTypeList[i]
                val tab = findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)
                var customView= this@OTCMerchantsBuyAndSellFragment.context?.let { OTCCoinTabView(it) }
                tab!!.customView = customView
                customView?.setText(symbol)
            }
        }
    }

}
