/*
 * Shows a completed sell for the asset named in the "asset_name" extra, with its icon, title and
 * amount, and a close button that ends the activity. All values come from intent extras in
 * onCreate, and nothing is loaded or refreshed afterwards. The lifecycle overrides only add
 * instrumentation calls around the base class calls.
 */
package com.jaltano.ui.trade

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.model.OTCMarkets
import com.jaltano.util.ImageLoader
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.dpToPxFloat
import java.math.BigDecimal
import one.big.R

class ONETradeSellDoneActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_trade_sell_done)
        // Looked up in the market list only for its icon and used as the argument of the title
        // string.
        val assetName = intent.getStringExtra("asset_name")
        val amount = intent.getStringExtraOrEmpty("amount")
        // The unchecked cast throws if the "otcMarkets" extra is missing.
        val otcMarkets = intent.getSerializableExtra("otcMarkets") as List<OTCMarkets>
        findViewById<ImageView>(ViewIds.coinIconIv)
            .also {
                ImageLoader.loadPlaceholderImage(this,
                    it,
                    otcMarkets.find { m -> m.token == assetName }?.icon)
            }
        findViewById<TextView>(ViewIds.sellTitleTv)
            .also {
                it.text = getString(R.string.str_one_trade_order_sell_success_coin, assetName)
            }
        findViewById<TextView>(ViewIds.sellAmountTv)
            .also {
                // "0.2500" is shown as "0.25"; a value that BigDecimal cannot parse throws
                // NumberFormatException during onCreate.
                it.text = BigDecimal(amount).stripTrailingZeros().toPlainString()
            }
        findViewById<TextView>(ViewIds.closeBtn)
            .also {
                // Builds the close button's filled background in code, with a fixed color and
                // corners of 3 dp converted to pixels by dpToPxFloat.
                val myGrad = GradientDrawable()
                myGrad.setColor(
                    ColorStateList.valueOf(
                        Color.parseColor(
                            "#5F99DA"
                        )
                    )
                )
                myGrad.setCornerRadius(dpToPxFloat(3))
                it.background = myGrad
                it.setOnClickListener { closeOnClick() }
            }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun closeOnClick() {
        finish()
    }

    /**
     * Passes every key event to the base class unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Instrumentation calls bracket super so that only the base class's restart work is timed.
     */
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

}
