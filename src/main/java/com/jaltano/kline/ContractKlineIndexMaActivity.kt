/*
 * Edits the three moving-average periods used by a contract's kline chart, clamping each to the
 * range 1 to 1000. initViews loads the stored periods from KlineSettings into three text fields
 * and into maPeriod1, maPeriod2 and maPeriod3, then wires text watchers and plus/minus buttons
 * that keep each field and its period in step. Edits stay in memory until confirm writes all three
 * back; reset instead writes the defaults 5, 10 and 30 immediately. Back, cancel and confirm each
 * reopen the index settings screen for the same instrument and finish this one.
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
import com.jaltano.util.KlineSettings
import com.jaltano.util.themedIconAlt

class ContractKlineIndexMaActivity: BaseActivity() {
    /**
     * Read lazily, so the intent extra is only cast when a navigation handler first needs it; it
     * is passed unchanged to the settings screen.
     */
    private val instrument by lazy { intent.getSerializableExtra("instrument") as Instrument }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and ends after initViews, so the measured span
        // covers layout inflation and listener setup.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(one.big.R.layout.activity_index_ma)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * These match the reset defaults and are overwritten from KlineSettings in initViews before
     * any listener runs.
     */
    private var maPeriod1: Int = 5
    private var maPeriod2: Int = 10
    private var maPeriod3: Int = 30

    private fun initViews() {
        findViewById<ImageView>(ViewIds.backIcon).setImageDrawable(themedIconAlt(one.big.R.drawable.ic_back_arrow_left_white))
        // The fields are filled before any text watcher is attached, so loading the stored values
        // does not make the edited indicator visible.
        findViewById<EditText>(ViewIds.ma1Input).setText(KlineSettings.getKlineMaI().toString())
        findViewById<EditText>(ViewIds.ma2Input).setText(KlineSettings.getKlineMaII().toString())
        findViewById<EditText>(ViewIds.ma3Input).setText(KlineSettings.getKlineMaIII().toString())

        maPeriod1 = KlineSettings.getKlineMaI()
        maPeriod2 = KlineSettings.getKlineMaII()
        maPeriod3 = KlineSettings.getKlineMaIII()

        findViewById<ImageView>(ViewIds.backIcon).setOnClickListener {
            ActivityNavigator.openContractKlineIndexSettings(this@ContractKlineIndexMaActivity, instrument)
            finish()
        }


        // Reset persists the defaults at once, so a later cancel does not restore the previous
        // values.
        findViewById<RelativeLayout>(ViewIds.resetButton).setOnClickListener {

            KlineSettings.setKlineMaI(5)
            KlineSettings.setKlineMaII(10)
            KlineSettings.setKlineMaIII(30)

            // Each setText here fires the watcher below, which sets the matching maPeriod to 5, 10
            // or 30, so memory and fields agree after reset.
            findViewById<EditText>(ViewIds.ma1Input).setText("5")
            findViewById<EditText>(ViewIds.ma2Input).setText("10")
            findViewById<EditText>(ViewIds.ma3Input).setText("30")

            // Hiding must come last: the setText calls above run beforeTextChanged, which makes
            // the indicator visible again.
            findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.INVISIBLE
        }


        findViewById<EditText>(ViewIds.ma1Input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Any change, including one made by a button or by clamping, marks the settings as
                // edited.
                findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                // An empty field is ignored, so maPeriod1 keeps its last value and confirm saves
                // that value rather than clearing it.
                if (s.toString().isNotEmpty()) {
                    // BigInteger comparison lets input too long for an Int be clamped without
                    // overflow. For example, "99999999999" becomes "1000", and the toInt in the
                    // else branch only ever sees 1 to 1000.
                    if(s.toString().toBigInteger() > 1000.toBigInteger()){
                        maPeriod1 = 1000
                        // Replacing the text re-enters this watcher with "1000", which takes the
                        // else branch and sets maPeriod1 to 1000 again, so the recursion stops
                        // after one pass.
                        findViewById<EditText>(ViewIds.ma1Input).setText("1000")
                        // setText resets the cursor, so it is moved back to the end of the new
                        // text.
                        findViewById<EditText>(ViewIds.ma1Input).setSelection(findViewById<EditText>(ViewIds.ma1Input).text.length)
                    }else if(s.toString().toBigInteger() <= 0.toBigInteger()){
                        maPeriod1 = 1
                        findViewById<EditText>(ViewIds.ma1Input).setText("1")
                        findViewById<EditText>(ViewIds.ma1Input).setSelection(findViewById<EditText>(ViewIds.ma1Input).text.length)
                    }else{
                        maPeriod1 = s.toString().toInt()
                    }
                }
            }
        })

        // Same clamping and syncing as the first watcher, applied to the second period.
        findViewById<EditText>(ViewIds.ma2Input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()){
                    if(s.toString().toBigInteger() > 1000.toBigInteger()){
                        maPeriod2 = 1000
                        findViewById<EditText>(ViewIds.ma2Input).setText("1000")
                        findViewById<EditText>(ViewIds.ma2Input).setSelection(findViewById<EditText>(ViewIds.ma2Input).text.length)
                    }else if(s.toString().toBigInteger() <= 0.toBigInteger()){
                        maPeriod2 = 1
                        findViewById<EditText>(ViewIds.ma2Input).setText("1")
                        findViewById<EditText>(ViewIds.ma2Input).setSelection(findViewById<EditText>(ViewIds.ma2Input).text.length)
                    }else{
                        maPeriod2 = s.toString().toInt()
                    }
                }
            }
        })

        // Same clamping and syncing as the first watcher, applied to the third period.
        findViewById<EditText>(ViewIds.ma3Input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                if (s.toString().isNotEmpty()){
                    if(s.toString().toBigInteger() > 1000.toBigInteger()){
                        maPeriod3 = 1000
                        findViewById<EditText>(ViewIds.ma3Input).setText("1000")
                        findViewById<EditText>(ViewIds.ma3Input).setSelection(findViewById<EditText>(ViewIds.ma3Input).text.length)
                    }else if(s.toString().toBigInteger() <= 0.toBigInteger()){
                        maPeriod3 = 1
                        findViewById<EditText>(ViewIds.ma3Input).setText("1")
                        findViewById<EditText>(ViewIds.ma3Input).setSelection(findViewById<EditText>(ViewIds.ma3Input).text.length)
                    }else{
                        maPeriod3 = s.toString().toInt()
                    }
                }
            }
        })


        // The stepper changes maPeriod1 first and then writes the clamped text; the watcher then
        // corrects maPeriod1. For example, at 1000 a press gives 1001, the text is set to "1000",
        // and the watcher sets maPeriod1 back to 1000.
        findViewById<RelativeLayout>(ViewIds.ma1Increase).setOnClickListener {
            maPeriod1 += 1
            if (maPeriod1 > 1000) {
                findViewById<EditText>(ViewIds.ma1Input).setText("1000")
            } else if (maPeriod1 <= 0) {
                findViewById<EditText>(ViewIds.ma1Input).setText("1")
            } else {
                findViewById<EditText>(ViewIds.ma1Input).setText(maPeriod1.toString())
            }
            // The indicator is also set here, although the setText above already triggers it
            // through beforeTextChanged.
            findViewById<EditText>(ViewIds.ma1Input).setSelection(findViewById<EditText>(ViewIds.ma1Input).text.length)

            findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.VISIBLE
        }
        // At 1 a press gives 0; the text becomes "1", and the watcher resets maPeriod1 to 1.
        findViewById<RelativeLayout>(ViewIds.ma1Decrease).setOnClickListener {

            maPeriod1 -= 1
            if (maPeriod1 > 1000) {
                findViewById<EditText>(ViewIds.ma1Input).setText("1000")
            } else if (maPeriod1 <= 0) {
                findViewById<EditText>(ViewIds.ma1Input).setText("1")
            } else {
                findViewById<EditText>(ViewIds.ma1Input).setText(maPeriod1.toString())
            }
            findViewById<EditText>(ViewIds.ma1Input).setSelection(findViewById<EditText>(ViewIds.ma1Input).text.length)

            findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.VISIBLE
        }
        // The second and third period steppers follow the same pattern as the first, each relying
        // on its own watcher to restore the period after clamping.
        findViewById<RelativeLayout>(ViewIds.ma2Increase).setOnClickListener {

            maPeriod2 += 1
            if (maPeriod2 > 1000) {
                findViewById<EditText>(ViewIds.ma2Input).setText("1000")
            } else if (maPeriod2 <= 0) {
                findViewById<EditText>(ViewIds.ma2Input).setText("1")
            } else {
                findViewById<EditText>(ViewIds.ma2Input).setText(maPeriod2.toString())
            }
            findViewById<EditText>(ViewIds.ma2Input).setSelection(findViewById<EditText>(ViewIds.ma2Input).text.length)

            findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.VISIBLE
        }
        findViewById<RelativeLayout>(ViewIds.ma2Decrease).setOnClickListener {

            maPeriod2 -= 1
            if (maPeriod2 > 1000) {
                findViewById<EditText>(ViewIds.ma2Input).setText("1000")
            } else if (maPeriod2 <= 0) {
                findViewById<EditText>(ViewIds.ma2Input).setText("1")
            } else {
                findViewById<EditText>(ViewIds.ma2Input).setText(maPeriod2.toString())
            }
            findViewById<EditText>(ViewIds.ma2Input).setSelection(findViewById<EditText>(ViewIds.ma2Input).text.length)

            findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.VISIBLE
        }
        findViewById<RelativeLayout>(ViewIds.ma3Increase).setOnClickListener {

            maPeriod3 += 1
            if (maPeriod3 > 1000) {
                findViewById<EditText>(ViewIds.ma3Input).setText("1000")
            } else if (maPeriod3 <= 0) {
                findViewById<EditText>(ViewIds.ma3Input).setText("1")
            } else {
                findViewById<EditText>(ViewIds.ma3Input).setText(maPeriod3.toString())
            }
            findViewById<EditText>(ViewIds.ma3Input).setSelection(findViewById<EditText>(ViewIds.ma3Input).text.length)

            findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.VISIBLE
        }

        findViewById<RelativeLayout>(ViewIds.ma3Decrease).setOnClickListener {

            maPeriod3 -= 1
            if (maPeriod3 > 1000) {
                findViewById<EditText>(ViewIds.ma3Input).setText("1000")
            } else if (maPeriod3 <= 0) {
                findViewById<EditText>(ViewIds.ma3Input).setText("1")
            } else {
                findViewById<EditText>(ViewIds.ma3Input).setText(maPeriod3.toString())
            }
            findViewById<EditText>(ViewIds.ma3Input).setSelection(findViewById<EditText>(ViewIds.ma3Input).text.length)

            findViewById<RelativeLayout>(ViewIds.editedIndicator).visibility = View.VISIBLE
        }

        // Cancel discards in-memory edits only, since nothing except reset has been written to
        // KlineSettings.
        findViewById<TextView>(ViewIds.cancelButton).setOnClickListener {
            ActivityNavigator.openContractKlineIndexSettings(this@ContractKlineIndexMaActivity, instrument)
            finish()
        }
        // Saves the in-memory periods rather than the field text, so an emptied field keeps its
        // previous value.
        findViewById<TextView>(ViewIds.confirmButton).setOnClickListener {
            KlineSettings.setKlineMaI(maPeriod1)
            KlineSettings.setKlineMaII(maPeriod2)
            KlineSettings.setKlineMaIII(maPeriod3)

            ActivityNavigator.openContractKlineIndexSettings(this@ContractKlineIndexMaActivity, instrument)
            finish()
        }
    }

    /**
     * The style argument is ignored; the activity style follows the app's current light or dark
     * theme.
     */
    override fun resolveTheme(style: Int): Int {
        return if(AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) one.big.R.style.AppLightTheme else one.big.R.style.AppDarkTheme
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode,event)
    }

    /**
     * Each lifecycle override brackets its super call with instrumentation begin and end calls
     * under the activity's class name.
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

    /**
     * Start is reported to the application state monitor before super runs, and stop is reported
     * the same way below.
     */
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
