/*
 * Lets the user edit the three KDJ parameters for one trading pair's chart and save them to
 * KlineSettings. onCreate calls initViews, which reads the pair from the launching intent, fills
 * three inputs from stored settings, and wires up the watchers and buttons. Each input's
 * TextWatcher is the one place that updates its field and clamps it to 1..1000. The plus/minus and
 * reset buttons only write text and rely on that watcher to set the field. Confirm saves the
 * fields, and back, cancel and confirm all reopen the index settings screen and finish this one.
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

class KlineIndexKdjActivity : BaseActivity() {

    /**
     * These start values match the reset defaults and are replaced from KlineSettings in
     * initViews.
     */
    private var kdjPeriod = 9
    /**
     * Each of these three fields mirrors its input, and the watchers below keep any typed value in
     * 1..1000; only the confirm button writes them back to KlineSettings.
     */
    private var smoothingK = 1
    private var smoothingD = 3
    /**
     * Non-null whenever initViews returns normally, which the `!!` in the back, cancel and confirm
     * listeners relies on.
     */
    private var assetPair: TradingPair? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and ends after initViews, so the span covers layout
        // inflation and wiring; the end call still runs when initViews has called finish().
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_kdj)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        try {
            // The pair arrives as JSON under "asset_pair_json"; a parse exception is swallowed
            // here, so any failure just leaves assetPair null.
            val json = intent.getStringExtra("asset_pair_json")
            val gson = Gson()
            assetPair = NBSGsonInstrumentation.fromJson(gson, json, TradingPair::class.java)
        } catch (e: Exception) {
        }
        // Without a pair there is nothing to return to, so the screen closes before any view is
        // touched.
        if (assetPair == null) {
            finish()
            return
        }

        findViewById<ImageView>(ViewIds.backButton).setImageDrawable(AppUtils.themedIconAlt(this, R.drawable.ic_back_arrow_left_white))

        // 初始化KDJ参数
        findViewById<EditText>(ViewIds.kdjPeriodInput).setText(KlineSettings.getKlineKdjI().toString())
        // The inputs are filled before any TextWatcher is attached, so these writes neither show
        // resetLayout nor update the fields; the fields are therefore copied from KlineSettings
        // separately below.
        findViewById<EditText>(ViewIds.smoothingKInput).setText(KlineSettings.getKlineKdjII().toString())
        findViewById<EditText>(ViewIds.smoothingDInput).setText(KlineSettings.getKlineKdjIII().toString())

        kdjPeriod = KlineSettings.getKlineKdjI()
        smoothingK = KlineSettings.getKlineKdjII()
        smoothingD = KlineSettings.getKlineKdjIII()

        // Back leaves without saving edited values, like cancel.
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
            ActivityNavigator.openKlineIndexSettings(this, assetPair!!)
            finish()
        }
        
        // Reset button
        findViewById<RelativeLayout>(ViewIds.resetButton).setOnClickListener {
            // Reset saves the defaults to KlineSettings at once, so leaving with cancel or back
            // afterwards keeps 9, 1 and 3.
            KlineSettings.setKlineKdjI(9)
            KlineSettings.setKlineKdjII(1)
            KlineSettings.setKlineKdjIII(3)
            // Each setText fires its input's watcher, which sets kdjPeriod, smoothingK and
            // smoothingD to 9, 1 and 3.
            findViewById<EditText>(ViewIds.kdjPeriodInput).setText("9")
            findViewById<EditText>(ViewIds.smoothingKInput).setText("1")
            findViewById<EditText>(ViewIds.smoothingDInput).setText("3")
            // This must come after the setText calls: each one runs beforeTextChanged, which makes
            // resetLayout visible again.
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.INVISIBLE
        }

        // KDJ Period EditText
        findViewById<EditText>(ViewIds.kdjPeriodInput).addTextChangedListener(object : TextWatcher {
            // Any change to the text, whether typed or set by code, reveals resetLayout.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Empty text leaves kdjPeriod at its last value, so clearing the box and
                // confirming saves the previous number.
                if (s.toString().isNotEmpty()) {
                    when {
                        // Comparing as BigInteger lets a long digit string be tested without Int
                        // overflow; for example "2500" sets kdjPeriod to 1000 and replaces the
                        // text with "1000".
                        s.toString().toBigInteger() > 1000.toBigInteger() -> {
                            kdjPeriod = 1000
                            // This setText re-enters the watcher with "1000", which falls into the
                            // else branch and ends the loop; setSelection then moves the cursor to
                            // the end of the new text.
                            findViewById<EditText>(ViewIds.kdjPeriodInput).setText("1000")
                            findViewById<EditText>(ViewIds.kdjPeriodInput).setSelection(findViewById<EditText>(ViewIds.kdjPeriodInput).text.length)
                        }
                        // "0" becomes 1 and the text "1", and the re-entered watcher then takes
                        // the else branch.
                        s.toString().toBigInteger() <= 0.toBigInteger() -> {
                            kdjPeriod = 1
                            findViewById<EditText>(ViewIds.kdjPeriodInput).setText("1")
                            findViewById<EditText>(ViewIds.kdjPeriodInput).setSelection(findViewById<EditText>(ViewIds.kdjPeriodInput).text.length)
                        }
                        else -> kdjPeriod = s.toString().toInt()
                    }
                }
            }
        })

        // Smoothing K EditText
        findViewById<EditText>(ViewIds.smoothingKInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Same clamping to 1..1000 as the period watcher, applied to smoothingK.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    when {
                        s.toString().toBigInteger() > 1000.toBigInteger() -> {
                            smoothingK = 1000
                            findViewById<EditText>(ViewIds.smoothingKInput).setText("1000")
                            findViewById<EditText>(ViewIds.smoothingKInput).setSelection(findViewById<EditText>(ViewIds.smoothingKInput).text.length)
                        }
                        s.toString().toBigInteger() <= 0.toBigInteger() -> {
                            smoothingK = 1
                            findViewById<EditText>(ViewIds.smoothingKInput).setText("1")
                            findViewById<EditText>(ViewIds.smoothingKInput).setSelection(findViewById<EditText>(ViewIds.smoothingKInput).text.length)
                        }
                        else -> smoothingK = s.toString().toInt()
                    }
                }
            }
        })

        // Smoothing D EditText
        findViewById<EditText>(ViewIds.smoothingDInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Same clamping to 1..1000 as the period watcher, applied to smoothingD.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    when {
                        s.toString().toBigInteger() > 1000.toBigInteger() -> {
                            smoothingD = 1000
                            findViewById<EditText>(ViewIds.smoothingDInput).setText("1000")
                            findViewById<EditText>(ViewIds.smoothingDInput).setSelection(findViewById<EditText>(ViewIds.smoothingDInput).text.length)
                        }
                        s.toString().toBigInteger() <= 0.toBigInteger() -> {
                            smoothingD = 1
                            findViewById<EditText>(ViewIds.smoothingDInput).setText("1")
                            findViewById<EditText>(ViewIds.smoothingDInput).setSelection(findViewById<EditText>(ViewIds.smoothingDInput).text.length)
                        }
                        else -> smoothingD = s.toString().toInt()
                    }
                }
            }
        })

        // Period increment
        findViewById<RelativeLayout>(ViewIds.kdjPeriodIncrease).setOnClickListener {
            // The field is bumped first, and the text written below goes back through the watcher,
            // which settles the field; at 1000 a tap gives 1001, the text "1000", and the watcher
            // resets kdjPeriod to 1000.
            kdjPeriod++
            when {
                kdjPeriod > 1000 -> findViewById<EditText>(ViewIds.kdjPeriodInput).setText("1000")
                kdjPeriod <= 0 -> findViewById<EditText>(ViewIds.kdjPeriodInput).setText("1")
                else -> findViewById<EditText>(ViewIds.kdjPeriodInput).setText(kdjPeriod.toString())
            }
            findViewById<EditText>(ViewIds.kdjPeriodInput).setSelection(findViewById<EditText>(ViewIds.kdjPeriodInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        // Period decrement
        findViewById<RelativeLayout>(ViewIds.kdjPeriodDecrease).setOnClickListener {
            // At 1 a tap gives 0, the text becomes "1", and the watcher sets kdjPeriod back to 1,
            // so the value never drops below 1.
            kdjPeriod--
            when {
                kdjPeriod > 1000 -> findViewById<EditText>(ViewIds.kdjPeriodInput).setText("1000")
                kdjPeriod <= 0 -> findViewById<EditText>(ViewIds.kdjPeriodInput).setText("1")
                else -> findViewById<EditText>(ViewIds.kdjPeriodInput).setText(kdjPeriod.toString())
            }
            findViewById<EditText>(ViewIds.kdjPeriodInput).setSelection(findViewById<EditText>(ViewIds.kdjPeriodInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        // Smoothing K increment
        findViewById<RelativeLayout>(ViewIds.smoothingKIncrease).setOnClickListener {
            // Works like the period increment; the smoothingK watcher brings 1001 back to 1000.
            smoothingK++
            when {
                smoothingK > 1000 -> findViewById<EditText>(ViewIds.smoothingKInput).setText("1000")
                smoothingK <= 0 -> findViewById<EditText>(ViewIds.smoothingKInput).setText("1")
                else -> findViewById<EditText>(ViewIds.smoothingKInput).setText(smoothingK.toString())
            }
            findViewById<EditText>(ViewIds.smoothingKInput).setSelection(findViewById<EditText>(ViewIds.smoothingKInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        // Smoothing K decrement
        findViewById<RelativeLayout>(ViewIds.smoothingKDecrease).setOnClickListener {
            // Works like the period decrement; the smoothingK watcher brings 0 back to 1.
            smoothingK--
            when {
                smoothingK > 1000 -> findViewById<EditText>(ViewIds.smoothingKInput).setText("1000")
                smoothingK <= 0 -> findViewById<EditText>(ViewIds.smoothingKInput).setText("1")
                else -> findViewById<EditText>(ViewIds.smoothingKInput).setText(smoothingK.toString())
            }
            findViewById<EditText>(ViewIds.smoothingKInput).setSelection(findViewById<EditText>(ViewIds.smoothingKInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        // Smoothing D increment
        findViewById<RelativeLayout>(ViewIds.smoothingDIncrease).setOnClickListener {
            // Works like the period increment; the smoothingD watcher brings 1001 back to 1000.
            smoothingD++
            when {
                smoothingD > 1000 -> findViewById<EditText>(ViewIds.smoothingDInput).setText("1000")
                smoothingD <= 0 -> findViewById<EditText>(ViewIds.smoothingDInput).setText("1")
                else -> findViewById<EditText>(ViewIds.smoothingDInput).setText(smoothingD.toString())
            }
            findViewById<EditText>(ViewIds.smoothingDInput).setSelection(findViewById<EditText>(ViewIds.smoothingDInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        // Smoothing D decrement
        findViewById<RelativeLayout>(ViewIds.smoothingDDecrease).setOnClickListener {
            // Works like the period decrement; the smoothingD watcher brings 0 back to 1.
            smoothingD--
            when {
                smoothingD > 1000 -> findViewById<EditText>(ViewIds.smoothingDInput).setText("1000")
                smoothingD <= 0 -> findViewById<EditText>(ViewIds.smoothingDInput).setText("1")
                else -> findViewById<EditText>(ViewIds.smoothingDInput).setText(smoothingD.toString())
            }
            findViewById<EditText>(ViewIds.smoothingDInput).setSelection(findViewById<EditText>(ViewIds.smoothingDInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        // Cancel button
        findViewById<TextView>(ViewIds.cancelButton).setOnClickListener {
            // Cancel drops unsaved edits, but a reset already written to KlineSettings stays.
            ActivityNavigator.openKlineIndexSettings(this, assetPair!!)
            finish()
        }

        // Confirm button
        findViewById<TextView>(ViewIds.confirmButton).setOnClickListener {
            // Saves the values held by the watchers, then returns to the index settings screen for
            // the same pair.
            KlineSettings.setKlineKdjI(kdjPeriod)
            KlineSettings.setKlineKdjII(smoothingK)
            KlineSettings.setKlineKdjIII(smoothingD)
            ActivityNavigator.openKlineIndexSettings(this, assetPair!!)
            finish()
        }
    }

    override fun resolveTheme(themeId: Int): Int {
        // The style follows the app's current theme mode, and any mode other than LIGHT gets the
        // dark style.
        return if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.style.AppLightTheme else R.style.AppDarkTheme
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Key handling is passed to the base class unchanged.
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The begin and end calls bracket super.onRestart so the instrumentation times the base
        // class's work.
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        // The resume timing brackets super.onResume in the same way.
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        // The state monitor is told about the start before super.onStart, and the start timing
        // ends after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Stop is reported before super.onStop, with no matching end call.
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }
}
