/*
 * Shows one Mixin asset record on its own detail screen, read from a JSON string in the
 * "asset_detail_json" intent extra. onCreate parses the string into detail and closes the screen
 * if that fails; otherwise it wires the back button and fills the views once. initViews applies
 * the same direction and state mappings as the list row, but also colours the amount and adds a
 * flow line. The lifecycle overrides wrap their super calls with the performance agent's hooks.
 */
package com.jaltano.ui.asset.mixin

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.model.MixinAssetDetail
import com.jaltano.util.pickTrendColor
import com.jaltano.util.themedIcon
import java.text.SimpleDateFormat
import one.big.R

class MixinAssetInformationActivity : BaseActivity() {
    /**
     * Set only in onCreate; it stays null when the extra is missing or cannot be parsed.
     */
    private var detail: MixinAssetDetail.MixinAssetItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, so the traced span also covers the base class's
        // work.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_mixin_information)
        // The empty catch means a parse exception simply leaves detail null, so malformed JSON
        // takes the same exit as a missing record.
        try {
            detail = NBSGsonInstrumentation.fromJson(
                Gson(),
                intent.getStringExtra("asset_detail_json"),
                MixinAssetDetail.MixinAssetItem::class.java
            )
        } catch (e: Exception) {
        }

        // The create-end hook is still called before the early return, so the create trace is
        // closed on both exits.
        if (null == detail) {
            finish()
            NBSAppInstrumentation.activityCreateEndIns()

            return
        }
        initListeners()

        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        val imageView = findViewById<ImageView>(ViewIds.ivBack)
        imageView.setImageDrawable(themedIcon(R.drawable.ic_back_arrow_left_white))
        // The formatter is built on every call with the default locale.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        findViewById<TextView>(ViewIds.tvTime).setText(dateFormat.format(detail?.createdAt))
        // Unlike the list row, the amount text is also coloured to match the type label, and
        // tvFlow gets a direction-specific line.
        if (detail?.direction == "IN") {
            findViewById<TextView>(ViewIds.tvType).setText(getString(R.string.asset_detail_out))
            findViewById<TextView>(ViewIds.tvType).setTextColor(pickTrendColor(false))
            findViewById<TextView>(ViewIds.tvMoney).setTextColor(pickTrendColor(false))
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.asset_detail_mixin_fund))
            findViewById<TextView>(ViewIds.tvMoney).setText("-" + detail?.amount)
        } else if (detail?.direction == "OUT") {
            findViewById<TextView>(ViewIds.tvType).setText(getString(R.string.asset_detail_in))
            findViewById<TextView>(ViewIds.tvType).setTextColor(pickTrendColor(true))
            findViewById<TextView>(ViewIds.tvMoney).setTextColor(pickTrendColor(true))
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.asset_detail_fund_mixin))
            findViewById<TextView>(ViewIds.tvMoney).setText("+" + detail?.amount)
        } else {
            // For any other direction, tvMoney and the type colour are not touched here, so they
            // keep whatever the layout gives them.
            findViewById<TextView>(ViewIds.tvType)
                .setText(getString(R.string.account_customer_service_other))
            findViewById<TextView>(ViewIds.tvFlow)
                .setText(getString(R.string.account_customer_service_other))
        }
        // State is shown with a separate ImageView background rather than a left drawable. Unknown
        // or null states fall to the fail icon.
        when (detail?.state) {
            "PENDING" -> {
                findViewById<TextView>(ViewIds.tvStatus).setText(getString(R.string.asset_detail_mixin_pending))
                findViewById<ImageView>(ViewIds.ivStatus).setBackgroundResource(R.drawable.ic_mixin_pending)
            }
            "CREATED" -> {
                findViewById<TextView>(ViewIds.tvStatus).setText(getString(R.string.asset_detail_transfer_created))
                findViewById<ImageView>(ViewIds.ivStatus).setBackgroundResource(R.drawable.ic_mixin_pending)
            }
            "CONFIRMED" -> {
                findViewById<TextView>(ViewIds.tvStatus).setText(getString(R.string.otc_exchange_transfer_success))
                findViewById<ImageView>(ViewIds.ivStatus).setBackgroundResource(R.drawable.ic_mixin_success)
            }
            "FAILED" -> {
                findViewById<TextView>(ViewIds.tvStatus).setText(getString(R.string.asset_detail_transfer_fail))
                findViewById<ImageView>(ViewIds.ivStatus).setBackgroundResource(R.drawable.ic_mixin_fail)
            }
            else -> {
                findViewById<TextView>(ViewIds.tvStatus)
                    .setText(getString(R.string.account_customer_service_other))
                findViewById<ImageView>(ViewIds.ivStatus).setBackgroundResource(R.drawable.ic_mixin_fail)
            }
        }

    }

    private fun initListeners() {
        // The back arrow only finishes the activity; no result is set for the caller.
        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener { finish() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The begin hook runs before super and the end hook after it, so the agent times the base
        // class's restart.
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
        // Start is reported to the state monitor before super, and the start-end hook runs after
        // it.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Only the stop is reported here; no end hook follows super.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

}
