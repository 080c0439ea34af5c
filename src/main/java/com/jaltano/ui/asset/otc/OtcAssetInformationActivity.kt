/*
 * Shows one OTC asset record on its own detail screen, parsed from the "asset_detail_json" intent
 * extra. onCreate stores the parsed record in detail and finishes the screen when parsing yields
 * nothing, so initViews runs only with a record present. initViews reuses the list row's type,
 * sign and colour rules. It then picks a flow description from category, which is a separate field
 * from categoryGroupId. The lifecycle overrides only wrap the super calls with the performance
 * agent's hooks.
 */
package com.jaltano.ui.asset.otc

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
import com.jaltano.model.OtcAssetDetail
import com.jaltano.util.pickTrendColor
import com.jaltano.util.themedIcon
import java.text.SimpleDateFormat
import one.big.R

class OtcAssetInformationActivity : BaseActivity() {
    /**
     * Non-null whenever initViews runs, because onCreate returns early otherwise; the !! uses
     * below rely on that.
     */
    private var detail: OtcAssetDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_information)
        try {
            // A thrown exception is swallowed and leaves detail null, which the check below turns
            // into finish().
            detail = NBSGsonInstrumentation.fromJson(
                Gson(),
                intent.getStringExtra("asset_detail_json"),
                OtcAssetDetail::class.java
            )
        } catch (e: Exception) {
        }

        if (null == detail) {
            finish()
            // The create-end hook runs on this exit too, so the trace opened at the top is closed.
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
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        when (detail!!.categoryGroupId) {
            1 -> findViewById<TextView>(ViewIds.tvType).setText(getString(R.string.otc_transfer))
            3 -> findViewById<TextView>(ViewIds.tvType).setText(getString(R.string.asset_detail_buy_order))
            4 -> findViewById<TextView>(ViewIds.tvType).setText(getString(R.string.asset_detail_sell_order))
            // 255 and the else branch set the same text, so any unlisted group reads as other.
            255 -> findViewById<TextView>(ViewIds.tvType)
                .setText(getString(R.string.account_customer_service_other))
            else -> findViewById<TextView>(ViewIds.tvType)
                .setText(getString(R.string.account_customer_service_other))
        }
        findViewById<TextView>(ViewIds.tvTime).setText(dateFormat.format(detail?.time))
        // deltaBalance must be non-null here or the !! throws. The sign is read from the text, so
        // "-10" is kept as is and "10" becomes "+10".
        if (detail?.deltaBalance!!.contains("-")) {
            findViewById<TextView>(ViewIds.tvMoney).setText(detail?.deltaBalance)

            // Category group 1 is orange for both signs; other groups get pickTrendColor(false)
            // when negative and pickTrendColor(true) otherwise.
            if (detail!!.categoryGroupId == 1) {
                findViewById<TextView>(ViewIds.tvType).setTextColor(
                    resources.getColor(R.color.orange_FF9820)
                )
            } else {
                findViewById<TextView>(ViewIds.tvType).setTextColor(pickTrendColor(false))
            }
        } else {
            findViewById<TextView>(ViewIds.tvMoney).setText("+" + detail?.deltaBalance)

            if (detail!!.categoryGroupId == 1) {
                findViewById<TextView>(ViewIds.tvType).setTextColor(
                    resources.getColor(R.color.orange_FF9820)
                )
            } else {
                findViewById<TextView>(ViewIds.tvType).setTextColor(pickTrendColor(true))
            }
        }
        // The flow line is chosen by category, not categoryGroupId. Categories 1, 2, 5 and 6 each
        // use one fixed string, 3 and 4 show the payment method, and 7 to 12 join two account
        // names with an arrow.
        if (detail!!.category == 1) {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.asset_detail_fund_otc))
        } else if (detail!!.category == 2) {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.asset_detail_otc_fund))
        } else if (detail!!.category == 3 || detail!!.category == 4) {
            // Trade orders show the payment method and its account
            when (detail!!.extra.paymentMethod) {
                // A paymentMethod outside 1 to 3 sets no flow text at all. Each known method name
                // is joined to the payment account with one space.
                1 -> findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.otc_trade_pay_bank) + " " + detail!!.extra.paymentAccount)
                2 -> findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.otc_trade_pay_alipay) + " " + detail!!.extra.paymentAccount)
                3 -> findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.otc_trade_pay_wechat) + " " + detail!!.extra.paymentAccount)
            }
        } else if (detail!!.category == 5) {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.asset_detail_xn_otc))
        } else if (detail!!.category == 6) {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.asset_detail_otc_xn))
        } else if (detail!!.category == 7) {
            // The names on either side of the arrow swap between 7 and 8, and likewise between 9
            // and 10 and between 11 and 12.
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.str_margin_account) + "→" + getString(R.string.otc_account_str))
        }else if (detail!!.category == 8) {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.otc_account_str) + "→" +  getString(R.string.str_margin_account))
        }else if (detail!!.category == 9) {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.coffer_account_str) + "→" + getString(R.string.otc_account_str))
        }else if (detail!!.category == 10) {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.otc_account_str) + "→" +  getString(R.string.coffer_account_str))
        }else if (detail!!.category == 11) {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.str_contract_account) + "→" + getString(R.string.otc_account_str))
        }else if (detail!!.category == 12) {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.otc_account_str) + "→" +  getString(R.string.str_contract_account))
        }else if (detail!!.category == 255) {
            // 255 gives the same generic text as any unlisted category.
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.account_customer_service_other))
        }else {
            findViewById<TextView>(ViewIds.tvFlow).setText(getString(R.string.account_customer_service_other))

        }
    }

    private fun initListeners() {
        // The back arrow only finishes the activity; no result is set.
        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener { finish() }
    }

    /**
     * Every key goes straight to the base class, so key handling is unchanged.
     */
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
        // Resume follows the same pattern, with the begin hook before super and the end hook after
        // it.
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        // Start is reported to the state monitor before super, and the end hook runs after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Stop is reported before super, with no end hook after it.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

}
