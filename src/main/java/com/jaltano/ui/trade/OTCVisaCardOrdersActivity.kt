/*
 * Shows a two-tab screen of card trade orders, where a view pager backed by a fragment state
 * adapter displays a buy list at index 0 and a sell list at index 1. The tab layout mirrors the
 * pager. Both fragments are built once, when the activity object is constructed, and the adapter
 * returns those same instances on every request. The lifecycle overrides wrap each superclass call
 * with begin and end instrumentation hooks.
 */
package com.jaltano.ui.trade

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.ui.OrderListTabView
import com.jaltano.util.AppUtils
import kotlinx.android.synthetic.main.activity_visa_card_orders.*
import one.big.R

class OTCVisaCardOrdersActivity : BaseActivity() {

    /**
     * Created together with the activity. getItem returns this same object for position 0, which
     * is the tab labelled with the buy string.
     */
    private val buyOrdersFragment = OTCVisaCardTradeOrdersFragment.createInstance(true)
    private val sellOrdersFragment = OTCVisaCardTradeOrdersFragment.createInstance(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visa_card_orders)

        ivHeadLeftImg.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        ivHeadLeftImg.setOnClickListener { finish() }
        viewPager.adapter = OrdersPagerAdapter()
        // This must run after the adapter is set, because the tabs are created from the adapter's
        // count. That count makes getTabAt(0) and getTabAt(1) exist, so the !! below holds only
        // while getCount stays 2 and the label array has two entries.
        tabLayout.setupWithViewPager(viewPager)
        intArrayOf(R.string.otc_trade_buy, R.string.otc_trade_sell).forEachIndexed { index, res ->
            tabLayout.getTabAt(index)!!.customView = OrderListTabView(this).apply {
                setText(res)
            }
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    private inner class OrdersPagerAdapter : FragmentStatePagerAdapter(supportFragmentManager) {

        /**
         * Every position other than 0 gets the sell fragment, so with a count of 2, position 1
         * maps to it.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> buyOrdersFragment
                else -> sellOrdersFragment
            }
        }

        /**
         * This must match the two tab labels set in onCreate. If it drops below 2, getTabAt
         * returns null for the missing index and the !! throws.
         */
        override fun getCount(): Int {
            return 2
        }
    }
}
