/*
 * Shows transfer history as one page per account, with one tab per asset, for the list and page
 * index passed by TransferAccountActivity. onCreate reads both extras and installs a
 * TransferHistoryPagerAdapter. It then links the TabLayout to the pager and gives each tab a
 * custom view with the account name. The passed page is selected last. Back finishes the screen.
 */
package com.jaltano.ui.transfer

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.otc.IOTCAccount
import com.jaltano.ui.OTCCoinTabView
import one.big.R

class TransferHistoryActivity : BaseActivity() {

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_history)
        // The list must be put under "account_list" by the caller; the unchecked cast does not
        // check the element type, so a wrong element type only fails when an item is read.
        val list = intent.getSerializableExtra("account_list") as List<IOTCAccount>
        // Defaults to the first page when no index is passed.
        val index = intent.getIntExtra("index", 0)

        findViewById<ImageView>(ViewIds.back).setOnClickListener { onBackClicked(it) }
        findViewById<ViewPager>(ViewIds.viewPager).apply {
            adapter = com.jaltano.ui.transfer.TransferHistoryPagerAdapter(list, supportFragmentManager)
        }
        findViewById<TabLayout>(ViewIds.tabLayout)
            .setupWithViewPager(findViewById(ViewIds.viewPager))
        // The tabs exist here because setupWithViewPager built one per adapter item after the
        // adapter was set.
        list.forEachIndexed { i, account ->
            val tab = findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(i)!!
            tab.customView = OTCCoinTabView(this).apply {
                setText(account.name)
            }
        }
        // Selected last, once the pages and tabs exist.
        findViewById<ViewPager>(ViewIds.viewPager).currentItem = index
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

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
