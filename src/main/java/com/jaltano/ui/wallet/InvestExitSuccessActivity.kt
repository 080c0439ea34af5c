/*
 * Confirmation screen that appears after leaving an investment. The back arrow finishes it, and
 * the investment-record link opens InvestmentRecordActivity on top without finishing this screen,
 * so it stays in the back stack. The remaining lifecycle overrides wrap each super call with
 * tracing hooks.
 */
package com.jaltano.ui.wallet

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity

import one.big.R

/**
 * 退出成功
 */
class InvestExitSuccessActivity : BaseActivity() {

    /**
     * Tracing starts before super.onCreate and ends after the click listeners are set. Both
     * listeners need the layout, so setContentView comes first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit_invert_success)
        findViewById<ImageView>(ViewIds.back_iv).setOnClickListener { finish() }
        findViewById<TextView>(ViewIds.investment_record_tv).setOnClickListener { onMyInvestClick(this@InvestExitSuccessActivity, it) }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Starts InvestmentRecordActivity with no extras; this screen keeps running beneath it.
     */
    private fun onMyInvestClick(activity: InvestExitSuccessActivity, it: View?) {
        val intent = Intent(activity, InvestmentRecordActivity::class.java)
        startActivity(intent)
    }

    /**
     * Adds nothing; key handling stays with the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only wraps super.onRestart with the tracing begin and end hooks, as onResume, onStart and
     * onStop do for theirs.
     */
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
