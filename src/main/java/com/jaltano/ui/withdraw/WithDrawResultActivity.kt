/*
 * Shows an amount, an asset symbol, an address and a time, all taken from intent extras, with the
 * time formatted twice using a pattern from string resources. One button opens
 * RechargeHistoryActivity for the same asset, and the other closes this screen. Each lifecycle
 * callback wraps super with the networkbench agent's begin and end calls, so the agent can time
 * the activity.
 */
package com.jaltano.ui.withdraw

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.activity.RechargeHistoryActivity
import com.jaltano.app.AppTheme
import com.jaltano.util.getStringExtraOrEmpty
import one.big.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WithDrawResultActivity : BaseActivity() {
    private var assetUuid: String=""
    private var symbol: String=""
    private var amount: String=""
    private var address: String=""
    private lateinit var sdfFormat: SimpleDateFormat
    private lateinit var time: Date

    /**
     * Tracing starts before super.onCreate, and activityCreateEndIns closes it on every way out,
     * including the throw below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_result)
        sdfFormat =
            SimpleDateFormat(getString(R.string.str_recharge_history_time_format), Locale.getDefault())
        address = intent.getStringExtraOrEmpty("address")
        amount = intent.getStringExtraOrEmpty("amount")
        symbol = intent.getStringExtraOrEmpty("symbol")
        // The time extra is required: when it is absent, the exception is thrown after the end
        // call, and a value that is not a Date fails the cast on the next line.
        val serializableExtra = intent.getSerializableExtra("time")
        if (serializableExtra == null) {
            val e = NullPointerException("null cannot be cast to non-null type java.util.Date")
            NBSAppInstrumentation.activityCreateEndIns()
            throw e
        }
        time = serializableExtra as Date
        assetUuid = intent.getStringExtraOrEmpty("uuid")
        findViewById<TextView>(ViewIds.amountText).text = amount
        findViewById<TextView>(ViewIds.symbolText).text = symbol
        findViewById<TextView>(ViewIds.addressText).text = address
        findViewById<TextView>(ViewIds.firstTimeText).text = sdfFormat.format(time)
        findViewById<TextView>(ViewIds.secondTimeText).text = sdfFormat.format(time)
        // Only the light theme swaps the two time icons; otherwise the layout's own images stay.
        if (AppTheme.manager.isLightTheme) {
            findViewById<ImageView>(ViewIds.firstTimeIcon).setImageDrawable(getDrawable(R.drawable.ic_merchants_kyc_purple))
            findViewById<ImageView>(ViewIds.secondTimeIcon).setImageDrawable(getDrawable(R.drawable.ic_merchants_kyc_purple))
        }
        findViewById<DittoTextView>(ViewIds.historyButton).setOnClickListener { it: View ->
            openRechargeHistory(
                it
            )
        }
        findViewById<TextView>(ViewIds.doneButton).setOnClickListener { it: View ->
            finishActivity(
                it
            )
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Passes init_status 1 and the asset's uuid and symbol; the history screen opens on top, so
     * this screen stays behind it in the back stack.
     */
    private fun openRechargeHistory(view: View) {
        startActivity(
            Intent(this@WithDrawResultActivity, RechargeHistoryActivity::class.java).putExtra("init_status", 1).putExtra("asset_uuid", assetUuid).putExtra("asset_name",symbol)
        )
    }

    private fun finishActivity(view: View) {
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The begin call comes before super and the end call after it, so the measured span covers the
     * base class work; onStart and onStop report to NBSApplicationStateMonitor instead.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }
}
