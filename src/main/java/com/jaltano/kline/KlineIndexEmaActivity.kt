/*
 * Lets the user edit the three EMA periods of a kline chart, keeps each between 1 and 1000, and
 * stores them through KlineSettings. onCreate inflates the layout and calls initViews. initViews
 * reads the trading pair from the intent, loads the stored periods into the inputs and the fields,
 * and attaches all listeners. Typed text and the plus and minus buttons both end in setText on an
 * input, and that input's TextWatcher parses the text back into its field. Confirm writes the
 * three fields to KlineSettings, and reset writes the defaults straight away.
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
 * Holds the working copy of the three periods. Nothing reaches KlineSettings until confirm or
 * reset is clicked. Back and cancel drop unsaved edits and return to the index settings screen
 * with the same pair.
 */
class KlineIndexEmaActivity : BaseActivity() {
    /**
     * Decoded from the intent extra in initViews. Every navigation call hands it back, and a null
     * value finishes the activity before any view is wired.
     */
    private var assetPair : TradingPair? =null
    /**
     * These defaults match the reset values 7, 25 and 99, but initViews overwrites them with the
     * stored settings before any listener can fire.
     */
    private var shortPeriod = 7
    private var midPeriod = 25
    private var longPeriod = 99

    companion object {

        /**
         * Intent extra key whose value must be a JSON form of TradingPair.
         */
        const val EXTRA_ASSET_PAIR = "asset_pair_json"
    }

    /**
     * Only the short input's TextWatcher calls this setter, so the field always follows the last
     * clamped, non-empty text.
     */
    private fun setShortPeriod(x: Int) {

        this.shortPeriod = x
    }
    private fun setMidPeriod(x: Int) {

        this.midPeriod = x
    }
    private fun setLongPeriod(x: Int) {

        this.longPeriod = x
    }

    /**
     * Must run after setContentView, because every findViewById here looks in the inflated
     * activity_index_ema layout.
     */
    private fun initViews() {
        try {
            val assetPairJson = intent.getStringExtra(KlineIndexEmaActivity.EXTRA_ASSET_PAIR)
            // Any exception from reading or parsing is swallowed. A bad extra therefore ends with
            // assetPair still null and is caught by the check below.
            assetPair = NBSGsonInstrumentation.fromJson(Gson(), assetPairJson, TradingPair::class.java)
        }catch (e : Exception){}


        if (assetPair == null) {
            // The return is needed: without it the method would go on to wire listeners on an
            // activity that is already finishing.
            finish()
            return
        }


        findViewById<ImageView>(ViewIds.backIcon).setImageDrawable(
            AppUtils.themedIconAlt(
                this,
                R.drawable.ic_back_arrow_left_white
            )
        )

        // Inputs are filled before the watchers are attached. These setText calls therefore do not
        // run the clamping logic or show the reset indicator.
        findViewById<EditText>(ViewIds.emaShortInput).setText(KlineSettings.getKlineEmaI().toString())
        findViewById<EditText>(ViewIds.emaMidInput).setText(KlineSettings.getKlineEmaII().toString())
        findViewById<EditText>(ViewIds.emaLongInput).setText(KlineSettings.getKlineEmaIII().toString())
        // Loaded separately from the text so that the plus and minus buttons start from the stored
        // values.
        shortPeriod = KlineSettings.getKlineEmaI()
        midPeriod = KlineSettings.getKlineEmaII()
        longPeriod = KlineSettings.getKlineEmaIII()

        findViewById<ImageView>(ViewIds.backIcon).setOnClickListener { onBackClicked(it) }
        findViewById<RelativeLayout>(ViewIds.resetButton).setOnClickListener { onResetClicked(it) }

        // Each period input is clamped to the range 1..1000
        findViewById<EditText>(ViewIds.emaShortInput).addTextChangedListener(object :
            TextWatcher {
            // Fires on any change, including programmatic setText from the buttons or the clamping
            // below. Because of this, every edit shows the reset indicator.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Empty text is skipped and the field keeps its last value. Clearing the box and
                // saving stores the previous number, not zero.
                if (s.toString().length > 0) {

                    // Compared as BigInteger so that very long digit strings do not overflow. For
                    // example, typing "1234" sets the field to 1000 and rewrites the text to
                    // "1000".
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        setShortPeriod(1000)
                        // This setText re-enters the watcher. The second pass sees "1000", which
                        // is neither above 1000 nor at most 0, so it sets 1000 again and stops.
                        findViewById<EditText>(ViewIds.emaShortInput).setText("1000")
                        // Moves the cursor to the end after rewriting, so further typing appends
                        // rather than inserting at the start.
                        findViewById<EditText>(ViewIds.emaShortInput).setSelection(findViewById<EditText>(
                            ViewIds.emaShortInput
                        ).text.length)
                    } else {

                        // Covers "0" and strings such as "000", which parse to 0 and are rewritten
                        // to "1".
                        if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                            setShortPeriod(1)
                            findViewById<EditText>(ViewIds.emaShortInput).setText("1")
                            findViewById<EditText>(ViewIds.emaShortInput).setSelection(findViewById<EditText>(
                                ViewIds.emaShortInput
                            ).text.length)
                        } else {
                            // By this point the value is in 1..1000, so toInt cannot overflow.
                            // Leading zeros are dropped; for example, "007" stores 7.
                            setShortPeriod(s.toString().toInt())
                        }

                    }
                }

            }


        })

        // Same clamping as the short input, applied to midPeriod.
        findViewById<EditText>(ViewIds.emaMidInput).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length > 0) {

                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        setMidPeriod(1000)
                        findViewById<EditText>(ViewIds.emaMidInput).setText("1000")
                        findViewById<EditText>(ViewIds.emaMidInput).setSelection(findViewById<EditText>(
                            ViewIds.emaMidInput
                        ).text.length)
                    } else {

                        if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                            setMidPeriod(1)
                            findViewById<EditText>(ViewIds.emaMidInput).setText("1")
                            findViewById<EditText>(ViewIds.emaMidInput).setSelection(findViewById<EditText>(
                                ViewIds.emaMidInput
                            ).text.length)
                        } else {
                            setMidPeriod(s.toString().toInt())
                        }

                    }
                }

            }


        })

        // Same clamping as the short input, applied to longPeriod.
        findViewById<EditText>(ViewIds.emaLongInput).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length > 0) {

                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        setLongPeriod(1000)
                        findViewById<EditText>(ViewIds.emaLongInput).setText("1000")
                        findViewById<EditText>(ViewIds.emaLongInput).setSelection(findViewById<EditText>(
                            ViewIds.emaLongInput
                        ).text.length)
                    } else {

                        if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                            setLongPeriod(1)
                            findViewById<EditText>(ViewIds.emaLongInput).setText("1")
                            findViewById<EditText>(ViewIds.emaLongInput).setSelection(findViewById<EditText>(
                                ViewIds.emaLongInput
                            ).text.length)
                        } else {
                            setLongPeriod(s.toString().toInt())
                        }

                    }
                }

            }


        })

        // Each button pair changes only its own field by one, then relies on the matching watcher
        // to re-sync the field from the text it writes.
        findViewById<RelativeLayout>(ViewIds.emaShortPlus).setOnClickListener { incrementShortPeriod(it) }
        findViewById<RelativeLayout>(ViewIds.emaShortMinus).setOnClickListener { decrementShortPeriod(it) }
        findViewById<RelativeLayout>(ViewIds.emaMidPlus).setOnClickListener { incrementMidPeriod(it) }
        findViewById<RelativeLayout>(ViewIds.emaMidMinus).setOnClickListener { decrementMidPeriod(it) }
        findViewById<RelativeLayout>(ViewIds.emaLongPlus).setOnClickListener { incrementLongPeriod(it) }
        findViewById<RelativeLayout>(ViewIds.emaLongMinus).setOnClickListener { decrementLongPeriod(it) }




        // Cancel behaves exactly like back: nothing is saved.
        findViewById<TextView>(ViewIds.cancelButton).setOnClickListener { onCloseClicked(it) }
        findViewById<TextView>(ViewIds.confirmButton).setOnClickListener { onSaveClicked(it) }
    }

    /**
     * The tracing calls bracket the whole creation, so layout inflation and initViews fall inside
     * the traced span.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_ema)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Leaves without saving. Edits made since the last confirm or reset are lost.
     */
    private fun onBackClicked(v: View) {
        ActivityNavigator.openKlineIndexSettings(this, assetPair)
        finish()
    }

    /**
     * Writes the defaults 7, 25 and 99 to KlineSettings immediately, with no need to confirm. The
     * setText calls fire the watchers, which also reset the three fields.
     */
    private fun onResetClicked(v: View) {
        KlineSettings.setKlineEmaI(7)
        KlineSettings.setKlineEmaII(25)
        KlineSettings.setKlineEmaIII(99)
        findViewById<EditText>(ViewIds.emaShortInput).setText("7")
        findViewById<EditText>(ViewIds.emaMidInput).setText("25")
        findViewById<EditText>(ViewIds.emaLongInput).setText("99")
        // Has to come after the setText calls, because each call makes the indicator visible again
        // through beforeTextChanged.
        findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.INVISIBLE

    }
    /**
     * The field is changed first and the text is then clamped. For example, 1000 plus 1 gives
     * 1001, the text becomes "1000", and the watcher sets the field back to 1000.
     */
    private fun incrementShortPeriod(v: View) {

        shortPeriod += 1
        if (shortPeriod > 1000) {
            findViewById<EditText>(ViewIds.emaShortInput).setText("1000")
        } else {

            if (shortPeriod <=0) {
                findViewById<EditText>(ViewIds.emaShortInput).setText("1")

            } else {

                findViewById<EditText>(ViewIds.emaShortInput).setText(shortPeriod.toString())

            }

        }
        // The cursor is moved to the end after every button press, keeping it after the last digit
        // for further typing.
        findViewById<EditText>(ViewIds.emaShortInput).setSelection(findViewById<EditText>(
            ViewIds.emaShortInput
        ).text.length)
        // Set here as well as in the watcher, so the indicator is visible even if the text did not
        // change.
        findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.VISIBLE

    }
    /**
     * At the lower bound, 1 minus 1 gives 0. The text is rewritten to "1" and the watcher restores
     * the field to 1, so repeated presses stay at 1.
     */
    private fun decrementShortPeriod(v: View) {

        shortPeriod -= 1
        if (shortPeriod > 1000) {
            findViewById<EditText>(ViewIds.emaShortInput).setText("1000")
        } else {

            if (shortPeriod <=0) {
                findViewById<EditText>(ViewIds.emaShortInput).setText("1")

            } else {

                findViewById<EditText>(ViewIds.emaShortInput).setText(shortPeriod.toString())

            }

        }
        findViewById<EditText>(ViewIds.emaShortInput).setSelection(findViewById<EditText>(
            ViewIds.emaShortInput
        ).text.length)
        findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.VISIBLE

    }
    /**
     * Same step-and-clamp logic as the short period, applied to midPeriod and its input.
     */
    private fun incrementMidPeriod(v: View) {

        midPeriod += 1
        if (midPeriod > 1000) {
            findViewById<EditText>(ViewIds.emaMidInput).setText("1000")
        } else {

            if (midPeriod <=0) {
                findViewById<EditText>(ViewIds.emaMidInput).setText("1")

            } else {

                findViewById<EditText>(ViewIds.emaMidInput).setText(midPeriod.toString())

            }

        }
        findViewById<EditText>(ViewIds.emaMidInput).setSelection(findViewById<EditText>(
            ViewIds.emaMidInput
        ).text.length)
        findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.VISIBLE

    }
    /**
     * Decrementing from 1 shows "1", and the watcher restores midPeriod to 1.
     */
    private fun decrementMidPeriod(v: View) {

        midPeriod -= 1
        if (midPeriod > 1000) {
            findViewById<EditText>(ViewIds.emaMidInput).setText("1000")
        } else {

            if (midPeriod <=0) {
                findViewById<EditText>(ViewIds.emaMidInput).setText("1")

            } else {

                findViewById<EditText>(ViewIds.emaMidInput).setText(midPeriod.toString())

            }

        }
        findViewById<EditText>(ViewIds.emaMidInput).setSelection(findViewById<EditText>(
            ViewIds.emaMidInput
        ).text.length)
        findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.VISIBLE

    }
    /**
     * Same step-and-clamp logic, applied to longPeriod. An increment from 1000 is held at 1000
     * through the watcher.
     */
    private fun incrementLongPeriod(v: View) {

        longPeriod += 1
        if (longPeriod > 1000) {
            findViewById<EditText>(ViewIds.emaLongInput).setText("1000")
        } else {

            if (longPeriod <=0) {
                findViewById<EditText>(ViewIds.emaLongInput).setText("1")

            } else {

                findViewById<EditText>(ViewIds.emaLongInput).setText(longPeriod.toString())

            }

        }
        findViewById<EditText>(ViewIds.emaLongInput).setSelection(findViewById<EditText>(
            ViewIds.emaLongInput
        ).text.length)
        findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.VISIBLE

    }
    /**
     * Decrementing from 1 is held at 1 through the same watcher round trip.
     */
    private fun decrementLongPeriod(v: View) {

        longPeriod -= 1
        if (longPeriod > 1000) {
            findViewById<EditText>(ViewIds.emaLongInput).setText("1000")
        } else {

            if (longPeriod <=0) {
                findViewById<EditText>(ViewIds.emaLongInput).setText("1")

            } else {

                findViewById<EditText>(ViewIds.emaLongInput).setText(longPeriod.toString())

            }

        }
        findViewById<EditText>(ViewIds.emaLongInput).setSelection(findViewById<EditText>(
            ViewIds.emaLongInput
        ).text.length)
        findViewById<RelativeLayout>(ViewIds.resetIndicator).visibility = View.VISIBLE

    }

    private fun onCloseClicked(v: View) {
        ActivityNavigator.openKlineIndexSettings(this, assetPair)
        finish()
    }

    /**
     * Saves the fields, not the input text. An input left empty therefore saves its last non-empty
     * value.
     */
    private fun onSaveClicked(v: View) {
        KlineSettings.setKlineEmaI(shortPeriod)
        KlineSettings.setKlineEmaII(midPeriod)
        KlineSettings.setKlineEmaIII(longPeriod)
        ActivityNavigator.openKlineIndexSettings(this, assetPair)
        finish()
    }

    /**
     * Chooses the light style only when the current mode is LIGHT. Any other mode gets the dark
     * style.
     */
    override fun resolveTheme(baseThemeResId: Int): Int =
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT)
            R.style.AppLightTheme
        else
            R.style.AppDarkTheme

    /**
     * Adds no handling of its own, so the hardware back key is not routed through onBackClicked
     * here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return super.onKeyDown(keyCode, event)
    }

    /**
     * This and the following lifecycle overrides only wrap the base call with tracing hooks and
     * add no screen logic.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.getName())
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.getName())
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.getName())
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }
    /**
     * Reports the stop to the state monitor before delegating to the base class.
     */
    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.getName())
        super.onStop()
    }
}
