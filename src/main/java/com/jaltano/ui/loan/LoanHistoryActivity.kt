/*
 * Shows a two-page loan history screen: a ViewPager holds an order-list page and a repayment page,
 * both built for the market_uuid taken from the launching Intent. Two tab frames switch pages by
 * setting the pager's current item. A page-change listener then restyles the tab titles and
 * indicators, so they follow the shown page whether it was reached by tap or swipe. An isPayback
 * extra opens the repayment page at start, and the lifecycle overrides wrap their superclass calls
 * with NBS tracing hooks.
 */
package com.jaltano.ui.loan

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.fragment.AbsFragment
import one.big.R.id as ViewIds
import com.jaltano.util.AppUtils
import com.jaltano.util.getStringExtraOrEmpty

import one.big.R

class LoanHistoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_history)

        // The back icon is tinted through AppUtils.themedIcon for the current theme; tapping it
        // only finishes the activity.
        findViewById<ImageView>(ViewIds.backIv).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))

        findViewById<ImageView>(ViewIds.backIv).setOnClickListener {
            onBackClicked(it)
        }

        // Both extras feed the pager: the uuid is handed to both fragments, and isPayback, which
        // defaults to false, picks the opening page.
        val marketUuid = getIntent().getStringExtraOrEmpty("market_uuid")
        val isPayBack = getIntent().getBooleanExtra("isPayback", false)

        findViewById<FrameLayout>(ViewIds.borrowTabLayout).setOnClickListener { showOrderTab(it) }
        findViewById<FrameLayout>(ViewIds.paybackTabLayout).setOnClickListener { showRepaymentTab(it) }
        findViewById<ViewPager>(ViewIds.loanViewPager).run {
            adapter = LoanPagerAdapter(marketUuid, supportFragmentManager)
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                // Position 0 is the order tab and position 1 the repayment tab, matching the order
                // of the adapter's fragments list. For example, at position 1 the borrow title
                // turns gray and its indicator goes GONE, while the payback title gets
                // b1_text_white_or_black and its indicator becomes VISIBLE.
                override fun onPageSelected(position: Int) {
                    NBSActionInstrumentation.onPageSelectedEnter(position, this)
                    this@LoanHistoryActivity.findViewById<TextView>(ViewIds.borrowTitleTv).setTextColor(
                        if (position == 0) AppUtils.resolveThemeColor(this@LoanHistoryActivity, R.attr.b1_text_white_or_black)
                        else AppUtils.resolveThemeColor(this@LoanHistoryActivity, R.attr.b1_text_light_dark_gray)
                    )
                    this@LoanHistoryActivity.findViewById<View>(ViewIds.borrowIndicator).visibility = if (position == 0) View.VISIBLE else View.GONE
                    this@LoanHistoryActivity.findViewById<TextView>(ViewIds.paybackTitleTv).setTextColor(
                        if (position == 1) AppUtils.resolveThemeColor(
                            this@LoanHistoryActivity,
                            R.attr.b1_text_white_or_black
                        )
                        else AppUtils.resolveThemeColor(this@LoanHistoryActivity, R.attr.b1_text_light_dark_gray)
                    )
                    this@LoanHistoryActivity.findViewById<View>(ViewIds.paybackIndicator).visibility = if (position == 1) View.VISIBLE else View.GONE
                    NBSActionInstrumentation.onPageSelectedExit()
                }
            })
        }
        // The click goes through showRepaymentTab, so the listener added above restyles the tabs;
        // it has to come after addOnPageChangeListener for that to happen.
        if (isPayBack){
            findViewById<FrameLayout>(ViewIds.paybackTabLayout).performClick()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun showOrderTab(view: View) {
        findViewById<ViewPager>(ViewIds.loanViewPager).currentItem = 0
    }

    private fun showRepaymentTab(view: View) {
        findViewById<ViewPager>(ViewIds.loanViewPager).currentItem = 1
    }

    /**
     * Only delegates, so all key handling stays with the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    // behavior 1: only the currently shown fragment is resumed
    class LoanPagerAdapter(private val marketUuid: String, fm: FragmentManager) : FragmentStatePagerAdapter(fm, 1) {
        /**
         * Both fragments are created once with the adapter, and getItem returns these same
         * instances, so their order here decides which index each tab selects.
         */
        private val fragments = listOf<AbsFragment>(LoanOrderListFragment.newInstance(marketUuid), LoanRepaymentFragment.newInstance(marketUuid))

        override fun getItem(position: Int) = fragments[position]

        /**
         * Same lookup as getItem; any index outside 0..1 throws IndexOutOfBoundsException.
         */
        fun getFragment(i: Int): AbsFragment {
            return fragments.get(i)
        }

        override fun getCount(): Int {
            return fragments.size
        }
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

    /**
     * Reports the start to the NBS state monitor before the superclass call, then closes the trace
     * after it.
     */
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()

        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Reports the stop to the NBS state monitor before handing off to the superclass.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
