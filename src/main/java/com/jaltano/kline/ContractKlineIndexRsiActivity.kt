/*
 * Lets the user edit the three RSI periods kept in KlineSettings. initViews loads the stored
 * values into three text inputs and into shortPeriod, midPeriod and longPeriod, then attaches the
 * listeners. Text watchers hold each input within 1..1000 and copy it into its field. Plus and
 * minus buttons step a field and write it back as text, which runs the watcher again. Only confirm
 * saves the fields, but reset writes the defaults at once. Back, cancel and confirm each reopen
 * the index settings screen with the same instrument and finish this one.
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
import com.jaltano.basefex.Instrument
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.KlineSettings
import one.big.R

class ContractKlineIndexRsiActivity : BaseActivity() {
    /**
     * These match the reset defaults; initViews replaces them with the stored values before any
     * input is possible.
     */
    private var shortPeriod: Int = 6
    private var midPeriod: Int = 12
    private var longPeriod: Int = 24

    /**
     * Read from the intent's "instrument" extra on first use, which is the first back, cancel or
     * confirm click. It is only passed to ActivityNavigator so that the settings screen reopens
     * for the same instrument.
     */
    private val instrumentLazy: Instrument by lazy {
        intent.getSerializableExtra("instrument") as Instrument
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The tracing start comes before super.onCreate and activityCreateEndIns comes after
        // initViews, so the traced span covers layout inflation and all view setup.
        NBSTraceEngine.startTracing(this.javaClass.name) 
        super.onCreate(savedInstanceState)
        // setContentView must run before initViews, which looks up every input and button by id in
        // this layout.
        setContentView(R.layout.activity_index_rsi)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Each lifecycle override wraps its super call in instrumentation calls keyed by a class-name
     * literal. The literal does not follow a rename or move, unlike javaClass.name in onCreate.
     */
    override fun onRestart() { NBSAppInstrumentation.activityRestartBeginIns("com.jaltano.kline.ContractKlineIndexRsiActivity");  super.onRestart(); NBSAppInstrumentation.activityRestartEndIns(); }
    override fun onResume() { NBSAppInstrumentation.activityResumeBeginIns("com.jaltano.kline.ContractKlineIndexRsiActivity");  super.onResume(); NBSAppInstrumentation.activityResumeEndIns(); }
    override fun onStart() { NBSApplicationStateMonitor.getInstance().activityStarted("com.jaltano.kline.ContractKlineIndexRsiActivity");  super.onStart(); NBSAppInstrumentation.activityStartEndIns(); }
    override fun onStop() { NBSApplicationStateMonitor.getInstance().activityStopped("com.jaltano.kline.ContractKlineIndexRsiActivity");  super.onStop(); }

    /**
     * Picks the style from the current theme mode alone; styleId is not consulted, so any mode
     * other than LIGHT gets the dark style.
     */
    override fun resolveTheme(styleId: Int): Int {
        return if (com.jaltano.app.AppTheme.manager.getCurrentTheme() == com.jaltano.app.AppTheme.ThemeMode.LIGHT) {
            R.style.AppLightTheme
        } else {
            R.style.AppDarkTheme
        }
    }

    /**
     * Adds no handling of its own, so the back icon's reopen-and-finish path does not apply to the
     * back key here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    private fun initViews() {
        val backIcon = findViewById<ImageView>(ViewIds.backButton)
        backIcon.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        // The inputs get their text before the watchers below are attached, so these initial
        // values neither run the clamping nor show the reset layout.
        findViewById<EditText>(ViewIds.rsiShortInput).setText(KlineSettings.getKlineRsiI().toString())
        findViewById<EditText>(ViewIds.rsiMidInput).setText(KlineSettings.getKlineRsiII().toString())
        findViewById<EditText>(ViewIds.rsiLongInput).setText(KlineSettings.getKlineRsiIII().toString())
        // The fields are filled from the store directly, because no watcher is attached yet to
        // copy the text into them.
        shortPeriod = KlineSettings.getKlineRsiI()
        midPeriod = KlineSettings.getKlineRsiII()
        longPeriod = KlineSettings.getKlineRsiIII()

        // Leaves without saving, so edits held only in the fields are dropped. A reset done
        // earlier stays, because it has already been written to KlineSettings.
        backIcon.setOnClickListener {
            ActivityNavigator.openContractKlineIndexSettings(this, instrumentLazy)
            finish()
        }
        // Writes the defaults 6, 12 and 24 to KlineSettings immediately, without waiting for
        // confirm. The fields are not assigned here: each setText runs that input's watcher, and
        // its afterTextChanged copies the new number into the field.
        findViewById<RelativeLayout>(ViewIds.resetButton).setOnClickListener {
            KlineSettings.setKlineRsiI(6)
            KlineSettings.setKlineRsiII(12)
            KlineSettings.setKlineRsiIII(24)
            findViewById<EditText>(ViewIds.rsiShortInput).setText("6")
            findViewById<EditText>(ViewIds.rsiMidInput).setText("12")
            findViewById<EditText>(ViewIds.rsiLongInput).setText("24")
            // Hidden last because each setText above runs beforeTextChanged, which makes the reset
            // layout visible again; moving this line earlier would leave it showing.
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.INVISIBLE
        }

        // Each input keeps its period within 1..1000
        findViewById<EditText>(ViewIds.rsiShortInput).addTextChangedListener(object : TextWatcher {
            // Any change shows the reset layout, including the text set by the plus and minus
            // buttons and by the clamping below.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Empty text leaves shortPeriod at its last value. Comparing as BigInteger lets a
            // digit string beyond Int range reach the clamp instead of going through toInt.
            // Example: typing 1500 replaces the text with 1000, which runs this watcher again.
            // Since 1000 is not above 1000, that second pass takes the final else and sets
            // shortPeriod to 1000, so the re-entry stops there.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length > 0) {
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        shortPeriod = 1000
                        findViewById<EditText>(ViewIds.rsiShortInput).setText("1000")
                        // Moves the cursor to the end of the replaced text.
                        findViewById<EditText>(ViewIds.rsiShortInput).setSelection(findViewById<EditText>(ViewIds.rsiShortInput).text.length)
                    } else {
                        // Zero is raised to 1, and the rewritten "1" passes through this watcher
                        // once more, setting shortPeriod to 1.
                        if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                            shortPeriod = 1
                            findViewById<EditText>(ViewIds.rsiShortInput).setText("1")
                            findViewById<EditText>(ViewIds.rsiShortInput).setSelection(findViewById<EditText>(ViewIds.rsiShortInput).text.length)
                        } else {
                            shortPeriod = s.toString().toInt()
                        }
                    }
                }
            }

        })

        // Same clamping and copy into the field as the short input, applied to midPeriod.
        findViewById<EditText>(ViewIds.rsiMidInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length > 0) {
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        midPeriod = 1000
                        findViewById<EditText>(ViewIds.rsiMidInput).setText("1000")
                        findViewById<EditText>(ViewIds.rsiMidInput).setSelection(findViewById<EditText>(ViewIds.rsiMidInput).text.length)
                    } else {
                        if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                            midPeriod = 1
                            findViewById<EditText>(ViewIds.rsiMidInput).setText("1")
                            findViewById<EditText>(ViewIds.rsiMidInput).setSelection(findViewById<EditText>(ViewIds.rsiMidInput).text.length)
                        } else {
                            midPeriod = s.toString().toInt()
                        }
                    }
                }
            }

        })

        // Same clamping again, for longPeriod.
        findViewById<EditText>(ViewIds.rsiLongInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length > 0) {
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        longPeriod = 1000
                        findViewById<EditText>(ViewIds.rsiLongInput).setText("1000")
                        findViewById<EditText>(ViewIds.rsiLongInput).setSelection(findViewById<EditText>(ViewIds.rsiLongInput).text.length)
                    } else {
                        if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                            longPeriod = 1
                            findViewById<EditText>(ViewIds.rsiLongInput).setText("1")
                            findViewById<EditText>(ViewIds.rsiLongInput).setSelection(findViewById<EditText>(ViewIds.rsiLongInput).text.length)
                        } else {
                            longPeriod = s.toString().toInt()
                        }
                    }
                }
            }

        })

        // Steps the field and shows it as text, and the watcher then copies the shown text back.
        // Example: at 1000, plus makes shortPeriod 1001 and the text becomes 1000.
        // afterTextChanged then sets shortPeriod back to 1000.
        findViewById<RelativeLayout>(ViewIds.rsiShortPlus).setOnClickListener {
            shortPeriod++
            if (shortPeriod > 1000) {
                findViewById<EditText>(ViewIds.rsiShortInput).setText("1000")
            } else {
                if (shortPeriod <= 0) {
                    findViewById<EditText>(ViewIds.rsiShortInput).setText("1")
                } else {
                    findViewById<EditText>(ViewIds.rsiShortInput).setText(shortPeriod.toString())
                }
            }
            findViewById<EditText>(ViewIds.rsiShortInput).setSelection(findViewById<EditText>(ViewIds.rsiShortInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        // Example: at 1, minus makes shortPeriod 0 and the text becomes 1, so the watcher restores
        // shortPeriod to 1 and the field does not stay below 1.
        findViewById<RelativeLayout>(ViewIds.rsiShortMinus).setOnClickListener {
            shortPeriod--
            if (shortPeriod > 1000) {
                findViewById<EditText>(ViewIds.rsiShortInput).setText("1000")
            } else {
                if (shortPeriod <= 0) {
                    findViewById<EditText>(ViewIds.rsiShortInput).setText("1")
                } else {
                    findViewById<EditText>(ViewIds.rsiShortInput).setText(shortPeriod.toString())
                }
            }
            findViewById<EditText>(ViewIds.rsiShortInput).setSelection(findViewById<EditText>(ViewIds.rsiShortInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        // The mid and long buttons follow the same step, clamp and copy-back pattern as the short
        // ones.
        findViewById<RelativeLayout>(ViewIds.rsiMidPlus).setOnClickListener {
            midPeriod++
            if (midPeriod > 1000) {
                findViewById<EditText>(ViewIds.rsiMidInput).setText("1000")
            } else {
                if (midPeriod <= 0) {
                    findViewById<EditText>(ViewIds.rsiMidInput).setText("1")
                } else {
                    findViewById<EditText>(ViewIds.rsiMidInput).setText(midPeriod.toString())
                }
            }
            findViewById<EditText>(ViewIds.rsiMidInput).setSelection(findViewById<EditText>(ViewIds.rsiMidInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        findViewById<RelativeLayout>(ViewIds.rsiMidMinus).setOnClickListener {
            midPeriod--
            if (midPeriod > 1000) {
                findViewById<EditText>(ViewIds.rsiMidInput).setText("1000")
            } else {
                if (midPeriod <= 0) {
                    findViewById<EditText>(ViewIds.rsiMidInput).setText("1")
                } else {
                    findViewById<EditText>(ViewIds.rsiMidInput).setText(midPeriod.toString())
                }
            }
            findViewById<EditText>(ViewIds.rsiMidInput).setSelection(findViewById<EditText>(ViewIds.rsiMidInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        findViewById<RelativeLayout>(ViewIds.rsiLongPlus).setOnClickListener {
            longPeriod++
            if (longPeriod > 1000) {
                findViewById<EditText>(ViewIds.rsiLongInput).setText("1000")
            } else {
                if (longPeriod <= 0) {
                    findViewById<EditText>(ViewIds.rsiLongInput).setText("1")
                } else {
                    findViewById<EditText>(ViewIds.rsiLongInput).setText(longPeriod.toString())
                }
            }
            findViewById<EditText>(ViewIds.rsiLongInput).setSelection(findViewById<EditText>(ViewIds.rsiLongInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }

        // At 1, minus gives 0, shows "1", and the long watcher restores longPeriod to 1.
        findViewById<RelativeLayout>(ViewIds.rsiLongMinus).setOnClickListener {
            longPeriod--
            if (longPeriod > 1000) {
                findViewById<EditText>(ViewIds.rsiLongInput).setText("1000")
            } else {
                if (longPeriod <= 0) {
                    findViewById<EditText>(ViewIds.rsiLongInput).setText("1")
                } else {
                    findViewById<EditText>(ViewIds.rsiLongInput).setText(longPeriod.toString())
                }
            }
            findViewById<EditText>(ViewIds.rsiLongInput).setSelection(findViewById<EditText>(ViewIds.rsiLongInput).text.length)
            findViewById<RelativeLayout>(ViewIds.resetLayout).visibility = View.VISIBLE
        }


        // Behaves like the back icon, so nothing is saved here.
        findViewById<TextView>(ViewIds.cancelButton).setOnClickListener {
            ActivityNavigator.openContractKlineIndexSettings(this, instrumentLazy)
            finish()
        }

        // Saves the three fields, not the input text. If an input was cleared to empty, the
        // field's previous value is what gets stored.
        findViewById<TextView>(ViewIds.confirmButton).setOnClickListener {
            KlineSettings.setKlineRsiI(shortPeriod)
            KlineSettings.setKlineRsiII(midPeriod)
            KlineSettings.setKlineRsiIII(longPeriod)
            ActivityNavigator.openContractKlineIndexSettings(this, instrumentLazy)
            finish()
        }
    }
}
