/*
 * Shows the markets passed in its arguments as tabs, one page per market of the currently selected
 * currency. onActivityCreated reads the list, collects the distinct currency symbols in first-seen
 * order and groups the markets under each symbol. It then calls setCurrency with the default, and
 * the currency picker calls setCurrency again on each pick. Every setCurrency call rebuilds the
 * pager adapter and the tab views from tabMarkets.
 */
package com.jaltano.ui.trade

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.model.OTCMarkets
import com.jaltano.ui.OTCOneTradeTabView
import com.jaltano.ui.SingleChoiceDialog
import one.big.R
import java.io.Serializable

class OTCOneTradeFragment : AbsFragment() {
    private var loadingDialog: LoadingDialog? = null
    private lateinit var markets: List<OTCMarkets>
    private val currencySymbols = mutableListOf<String>()
    /**
     * The initial selection; with no market in it, setCurrency shows no tabs until another
     * currency is picked.
     */
    private var currency = "CNY"
    private val marketsByCurrency = mutableMapOf<String, List<OTCMarkets>>()
    private var tabMarkets: List<OTCMarkets> = mutableListOf()
    private var selectedIndex = 0
    private lateinit var marketSymbols: Array<String>

    override fun getLayoutId(): Int =
        R.layout.fragment_otc_one_trade

    private lateinit var typeFragment: OTCOneTradeTypeFragment

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingDialog = LoadingDialog(activity)
        loadingDialog?.apply {
            setCanceledOnTouchOutside(false)
        }

        markets = arguments!!.getSerializable("markets") as List<OTCMarkets>
        markets.forEach {
            // This keeps first-seen order, so markets with currencies CNY, USD, CNY give [CNY,
            // USD]. That order is the picker's order and the order selectedIndex counts in.
            if (!currencySymbols.contains(it.currencySymbol)) {
                currencySymbols.add(it.currencySymbol)
            }
        }
        marketSymbols = currencySymbols.toTypedArray()

        view!!.findViewById<LinearLayout>(R.id.box_token).setOnClickListener(this::showCurrencyPicker)
        // Group the markets by their currency symbol
        currencySymbols.forEach { currency ->
            marketsByCurrency[currency] = markets.filter {
                it.currencySymbol == currency
            }
        }
        setCurrency(currency)
    }

    private fun showCurrencyPicker(view: View?) {
        SingleChoiceDialog<String>(activity!!, marketSymbols, { it!! }, { setCurrency(it!!) }, selectedIndex).show()
    }

    private fun setCurrency(currency: String) {
        view!!.findViewById<TextView>(R.id.token).text = currency
        this.currency = currency
        // The index is -1 when the currency is not among the symbols, and the picker then receives
        // -1 as its preselected index.
        selectedIndex = marketSymbols.indexOf(currency)
        tabMarkets = marketsByCurrency[this.currency] ?: listOf()
        setupTabs()
    }

    private fun setupTabs() {
        // A fresh adapter is set on every currency change. The flag 1 is the androidx behavior
        // that resumes only the current page's fragment.
        view!!.findViewById<ViewPager>(R.id.viewpager).adapter = object : FragmentStatePagerAdapter(childFragmentManager, 1) {
            override fun getCount(): Int {
                return tabMarkets.size
            }

            override fun getItem(pos: Int): Fragment {
                // typeFragment holds whichever page was created last, which need not be the
                // visible one.
                typeFragment = OTCOneTradeTypeFragment.createInstance(tabMarkets[pos].assetSymbol, currency, tabMarkets[pos].currencyShortSymbol, tabMarkets[pos].assetScale)
                return typeFragment
            }
        }

        // This must run before the loop below, because it creates one tab per adapter page, and
        // getTabAt relies on that count matching tabMarkets.size.
        view!!.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view?.findViewById(R.id.viewpager))

        tabMarkets.forEachIndexed { index, market ->
            view!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.customView = context?.let { OTCOneTradeTabView(it).apply { setTokenInfo(market.assetSymbol, market.assetName) } }
        }
    }

    companion object Factory {
        fun create(marketsList: List<OTCMarkets>): OTCOneTradeFragment {
            return OTCOneTradeFragment().apply {
                arguments = Bundle().apply {
                    // The list is stored as Serializable under the key "markets", and
                    // onActivityCreated reads it back by the same key.
                    putSerializable("markets", marketsList as Serializable)
                }
            }
        }
    }
}
