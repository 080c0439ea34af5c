/*
 * Shows the OTC ads of one ad type as a tabbed pager with one page per asset symbol traded against
 * a selected currency, and lets the user narrow the pages through a filter popup. newInstance
 * packs the ad type and market list into the arguments, and onActivityCreated unpacks them, groups
 * asset symbols by currency and selects a starting currency. selectCurrency and the popup's
 * confirm button both end in setupViewPager, which builds a fresh adapter, so every page is
 * recreated with the current filter. filterType and secondaryFilterType live in the companion
 * object, so all instances of this fragment share them. The filter value is also readable and
 * writable from elsewhere through getFilterType and setFilterType.
 */
package com.jaltano.ui.trade

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.danielstudio.lib.ditto.DittoTextView
import com.google.android.material.tabs.TabLayout
import one.big.R.id as ViewIds
import com.jaltano.fragment.AbsFragment
import com.jaltano.model.OTCMarkets
import com.jaltano.ui.OTCCoinTabView
import one.big.R

class OTCAdsTypeFragment : AbsFragment() {

    /**
     * Ad type read from the arguments; it is passed unchanged to every page.
     */
    private var adsType: String = ""
    private lateinit var marketsList: List<OTCMarkets>
    private val currencySymbols = mutableListOf<String>()
    /**
     * Currency symbol mapped to its asset symbols in market-list order, for example CNY to [BTC,
     * ETH]; a currency with no entry yields an empty page list.
     */
    private val assetSymbolsByCurrency = mutableMapOf<String, List<String>>()
    private var assetSymbols: List<String> = mutableListOf()
    /**
     * Holds only the page most recently created by the adapter, not one per tab.
     */
    private lateinit var otcAdsFragment: OTCAdsFragment
    private var currencySymbol: String = ""

    companion object {

        /**
         * The cast to Serializable throws ClassCastException if the given list implementation is
         * not Serializable.
         */
        fun newInstance(type: String, marketsList: List<OTCMarkets>): OTCAdsTypeFragment {
            val fragment = OTCAdsTypeFragment()
            val bundle = Bundle()
            bundle.putString("ads_type", type)
            bundle.putSerializable("markets", marketsList as java.io.Serializable)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Filter code sent to each page. "" means all, "1" to "3" are the general options and "4"
         * is the BRL option. Because it lives in the companion object, one value serves every
         * instance.
         */
        private var filterType: String = ""

        private var secondaryFilterType: String = ""

        fun getFilterType() = filterType

        fun setFilterType(value: String) {
            filterType = value
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_otc_ads_type

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        adsType = arguments!!.getString("ads_type")!!
        // Markets (CNY,BTC), (USD,ETH), (CNY,ETH) give currencySymbols [CNY, USD], with CNY mapped
        // to [BTC, ETH] and USD to [ETH]. The contains check keeps currencies unique in first-seen
        // order, and a repeated pair repeats its asset symbol.
        marketsList = arguments!!.getSerializable("markets") as List<OTCMarkets>

        // Extract unique currency symbols
        marketsList.forEach { market ->
            if (!currencySymbols.contains(market.currencySymbol)) {
                currencySymbols.add(market.currencySymbol)
            }
        }

        // Create mapping of currency to asset symbols
        currencySymbols.forEach { currency ->
            val symbols = mutableListOf<String>()
            marketsList.forEach { market ->
                if (market.currencySymbol == currency) {
                    symbols.add(market.assetSymbol)
                }
            }
            assetSymbolsByCurrency[currency] = symbols
        }

        // Starts on CNY; with no CNY market the list has no pages until another currency is picked.
        selectCurrency("CNY")

        // The mask is shown when the popup opens and hidden again only by the popup's dismiss
        // listener.
        view!!.findViewById<LinearLayout>(ViewIds.filterLayout).setOnClickListener {
            showFilterPopup()
            view!!.findViewById<View>(ViewIds.maskView).visibility =
                    View.VISIBLE
        }
    }

    /**
     * Needs the fragment's view to exist, because setupViewPager looks up the pager in it. BRL
     * forces filter "4" and any other currency clears the filter, so a filter never carries over
     * across a currency switch.
     */
    fun selectCurrency(currencySymbol: String) {
        this.currencySymbol = currencySymbol
        assetSymbols = assetSymbolsByCurrency[currencySymbol] ?: listOf()

        if (this.currencySymbol == "BRL") {
            filterType = "4"
        } else filterType = ""

        setupViewPager()
    }

    private fun showFilterPopup() {
        val popupWindow = PopupWindow(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.view_otc_filter_popupwindow, null)
        // Snapshots taken here are written back on dismiss unless confirm was pressed.
        val filterTypeOnOpen = filterType
        val secondaryFilterTypeOnOpen = secondaryFilterType
        var confirmed = false

        // BRL shows only its single option, and every other currency shows only the general option
        // group.
        if (currencySymbol == "BRL") {
            view.findViewById<DittoTextView>(ViewIds.brlFilterOption).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(ViewIds.filterOptionsLayout).visibility = View.GONE
        } else {
            view.findViewById<DittoTextView>(ViewIds.brlFilterOption).visibility = View.GONE
            view.findViewById<LinearLayout>(ViewIds.filterOptionsLayout).visibility = View.VISIBLE
        }


        // Initialize selections based on current filter values
        when (filterType) {
            "" -> {
                resetFilterSelection(view)
                view.findViewById<DittoTextView>(ViewIds.allFilterOption).isSelected = true
            }
            "1" -> {
                resetFilterSelection(view)
                view.findViewById<DittoTextView>(ViewIds.filterOptionOne).isSelected = true
                filterType = "1"
            }
            "2" -> {
                resetFilterSelection(view)
                view.findViewById<DittoTextView>(ViewIds.filterOptionTwo).isSelected = true
                filterType = "2"
            }
            "3" -> {
                resetFilterSelection(view)
                view.findViewById<DittoTextView>(ViewIds.filterOptionThree).isSelected = true
                filterType = "3"
            }
            "4" -> {
                view.findViewById<DittoTextView>(ViewIds.brlFilterOption).isSelected = true
                filterType = "4"
            }
        }

        view.findViewById<DittoTextView>(ViewIds.allFilterOption).setOnClickListener {
            resetFilterSelection(view)
            view.findViewById<DittoTextView>(ViewIds.allFilterOption).isSelected = true
            // Each tap writes filterType at once, but only confirm rebuilds the pages. A dismiss
            // without confirm restores the value held when the popup opened.
            filterType = ""
        }

        view.findViewById<DittoTextView>(ViewIds.brlFilterOption).setOnClickListener {

            view.findViewById<DittoTextView>(ViewIds.brlFilterOption).isSelected = true
            filterType = "4"
        }

        view.findViewById<DittoTextView>(ViewIds.filterOptionThree).setOnClickListener {
            resetFilterSelection(view)
            view.findViewById<DittoTextView>(ViewIds.filterOptionThree).isSelected = true
            filterType = "3"
        }

        view.findViewById<DittoTextView>(ViewIds.filterOptionTwo).setOnClickListener {
            resetFilterSelection(view)
            view.findViewById<DittoTextView>(ViewIds.filterOptionTwo).isSelected = true
            filterType = "2"
        }

        view.findViewById<DittoTextView>(ViewIds.filterOptionOne).setOnClickListener {
            resetFilterSelection(view)
            view.findViewById<DittoTextView>(ViewIds.filterOptionOne).isSelected = true
            filterType = "1"
        }

        view.findViewById<DittoTextView>(ViewIds.resetButton).setOnClickListener {
            resetFilterSelection(view)
            view.findViewById<DittoTextView>(if (currencySymbol == "BRL") ViewIds.brlFilterOption else ViewIds.allFilterOption).isSelected = true
            secondaryFilterType = ""
            filterType = if(currencySymbol == "BRL") "4" else ""
        }

        // confirmed is set before dismiss so that the dismiss listener keeps the new filter. The
        // pages are rebuilt before the popup closes.
        view.findViewById<TextView>(ViewIds.confirmButton).setOnClickListener {
            confirmed = true
            setupViewPager()
            popupWindow.dismiss()
        }

        popupWindow.contentView = view
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // A background drawable combined with isOutsideTouchable lets an outside touch dismiss the
        // popup, which then runs the dismiss listener.
        popupWindow.setBackgroundDrawable(ColorDrawable())

        // Runs on every way of closing: confirm, an outside touch or back. Without confirm, both
        // filter values are restored to their state at opening.
        popupWindow.setOnDismissListener {
            if (!confirmed) {
                filterType = filterTypeOnOpen
                secondaryFilterType = secondaryFilterTypeOnOpen
            }
            getView()!!.findViewById<View>(ViewIds.maskView).visibility =
                    View.GONE
        }
        // The popup drops below the tab layout, shifted 80 pixels along the x axis.
        popupWindow.showAsDropDown(getView()?.findViewById<View>(ViewIds.tabLayout), 80, 0, 0)
    }

    /**
     * Clears all five options, including the BRL one, so the caller then selects exactly one.
     */
    private fun resetFilterSelection(view: View) {
        view.findViewById<DittoTextView>(ViewIds.allFilterOption).isSelected = false
        view.findViewById<DittoTextView>(ViewIds.filterOptionThree).isSelected = false
        view.findViewById<DittoTextView>(ViewIds.filterOptionTwo).isSelected = false
        view.findViewById<DittoTextView>(ViewIds.filterOptionOne).isSelected = false
        view.findViewById<DittoTextView>(ViewIds.brlFilterOption).isSelected = false
    }


    /**
     * A new adapter replaces the old one on each call, which discards cached pages. getItem reads
     * assetSymbols, filterType and currencySymbol when a page is created, not when the adapter is
     * built.
     */
    private fun setupViewPager() {
        val viewPagerIds = view!!.findViewById<ViewPager>(ViewIds.viewPager)
        viewPagerIds.adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getCount(): Int {
                return assetSymbols.size
            }

            override fun getItem(position: Int): Fragment {
                otcAdsFragment = OTCAdsFragment.newInstance(assetSymbols[position], adsType, filterType, currencySymbol)
                return otcAdsFragment
            }
        }

        // setupWithViewPager creates one tab per adapter page, so the tab count equals
        // assetSymbols.size and getTabAt below finds a tab for every index.
        view!!.findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(view?.findViewById<ViewPager>(ViewIds.viewPager))
        assetSymbols.forEachIndexed { index, element ->
            view!!.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(index)!!.apply {
                // Each tab shows a custom view carrying its asset symbol; with no context
                // attached, customView is set to null.
                customView = context?.let {
                    OTCCoinTabView(it).apply {
                        setText(element)
                    }
                }
            }
        }
    }
}
