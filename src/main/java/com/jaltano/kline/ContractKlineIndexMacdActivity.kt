/*
 * Shows an editor for three kline MACD periods, called fast, slow and signal here, and saves them
 * to KlineSettings only when confirmed. initViews loads the stored values into the three fields
 * and text boxes, then wires typing, plus/minus buttons, reset, cancel and confirm. Typing and
 * button presses both flow through each box's TextWatcher, which clamps the value to 1..1000 and
 * writes it back to the matching field. Reset writes the defaults to KlineSettings at once; back
 * and cancel leave the store untouched; all three exits reopen the index settings screen for the
 * same instrument and finish this one.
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
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.basefex.Instrument
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.KlineSettings
import one.big.R

class ContractKlineIndexMacdActivity : BaseActivity() {
    /**
     * 12/26/9 are the same defaults resetParams restores; initViews overwrites them with the
     * stored values.
     */
    private var fastPeriod: Int = 12
    private var slowPeriod: Int = 26
    private var signalPeriod: Int = 9
    /**
     * Read from the "instrument" intent extra on first use, which only happens when a back, cancel
     * or confirm click reopens the settings screen.
     */
    private val instrumentLazy: Instrument by lazy {
        intent.getSerializableExtra("instrument") as Instrument
    }
    /**
     * Ignores the passed theme and picks the light or dark style from the app-wide theme mode.
     */
    override fun resolveTheme(theme: Int): Int {
        return if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            R.style.AppLightTheme
        } else {
            R.style.AppDarkTheme
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and ends after initViews, so layout inflation and
        // listener wiring fall inside the traced span.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_macd)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        findViewById<ImageView>(ViewIds.ivBack).setImageDrawable(AppUtils.themedIconAlt(this, R.drawable.ic_back_arrow_left_white))
        val fastInput = findViewById<EditText>(ViewIds.etMacdFast)
        fastInput.setText(KlineSettings.getKlineMacdI().toString())
        val slowInput = findViewById<EditText>(ViewIds.etMacdSlow)
        slowInput.setText(KlineSettings.getKlineMacdII().toString())
        val signalInput = findViewById<EditText>(ViewIds.etMacdSignal)
        signalInput.setText(KlineSettings.getKlineMacdIII().toString())
        fastPeriod = KlineSettings.getKlineMacdI()
        slowPeriod = KlineSettings.getKlineMacdII()
        signalPeriod = KlineSettings.getKlineMacdIII()
        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener {
            onBackClick(it)
        }
        findViewById<RelativeLayout>(ViewIds.btnReset).setOnClickListener {
            resetParams(it)
        }
        // Each watcher keeps the typed period within 1..1000
        findViewById<EditText>(ViewIds.etMacdFast).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Any edit, whether typed, from a plus/minus button or from reset, makes the reset
                // control visible before the text changes.
                findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // An empty box leaves fastPeriod at its last value, so confirming after clearing
                // the box saves the previous number.
                if (s.toString().length > 0) {
                    // Parsing as BigInteger lets inputs too long for Int, such as "99999999999",
                    // be compared and clamped instead of overflowing.
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        fastPeriod = 1000
                        // setText here fires this watcher again with "1000", which then takes the
                        // else branch and assigns 1000 once more; the cursor is moved to the end
                        // because setText resets it.
                        findViewById<EditText>(ViewIds.etMacdFast).setText("1000")
                        findViewById<EditText>(ViewIds.etMacdFast).setSelection(findViewById<EditText>(ViewIds.etMacdFast).text.length)
                    } else if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                        // Zero (and negatives, if the box accepts them) clamp to 1, so typing "0"
                        // immediately becomes "1".
                        fastPeriod = 1
                        findViewById<EditText>(ViewIds.etMacdFast).setText("1")
                        findViewById<EditText>(ViewIds.etMacdFast).setSelection(findViewById<EditText>(ViewIds.etMacdFast).text.length)
                    } else {
                        // Only reached for 1..1000, so toInt cannot overflow.
                        fastPeriod = s.toString().toInt()
                    }

                }
            }
        })
        // Same clamp-and-store logic as the fast watcher, applied to the slow box and slowPeriod.
        findViewById<EditText>(ViewIds.etMacdSlow).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length > 0) {
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        slowPeriod = 1000
                        findViewById<EditText>(ViewIds.etMacdSlow).setText("1000")
                        findViewById<EditText>(ViewIds.etMacdSlow).setSelection(findViewById<EditText>(ViewIds.etMacdSlow).text.length)
                    } else if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                        slowPeriod = 1
                        findViewById<EditText>(ViewIds.etMacdSlow).setText("1")
                        findViewById<EditText>(ViewIds.etMacdSlow).setSelection(findViewById<EditText>(ViewIds.etMacdSlow).text.length)
                    } else {
                        slowPeriod = s.toString().toInt()
                    }
                }
            }
        })
        // Same clamp-and-store logic as the fast watcher, applied to the signal box and
        // signalPeriod.
        findViewById<EditText>(ViewIds.etMacdSignal).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length > 0) {
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        signalPeriod = 1000
                        findViewById<EditText>(ViewIds.etMacdSignal).setText("1000")
                        findViewById<EditText>(ViewIds.etMacdSignal).setSelection(findViewById<EditText>(ViewIds.etMacdSignal).text.length)
                    } else if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                        signalPeriod = 1
                        findViewById<EditText>(ViewIds.etMacdSignal).setText("1")
                        findViewById<EditText>(ViewIds.etMacdSignal).setSelection(findViewById<EditText>(ViewIds.etMacdSignal).text.length)
                    } else {
                        signalPeriod = s.toString().toInt()
                    }
                }
            }
        })
        // Each plus/minus button changes its field by one and relies on the box's watcher to
        // re-clamp and store the shown value.
        findViewById<RelativeLayout>(ViewIds.btnFastPlus).setOnClickListener {
            incrementFastPeriod(it)
        }
        findViewById<RelativeLayout>(ViewIds.btnFastMinus).setOnClickListener {
            decrementFastPeriod(it)
        }
        findViewById<RelativeLayout>(ViewIds.btnSlowPlus).setOnClickListener {
            incrementSlowPeriod(it)
        }
        findViewById<RelativeLayout>(ViewIds.btnSlowMinus).setOnClickListener {
            decrementSlowPeriod(it)
        }
        findViewById<RelativeLayout>(ViewIds.btnSignalPlus).setOnClickListener {
            incrementSignalPeriod(it)
        }
        findViewById<RelativeLayout>(ViewIds.btnSignalMinus).setOnClickListener {
            decrementSignalPeriod(it)
        }
        findViewById<TextView>(ViewIds.tvCancel).setOnClickListener {
            onCloseClick(it)
        }
        findViewById<TextView>(ViewIds.tvConfirm).setOnClickListener {
            applyAndClose(it)
        }
    }

    private fun onBackClick(view: View) {
        // Leaves without writing to KlineSettings, so only values already saved by reset persist.
        ActivityNavigator.openContractKlineIndexSettings(this, instrumentLazy)
        finish()
    }

    private fun resetParams(view: View) {
        // Defaults are written to KlineSettings right away, so a later cancel still keeps them.
        KlineSettings.setKlineMacdI(12)
        KlineSettings.setKlineMacdII(26)
        KlineSettings.setKlineMacdIII(9)
        // Each setText fires its watcher, which sets fastPeriod, slowPeriod and signalPeriod to
        // 12, 26 and 9 and also shows layoutReset again.
        findViewById<EditText>(ViewIds.etMacdFast).setText("12")
        findViewById<EditText>(ViewIds.etMacdSlow).setText("26")
        findViewById<EditText>(ViewIds.etMacdSignal).setText("9")
        // Hiding layoutReset must come after the three setText calls, since their watchers show it
        // again.
        findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.INVISIBLE
    }

    private fun incrementFastPeriod(view: View) {
        // The field may go briefly out of range; setting the box text triggers the watcher, which
        // restores it. For example, at 1000 a press makes 1001, the box shows "1000", and the
        // watcher parses it back to 1000.
        fastPeriod += 1
        if (fastPeriod > 1000) {
            findViewById<EditText>(ViewIds.etMacdFast).setText("1000")
        } else if (fastPeriod <= 0) {
            findViewById<EditText>(ViewIds.etMacdFast).setText("1")
        } else {
            findViewById<EditText>(ViewIds.etMacdFast).setText(fastPeriod.toString())
        }
        // setText moves the cursor to the start, so it is put back at the end of the number.
        findViewById<EditText>(ViewIds.etMacdFast).setSelection(findViewById<EditText>(ViewIds.etMacdFast).text.length)
        // The box's watcher has already shown this; setting it again has no further effect.
        findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.VISIBLE
    }

    private fun decrementFastPeriod(view: View) {
        // At 1, a press makes 0, the box shows "1", and the watcher sets fastPeriod back to 1, so
        // the value never drops below 1.
        fastPeriod -= 1
        if (fastPeriod > 1000) {
            findViewById<EditText>(ViewIds.etMacdFast).setText("1000")
        } else if (fastPeriod <= 0) {
            findViewById<EditText>(ViewIds.etMacdFast).setText("1")
        } else {
            findViewById<EditText>(ViewIds.etMacdFast).setText(fastPeriod.toString())
        }
        findViewById<EditText>(ViewIds.etMacdFast).setSelection(findViewById<EditText>(ViewIds.etMacdFast).text.length)
        findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.VISIBLE
    }

    private fun incrementSlowPeriod(view: View) {
        // Same step-and-clamp as incrementFastPeriod, applied to slowPeriod and the slow box.
        slowPeriod += 1
        if (slowPeriod > 1000) {
            findViewById<EditText>(ViewIds.etMacdSlow).setText("1000")
        } else if (slowPeriod <= 0) {
            findViewById<EditText>(ViewIds.etMacdSlow).setText("1")
        } else {
            findViewById<EditText>(ViewIds.etMacdSlow).setText(slowPeriod.toString())
        }
        findViewById<EditText>(ViewIds.etMacdSlow).setSelection(findViewById<EditText>(ViewIds.etMacdSlow).text.length)
        findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.VISIBLE
    }

    private fun decrementSlowPeriod(view: View) {
        // Same step-and-clamp as decrementFastPeriod; from 1 the slow box stays at "1".
        slowPeriod -= 1
        if (slowPeriod > 1000) {
            findViewById<EditText>(ViewIds.etMacdSlow).setText("1000")
        } else if (slowPeriod <= 0) {
            findViewById<EditText>(ViewIds.etMacdSlow).setText("1")
        } else {
            findViewById<EditText>(ViewIds.etMacdSlow).setText(slowPeriod.toString())
        }
        findViewById<EditText>(ViewIds.etMacdSlow).setSelection(findViewById<EditText>(ViewIds.etMacdSlow).text.length)
        findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.VISIBLE
    }

    private fun incrementSignalPeriod(view: View) {
        // Same step-and-clamp as incrementFastPeriod, applied to signalPeriod and the signal box.
        signalPeriod += 1
        if (signalPeriod > 1000) {
            findViewById<EditText>(ViewIds.etMacdSignal).setText("1000")
        } else if (signalPeriod <= 0) {
            findViewById<EditText>(ViewIds.etMacdSignal).setText("1")
        } else {
            findViewById<EditText>(ViewIds.etMacdSignal).setText(signalPeriod.toString())
        }
        findViewById<EditText>(ViewIds.etMacdSignal).setSelection(findViewById<EditText>(ViewIds.etMacdSignal).text.length)
        findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.VISIBLE
    }

    private fun decrementSignalPeriod(view: View) {
        // Same step-and-clamp as decrementFastPeriod; from 1 the signal box stays at "1".
        signalPeriod -= 1
        if (signalPeriod > 1000) {
            findViewById<EditText>(ViewIds.etMacdSignal).setText("1000")
        } else if (signalPeriod <= 0) {
            findViewById<EditText>(ViewIds.etMacdSignal).setText("1")
        } else {
            findViewById<EditText>(ViewIds.etMacdSignal).setText(signalPeriod.toString())
        }
        findViewById<EditText>(ViewIds.etMacdSignal).setSelection(findViewById<EditText>(ViewIds.etMacdSignal).text.length)
        findViewById<RelativeLayout>(ViewIds.layoutReset).visibility = View.VISIBLE
    }

    private fun onCloseClick(view: View) {
        // Cancel behaves exactly like the back arrow: unsaved edits are dropped.
        ActivityNavigator.openContractKlineIndexSettings(this, instrumentLazy)
        finish()
    }

    private fun applyAndClose(view: View) {
        // Saves whatever the watchers last stored, which is always within 1..1000; the code does
        // not check that fast is below slow, so any order is accepted.
        KlineSettings.setKlineMacdI(fastPeriod)
        KlineSettings.setKlineMacdII(slowPeriod)
        KlineSettings.setKlineMacdIII(signalPeriod)
        // Reopens the index settings screen for the same instrument rather than relying on the
        // back stack, then closes this screen.
        ActivityNavigator.openContractKlineIndexSettings(this, instrumentLazy)
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // Each lifecycle override brackets its super call with the agent's begin and end hooks so
        // the step's duration is recorded.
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
        // The state monitor is told before super.onStart, so the agent sees the activity as
        // started while the framework work runs.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // The stop is reported before super.onStop, mirroring the order used in onStart.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
