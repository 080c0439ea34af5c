/*
 * Shows trade rules per market group, one tab per group, each page listing that group filtered by
 * the search keyword. Groups come from MarketFavouriteManager with CONTRACT_MARKET excluded, and
 * both the tab titles and the pages index that same list. Every edit to the search text replaces
 * the pager adapter and rebuilds the tab views, so each page is created again with the new
 * keyword. The lifecycle overrides wrap their super calls with NBS instrumentation calls.
 */
package com.jaltano.ui.index

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.MarketWithPairs
import com.jaltano.ui.OTCCoinTabView
import com.jaltano.util.AppUtils
import kotlinx.android.synthetic.main.activity_xn_trade_rules.*
import one.big.R

class XNTradeRulesActivity : BaseActivity() {
    private lateinit var xnTradeRulesFragment :  XNTradeRulesFragment
    private var tabNames: List<String> = ArrayList()
    private val mMarkets: MutableList<MarketWithPairs> = ArrayList()
    private var searchKeyword :String = ""
    /**
     * Incremented on each rebuild and folded into item ids, so every adapter yields a distinct id
     * range.
     */
    private var pagerGeneration = 0L
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xn_trade_rules)
        val markets = MarketFavouriteManager.getInstance().marketGroups
        mMarkets.addAll(markets.filter { it.id != "CONTRACT_MARKET" })
        // Kept in the same order and size as mMarkets; getItem picks a market by tab position.
        tabNames = mMarkets.map { it.title }
        ivBackLeft.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        ivBackLeft.setOnClickListener { finish() }
        searchEditText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Any change, clearing the field included, rebuilds the pager.
                searchKeyword = s.toString()
                rebuildPager()
            }

        })
        rebuildPager()
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private fun rebuildPager() {
        val generation = ++pagerGeneration
        vp2.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // Ids differ per adapter so pages from an earlier keyword are not reused by tag.
            override fun getItemId(position: Int): Long {
                // Worked example with 3 tabs: generation 1 yields ids 3, 4, 5 and generation 2
                // yields 6, 7, 8. Positions stay below the tab count, so the ranges never overlap.
                return generation * tabNames.size + position
            }
            override fun getItem(position: Int): Fragment {
                // Holds the last page created, which need not be the visible one, since the pager
                // also builds neighbouring pages.
                xnTradeRulesFragment = XNTradeRulesFragment.newInstance(mMarkets[position].id,searchKeyword)
                return xnTradeRulesFragment
            }

            override fun getCount(): Int {
                return tabNames.size
            }
        }
        // setupWithViewPager recreates the tabs from the adapter, so the custom tab views must be
        // set again after every rebuild.
        tabLayout.setupWithViewPager(vp2)
        tabNames.forEachIndexed { index, marketName ->
            tabLayout.getTabAt(index)!!.customView = OTCCoinTabView(this).apply {
                setText(marketName)
            }
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // Each NBS begin call runs before super and each end call after it, so the timing covers
        // the framework's own handling.
        NBSAppInstrumentation.activityRestartBeginIns( this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns( this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

}
