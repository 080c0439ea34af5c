/*
 * Edits the two Boll values kept in KlineSettings, held here in period and multiplier. initViews
 * reads the TradingPair passed as JSON in the intent, fills both boxes from the stored settings,
 * and wires the watchers and buttons. Typing and the plus/minus buttons change only the in-memory
 * fields, each clamped to 1..1000. Nothing is saved until confirm, except the reset button, which
 * writes the defaults 20 and 2 at once. Every exit reopens the indicator settings screen with the
 * same pair and finishes this one.
 */
package com.jaltano.kline

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.app.AppTheme.ThemeMode
import com.jaltano.model.TradingPair
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.KlineSettings

import one.big.R

class KlineIndexBollActivity : BaseActivity() {

    /**
     * Parsed from the intent in initViews. If it stays null, the screen closes before any view is
     * wired, so later handlers pass it on exactly as received.
     */
    private var assetPair: TradingPair? = null

    /**
     * These defaults match the reset values, and initViews overwrites both with the stored
     * settings before the user can edit.
     */
    private var period: Int = 20
    private var multiplier: Int = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_boll)

        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        try {
            // A missing extra or bad JSON either throws or yields null. The exception is
            // swallowed, so both cases end in the null check below.
            val assetPairJson = intent.getStringExtra("asset_pair_json")
            assetPair = NBSGsonInstrumentation.fromJson(Gson(), assetPairJson, TradingPair::class.java)
        } catch (e: Exception) {
        }

        if (assetPair == null) {
            finish()
            return
        }

        findViewById<ImageView>(R.id.btnBack).setImageDrawable(AppUtils.themedIconAlt(this, R.drawable.ic_back_arrow_left_white))

        // The watchers are only added further down, so these setText calls do not update the
        // fields. That is why period and multiplier are assigned explicitly on the next lines.
        findViewById<EditText>(R.id.etPeriod).setText(KlineSettings.getKlineBollI().toString())
        findViewById<EditText>(R.id.etMultiplier).setText(KlineSettings.getKlineBollII().toString())
        period = KlineSettings.getKlineBollI()
        multiplier = KlineSettings.getKlineBollII()

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { onBackClick() }
        findViewById<RelativeLayout>(R.id.favoriteButton).setOnClickListener { resetToDefault() }
        // Typed values are clamped to the range 1..1000
        findViewById<EditText>(R.id.etPeriod).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(R.id.etPeriodDelectLayout).visibility = View.VISIBLE
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Comparing as BigInteger lets a long run of digits be clamped instead of overflowing
            // Int. For example, typing "1500" sets period to 1000 and replaces the text with
            // "1000". That setText re-enters this watcher, which now takes the else branch and
            // stores 1000 again. Clearing the box leaves period at its last value.
            override fun afterTextChanged(s: Editable?) {
                if(s.toString().isNotEmpty()) {
                    if(s.toString().toBigInteger() > 1000.toBigInteger()) {
                        period = 1000
                        findViewById<EditText>(R.id.etPeriod).setText("1000")
                        findViewById<EditText>(R.id.etPeriod).setSelection(findViewById<EditText>(R.id.etPeriod).text.length)
                    }else if (s.toString().toBigInteger() <= 0.toBigInteger()){
                        period = 1
                        findViewById<EditText>(R.id.etPeriod).setText("1")
                        findViewById<EditText>(R.id.etPeriod).setSelection(findViewById<EditText>(R.id.etPeriod).text.length)
                    }else {
                        period = s.toString().toInt()
                    }
                }

            }
        })
        findViewById<EditText>(R.id.etMultiplier).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(R.id.etPeriodDelectLayout).visibility = View.VISIBLE
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Uses the same clamping as the period watcher, applied to multiplier. For example,
            // "0" becomes "1" and multiplier becomes 1.
            override fun afterTextChanged(s: Editable?) {
                if(s.toString().isNotEmpty()) {
                if(s.toString().toBigInteger() > 1000.toBigInteger()) {
                    multiplier = 1000
                    findViewById<EditText>(R.id.etMultiplier).setText("1000")
                    findViewById<EditText>(R.id.etMultiplier).setSelection(findViewById<EditText>(R.id.etMultiplier).text.length)
                }else if (s.toString().toBigInteger() <= 0.toBigInteger()){
                    multiplier = 1
                    findViewById<EditText>(R.id.etMultiplier).setText("1")
                    findViewById<EditText>(R.id.etMultiplier).setSelection(findViewById<EditText>(R.id.etMultiplier).text.length)
                }else {
                    multiplier = s.toString().toInt()
                }
                }
            }
        })
        findViewById<RelativeLayout>(R.id.etPeriodAdd).setOnClickListener { increasePeriod() }
        findViewById<RelativeLayout>(R.id.etPeriodREduce).setOnClickListener { decreasePeriod() }
        findViewById<RelativeLayout>(R.id.etMultiplierAdd).setOnClickListener { increaseMultiplier() }
        findViewById<RelativeLayout>(R.id.etMultiplierReduce).setOnClickListener { decreaseMultiplier() }
        findViewById<TextView>(R.id.btnCancel).setOnClickListener { onCancelClick() }
        findViewById<TextView>(R.id.btnConfirm).setOnClickListener { onConfirmClick() }
    }

    /**
     * Leaves without saving. Typed or stepped values are kept only in the fields and are lost
     * here.
     */
    private fun onBackClick() {
        ActivityNavigator.openKlineIndexSettings(this, assetPair)
        finish()
    }

    /**
     * Unlike the other edits, this persists the defaults immediately. The setText calls fire both
     * watchers, which bring period and multiplier back to 20 and 2. The hide comes last, so it
     * overrides the VISIBLE set by beforeTextChanged during those setText calls.
     */
    private fun resetToDefault() {
        KlineSettings.setKlineBollI(20)
        KlineSettings.setKlineBollII(2)
        findViewById<EditText>(R.id.etPeriod).setText("20")
        findViewById<EditText>(R.id.etMultiplier).setText("2")
        findViewById<RelativeLayout>(R.id.etPeriodDelectLayout).visibility = View.INVISIBLE
    }

    /**
     * The field moves first, and the watcher fired by setText then settles it. At 1000, period
     * becomes 1001, the text is set to "1000", and the watcher clamps period back to 1000. The
     * cursor is moved to the end so further typing appends.
     */
    private fun increasePeriod() {
        period++
        if(period > 1000) {
            findViewById<EditText>(R.id.etPeriod).setText("1000")
        }else if (period <= 0){
            findViewById<EditText>(R.id.etPeriod).setText("1")
        }else {
            findViewById<EditText>(R.id.etPeriod).setText(period.toString())
        }

        findViewById<EditText>(R.id.etPeriod).setSelection(findViewById<EditText>(R.id.etPeriod).text.length)
        findViewById<RelativeLayout>(R.id.etPeriodDelectLayout).visibility = View.VISIBLE
    }

    /**
     * Mirrors increasePeriod. From 1, period drops to 0, the text becomes "1", and the watcher
     * restores period to 1.
     */
    private fun decreasePeriod() {
        period--
        if(period > 1000) {
            findViewById<EditText>(R.id.etPeriod).setText("1000")
        }else if (period <= 0){
            findViewById<EditText>(R.id.etPeriod).setText("1")
        }else {
            findViewById<EditText>(R.id.etPeriod).setText(period.toString())
        }
        findViewById<EditText>(R.id.etPeriod).setSelection(findViewById<EditText>(R.id.etPeriod).text.length)
        findViewById<RelativeLayout>(R.id.etPeriodDelectLayout).visibility = View.VISIBLE
    }

    /**
     * Applies the same step-and-clamp as increasePeriod to multiplier, so stepping past 1000
     * leaves both text and field at 1000.
     */
    private fun increaseMultiplier() {
        multiplier++
        if(multiplier > 1000) {
            findViewById<EditText>(R.id.etMultiplier).setText("1000")
        }else if (multiplier <= 0){
            findViewById<EditText>(R.id.etMultiplier).setText("1")
        }else {
            findViewById<EditText>(R.id.etMultiplier).setText(multiplier.toString())
        }

        findViewById<EditText>(R.id.etMultiplier).setSelection(findViewById<EditText>(R.id.etMultiplier).text.length)
        findViewById<RelativeLayout>(R.id.etPeriodDelectLayout).visibility = View.VISIBLE
    }

    /**
     * Works like decreasePeriod for multiplier: at 1, the text stays "1" and the watcher resets
     * the field to 1.
     */
    private fun decreaseMultiplier() {
        multiplier--
        if(multiplier > 1000) {
            findViewById<EditText>(R.id.etMultiplier).setText("1000")
        }else if (multiplier <= 0){
            findViewById<EditText>(R.id.etMultiplier).setText("1")
        }else {
            findViewById<EditText>(R.id.etMultiplier).setText(multiplier.toString())
        }

        findViewById<EditText>(R.id.etMultiplier).setSelection(findViewById<EditText>(R.id.etMultiplier).text.length)
        findViewById<RelativeLayout>(R.id.etPeriodDelectLayout).visibility = View.VISIBLE
    }

    /**
     * Discards unsaved edits. The reopened screen gets the same pair that was passed in.
     */
    private fun onCancelClick() {
        ActivityNavigator.openKlineIndexSettings(this, assetPair)
        finish()
    }

    /**
     * Chooses the style from the app-wide theme mode only; the themeId argument is not consulted.
     */
    override fun resolveTheme(themeId: Int): Int {
        return if (AppTheme.manager.getCurrentTheme() == ThemeMode.LIGHT) R.style.AppLightTheme else R.style.AppDarkTheme
    }

    /**
     * Persists whatever the watchers and step buttons last left in the fields, then returns to the
     * indicator settings screen.
     */
    private fun onConfirmClick() {
        KlineSettings.setKlineBollI(period)
        KlineSettings.setKlineBollII(multiplier)
        ActivityNavigator.openKlineIndexSettings(this, assetPair)
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }
    /**
     * The instrumentation calls mark the begin and end of each lifecycle step around the super
     * call.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name);
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns();
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name);
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * Start and stop are reported to the agent's application state monitor before the super call.
     */
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name);
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns();
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name);
        super.onStop()
    }
}
