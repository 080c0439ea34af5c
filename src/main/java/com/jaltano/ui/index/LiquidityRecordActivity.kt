/*
 * Hosts two top tabs that show record fragments: "mine" shows fragment 0, and "history" shows
 * fragments 1 to 3, picked by a 7-day, 1-month or 3-month sub-tab. Two pickers drive the history
 * query. The liquidity dialog sets liquidityName and liquidityId, and the date popup sets
 * startTime and endTime. Each picker then asks only the fragment at selectedIndex to reload. Tab
 * switches all go through onClick, which keeps selectedIndex, the tab selection state and the
 * indicators in step, and then calls showFragment to hide every fragment and show the chosen one.
 */
package com.jaltano.ui.index

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id.BACK
import one.big.R.id.DETAIL_FILTER
import one.big.R.id.DETAIL_INDICATOR
import one.big.R.id.MY_INDICATOR
import one.big.R.id.TAB_3MONTH
import one.big.R.id.TAB_7DAYS
import one.big.R.id.TAB_FILTER
import one.big.R.id.TAB_GROUP
import one.big.R.id.TAB_HISTORY
import one.big.R.id.TAB_MINE
import one.big.R.id.TAB_MONTH
import one.big.R.id.TAB_SPLIT
import com.jaltano.activity.BaseActivity
import com.jaltano.model.YieldProduct
import com.jaltano.ui.DateFilterPopup
import com.jaltano.util.dateFormatDot
import com.jaltano.util.hide
import com.jaltano.util.makeInvisible
import com.jaltano.util.minusDays
import com.jaltano.util.show
import com.jaltano.view.DrawableTextView
import one.big.R
import org.jetbrains.anko.textResource
import org.threeten.bp.Instant
import java.util.Calendar
import java.util.Date

/**
 * Every click in the screen goes through the single onClick. It matches the clicked view against
 * each view looked up by id.
 */
class LiquidityRecordActivity : BaseActivity(), View.OnClickListener {


    /**
     * The list index equals selectedIndex. Fragments are first looked up by the same tag that
     * showFragment adds them under. So after the activity is recreated, fragments restored by the
     * manager are reused rather than added a second time.
     */
    private val fragments by lazy {
        listOf(
                supportFragmentManager.findFragmentByTag("liquidity_record_0") as? LiquidityRecordFragment ?: LiquidityRecordFragment.newInstance(0),
                supportFragmentManager.findFragmentByTag("liquidity_record_1") as? LiquidityRecordFragment ?: LiquidityRecordFragment.newInstance(1),
                supportFragmentManager.findFragmentByTag("liquidity_record_2") as? LiquidityRecordFragment ?: LiquidityRecordFragment.newInstance(2),
                supportFragmentManager.findFragmentByTag("liquidity_record_3") as? LiquidityRecordFragment ?: LiquidityRecordFragment.newInstance(3)
        )
    }

    /**
     * The order matches preset indices 0 to 2 from the date popup, so tabTitles[it.third] labels
     * TAB_SPLIT with the chosen preset.
     */
    private val tabTitles by lazy {
        listOf(getString(R.string.liquidity_7days), getString(R.string.liquidity_1month), getString(R.string.liquidity_3months))
    }

    /**
     * The order matches fragments 1 to 3: a view's position in this list plus one gives its
     * fragment index.
     */
    private val tabViews by lazy {
        listOf(findViewById<DittoTextView>(TAB_7DAYS), findViewById<DittoTextView>(TAB_MONTH), findViewById<DittoTextView>(TAB_3MONTH))
    }

    /**
     * This stays -1 until the first tab click in initViews. The picker callbacks index fragments
     * with it, so they must not run before a tab has been chosen.
     */
    var selectedIndex = -1
        private set

    /**
     * An empty name stands for all liquidities and shows the "all" label.
     */
    private var liquidityName = ""
    /**
     * Other classes can read these. Only this activity writes startTime and endTime, through
     * setDateRange.
     */
    var liquidityId = ""
    var startTime = ""
        private set
    var endTime = ""
        private set

    private val splitPicker by lazy {
        // The callback receives a triple of start date, end date and preset index.
        DateFilterPopup(this) {
            setDateRange(it.first, it.second)
            // 0..2 are the preset ranges; anything else is a custom range
            if (it.third !in 0..2) {
                findViewById<DrawableTextView>(TAB_SPLIT).text = "${dateFormatDot.format(it.first)} - ${dateFormatDot.format(it.second)}"
            } else {
                findViewById<DrawableTextView>(TAB_SPLIT).text = tabTitles[it.third]
            }

            // Only the visible fragment is asked to reload with the new range.
            fragments[selectedIndex].loadData()
        }
    }

    private val filterPresenter by lazy {
        // The callback receives a pair of display name and id.
        LiquiditySelectorDialog(this) {
            // Choosing the same name again returns early, with no state change and no reload.
            if (liquidityName == it.first) return@LiquiditySelectorDialog
            liquidityName = it.first
            liquidityId = it.second

            findViewById<DrawableTextView>(TAB_FILTER).text = liquidityName
            // An empty name replaces the label just set with the "all" resource.
            if (liquidityName.isEmpty()) findViewById<DrawableTextView>(TAB_FILTER).textResource = R.string.liquidity_all

            fragments[selectedIndex].loadData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liquidity_record)
        // The default window covers 90 calendar days: today and the 89 days before it.
        // setDateRange then widens both ends to whole days. This runs before initViews, so the
        // range is set before the first tab click shows a fragment.
        val endDate = Date()
        val startDate = endDate.minusDays(89)
        setDateRange(startDate, endDate)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        findViewById<ImageView>(BACK).setOnClickListener(this)
        findViewById<DittoTextView>(TAB_MINE).setOnClickListener(this)
        findViewById<DittoTextView>(TAB_HISTORY).setOnClickListener(this)
        findViewById<DrawableTextView>(TAB_FILTER).setOnClickListener(this)
        findViewById<DrawableTextView>(TAB_SPLIT).setOnClickListener(this)

        findViewById<DittoTextView>(TAB_7DAYS).setOnClickListener(this)
        findViewById<DittoTextView>(TAB_MONTH).setOnClickListener(this)
        findViewById<DittoTextView>(TAB_3MONTH).setOnClickListener(this)

        (intent.getSerializableExtra("liquidity") as? YieldProduct)?.let {
            liquidityName = it.getDisplayName()
            liquidityId = it.marketUuid
            findViewById<DrawableTextView>(TAB_FILTER).text = liquidityName
        }

        // callOnClick sends the opening tab through onClick, so the selection, the indicators and
        // selectedIndex are set exactly as for a tap.
        if (intent.getBooleanExtra("goToHistory", false)) {
            findViewById<DittoTextView>(TAB_HISTORY).callOnClick()
        } else {
            findViewById<DittoTextView>(TAB_MINE).callOnClick()
        }
    }

    override fun onClick(v: View) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        when (v) {
            findViewById<ImageView>(BACK) -> {
                finish()
            }
            findViewById<DittoTextView>(TAB_MINE) -> {
                findViewById<DittoTextView>(TAB_MINE).isSelected = true
                findViewById<DittoTextView>(TAB_HISTORY).isSelected = false
                findViewById<View>(MY_INDICATOR).show()
                findViewById<View>(DETAIL_INDICATOR).makeInvisible()
                findViewById<LinearLayout>(DETAIL_FILTER).hide()
                // Tapping the current tab again only redraws the header state and does not touch
                // the fragments.
                if (selectedIndex == 0) {
                    NBSActionInstrumentation.onClickEventExit()
                    return
                }
                selectedIndex = 0
                showFragment(selectedIndex)
            }
            findViewById<DittoTextView>(TAB_HISTORY) -> {
                findViewById<DittoTextView>(TAB_MINE).isSelected = false
                findViewById<DittoTextView>(TAB_HISTORY).isSelected = true
                findViewById<View>(MY_INDICATOR).makeInvisible()
                findViewById<View>(DETAIL_INDICATOR).show()
                findViewById<LinearLayout>(DETAIL_FILTER).show()
                // Any index above 0 means a history fragment is already showing, so nothing needs
                // to change.
                if (selectedIndex > 0) {
                    NBSActionInstrumentation.onClickEventExit()
                    return
                }

                // This restores the last chosen sub-tab. The first time no sub-tab is selected, so
                // a click on the 7-day tab is simulated, which sets index 1.
                val selectedTab = tabViews.filter { it.isSelected }

                if (selectedTab.isNotEmpty()) {
                    // For example, with TAB_MONTH selected, indexOfFirst gives 1, so fragment 2 is
                    // shown.
                    selectedIndex = tabViews.indexOfFirst { it.isSelected } + 1
                    showFragment(selectedIndex)
                } else
                    findViewById<DittoTextView>(TAB_7DAYS).callOnClick()

            }
            findViewById<DittoTextView>(TAB_7DAYS) -> {
                // Only the clicked sub-tab stays selected, and the history branch relies on that
                // to work out the index.
                tabViews.forEach { it.isSelected = it == v }
                if (selectedIndex == 1) {
                    NBSActionInstrumentation.onClickEventExit()
                    return
                }
                selectedIndex = 1

                showFragment(selectedIndex)
            }
            findViewById<DittoTextView>(TAB_MONTH) -> {
                tabViews.forEach { it.isSelected = it == v }
                if (selectedIndex == 2) {
                    NBSActionInstrumentation.onClickEventExit()
                    return
                }
                selectedIndex = 2

                showFragment(selectedIndex)
            }
            findViewById<DittoTextView>(TAB_3MONTH) -> {
                tabViews.forEach { it.isSelected = it == v }
                if (selectedIndex == 3) {
                    NBSActionInstrumentation.onClickEventExit()
                    return
                }
                selectedIndex = 3

                showFragment(selectedIndex)
            }
            findViewById<DrawableTextView>(TAB_FILTER) -> {
                // The current name is passed so the dialog can start from the active selection.
                filterPresenter.showFor(liquidityName)
            }
            findViewById<DrawableTextView>(TAB_SPLIT) -> {
                // The popup is anchored below the tab group view.
                splitPicker.showBelow(findViewById<View>(TAB_GROUP))
            }
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    // Start at the beginning of the first day, end at the last second of the last day
    private fun setDateRange(start: Date, end: Date) {
        // The start is local midnight of the start day and the end is 23:59:59 of the end day.
        // Both are turned into ISO-8601 UTC strings by Instant.toString. So in a zone ahead of
        // UTC, the start string falls on the previous UTC date.
        val calendar = Calendar.getInstance()
        calendar.time = start
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        startTime = Instant.ofEpochMilli(calendar.timeInMillis).toString()
        calendar.run {
            // The calendar is cleared and given the end date before its time fields are
            // overwritten, so no field carries over from the start computation.
            clear()
            time = end
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 0)
        }
        endTime = Instant.ofEpochMilli(calendar.timeInMillis).toString()
    }

    private fun showFragment(index: Int) {
        // Every fragment is hidden first, so exactly one is visible after the commit.
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEach {
            transaction.hide(it)
        }
        // A fragment that is not yet added is added under the tag the fragments list looks up.
        // This keeps lookup and creation consistent across recreation.
        if (!fragments[index].isAdded) {
            transaction.add(R.id.liq_container, fragments[index], "liquidity_record_$index")
        }
        transaction.show(fragments[index])
        transaction.commit()
    }

    /**
     * This only delegates to the default key handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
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
