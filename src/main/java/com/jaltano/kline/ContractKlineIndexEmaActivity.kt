/*
 * Lets the user edit the three EMA periods of the kline chart and store them in KlineSettings.
 * initViews loads the stored periods into three inputs and mirrors them in three Int fields. Text
 * watchers and plus/minus buttons keep each field within 1..1000 while the user edits. Nothing is
 * stored until save, except reset, which writes 7/25/99 at once. Back, cancel and save all reopen
 * the index-settings screen with the instrument from the intent and then finish; the lifecycle
 * overrides wrap their super calls in tracing hooks.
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
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.basefex.Instrument
import one.big.R.id as ViewIds
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.KlineSettings
import one.big.R

/**
 * Each period lives both in an EditText and in an Int field; the watchers sync the field from the
 * text, and save reads only the fields.
 */
class ContractKlineIndexEmaActivity : BaseActivity() {

    /**
     * These defaults match the reset values, but initViews overwrites all three from KlineSettings
     * before any listener can run.
     */
    private var shortPeriod: Int = 7
    private var midPeriod: Int = 25
    private var longPeriod: Int = 99
    /**
     * Read only when navigating away, so a missing or mistyped "instrument" extra makes the cast
     * fail on the first back, cancel or save, not at creation.
     */
    private val instrumentProvider: Instrument by lazy {
        intent.getSerializableExtra("instrument") as Instrument
    }
    /**
     * Tracing starts before super.onCreate, and the layout must be set before initViews, because
     * initViews looks up every view by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)

        // Must come before initViews, since every findViewById there would otherwise return null.
        setContentView(R.layout.activity_index_ema)

        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    // Fills the EMA inputs from KlineSettings and wires up the controls
    private fun initViews() {
        //返回
        (findViewById(ViewIds.backIcon) as ImageView).setImageDrawable(
            AppUtils.themedIconAlt(this, R.drawable.ic_back_arrow_left_white)
        )
        (findViewById(ViewIds.emaFirstInput) as EditText).setText(KlineSettings.getKlineEmaI().toString())
        (findViewById(ViewIds.emaSecondInput) as EditText).setText(KlineSettings.getKlineEmaII().toString())
        (findViewById(ViewIds.emaThirdInput) as EditText).setText(KlineSettings.getKlineEmaIII().toString())
        // The inputs are filled before any watcher is attached, so this initial fill neither shows
        // the changed hint nor clamps the stored values.
        shortPeriod = KlineSettings.getKlineEmaI()
        midPeriod = KlineSettings.getKlineEmaII()
        longPeriod = KlineSettings.getKlineEmaIII()

        // 点击返回
        (findViewById(ViewIds.backIcon) as ImageView).setOnClickListener {
            // Unsaved edits are dropped here. The settings screen is reopened explicitly rather
            // than just finishing this one.
            ActivityNavigator.openContractKlineIndexSettings(this,instrumentProvider)
            finish()
        }
        // MARK: reset
        (findViewById(ViewIds.resetButton) as RelativeLayout).setOnClickListener {
            // Reset writes the defaults to storage immediately. The setText calls that follow fire
            // the watchers, which copy 7/25/99 into the fields and show the hint. That is why
            // hiding the hint has to come last.
            KlineSettings.setKlineEmaI(7)
            KlineSettings.setKlineEmaII(25)
            KlineSettings.setKlineEmaIII(99)
            (findViewById(ViewIds.emaFirstInput) as EditText).setText("7")
            (findViewById(ViewIds.emaSecondInput) as EditText).setText("25")
            (findViewById(ViewIds.emaThirdInput) as EditText).setText("99")
            (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.INVISIBLE
        }

        (findViewById(ViewIds.emaFirstInput) as EditText).addTextChangedListener(object : TextWatcher {
            // Fires for programmatic setText too, so any change, including clamping, shows the
            // changed hint.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // An empty input leaves shortPeriod unchanged. For example, clearing "12" and
                // saving still stores 12.
                if (s.toString().isNotEmpty()) {
                    // BigInteger is used so that digit strings beyond Int range compare without
                    // overflow. For example, "99999999999" becomes "1000". The setText call
                    // re-enters this watcher with "1000", which lands in the else branch and ends
                    // the recursion; setSelection then moves the cursor to the end.
                    if (s.toString().toBigInteger()>1000.toBigInteger()){
                        shortPeriod=1000
                        (findViewById(ViewIds.emaFirstInput) as EditText).setText("1000")
                        (findViewById(ViewIds.emaFirstInput) as EditText).setSelection((findViewById(ViewIds.emaFirstInput) as EditText).text.length)
                    }else if (s.toString().toBigInteger()<=0.toBigInteger()){// 为 0 或小于0
                        // "0" or a negative number becomes "1", and the re-entered watcher then
                        // sets shortPeriod to 1 again.
                        shortPeriod=1
                        (findViewById(ViewIds.emaFirstInput) as EditText).setText("1")
                        (findViewById(ViewIds.emaFirstInput) as EditText).setSelection((findViewById(ViewIds.emaFirstInput) as EditText).text.length)
                    }else{
                        // toInt cannot overflow here, because the value is already known to be in
                        // 1..1000.
                        shortPeriod = s.toString().toInt()
                    }

                }
            }

        })
        (findViewById(ViewIds.emaSecondInput) as EditText).addTextChangedListener(object : TextWatcher {
            // Same hint rule as the first input.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Same clamping as the first input, applied to midPeriod.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    // For example, "5000" is replaced by "1000", and the nested watcher call
                    // stores 1000 in midPeriod.
                    if (s.toString().toBigInteger()>1000.toBigInteger()){
                        midPeriod = 1000
                        (findViewById(ViewIds.emaSecondInput) as EditText).setText("1000")
                        (findViewById(ViewIds.emaSecondInput) as EditText).setSelection((findViewById(ViewIds.emaSecondInput) as EditText).text.length)
                    }else if (s.toString().toBigInteger()<=0.toBigInteger()){// 为 0 或小于0
                        midPeriod = 1
                        (findViewById(ViewIds.emaSecondInput) as EditText).setText("1")
                        (findViewById(ViewIds.emaSecondInput) as EditText).setSelection((findViewById(ViewIds.emaSecondInput) as EditText).text.length)
                    }else{
                        midPeriod = s.toString().toInt()
                    }
                }
            }

        })
        (findViewById(ViewIds.emaThirdInput) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    // Same clamping as the first input, applied to longPeriod.
                    if (s.toString().toBigInteger()>1000.toBigInteger()){
                        longPeriod=1000
                        (findViewById(ViewIds.emaThirdInput) as EditText).setText("1000")
                        (findViewById(ViewIds.emaThirdInput) as EditText).setSelection((findViewById(ViewIds.emaThirdInput) as EditText).text.length)
                    }else if (s.toString().toBigInteger()<=0.toBigInteger()){// 为 0 或小于0
                        longPeriod=1
                        (findViewById(ViewIds.emaThirdInput) as EditText).setText("1")
                        (findViewById(ViewIds.emaThirdInput) as EditText).setSelection((findViewById(ViewIds.emaThirdInput) as EditText).text.length)
                    }else{
                        longPeriod = s.toString().toInt()
                    }
                }
            }

        })

        // add
        (findViewById(ViewIds.emaFirstAdd) as RelativeLayout).setOnClickListener {
            // The field is incremented before clamping, and only the text is clamped. The setText
            // fires the watcher, which writes the clamped value back. For example, 1000 becomes
            // 1001, the text is set to "1000", and the watcher restores shortPeriod to 1000.
            shortPeriod++
            if (shortPeriod>1000) {
                (findViewById(ViewIds.emaFirstInput) as EditText).setText("1000")
            }else if (shortPeriod<=0){// 为 0 或小于0
                (findViewById(ViewIds.emaFirstInput) as EditText).setText("1")
            }else{
                (findViewById(ViewIds.emaFirstInput) as EditText).setText(shortPeriod.toString())
            }
            (findViewById(ViewIds.emaFirstInput) as EditText).setSelection((findViewById(ViewIds.emaFirstInput) as EditText).text.length)
            (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.VISIBLE
        }
        // reduce
        (findViewById(ViewIds.emaFirstReduce) as RelativeLayout).setOnClickListener {
            // For example, 1 becomes 0, the text is set to "1", and the watcher restores
            // shortPeriod to 1. The hint is shown even when the value did not move.
            shortPeriod--
            if (shortPeriod>1000) {
                (findViewById(ViewIds.emaFirstInput) as EditText).setText("1000")
            }else if (shortPeriod<=0){// 为 0 或小于0
                (findViewById(ViewIds.emaFirstInput) as EditText).setText("1")
            }else{
                (findViewById(ViewIds.emaFirstInput) as EditText).setText(shortPeriod.toString())
            }
            (findViewById(ViewIds.emaFirstInput) as EditText).setSelection((findViewById(ViewIds.emaFirstInput) as EditText).text.length)
            (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.VISIBLE
        }
        // add
        (findViewById(ViewIds.emaSecondAdd) as RelativeLayout).setOnClickListener {
            // Same increment-then-clamp flow as the first plus button, here for midPeriod.
            midPeriod++
            if (midPeriod>1000) {
                (findViewById(ViewIds.emaSecondInput) as EditText).setText("1000")
            }else if (midPeriod<=0){// 为 0 或小于0
                (findViewById(ViewIds.emaSecondInput) as EditText).setText("1")
            }else {
                (findViewById(ViewIds.emaSecondInput) as EditText).setText(midPeriod.toString())
            }
            (findViewById(ViewIds.emaSecondInput) as EditText).setSelection((findViewById(ViewIds.emaSecondInput) as EditText).text.length)
            (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.VISIBLE
        }
        // reduce
        (findViewById(ViewIds.emaSecondReduce) as RelativeLayout).setOnClickListener {
            // Same decrement-then-clamp flow as the first minus button, here for midPeriod.
            midPeriod--
            if (midPeriod>1000) {
                (findViewById(ViewIds.emaSecondInput) as EditText).setText("1000")
            }else if (midPeriod<=0){// 为 0 或小于0
                (findViewById(ViewIds.emaSecondInput) as EditText).setText("1")
            }else {
                (findViewById(ViewIds.emaSecondInput) as EditText).setText(midPeriod.toString())
            }
            (findViewById(ViewIds.emaSecondInput) as EditText).setSelection((findViewById(ViewIds.emaSecondInput) as EditText).text.length)
            (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.VISIBLE
        }
        // add
        (findViewById(ViewIds.emaThirdAdd) as RelativeLayout).setOnClickListener {
            // Same increment-then-clamp flow as the first plus button, here for longPeriod.
            longPeriod++
            if (longPeriod>1000) {
                (findViewById(ViewIds.emaThirdInput) as EditText).setText("1000")
            }else if (longPeriod<=0){// 为 0 或小于0
                (findViewById(ViewIds.emaThirdInput) as EditText).setText("1")
            }else {
                (findViewById(ViewIds.emaThirdInput) as EditText).setText(longPeriod.toString())
            }
            (findViewById(ViewIds.emaThirdInput) as EditText).setSelection((findViewById(ViewIds.emaThirdInput) as EditText).text.length)
            (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.VISIBLE
        }
        // reduce
        (findViewById(ViewIds.emaThirdReduce) as RelativeLayout).setOnClickListener {
            // Same decrement-then-clamp flow as the first minus button, here for longPeriod.
            longPeriod--
            if (longPeriod>1000) {
                (findViewById(ViewIds.emaThirdInput) as EditText).setText("1000")
            }else if (longPeriod<=0){// 为 0 或小于0
                (findViewById(ViewIds.emaThirdInput) as EditText).setText("1")
            }else {
                (findViewById(ViewIds.emaThirdInput) as EditText).setText(longPeriod.toString())
            }
            (findViewById(ViewIds.emaThirdInput) as EditText).setSelection((findViewById(ViewIds.emaThirdInput) as EditText).text.length)
            (findViewById(ViewIds.changedHint) as RelativeLayout).visibility = View.VISIBLE
        }
        //  MARK: cancel
        (findViewById(ViewIds.cancelButton) as TextView).setOnClickListener {
            // Cancel discards edits in the fields, but a reset pressed earlier has already written
            // 7/25/99 to KlineSettings.
            ActivityNavigator.openContractKlineIndexSettings(this,instrumentProvider)
            finish()
        }
        //  MARK: storage
        (findViewById(ViewIds.saveButton) as TextView).setOnClickListener {
            // The three periods are stored as they are. Nothing requires short < mid < long; for
            // example, 50/20/10 is saved unchanged.
            KlineSettings.setKlineEmaI(shortPeriod)
            KlineSettings.setKlineEmaII(midPeriod)
            KlineSettings.setKlineEmaIII(longPeriod)
            // Navigation happens only after all three writes, so the settings screen is opened
            // after the new values are stored.
            ActivityNavigator.openContractKlineIndexSettings(this,instrumentProvider)
            finish()
        }


    }

    /**
     * The index argument is ignored, and the theme depends only on the current light/dark mode.
     */
    override fun resolveTheme(index: Int): Int {
        return if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.style.AppLightTheme else R.style.AppDarkTheme
    }

    /**
     * Only delegates to BaseActivity, so this class adds no special handling for the hardware back
     * key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        // Begin and end hooks bracket super.onRestart, so the tracer measures the restart.
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        // Begin and end hooks bracket super.onResume in the same way.
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        // The start is reported before super.onStart runs, and the end hook runs after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        // The stop is reported before super.onStop, with no matching end hook.
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }
}
