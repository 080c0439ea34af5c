/*
 * Edits the two BOLL values stored in KlineSettings for an instrument's chart. bindViews loads the
 * saved values into two text fields and into bollPeriod and bollStdDev. It then wires text
 * watchers and plus and minus buttons that clamp each value to 1..1000 and keep each field and its
 * variable in step. Nothing is saved until confirm, except reset, which writes the defaults 20 and
 * 2 at once. Back, cancel and confirm each reopen the index settings screen for the same
 * instrument and finish this one.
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
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.KlineSettings
import one.big.R

class ContractKlineIndexBollActivity : BaseActivity() {

    /**
     * These start at the reset defaults, but bindViews replaces them with the saved values; after
     * that, the watchers and buttons keep them equal to the shown text whenever that text is
     * valid.
     */
    private var bollPeriod = 20
    private var bollStdDev = 2

    /**
     * Read once, on first use, from the launching intent's "instrument" extra, when a navigation
     * method passes it on.
     */
    private val instrumentLazy by lazy {
        intent.getSerializableExtra("instrument") as Instrument
    }

    private fun instrument(): Instrument {
        return instrumentLazy
    }

    /**
     * The trace start runs before super.onCreate and the create-end call after bindViews, so the
     * setup falls between them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_boll)
        bindViews()
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private fun bindViews() {
        findViewById<ImageView>(R.id.iv_back).setImageDrawable(AppUtils.themedIconAlt(this, R.drawable.ic_back_arrow_left_white));
        // The fields are filled before the watchers are attached, so loading saved values neither
        // shows the reset row nor runs the clamping; that is why the variables are set directly on
        // the next lines.
        findViewById<EditText>(R.id.tv_BOLL_I).setText("${KlineSettings.getKlineBollI()}")
        findViewById<EditText>(R.id.tv_BOLL_II).setText("${KlineSettings.getKlineBollII()}")
        bollPeriod = KlineSettings.getKlineBollI()
        bollStdDev = KlineSettings.getKlineBollII()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackClick(it) }
        findViewById<RelativeLayout>(R.id.rl_BOLL_reset).setOnClickListener { onResetClick(it) }

        findViewById<EditText>(R.id.tv_BOLL_I).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // Any edit makes the reset row visible, including the ones made by the buttons or
                // by the clamping setText calls.
                findViewById<RelativeLayout>(R.id.rl_indexSettings_reset).setVisibility(View.VISIBLE)

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Empty text is ignored, so bollPeriod keeps its last value, and confirm saves
                // that value.
                if(s.toString().length>0){
                    // Comparing as BigInteger lets a long digit string such as "99999999999" be
                    // clamped without Int overflow, and toInt is only reached in range. Text with
                    // a leading minus, such as "-5", takes the <=0 branch.
                    if(s.toString().toBigInteger()>1000.toBigInteger()) {
                        bollPeriod = 1000;
                        // This setText reruns the watcher with "1000", which takes the else branch
                        // and sets bollPeriod to 1000 again, so the recursion stops after one
                        // step; setSelection then puts the cursor at the end.
                        findViewById<EditText>(R.id.tv_BOLL_I).setText("${1000}")
                        findViewById<EditText>(R.id.tv_BOLL_I).setSelection(findViewById<EditText>(R.id.tv_BOLL_I).text.length)
                    }
                    else if (s.toString().toBigInteger()<=0.toBigInteger()) {
                        bollPeriod = 1;
                        findViewById<EditText>(R.id.tv_BOLL_I).setText("${1}")
                        findViewById<EditText>(R.id.tv_BOLL_I).setSelection(findViewById<EditText>(R.id.tv_BOLL_I).text.length)
                    }
                    else{
                        bollPeriod = s.toString().toInt()
                    }
                }
            }
        })

        findViewById<EditText>(R.id.tv_BOLL_II).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                findViewById<RelativeLayout>(R.id.rl_indexSettings_reset).setVisibility(View.VISIBLE)

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if(s.toString().length>0){
                    // The same clamping as the first field, applied to bollStdDev.
                    if(s.toString().toBigInteger()>1000.toBigInteger()) {
                        bollStdDev = 1000;
                        findViewById<EditText>(R.id.tv_BOLL_II).setText("${1000}")
                        findViewById<EditText>(R.id.tv_BOLL_II).setSelection(findViewById<EditText>(R.id.tv_BOLL_II).text.length)
                    }
                    else if (s.toString().toBigInteger()<=0.toBigInteger()) {
                        bollStdDev = 1;
                        findViewById<EditText>(R.id.tv_BOLL_II).setText("${1}")
                        findViewById<EditText>(R.id.tv_BOLL_II).setSelection(findViewById<EditText>(R.id.tv_BOLL_II).text.length)
                    }
                    else{
                        bollStdDev = s.toString().toInt()
                    }
                }
            }
        })

        findViewById<RelativeLayout>(R.id.rl_BOLL_I_AddBtn).setOnClickListener { onPeriodIncrease(it) }
        findViewById<RelativeLayout>(R.id.rl_BOLL_I_SubBtn).setOnClickListener { onPeriodDecrease(it) }
        findViewById<RelativeLayout>(R.id.rl_BOLL_II_AddBtn).setOnClickListener { onStdDevIncrease(it) }
        findViewById<RelativeLayout>(R.id.rl_BOLL_II_SubBtn).setOnClickListener { onStdDevDecrease(it) }
        findViewById<TextView>(R.id.tv_BOLL_cancel).setOnClickListener { onCancelClick(it) }
        findViewById<TextView>(R.id.tv_BOLL_confirm).setOnClickListener { onConfirmClick(it) }
    }

    private fun onBackClick(view: View?) {
        ActivityNavigator.openContractKlineIndexSettings(this, instrument())
        finish()
    }

    private fun onResetClick(view: View?) {
        // The defaults are written to KlineSettings straight away, not on confirm, so they stay
        // even if the user later cancels.
        val defaultI = 20
        val defaultII = 2
        KlineSettings.setKlineBollI(defaultI)
        KlineSettings.setKlineBollII(defaultII)
        // These setText calls run the watchers, which set the variables to 20 and 2 and show the
        // reset row; hiding the row must therefore come last.
        findViewById<EditText>(R.id.tv_BOLL_I).setText(defaultI.toString())
        findViewById<EditText>(R.id.tv_BOLL_II).setText(defaultII.toString())
        findViewById<RelativeLayout>(R.id.rl_indexSettings_reset).setVisibility(View.INVISIBLE)
    }

    private fun onPeriodIncrease(view: View?) {
        // The variable may briefly hold 1001 or 0. The setText below runs the watcher, which
        // rewrites it from the clamped text. For example, at 1000, plus gives 1001, the field
        // shows "1000", and the watcher sets bollPeriod back to 1000.
        var newI = bollPeriod.plus(1)
        bollPeriod = newI
        if(newI>1000)
            findViewById<EditText>(R.id.tv_BOLL_I).setText("${1000}")
        else if(newI<=0)
            findViewById<EditText>(R.id.tv_BOLL_I).setText("${1}")
        else
            findViewById<EditText>(R.id.tv_BOLL_I).setText(newI.toString())
        findViewById<EditText>(R.id.tv_BOLL_I).setSelection(findViewById<EditText>(R.id.tv_BOLL_I).text.length)
        findViewById<RelativeLayout>(R.id.rl_indexSettings_reset).setVisibility(View.VISIBLE)
    }

    private fun onPeriodDecrease(view: View?) {
        // At 1, minus gives 0, the field shows "1", and the watcher restores bollPeriod to 1.
        var newI = bollPeriod.minus(1)
        bollPeriod = newI
        if(newI>1000)
            findViewById<EditText>(R.id.tv_BOLL_I).setText("${1000}")
        else if(newI<=0)
            findViewById<EditText>(R.id.tv_BOLL_I).setText("${1}")
        else
            findViewById<EditText>(R.id.tv_BOLL_I).setText(newI.toString())
        findViewById<EditText>(R.id.tv_BOLL_I).setSelection(findViewById<EditText>(R.id.tv_BOLL_I).text.length)
        findViewById<RelativeLayout>(R.id.rl_indexSettings_reset).setVisibility(View.VISIBLE)
    }

    private fun onStdDevIncrease(view: View?) {
        // The same step as for the period, applied to bollStdDev and its field.
        var newII = bollStdDev.plus(1)
        bollStdDev = newII
        if(newII>1000)
            findViewById<EditText>(R.id.tv_BOLL_II).setText("${1000}")
        else if(newII<=0)
            findViewById<EditText>(R.id.tv_BOLL_II).setText("${1}")
        else
            findViewById<EditText>(R.id.tv_BOLL_II).setText(newII.toString())
        findViewById<EditText>(R.id.tv_BOLL_II).setSelection(findViewById<EditText>(R.id.tv_BOLL_II).text.length)
        findViewById<RelativeLayout>(R.id.rl_indexSettings_reset).setVisibility(View.VISIBLE)
    }

    private fun onStdDevDecrease(view: View?) {
        var newII = bollStdDev.minus(1)
        bollStdDev = newII
        if(newII>1000)
            findViewById<EditText>(R.id.tv_BOLL_II).setText("${1000}")
        else if(newII<=0)
            findViewById<EditText>(R.id.tv_BOLL_II).setText("${1}")
        else
            findViewById<EditText>(R.id.tv_BOLL_II).setText(newII.toString())
        findViewById<EditText>(R.id.tv_BOLL_II).setSelection(findViewById<EditText>(R.id.tv_BOLL_II).text.length)
        findViewById<RelativeLayout>(R.id.rl_indexSettings_reset).setVisibility(View.VISIBLE)
    }

    /**
     * Leaves without saving edits, though values already written by reset stay.
     */
    private fun onCancelClick(view: View?) {
        ActivityNavigator.openContractKlineIndexSettings(this, instrument())
        finish()
    }

    /**
     * Saves whatever the variables hold; after each edit, the watchers bring them back within
     * 1..1000.
     */
    private fun onConfirmClick(view: View?) {
        KlineSettings.setKlineBollI(bollPeriod)
        KlineSettings.setKlineBollII(bollStdDev)
        ActivityNavigator.openContractKlineIndexSettings(this, instrument())
        finish()
    }

    /**
     * The argument is not used; the theme follows the current AppTheme mode, light or otherwise
     * dark.
     */
    override fun resolveTheme(themeChoiceFromSettings: Int): Int {
        return if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.style.AppLightTheme else R.style.AppDarkTheme
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each of these lifecycle overrides surrounds the super call with the instrumentation begin
     * and end calls.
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
