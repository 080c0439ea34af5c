/*
 * Shows the stored periods of six chart indicators and routes to the screen that edits each one.
 * onCreate inflates the layout and calls initViews. initViews decodes the trading pair from the
 * intent, writes each value from KlineSettings into a label, and wires each row to
 * ActivityNavigator with that pair. Labels are filled only in initViews and nothing refreshes them
 * in a later lifecycle call, so a changed value appears only in a newly created instance. Back
 * leaves for the market trade detail screen rather than the previous activity.
 */
package com.jaltano.kline

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.model.TradingPair
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.KlineSettings
import one.big.R

class KlineIndexSettingActivity : BaseActivity() {

    /**
     * The pair from the intent, forwarded unchanged to every screen this activity opens.
     */
    private var assetPair: TradingPair? = null

    /**
     * Tracing starts before super.onCreate and ends after initViews, so label filling and listener
     * setup fall inside the traced span.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kline_index_setting)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        try {
            // Parse failures are swallowed; the null check below finishes the activity whether the
            // extra was missing or could not be mapped.
            val assetPairJson = intent.getStringExtra("asset_pair_json")
            val gson = Gson()
            assetPair = NBSGsonInstrumentation.fromJson(
                gson,
                assetPairJson,
                TradingPair::class.java
            )
        } catch (e: Exception) {
        }
        // Finishing here returns before any label is filled or row listener attached.
        if (assetPair == null) {
            finish()
            return
        }
        findViewById<ImageView>(ViewIds.backButton).setImageDrawable(
            AppUtils.themedIconAlt(
                this,
                R.drawable.ic_back_arrow_left_white
            )
        )

        // 返回按钮
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { v ->
            onBackClick(this, v)
        }

        // 初始化显示值
        findViewById<TextView>(ViewIds.maIText).text =
            "MA${KlineSettings.getKlineMaI()}"
        // Each label is a fixed prefix followed by the stored number; if getKlineMaII returned 10,
        // this label would read "MA10".
        findViewById<TextView>(ViewIds.maIIText).text =
            "MA${KlineSettings.getKlineMaII()}"
        findViewById<TextView>(ViewIds.maIIIText).text =
            "MA${KlineSettings.getKlineMaIII()}"

        findViewById<TextView>(ViewIds.emaIText).text =
            "EMA${KlineSettings.getKlineEmaI()}"
        findViewById<TextView>(ViewIds.emaIIText).text =
            "EMA${KlineSettings.getKlineEmaII()}"
        findViewById<TextView>(ViewIds.emaIIIText).text =
            "EMA${KlineSettings.getKlineEmaIII()}"

        // BOLL, MACD and KDJ labels use a prefix per parameter (N, P, DIF, DEA, MACD, K, D, J)
        // rather than the indicator name.
        findViewById<TextView>(ViewIds.bollNText).text =
            "N${KlineSettings.getKlineBollI()}"
        findViewById<TextView>(ViewIds.bollPText).text =
            "P${KlineSettings.getKlineBollII()}"

        findViewById<TextView>(ViewIds.macdDifText).text =
            "DIF${KlineSettings.getKlineMacdI()}"
        findViewById<TextView>(ViewIds.macdDeaText).text =
            "DEA${KlineSettings.getKlineMacdII()}"
        findViewById<TextView>(ViewIds.macdText).text =
            "MACD${KlineSettings.getKlineMacdIII()}"

        findViewById<TextView>(ViewIds.kdjKText).text =
            "K${KlineSettings.getKlineKdjI()}"
        findViewById<TextView>(ViewIds.kdjDText).text =
            "D${KlineSettings.getKlineKdjII()}"
        findViewById<TextView>(ViewIds.kdjJText).text =
            "J${KlineSettings.getKlineKdjIII()}"

        // These read the same values that KlineIndexRsiActivity writes through setKlineRsiI,
        // setKlineRsiII and setKlineRsiIII on save or reset.
        findViewById<TextView>(ViewIds.rsiIText).text =
            "RSI${KlineSettings.getKlineRsiI()}"
        findViewById<TextView>(ViewIds.rsiIIText).text =
            "RSI${KlineSettings.getKlineRsiII()}"
        findViewById<TextView>(ViewIds.rsiIIIText).text =
            "RSI${KlineSettings.getKlineRsiIII()}"

        // 指标设置入口
        findViewById<RelativeLayout>(ViewIds.maRow).setOnClickListener { v ->
            openMaSettings(this, v)
        }

        findViewById<RelativeLayout>(ViewIds.emaRow).setOnClickListener { v ->
            openEmaSettings(this, v)
        }

        findViewById<RelativeLayout>(ViewIds.bollRow).setOnClickListener { v ->
            openBollSettings(this, v)
        }

        findViewById<RelativeLayout>(ViewIds.macdRow).setOnClickListener { v ->
            openMacdSettings(this, v)
        }

        findViewById<RelativeLayout>(ViewIds.kdjRow).setOnClickListener { v ->
            openKdjSettings(this, v)
        }

        findViewById<RelativeLayout>(ViewIds.rsiRow).setOnClickListener { v ->
            openRsiSettings(this, v)
        }
    }

    /**
     * Back opens the market trade detail screen with the pair and finishes, instead of returning
     * to whatever screen opened this one.
     */
    private fun onBackClick(activity: KlineIndexSettingActivity, view: View) {
        ActivityNavigator.openMarketTradeDetail(activity, activity.assetPair)
        activity.finish()
    }

    /**
     * The open methods leave this activity running, unlike onBackClick; KlineIndexRsiActivity
     * returns by opening the index settings screen again rather than by finishing back to this
     * one.
     */
    private fun openMaSettings(activity: KlineIndexSettingActivity, view: View) {
        ActivityNavigator.openKlineMa(activity, activity.assetPair)
    }

    private fun openEmaSettings(activity: KlineIndexSettingActivity, view: View) {
        ActivityNavigator.openKlineEma(activity, activity.assetPair)
    }

    private fun openBollSettings(activity: KlineIndexSettingActivity, view: View) {
        ActivityNavigator.openKlineBoll(activity, activity.assetPair)
    }

    private fun openMacdSettings(activity: KlineIndexSettingActivity, view: View) {
        ActivityNavigator.openKlineMacd(activity, activity.assetPair)
    }

    private fun openKdjSettings(activity: KlineIndexSettingActivity, view: View) {
        ActivityNavigator.openKlineKdj(activity, activity.assetPair)
    }

    private fun openRsiSettings(activity: KlineIndexSettingActivity, view: View) {
        ActivityNavigator.openKlineRsi(activity, activity.assetPair)
    }

    /**
     * Any theme mode other than LIGHT gets the dark style.
     */
    override fun resolveTheme(theme: Int): Int {
        return if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.style.AppLightTheme else R.style.AppDarkTheme
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override wraps its super call with the instrumentation agent's begin and end
     * hooks; onStop reports only before super.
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
