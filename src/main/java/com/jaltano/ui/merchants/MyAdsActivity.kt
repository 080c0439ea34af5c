/*
 * Shows a screen with buy and sell tabs, each backed by its own OTCMerchantsBuyAndSellFragment
 * built from the logo and market lists passed in the launching intent. onCreate puts both
 * fragments in one container, hidden, then clicks a tab so that one becomes visible. selectBuyTab
 * and selectSellTab each show one fragment, hide the other and restyle both tab labels. The
 * lifecycle overrides wrap their super calls with NBS instrumentation calls.
 */
package com.jaltano.ui.merchants

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.model.OTCMarkets
import com.jaltano.model.OTCMerchantsLogo
import com.jaltano.util.AppUtils
import one.big.R

class MyAdsActivity : BaseActivity() {

    /**
     * Set from the "type" extra, falling back to "buy" when that extra is absent.
     */
    private var orderType = ""

    private lateinit var otcMerchantsBuyFragment: OTCMerchantsBuyAndSellFragment
    private lateinit var otcMerchantsSellFragment:OTCMerchantsBuyAndSellFragment

    private lateinit var logoList:ArrayList<OTCMerchantsLogo>
    private lateinit var otcMarkets:List<OTCMarkets>
    override fun onCreate(savedInstanceState: Bundle?) {

        NBSTraceEngine.startTracing(MyAdsActivity::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_ads)

        // The intent must carry both "logo" and "otcMarkets" extras; a missing one yields null,
        // and the cast to a non-null type then throws.
        logoList = intent.getSerializableExtra("logo") as ArrayList<OTCMerchantsLogo>
        otcMarkets = intent.getSerializableExtra("otcMarkets") as List<OTCMarkets>
        orderType = intent.getStringExtra("type")?:"buy"


        // Both fragments get the same lists and differ only in the type string.
        otcMerchantsBuyFragment = OTCMerchantsBuyAndSellFragment.newInstance("buy",logoList,otcMarkets)
        otcMerchantsSellFragment = OTCMerchantsBuyAndSellFragment.newInstance("sell",logoList,otcMarkets)

        findViewById<ImageView>(R.id.backButton).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            goBack()
        }


        findViewById<DittoTextView>(R.id.buyTab).setOnClickListener { selectBuyTab() }
        findViewById<DittoTextView>(R.id.sellTab).setOnClickListener { selectSellTab() }

        // Both fragments start hidden; selecting a tab shows one of them.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, otcMerchantsSellFragment)
            .add(R.id.container, otcMerchantsBuyFragment)
            .hide(otcMerchantsBuyFragment)
            .hide(otcMerchantsSellFragment)
            .commit()

        // This unconditional click means a type other than "buy" or "sell" still leaves the buy
        // tab shown. Commits are queued in order, so the show and hide run after the add
        // transaction above.
        findViewById<DittoTextView>(R.id.buyTab).callOnClick()
        // For example, type "sell" clicks buy and then sell, leaving the sell fragment visible and
        // the sell label at 20f.
        if (orderType == "buy") findViewById<DittoTextView>(R.id.buyTab).callOnClick() else
        if (orderType == "sell") findViewById<DittoTextView>(R.id.sellTab).callOnClick()
        NBSAppInstrumentation.activityCreateEndIns()
    }


    private fun goBack() {
        finish()
    }

    /**
     * The selected label is marked selected and enlarged to 20f, while the other drops to 14f.
     * selectSellTab mirrors this.
     */
    private fun selectBuyTab() {
        supportFragmentManager
            .beginTransaction()
            .show(otcMerchantsBuyFragment).hide(otcMerchantsSellFragment)
            .commit()
        findViewById<DittoTextView>(R.id.buyTab).isSelected = true
        findViewById<DittoTextView>(R.id.buyTab).textSize = 20f
        findViewById<DittoTextView>(R.id.sellTab).isSelected = false
        findViewById<DittoTextView>(R.id.sellTab).textSize = 14f
    }

    private fun selectSellTab() {
        supportFragmentManager
            .beginTransaction()
            .show(otcMerchantsSellFragment).hide(otcMerchantsBuyFragment)
            .commit()
        findViewById<DittoTextView>(R.id.buyTab).isSelected = false
        findViewById<DittoTextView>(R.id.buyTab).textSize = 14f
        findViewById<DittoTextView>(R.id.sellTab).isSelected = true
        findViewById<DittoTextView>(R.id.sellTab).textSize = 20f
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The begin and end calls bracket super so that the measured span includes
        // super.onRestart.
        NBSAppInstrumentation.activityRestartBeginIns(this@MyAdsActivity.javaClass.name);
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns();
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this@MyAdsActivity.javaClass.name);
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns();
    }

    override fun onStart() {
        // The state monitor is told before super runs, and the start end mark is recorded after
        // it.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns();
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
