/*
 * Hosts a screen for editing three moving-average periods for the kline settings, each kept
 * between 1 and 1000 by edits made here. It reads a trading pair from JSON in the launching intent
 * and closes at once if that fails; otherwise it loads the stored periods from KlineSettings into
 * three inputs and three fields. Text watchers, plus and minus buttons and a reset button all act
 * through the inputs: the watchers clamp the text and copy it into the fields, and only the
 * confirm button writes the fields back to KlineSettings. Back, cancel and confirm each reopen the
 * index settings screen with the same pair and finish this one.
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
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.model.TradingPair
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.KlineSettings

import one.big.R

/**
 * The lifecycle overrides wrap their superclass calls in instrumentation hooks; all editing logic
 * is set up in initViews.
 */
class KlineIndexMaActivity : BaseActivity() {

    /**
     * Passed back to the index settings screen on every exit; stays null after a failed parse,
     * which ends the activity in initViews.
     */
    private var assetPair: TradingPair? = null
    /**
     * Working copies of the three periods, replaced by the stored values in initViews and saved
     * only on confirm; these defaults match what the reset button writes.
     */
    private var maShortPeriod = 5
    private var maMidPeriod = 10
    private var maLongPeriod = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, so the whole create path, initViews included, runs
        // between this and the end hook below.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_ma)
        // Must follow setContentView, because every control is looked up with findViewById.
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Returns before attaching any listener when no pair could be parsed, so in that case no
     * control on the screen is wired.
     */
    private fun initViews() {
        try {
            // Any exception thrown while reading or parsing is swallowed by the empty catch,
            // leaving assetPair null.
            val json = intent.getStringExtra("asset_pair_json")
            val gson = Gson()
            assetPair = NBSGsonInstrumentation.fromJson(gson, json, TradingPair::class.java)
        } catch (e: Exception) {
        }
        if (assetPair == null) {
            finish()
            return
        }
        findViewById<ImageView>(ViewIds.backIcon).setImageDrawable(
            AppUtils.themedIconAlt(this, R.drawable.ic_back_arrow_left_white)
        )
        // The inputs are filled before any watcher is attached, so this initial text neither shows
        // the reset container nor runs the clamp.
        findViewById<EditText>(ViewIds.maShortInput).setText(KlineSettings.getKlineMaI().toString())
        findViewById<EditText>(ViewIds.maMidInput).setText(KlineSettings.getKlineMaII().toString())
        findViewById<EditText>(ViewIds.maLongInput).setText(KlineSettings.getKlineMaIII().toString())
        // The fields take the same stored values, so confirming without edits saves them
        // unchanged.
        maShortPeriod = KlineSettings.getKlineMaI()
        maMidPeriod = KlineSettings.getKlineMaII()
        maLongPeriod = KlineSettings.getKlineMaIII()
        // Back leaves without saving: any edits held in the fields are dropped.
        findViewById<ImageView>(ViewIds.backIcon).setOnClickListener {
            ActivityNavigator.openKlineIndexSettings(this, assetPair)
            finish()
        }
        // Reset stores the defaults at once, unlike other edits, which wait for confirm. Its
        // setText calls also fire the watchers, which set the fields to 5, 10 and 30.
        findViewById<RelativeLayout>(ViewIds.resetButton).setOnClickListener {
            KlineSettings.setKlineMaI(5)
            KlineSettings.setKlineMaII(10)
            KlineSettings.setKlineMaIII(30)
            findViewById<EditText>(ViewIds.maShortInput).setText("5")
            findViewById<EditText>(ViewIds.maMidInput).setText("10")
            findViewById<EditText>(ViewIds.maLongInput).setText("30")
            // Hiding has to come last, because each setText above fires beforeTextChanged, which
            // makes the container visible again.
            findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.INVISIBLE)
        }
        // Each watcher keeps its MA period within 1..1000
        findViewById<EditText>(ViewIds.maShortInput).addTextChangedListener(object : TextWatcher {
            // Any change, typed or set by code, shows the reset container.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.VISIBLE)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Empty text is skipped, so clearing the input keeps the previous period in
            // maShortPeriod. BigInteger is used so that a long entry such as 99999999999, past Int
            // range, is still caught as over 1000 before toInt runs. Example: typing 1500 sets the
            // field to 1000 and rewrites the text, which re-enters this method with 1000 and takes
            // the plain branch.
            override fun afterTextChanged(s: Editable?) {
                s.toString().let {
                    if (it.length > 0) {
                        if (it.toBigInteger() > 1000.toBigInteger()) {
                            maShortPeriod = 1000
                            // setText moves the cursor to the start, so the next statement puts it
                            // back at the end of the new text.
                            findViewById<EditText>(ViewIds.maShortInput).setText("1000")
                            this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maShortInput)
                                .setSelection(this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maShortInput).text.length)
                        } else if (it.toBigInteger() <= 0.toBigInteger()) {
                            // Zero or a negative entry becomes 1; the rewrite re-enters this
                            // watcher with "1", which is in range.
                            maShortPeriod = 1
                            findViewById<EditText>(ViewIds.maShortInput).setText("1")
                            this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maShortInput)
                                .setSelection(this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maShortInput).text.length)
                        } else {
                            // Only reached for values 1 to 1000, so toInt cannot overflow here.
                            maShortPeriod = it.toInt()
                        }
                    }
                }
            }
        })
        // Same clamp and reset-visibility rules as the short input, applied to maMidPeriod.
        findViewById<EditText>(ViewIds.maMidInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.VISIBLE)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                s.toString().let {
                    if (it.length > 0) {
                        if (it.toBigInteger() > 1000.toBigInteger()) {
                            maMidPeriod = 1000
                            findViewById<EditText>(ViewIds.maMidInput).setText("1000")
                            this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maMidInput)
                                .setSelection(this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maMidInput).text.length)
                        } else if (it.toBigInteger() <= 0.toBigInteger()) {
                            maMidPeriod = 1
                            findViewById<EditText>(ViewIds.maMidInput).setText("1")
                            this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maMidInput)
                                .setSelection(this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maMidInput).text.length)
                        } else {
                            maMidPeriod = it.toInt()
                        }
                    }
                }
            }
        })
        // Same rules again, applied to maLongPeriod.
        findViewById<EditText>(ViewIds.maLongInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.VISIBLE)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                s.toString().let {
                    if (it.length > 0) {
                        if (it.toBigInteger() > 1000.toBigInteger()) {
                            maLongPeriod = 1000
                            findViewById<EditText>(ViewIds.maLongInput).setText("1000")
                            this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maLongInput)
                                .setSelection(this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maLongInput).text.length)
                        } else if (it.toBigInteger() <= 0.toBigInteger()) {
                            maLongPeriod = 1
                            findViewById<EditText>(ViewIds.maLongInput).setText("1")
                            this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maLongInput)
                                .setSelection(this@KlineIndexMaActivity.findViewById<EditText>(ViewIds.maLongInput).text.length)
                        } else {
                            maLongPeriod = it.toInt()
                        }
                    }
                }
            }
        })
        // The button changes the field first and then the text; the text change runs the watcher,
        // which stores the clamped value back. Example: at 1000, pressing plus makes the field
        // 1001, the text is set to "1000", and the watcher sets the field back to 1000.
        findViewById<RelativeLayout>(ViewIds.maShortPlus).setOnClickListener {
            maShortPeriod++
            if (maShortPeriod > 1000) {
                findViewById<EditText>(ViewIds.maShortInput).setText("1000")
            } else if (maShortPeriod <= 0) {
                findViewById<EditText>(ViewIds.maShortInput).setText("1")
            } else {
                findViewById<EditText>(ViewIds.maShortInput).setText(maShortPeriod.toString())
            }
            findViewById<EditText>(ViewIds.maShortInput).setSelection(findViewById<EditText>(ViewIds.maShortInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.VISIBLE)
        }
        // Example: at 1, minus makes the field 0, the text becomes "1", and the watcher restores
        // 1, so the period does not stay below 1.
        findViewById<RelativeLayout>(ViewIds.maShortMinus).setOnClickListener {
            maShortPeriod--
            if (maShortPeriod > 1000) {
                findViewById<EditText>(ViewIds.maShortInput).setText("1000")
            } else if (maShortPeriod <= 0) {
                findViewById<EditText>(ViewIds.maShortInput).setText("1")
            } else {
                findViewById<EditText>(ViewIds.maShortInput).setText(maShortPeriod.toString())
            }
            findViewById<EditText>(ViewIds.maShortInput).setSelection(findViewById<EditText>(ViewIds.maShortInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.VISIBLE)
        }
        // Same step-then-clamp flow as the short buttons, for the mid period; the watcher on
        // maMidInput corrects the field after each press.
        findViewById<RelativeLayout>(ViewIds.maMidPlus).setOnClickListener {
            maMidPeriod++
            if (maMidPeriod > 1000) {
                findViewById<EditText>(ViewIds.maMidInput).setText("1000")
            } else if (maMidPeriod <= 0) {
                findViewById<EditText>(ViewIds.maMidInput).setText("1")
            } else {
                findViewById<EditText>(ViewIds.maMidInput).setText(maMidPeriod.toString())
            }
            findViewById<EditText>(ViewIds.maMidInput).setSelection(findViewById<EditText>(ViewIds.maMidInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.VISIBLE)
        }
        findViewById<RelativeLayout>(ViewIds.maMidMinus).setOnClickListener {
            maMidPeriod--
            if (maMidPeriod > 1000) {
                findViewById<EditText>(ViewIds.maMidInput).setText("1000")
            } else if (maMidPeriod <= 0) {
                findViewById<EditText>(ViewIds.maMidInput).setText("1")
            } else {
                findViewById<EditText>(ViewIds.maMidInput).setText(maMidPeriod.toString())
            }
            findViewById<EditText>(ViewIds.maMidInput).setSelection(findViewById<EditText>(ViewIds.maMidInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.VISIBLE)
        }
        // Same step-then-clamp flow for the long period, corrected through the watcher on
        // maLongInput.
        findViewById<RelativeLayout>(ViewIds.maLongPlus).setOnClickListener {
            maLongPeriod++
            if (maLongPeriod > 1000) {
                findViewById<EditText>(ViewIds.maLongInput).setText("1000")
            } else if (maLongPeriod <= 0) {
                findViewById<EditText>(ViewIds.maLongInput).setText("1")
            } else {
                findViewById<EditText>(ViewIds.maLongInput).setText(maLongPeriod.toString())
            }
            findViewById<EditText>(ViewIds.maLongInput).setSelection(findViewById<EditText>(ViewIds.maLongInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.VISIBLE)
        }
        findViewById<RelativeLayout>(ViewIds.maLongMinus).setOnClickListener {
            maLongPeriod--
            if (maLongPeriod > 1000) {
                findViewById<EditText>(ViewIds.maLongInput).setText("1000")
            } else if (maLongPeriod <= 0) {
                findViewById<EditText>(ViewIds.maLongInput).setText("1")
            } else {
                findViewById<EditText>(ViewIds.maLongInput).setText(maLongPeriod.toString())
            }
            findViewById<EditText>(ViewIds.maLongInput).setSelection(findViewById<EditText>(ViewIds.maLongInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetContainer).setVisibility(View.VISIBLE)
        }
        // Cancel behaves like the back icon: the stored periods stay as they were.
        findViewById<TextView>(ViewIds.cancelButton).setOnClickListener {
            ActivityNavigator.openKlineIndexSettings(this, assetPair)
            finish()
        }
        // The only place edited periods are saved; it stores the fields, which the watchers and
        // buttons on this screen keep within 1 to 1000.
        findViewById<TextView>(ViewIds.confirmButton).setOnClickListener {
            KlineSettings.setKlineMaI(maShortPeriod)
            KlineSettings.setKlineMaII(maMidPeriod)
            KlineSettings.setKlineMaIII(maLongPeriod)
            ActivityNavigator.openKlineIndexSettings(this, assetPair)
            finish()
        }
    }

    /**
     * Ignores the requested themeResId and picks the light or dark app style from the current
     * theme mode.
     */
    override fun resolveTheme(themeResId: Int): Int {
        return if (AppTheme.manager.getCurrentTheme() === AppTheme.ThemeMode.LIGHT) {
            R.style.AppLightTheme
        } else {
            R.style.AppDarkTheme
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override places its superclass call between instrumentation hooks for that
     * same step.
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

    /**
     * onStart and onStop also report the activity's start and stop to an application state
     * monitor, before calling the superclass.
     */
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
