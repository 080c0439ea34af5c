/*
 * Shows the stored K-line indicator parameters and leads to the editor for each indicator.
 * initViews runs once from onCreate after the layout is set. It writes each parameter from
 * KlineSettings into a prefixed label, then gives every indicator row a click listener that opens
 * that indicator's screen with the instrument from the intent. The labels are only filled during
 * creation, so changed values appear when a new instance is created, as happens when the RSI
 * editor reopens this screen and finishes.
 */
package com.jaltano.kline

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.Instrument
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.KlineSettings
import one.big.R

class ContractKlineIndexSettingActivity : BaseActivity() {
    /**
     * Read from the "instrument" extra on first use, a row or back click, and forwarded unchanged
     * to every screen opened from here.
     */
    private val instrumentLazy: Instrument by lazy {
        intent.getSerializableExtra("instrument") as Instrument
    }

    /**
     * setContentView precedes initViews, which looks up every label and row by id in this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name) 
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kline_index_setting)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * These overrides only wrap the super calls with instrumentation keyed by a class-name
     * literal, which does not follow a rename.
     */
    override fun onRestart() { NBSAppInstrumentation.activityRestartBeginIns("com.jaltano.kline.ContractKlineIndexSettingActivity");  super.onRestart(); NBSAppInstrumentation.activityRestartEndIns(); }
    override fun onResume() { NBSAppInstrumentation.activityResumeBeginIns("com.jaltano.kline.ContractKlineIndexSettingActivity");  super.onResume(); NBSAppInstrumentation.activityResumeEndIns(); }
    override fun onStart() { NBSApplicationStateMonitor.getInstance().activityStarted("com.jaltano.kline.ContractKlineIndexSettingActivity");  super.onStart(); NBSAppInstrumentation.activityStartEndIns(); }
    override fun onStop() { NBSApplicationStateMonitor.getInstance().activityStopped("com.jaltano.kline.ContractKlineIndexSettingActivity");  super.onStop(); }

    /**
     * Returns the light style only in LIGHT mode and the dark style otherwise; styleId is not
     * used.
     */
    override fun resolveTheme(styleId: Int): Int {
        return if (com.jaltano.app.AppTheme.manager.getCurrentTheme() == com.jaltano.app.AppTheme.ThemeMode.LIGHT) {
            R.style.AppLightTheme
        } else {
            R.style.AppDarkTheme
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    private fun initViews() {
        val backIcon = findViewById<ImageView>(ViewIds.backButton)
        backIcon.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        backIcon.setOnClickListener {
            // Back goes through openContractMarketDetail with the instrument rather than a plain
            // finish.
            ActivityNavigator.openContractMarketDetail(this, instrumentLazy)
            finish()
        }
        // Each label is its prefix followed by the stored number, so a stored value of 5 yields
        // "MA5". Values are read only here, not refreshed on resume.
        findViewById<TextView>(ViewIds.maFirstText).text = "MA" + KlineSettings.getKlineMaI()
        findViewById<TextView>(ViewIds.maSecondText).text = "MA" + KlineSettings.getKlineMaII()
        findViewById<TextView>(ViewIds.maThirdText).text = "MA" + KlineSettings.getKlineMaIII()
        findViewById<TextView>(ViewIds.emaFirstText).text = "EMA" + KlineSettings.getKlineEmaI()
        findViewById<TextView>(ViewIds.emaSecondText).text = "EMA" + KlineSettings.getKlineEmaII()
        findViewById<TextView>(ViewIds.emaThirdText).text = "EMA" + KlineSettings.getKlineEmaIII()
        // BOLL shows two labels, with N and P prefixes, where the other indicators show three.
        findViewById<TextView>(ViewIds.bollNText).text = "N" + KlineSettings.getKlineBollI()
        findViewById<TextView>(ViewIds.bollPText).text = "P" + KlineSettings.getKlineBollII()
        findViewById<TextView>(ViewIds.macdDifText).text = "DIF" + KlineSettings.getKlineMacdI()
        findViewById<TextView>(ViewIds.macdDeaText).text = "DEA" + KlineSettings.getKlineMacdII()
        findViewById<TextView>(ViewIds.macdText).text = "MACD" + KlineSettings.getKlineMacdIII()
        findViewById<TextView>(ViewIds.kdjKText).text = "K" + KlineSettings.getKlineKdjI()
        findViewById<TextView>(ViewIds.kdjDText).text = "D" + KlineSettings.getKlineKdjII()
        findViewById<TextView>(ViewIds.kdjJText).text = "J" + KlineSettings.getKlineKdjIII()
        findViewById<TextView>(ViewIds.rsiFirstText).text = "RSI" + KlineSettings.getKlineRsiI()
        findViewById<TextView>(ViewIds.rsiSecondText).text = "RSI" + KlineSettings.getKlineRsiII()
        findViewById<TextView>(ViewIds.rsiThirdText).text = "RSI" + KlineSettings.getKlineRsiIII()

        // Row clicks open the editor without finishing this activity, unlike the back icon.
        findViewById<RelativeLayout>(ViewIds.maRow).setOnClickListener {
            ActivityNavigator.openContractKlineMa(this, instrumentLazy)
        }
        findViewById<RelativeLayout>(ViewIds.emaRow).setOnClickListener {
            ActivityNavigator.openContractKlineEma(this, instrumentLazy)
        }
        findViewById<RelativeLayout>(ViewIds.bollRow).setOnClickListener {
            ActivityNavigator.openContractKlineBoll(this, instrumentLazy)
        }
        findViewById<RelativeLayout>(ViewIds.kdjRow).setOnClickListener {
            ActivityNavigator.openContractKlineKdj(this, instrumentLazy)
        }
        findViewById<RelativeLayout>(ViewIds.macdRow).setOnClickListener {
            ActivityNavigator.openContractKlineMacd(this, instrumentLazy)
        }
        findViewById<RelativeLayout>(ViewIds.rsiRow).setOnClickListener {
            ActivityNavigator.openContractKlineRsi(this, instrumentLazy)
        }
    }
}
