/*
 * Edits the three KDJ parameters (rsvPeriod, kSmooth, dSmooth) on a settings screen, saving them
 * to KlineSettings only when the user confirms. The three fields start from the stored values and
 * are kept in step with three text inputs. Typing, the plus and minus buttons and the reset button
 * all change the input text, and each input's TextWatcher writes the parsed value into its field,
 * keeping it within 1 to 1000. Any edit shows the reset container, and reset hides it again. Back
 * and close return to the index settings screen without saving, while confirm saves first.
 */
package com.jaltano.kline

import android.annotation.SuppressLint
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

/**
 * The three fields hold the values being edited and are written to KlineSettings only by
 * onConfirmClicked. Their initial values 9, 1 and 3 match what resetDefaults stores, and initViews
 * replaces them with the saved values before the user can act.
 */
class ContractKlineIndexKdjActivity : BaseActivity() {
    private var rsvPeriod: Int = 9
    private var kSmooth: Int = 1
    private var dSmooth: Int = 3
    /**
     * Read lazily, so the intent extra is only cast when one of the navigation handlers first
     * needs it to reopen the index settings screen.
     */
    private val instrumentSupplier: Instrument by lazy {
        intent.getSerializableExtra("instrument") as Instrument
    }

    /**
     * The tracing start call comes before super.onCreate and the create-end call after initViews,
     * so the traced span covers layout inflation and view setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(ContractKlineIndexKdjActivity::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_kdj)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        findViewById<ImageView>(ViewIds.backButton).setImageDrawable(AppUtils.themedIconAlt(this, R.drawable.ic_back_arrow_left_white))
        // The inputs are filled before the TextWatchers are attached further down, so this initial
        // text does not show the reset container or run the clamping logic.
        findViewById<EditText>(ViewIds.rsvPeriodInput).setText(KlineSettings.getKlineKdjI().toString())
        findViewById<EditText>(ViewIds.kSmoothInput).setText(KlineSettings.getKlineKdjII().toString())
        findViewById<EditText>(ViewIds.dSmoothInput).setText(KlineSettings.getKlineKdjIII().toString())
        rsvPeriod = KlineSettings.getKlineKdjI()
        kSmooth = KlineSettings.getKlineKdjII()
        dSmooth = KlineSettings.getKlineKdjIII()
        // The handlers take the activity as an explicit parameter, and every listener below passes
        // this same reference.
        val activity = this
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { onBackClicked(activity, it) }
        findViewById<RelativeLayout>(ViewIds.resetButton).setOnClickListener { resetDefaults(activity, it) }
        findViewById<EditText>(ViewIds.rsvPeriodInput).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // This fires for every text change, including the programmatic setText calls from
                // the buttons and from clamping, so any change makes the reset container visible.
                findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.VISIBLE
            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // An empty input is ignored and leaves rsvPeriod at its last value, so clearing
                // the box and then confirming saves the previous number.
                if (s.toString().isNotEmpty()){
                    // The text is compared as a BigInteger so that digit strings too long for an
                    // Int are still clamped instead of overflowing. For example, "1500" stores
                    // 1000 and rewrites the box. That setText runs this watcher again with "1000",
                    // which takes the else branch and stores 1000 once more, so the loop stops.
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        setRsvPeriod(activity,1000)
                        findViewById<EditText>(ViewIds.rsvPeriodInput).setText("1000")
                        // Rewriting the text would otherwise leave the cursor at the start, so it
                        // is moved to the end.
                        findViewById<EditText>(ViewIds.rsvPeriodInput).setSelection(findViewById<EditText>(ViewIds.rsvPeriodInput).text.length)
                    }else if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                        setRsvPeriod(activity,1)
                        findViewById<EditText>(ViewIds.rsvPeriodInput).setText("1")
                        findViewById<EditText>(ViewIds.rsvPeriodInput).setSelection(findViewById<EditText>(ViewIds.rsvPeriodInput).text.length)
                    } else {
                        // This is reached only for 1 to 1000, so toInt cannot overflow here.
                        setRsvPeriod(activity,s.toString().toInt())
                    }
                }
            }
        })
        // Same clamp-and-store logic as the rsvPeriod watcher, applied to kSmooth with the same 1
        // to 1000 range.
        findViewById<EditText>(ViewIds.kSmoothInput).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.VISIBLE
            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()){
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        setKSmooth(activity,1000)
                        findViewById<EditText>(ViewIds.kSmoothInput).setText("1000")
                        findViewById<EditText>(ViewIds.kSmoothInput).setSelection(findViewById<EditText>(ViewIds.kSmoothInput).text.length)
                    }else if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                        setKSmooth(activity,1)
                        findViewById<EditText>(ViewIds.kSmoothInput).setText("1")
                        findViewById<EditText>(ViewIds.kSmoothInput).setSelection(findViewById<EditText>(ViewIds.kSmoothInput).text.length)
                    } else {
                        setKSmooth(activity,s.toString().toInt())
                    }
                }
            }
        })
        // Same clamp-and-store logic as the rsvPeriod watcher, applied to dSmooth with the same 1
        // to 1000 range.
        findViewById<EditText>(ViewIds.dSmoothInput).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.VISIBLE
            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()){
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        setDSmooth(activity,1000)
                        findViewById<EditText>(ViewIds.dSmoothInput).setText("1000")
                        findViewById<EditText>(ViewIds.dSmoothInput).setSelection(findViewById<EditText>(ViewIds.dSmoothInput).text.length)
                    }else if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                        setDSmooth(activity,1)
                        findViewById<EditText>(ViewIds.dSmoothInput).setText("1")
                        findViewById<EditText>(ViewIds.dSmoothInput).setSelection(findViewById<EditText>(ViewIds.dSmoothInput).text.length)
                    } else {
                        setDSmooth(activity,s.toString().toInt())
                    }
                }
            }
        })
        findViewById<RelativeLayout>(ViewIds.rsvPeriodIncrease).setOnClickListener { increaseRsvPeriod(activity, it) }
        findViewById<RelativeLayout>(ViewIds.rsvPeriodDecrease).setOnClickListener { decreaseRsvPeriod(activity, it) }
        findViewById<RelativeLayout>(ViewIds.kSmoothIncrease).setOnClickListener { increaseKSmooth(activity, it) }
        findViewById<RelativeLayout>(ViewIds.kSmoothDecrease).setOnClickListener { decreaseKSmooth(activity, it) }
        findViewById<RelativeLayout>(ViewIds.dSmoothIncrease).setOnClickListener { increaseDSmooth(activity, it) }
        findViewById<RelativeLayout>(ViewIds.dSmoothDecrease).setOnClickListener { decreaseDSmooth(activity, it) }
        findViewById<TextView>(ViewIds.closeButton).setOnClickListener { onCloseClicked(activity, it) }
        findViewById<TextView>(ViewIds.confirmButton).setOnClickListener { onConfirmClicked(activity, it) }
    }

    /**
     * These setters are the path the TextWatchers use to store parsed values, so the fields follow
     * whatever the inputs show.
     */
    private fun setRsvPeriod(activity: ContractKlineIndexKdjActivity,rsvPeriod:Int) {
        activity.rsvPeriod = rsvPeriod
    }

    private fun setKSmooth(activity: ContractKlineIndexKdjActivity,kSmooth:Int) {
        activity.kSmooth = kSmooth
    }

    private fun setDSmooth(activity: ContractKlineIndexKdjActivity,dSmooth:Int) {
        activity.dSmooth = dSmooth
    }

    @SuppressLint("SetTextI18n")
    private fun onBackClicked(activity: ContractKlineIndexKdjActivity, view: View) {
        ActivityNavigator.openContractKlineIndexSettings(activity,activity.instrumentSupplier)
        activity.finish()
    }

    @SuppressLint("SetTextI18n")
    private fun resetDefaults(activity: ContractKlineIndexKdjActivity, view: View) {
        KlineSettings.setKlineKdjI(9)
        KlineSettings.setKlineKdjII(1)
        KlineSettings.setKlineKdjIII(3)
        activity.findViewById<EditText>(ViewIds.rsvPeriodInput).setText("9")
        activity.findViewById<EditText>(ViewIds.kSmoothInput).setText("1")
        activity.findViewById<EditText>(ViewIds.dSmoothInput).setText("3")
        // This must come after the setText calls, because each of them triggers beforeTextChanged,
        // which makes the container visible again.
        activity.findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.INVISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun increaseRsvPeriod(activity: ContractKlineIndexKdjActivity, view: View) {
        activity.rsvPeriod++
        if (activity.rsvPeriod > 1000) {
            activity.findViewById<EditText>(ViewIds.rsvPeriodInput).setText("1000")
        }else if (activity.rsvPeriod <= 0) {
            activity.findViewById<EditText>(ViewIds.rsvPeriodInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.rsvPeriodInput).setText(activity.rsvPeriod.toString())
        }
        activity.findViewById<EditText>(ViewIds.rsvPeriodInput).setSelection(activity.findViewById<EditText>(ViewIds.rsvPeriodInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun decreaseRsvPeriod(activity: ContractKlineIndexKdjActivity, view: View) {
        activity.rsvPeriod--
        if (activity.rsvPeriod > 1000) {
            activity.findViewById<EditText>(ViewIds.rsvPeriodInput).setText("1000")
        }else if (activity.rsvPeriod <= 0) {
            activity.findViewById<EditText>(ViewIds.rsvPeriodInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.rsvPeriodInput).setText(activity.rsvPeriod.toString())
        }
        activity.findViewById<EditText>(ViewIds.rsvPeriodInput).setSelection(activity.findViewById<EditText>(ViewIds.rsvPeriodInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun increaseKSmooth(activity: ContractKlineIndexKdjActivity, view: View) {
        activity.kSmooth++
        if (activity.kSmooth > 1000) {
            activity.findViewById<EditText>(ViewIds.kSmoothInput).setText("1000")
        }else if (activity.kSmooth <= 0) {
            activity.findViewById<EditText>(ViewIds.kSmoothInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.kSmoothInput).setText(activity.kSmooth.toString())
        }
        activity.findViewById<EditText>(ViewIds.kSmoothInput).setSelection(activity.findViewById<EditText>(ViewIds.kSmoothInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun decreaseKSmooth(activity: ContractKlineIndexKdjActivity, view: View) {
        activity.kSmooth--
        if (activity.kSmooth > 1000) {
            activity.findViewById<EditText>(ViewIds.kSmoothInput).setText("1000")
        }else if (activity.kSmooth <= 0) {
            activity.findViewById<EditText>(ViewIds.kSmoothInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.kSmoothInput).setText(activity.kSmooth.toString())
        }
        activity.findViewById<EditText>(ViewIds.kSmoothInput).setSelection(activity.findViewById<EditText>(ViewIds.kSmoothInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun increaseDSmooth(activity: ContractKlineIndexKdjActivity, view: View) {
        activity.dSmooth++
        if (activity.dSmooth > 1000) {
            activity.findViewById<EditText>(ViewIds.dSmoothInput).setText("1000")
        }else if (activity.dSmooth <= 0) {
            activity.findViewById<EditText>(ViewIds.dSmoothInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.dSmoothInput).setText(activity.dSmooth.toString())
        }
        activity.findViewById<EditText>(ViewIds.dSmoothInput).setSelection(activity.findViewById<EditText>(ViewIds.dSmoothInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun decreaseDSmooth(activity: ContractKlineIndexKdjActivity, view: View) {
        activity.dSmooth--

        if (activity.dSmooth > 1000) {
            activity.findViewById<EditText>(ViewIds.dSmoothInput).setText("1000")
        }else if (activity.dSmooth <= 0) {
            activity.findViewById<EditText>(ViewIds.dSmoothInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.dSmoothInput).setText(activity.dSmooth.toString())
        }
        activity.findViewById<EditText>(ViewIds.dSmoothInput).setSelection(activity.findViewById<EditText>(ViewIds.dSmoothInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.resetContainer).visibility = View.VISIBLE
    }

    /**
     * Behaves the same as the back button: it reopens the index settings screen and finishes,
     * leaving KlineSettings unchanged apart from any earlier reset.
     */
    private fun onCloseClicked(activity: ContractKlineIndexKdjActivity, view: View) {
        ActivityNavigator.openContractKlineIndexSettings(activity,activity.instrumentSupplier)
        activity.finish()
    }

    /**
     * This is the only handler that saves the edited fields. The values are already within 1 to
     * 1000 unless an input was cleared, in which case the previous value is saved.
     */
    private fun onConfirmClicked(activity: ContractKlineIndexKdjActivity, view: View) {
        KlineSettings.setKlineKdjI(activity.rsvPeriod)
        KlineSettings.setKlineKdjII(activity.kSmooth)
        KlineSettings.setKlineKdjIII(activity.dSmooth)
        ActivityNavigator.openContractKlineIndexSettings(activity,activity.instrumentSupplier)
        activity.finish()
    }

    /**
     * Any theme mode other than LIGHT selects the dark style, and the requested themeRes is not
     * used.
     */
    override fun resolveTheme(themeRes: Int): Int {
        return if (AppTheme.manager.getCurrentTheme() != AppTheme.ThemeMode.LIGHT) {
            R.style.AppDarkTheme
        } else {
            R.style.AppLightTheme
        }
    }

    /**
     * Key handling is passed unchanged to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return super.onKeyDown(keyCode, event)
    }

    /**
     * The restart, resume and start overrides wrap the super call with instrumentation begin and
     * end calls around the lifecycle step.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.getName())
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.getName())
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.getName())
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * Reports the stop to the state monitor before delegating to the base class.
     */
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.getName())
        super.onStop()
    }
}
