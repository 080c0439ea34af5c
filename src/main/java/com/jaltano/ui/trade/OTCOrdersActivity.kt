/*
 * Shows the user's orders in three tabs: in progress, finished and cancelled. Each page is an
 * OTCOrdersFragment built for one order status. The tabs list pairs each title string with its
 * status, and both the pager adapter and the tab strip read from it, so its order sets the page
 * order and titles. The close button finishes the activity, and the remaining overrides add
 * monitoring hooks around the lifecycle calls.
 */
package com.jaltano.ui.trade

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.otc.Constants
import com.jaltano.util.AppUtils
import one.big.R

class OTCOrdersActivity : BaseActivity() {
    /**
     * This is filled in onCreate before the adapter is set, because getCount, getItem and
     * getPageTitle all index into it.
     */
    private lateinit var tabs: List<Pair<String, Constants.OrderStatus>>

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_orders)

        tabs = listOf(
                Pair(getString(R.string.otc_trade_underway), Constants.OrderStatus.ORDER_PROCESS),
                Pair(getString(R.string.otc_trade_finish), Constants.OrderStatus.ORDER_DONE),
                Pair(getString(R.string.otc_trade_cancel), Constants.OrderStatus.ORDER_CANCEL)
        )

        findViewById<ImageView>(R.id.close).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        findViewById<View>(R.id.close).setOnClickListener(this::closeOnClick)
        // This uses the single-argument adapter constructor, so it keeps the default fragment
        // lifecycle behavior rather than passing a flag.
        findViewById<ViewPager>(R.id.viewpager).adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getCount(): Int {
                return tabs.size
            }

            override fun getItem(pos: Int): Fragment {
                return OTCOrdersFragment.newInstance(tabs[pos].second)
            }

            override fun getPageTitle(pos: Int): CharSequence? {
                return tabs[pos].first
            }
        }

        // setupWithViewPager takes each tab's label from getPageTitle, so no custom tab views are
        // needed here.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewpager))
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun closeOnClick(view: View) {
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The begin and end hooks bracket super so the monitoring agent can time the restart. onStop,
     * by contrast, only reports the stop before calling super.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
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
}
