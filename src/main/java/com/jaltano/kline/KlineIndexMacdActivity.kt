/*
 * Lets the user edit the three periods stored through KlineSettings' MacdI, MacdII and MacdIII
 * accessors, whose defaults are 12, 26 and 9. initViews reads a TradingPair from the launching
 * intent and loads the stored periods into three EditTexts and into the matching fields. It then
 * wires text watchers and plus/minus buttons that keep each field within 1..1000. The fields hold
 * pending values that only Confirm writes back, while Reset writes the defaults at once. Back,
 * Cancel and Confirm each reopen the index settings screen with the same pair and finish this one.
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
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.model.TradingPair
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.KlineSettings

import one.big.R

class KlineIndexMacdActivity : BaseActivity() {

    /**
     * Parsed from the intent in initViews and handed to ActivityNavigator on every exit, so the
     * settings screen reopens for the same pair.
     */
    private var assetPair: TradingPair? = null
    /**
     * These are the pending values that Confirm saves. The initial 12, 26 and 9 are replaced by
     * the stored settings in initViews, and typed or button edits keep them in 1..1000 once the
     * watchers have run.
     */
    private var fastPeriod: Int = 12
    private var slowPeriod: Int = 26
    private var signalPeriod: Int = 9

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, and the matching end call comes after initViews,
        // so layout inflation and view setup fall inside the traced span.
        com.networkbench.agent.impl.instrumentation.NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_macd)
        initViews()
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        try {
            // A missing extra or malformed JSON is swallowed here, which leaves assetPair null so
            // the check below closes the screen.
            assetPair = NBSGsonInstrumentation.fromJson(Gson(), intent.getStringExtra("asset_pair_json"), TradingPair::class.java)
        } catch (ignored: Exception) {

        }

        // Nothing below runs without a pair, because every exit path passes assetPair to
        // ActivityNavigator.
        if (assetPair == null) {
            finish()
            return
        }

        val backIcon = findViewById<ImageView>(ViewIds.backIcon)
        backIcon.setImageDrawable(AppUtils.themedIconAlt(this, R.drawable.ic_back_arrow_left_white))
        val fastInput = findViewById<EditText>(ViewIds.macdFastInput)
        // These setText calls run before any TextWatcher is attached, so loading the stored values
        // neither shows the modified indicator nor passes through clamping.
        fastInput.setText(KlineSettings.getKlineMacdI().toString())
        val slowInput = findViewById<EditText>(ViewIds.macdSlowInput)
        slowInput.setText(KlineSettings.getKlineMacdII().toString())
        val signalInput = findViewById<EditText>(ViewIds.macdSignalInput)
        signalInput.setText(KlineSettings.getKlineMacdIII().toString())

        // The fields are read from settings rather than parsed from the inputs, so they match what
        // was just displayed.
        fastPeriod = KlineSettings.getKlineMacdI()
        slowPeriod = KlineSettings.getKlineMacdII()
        signalPeriod = KlineSettings.getKlineMacdIII()

        backIcon.setOnClickListener {

            // Leaves without writing the pending fields, so unconfirmed edits are dropped.
            ActivityNavigator.openKlineIndexSettings(this, assetPair)
            finish()
        }

        val resetButton = findViewById<RelativeLayout>(ViewIds.resetButton)
        resetButton.setOnClickListener {

            // The defaults are written to settings immediately rather than on Confirm. The setText
            // calls below then run the watchers, whose else branch copies 12, 26 and 9 into the
            // fields.
            KlineSettings.setKlineMacdI(12)
            KlineSettings.setKlineMacdII(26)
            KlineSettings.setKlineMacdIII(9)
            fastInput.setText(12.toString())
            slowInput.setText(26.toString())
            signalInput.setText(9.toString())

            // This must follow the setText calls. Each of them fires beforeTextChanged, which
            // makes the indicator visible, so hiding it earlier would be undone.
            findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.INVISIBLE

        }

        // Typed periods are kept within 1..1000
        fastInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                // Fires on any change, including programmatic setText from clamping and from the
                // plus/minus buttons, so every change marks the screen as modified.
                findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.VISIBLE
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {


            }

            override fun afterTextChanged(editable: Editable) {

                // Empty text is skipped, so clearing the input keeps the previous fastPeriod. For
                // example, after deleting "12" and pressing Confirm, 12 is still saved.
                if (editable.toString().isNotEmpty()) {

                    // Comparing as BigInteger lets digit strings beyond Int range clamp instead of
                    // overflowing. For example, "99999" becomes 1000 and "0" becomes 1.
                    if (editable.toString().toBigInteger() > 1000.toBigInteger()) {
                        this@KlineIndexMacdActivity.fastPeriod = 1000

                        // Replacing the text re-enters this watcher with "1000", which falls into
                        // the else branch, so the recursion stops after one extra pass.
                        // setSelection then puts the cursor after the new text.
                        fastInput.setText("1000")
                        fastInput.setSelection(fastInput.text.length)
                    } else if (editable.toString().toBigInteger() <= 0.toBigInteger()) {
                        this@KlineIndexMacdActivity.fastPeriod = 1

                        fastInput.setText("1")
                        fastInput.setSelection(fastInput.text.length)
                    } else {
                        // Only reached for values from 1 to 1000, so Integer.valueOf cannot
                        // overflow here.
                        this@KlineIndexMacdActivity.fastPeriod = Integer.valueOf(editable.toString())
                    }

                }

            }
        })
        slowInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.VISIBLE
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {


            }

            override fun afterTextChanged(editable: Editable) {

                if (editable.toString().isNotEmpty()) {

                    // Same clamping as the fast watcher, applied to slowPeriod.
                    if (editable.toString().toBigInteger() > 1000.toBigInteger()) {
                        this@KlineIndexMacdActivity.slowPeriod = 1000

                        slowInput.setText("1000")
                        slowInput.setSelection(slowInput.text.length)
                    } else if (editable.toString().toBigInteger() <= 0.toBigInteger()) {
                        this@KlineIndexMacdActivity.slowPeriod = 1

                        slowInput.setText("1")
                        slowInput.setSelection(slowInput.text.length)
                    } else {
                        this@KlineIndexMacdActivity.slowPeriod = Integer.valueOf(editable.toString())
                    }

                }

            }
        })
        signalInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.VISIBLE
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

                if (editable.toString().isNotEmpty()) {

                    // Same clamping as the fast watcher, applied to signalPeriod.
                    if (editable.toString().toBigInteger() > 1000.toBigInteger()) {
                        this@KlineIndexMacdActivity.signalPeriod = 1000

                        signalInput.setText("1000")
                        signalInput.setSelection(signalInput.text.length)
                    } else if (editable.toString().toBigInteger() <= 0.toBigInteger()) {
                        this@KlineIndexMacdActivity.signalPeriod = 1

                        signalInput.setText("1")
                        signalInput.setSelection(signalInput.text.length)
                    } else {
                        this@KlineIndexMacdActivity.signalPeriod = Integer.valueOf(editable.toString())
                    }

                }

            }
        })

        val fastPlusButton = findViewById<RelativeLayout>(ViewIds.fastPlusButton)
        fastPlusButton.setOnClickListener {
            // The field is changed first and the text second, and setting the clamped text runs
            // the watcher, which writes the clamped value back. For example, at 1000 the plus
            // button gives 1001, the text is set to "1000", and the watcher resets fastPeriod to
            // 1000.
            this@KlineIndexMacdActivity.fastPeriod = this@KlineIndexMacdActivity.fastPeriod + 1

            if (fastPeriod > 1000) {

                fastInput.setText("1000")

            } else if (fastPeriod <= 0) {


                fastInput.setText("1")

            } else {

                fastInput.setText(fastPeriod.toString())
            }

            // Keeps the cursor at the end after the text is replaced.
            fastInput.setSelection(fastInput.text.length)
            // Set explicitly here, although beforeTextChanged has already shown the indicator
            // during the setText above.
            findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.VISIBLE
        }

        val fastMinusButton = findViewById<RelativeLayout>(ViewIds.fastMinusButton)
        fastMinusButton.setOnClickListener {
            // At 1 the minus button gives 0. The text then becomes "1", and the watcher restores
            // fastPeriod to 1.
            this@KlineIndexMacdActivity.fastPeriod = this@KlineIndexMacdActivity.fastPeriod - 1

            if (fastPeriod > 1000) {

                fastInput.setText("1000")

            } else if (fastPeriod <= 0) {


                fastInput.setText("1")

            } else {

                fastInput.setText(fastPeriod.toString())
            }

            fastInput.setSelection(fastInput.text.length)
            findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.VISIBLE
        }

        val slowPlusButton = findViewById<RelativeLayout>(ViewIds.slowPlusButton)
        slowPlusButton.setOnClickListener {
            // Same step-then-clamp as the fast buttons, applied to slowPeriod, with the watcher
            // syncing the field to the shown text.
            this@KlineIndexMacdActivity.slowPeriod = this@KlineIndexMacdActivity.slowPeriod + 1

            if (slowPeriod > 1000) {

                slowInput.setText("1000")

            } else if (slowPeriod <= 0) {


                slowInput.setText("1")

            } else {

                slowInput.setText(slowPeriod.toString())
            }

            slowInput.setSelection(slowInput.text.length)
            findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.VISIBLE
        }

        val slowMinusButton = findViewById<RelativeLayout>(ViewIds.slowMinusButton)
        slowMinusButton.setOnClickListener {
            // At 1 this gives 0, and the "1" written below makes the slow watcher restore
            // slowPeriod to 1.
            this@KlineIndexMacdActivity.slowPeriod = this@KlineIndexMacdActivity.slowPeriod - 1

            if (slowPeriod > 1000) {

                slowInput.setText("1000")

            } else if (slowPeriod <= 0) {


                slowInput.setText("1")

            } else {

                slowInput.setText(slowPeriod.toString())
            }

            slowInput.setSelection(slowInput.text.length)
            findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.VISIBLE
        }

        val signalPlusButton = findViewById<RelativeLayout>(ViewIds.signalPlusButton)
        signalPlusButton.setOnClickListener {
            // Same step-then-clamp applied to signalPeriod. Past 1000, the "1000" text makes the
            // signal watcher reset the field.
            this@KlineIndexMacdActivity.signalPeriod = this@KlineIndexMacdActivity.signalPeriod + 1

            if (signalPeriod > 1000) {

                signalInput.setText("1000")

            } else if (signalPeriod <= 0) {


                signalInput.setText("1")

            } else {

                signalInput.setText(signalPeriod.toString())
            }

            signalInput.setSelection(signalInput.text.length)
            findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.VISIBLE
        }

        val signalMinusButton = findViewById<RelativeLayout>(ViewIds.signalMinusButton)
        signalMinusButton.setOnClickListener {
            // At 1 this gives 0, and the "1" written below makes the signal watcher restore
            // signalPeriod to 1.
            this@KlineIndexMacdActivity.signalPeriod = this@KlineIndexMacdActivity.signalPeriod - 1


            if (signalPeriod > 1000) {

                signalInput.setText("1000")

            } else if (signalPeriod <= 0) {


                signalInput.setText("1")

            } else {

                signalInput.setText(signalPeriod.toString())
            }

            signalInput.setSelection(signalInput.text.length)

            findViewById<RelativeLayout>(ViewIds.modifiedIndicator).visibility = View.VISIBLE
        }

        val cancelButton = findViewById<TextView>(ViewIds.cancelButton)
        cancelButton.setOnClickListener {

            // Like the back icon, this discards pending edits. Only values already written by
            // Reset remain stored.
            ActivityNavigator.openKlineIndexSettings(this, assetPair)
            finish()
        }

        val confirmButton = findViewById<TextView>(ViewIds.confirmButton)
        confirmButton.setOnClickListener {

            // The fields are saved as they stand, before navigation, so the values are stored by
            // the time the next screen is started.
            KlineSettings.setKlineMacdI(fastPeriod)
            KlineSettings.setKlineMacdII(slowPeriod)
            KlineSettings.setKlineMacdIII(signalPeriod)

            ActivityNavigator.openKlineIndexSettings(this, assetPair)
            finish()
        }
    }

    /**
     * The theme argument is ignored. The result depends only on whether AppTheme.manager reports
     * LIGHT, and any other mode gets the dark style.
     */
    override fun resolveTheme(theme: Int): Int {
        return if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT)
            R.style.AppLightTheme
        else
            R.style.AppDarkTheme
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // Each lifecycle override wraps the super call in the agent's begin and end hooks, so the
        // recorded timing covers the superclass work.
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        com.networkbench.agent.impl.background.NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Unlike the other overrides, onStop only reports the stop before super and has no end
        // hook.
        com.networkbench.agent.impl.background.NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
