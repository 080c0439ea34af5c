/*
 * Lets the user edit three RSI periods, keeps each edited value within 1 to 1000, and writes them
 * to KlineSettings. onCreate calls initViews, which decodes the trading pair from the intent,
 * fills the three inputs from KlineSettings and attaches all listeners. The three period fields
 * hold the unsaved working values. Text watchers, the plus and minus buttons and reset all reach
 * those fields through the watchers. Only the save button copies the fields into KlineSettings.
 * Back, close and save each reopen the index settings screen with the same pair and finish this
 * activity.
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

class KlineIndexRsiActivity : BaseActivity() {

    /**
     * The pair decoded from the intent extra; it is handed unchanged to ActivityNavigator on back,
     * close and save so the next screen receives it too.
     */
    private var assetPair: TradingPair? = null
    /**
     * Unsaved working periods. The initial 6, 12 and 24 equal the reset defaults and are replaced
     * from KlineSettings in initViews before any listener can change them.
     */
    private var rsiShortPeriod = 6 // RSI I
    private var rsiMidPeriod = 12  // RSI II
    private var rsiLongPeriod = 24 // RSI III

    /**
     * Tracing starts before super.onCreate and the create-end hook runs after initViews, so the
     * traced span covers layout inflation and all view setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_rsi)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        try {
            // A missing extra or JSON that Gson cannot map leaves assetPair null; any exception is
            // swallowed so the null check below handles both cases the same way.
            val assetPairJson = intent.getStringExtra("asset_pair_json")
            val gson = Gson()
            assetPair = NBSGsonInstrumentation.fromJson(
                gson,
                assetPairJson,
                TradingPair::class.java
            )
        } catch (e: Exception) {
        }
        // Without a pair the activity finishes before any view is touched or any listener
        // registered; onCreate still goes on to its create-end instrumentation call after this
        // return.
        if (assetPair == null) {
            finish()
            return
        }

        findViewById<ImageView>(ViewIds.backButton).setImageDrawable(
            AppUtils.themedIconAlt(
                this,
                R.drawable.ic_back_arrow_left_white
            )
        )

        // 初始化显示当前值
        findViewById<EditText>(ViewIds.rsiShortInput).setText(KlineSettings.getKlineRsiI().toString())
        // The inputs are filled before the text watchers are attached below, so loading the stored
        // values does not fire beforeTextChanged and does not reveal the modified layout.
        findViewById<EditText>(ViewIds.rsiMidInput).setText(KlineSettings.getKlineRsiII().toString())
        findViewById<EditText>(ViewIds.rsiLongInput).setText(KlineSettings.getKlineRsiIII().toString())

        // The fields are read from KlineSettings directly rather than parsed from the inputs, so
        // they match the stored values even though no watcher has run yet.
        rsiShortPeriod = KlineSettings.getKlineRsiI()
        rsiMidPeriod = KlineSettings.getKlineRsiII()
        rsiLongPeriod = KlineSettings.getKlineRsiIII()

        // 返回按钮
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { v ->
            onBackClick(this, v)
        }

        // RSI I 输入框变化监听
        findViewById<EditText>(ViewIds.rsiShortInput).addTextChangedListener(object : TextWatcher {
            // Any edit, typed or set by code, makes the modified layout visible; resetDefaults
            // relies on hiding it again after its own setText calls.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Empty text is ignored, so clearing the box leaves the field at its last value
                // and a save writes that value.
                if (s.toString().isNotEmpty()) {
                    // Comparing as BigInteger clamps a digit string too long for Int, such as
                    // "99999999999", to 1000 instead of failing in toInt. Example: typing "1500"
                    // stores 1000 and replaces the text with "1000"; that setText runs this
                    // watcher again, which now takes the else branch and stores 1000, so the
                    // re-entry ends after one extra pass.
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        setRsiShortPeriod(this@KlineIndexRsiActivity, 1000)
                        findViewById<EditText>(ViewIds.rsiShortInput).setText("1000")
                        // Puts the cursor after the last digit of the replaced text so further
                        // typing appends to it.
                        findViewById<EditText>(ViewIds.rsiShortInput).setSelection(
                            findViewById<EditText>(ViewIds.rsiShortInput).text.length
                        )
                    } else if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                        setRsiShortPeriod(this@KlineIndexRsiActivity, 1)
                        findViewById<EditText>(ViewIds.rsiShortInput).setText("1")
                        findViewById<EditText>(ViewIds.rsiShortInput).setSelection(
                            findViewById<EditText>(ViewIds.rsiShortInput).text.length
                        )
                    } else {
                        // Here the value is within 1..1000, so toInt is exact.
                        setRsiShortPeriod(this@KlineIndexRsiActivity, s.toString().toInt())
                    }
                }
            }
        })

        // RSI II 输入框变化监听
        findViewById<EditText>(ViewIds.rsiMidInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        setRsiMidPeriod(this@KlineIndexRsiActivity, 1000)
                        findViewById<EditText>(ViewIds.rsiMidInput).setText("1000")
                        findViewById<EditText>(ViewIds.rsiMidInput).setSelection(
                            findViewById<EditText>(ViewIds.rsiMidInput).text.length
                        )
                    } else if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                        setRsiMidPeriod(this@KlineIndexRsiActivity, 1)
                        findViewById<EditText>(ViewIds.rsiMidInput).setText("1")
                        findViewById<EditText>(ViewIds.rsiMidInput).setSelection(
                            findViewById<EditText>(ViewIds.rsiMidInput).text.length
                        )
                    } else {
                        setRsiMidPeriod(this@KlineIndexRsiActivity, s.toString().toInt())
                    }
                }
            }
        })

        // RSI III 输入框变化监听
        findViewById<EditText>(ViewIds.rsiLongInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    if (s.toString().toBigInteger() > 1000.toBigInteger()) {
                        setRsiLongPeriod(this@KlineIndexRsiActivity, 1000)
                        findViewById<EditText>(ViewIds.rsiLongInput).setText("1000")
                        findViewById<EditText>(ViewIds.rsiLongInput).setSelection(
                            findViewById<EditText>(ViewIds.rsiLongInput).text.length
                        )
                    } else if (s.toString().toBigInteger() <= 0.toBigInteger()) {
                        setRsiLongPeriod(this@KlineIndexRsiActivity, 1)
                        findViewById<EditText>(ViewIds.rsiLongInput).setText("1")
                        findViewById<EditText>(ViewIds.rsiLongInput).setSelection(
                            findViewById<EditText>(ViewIds.rsiLongInput).text.length
                        )
                    } else {
                        setRsiLongPeriod(this@KlineIndexRsiActivity, s.toString().toInt())
                    }
                }
            }
        })

        // 重置按钮
        findViewById<RelativeLayout>(ViewIds.resetButton).setOnClickListener { v ->
            resetDefaults(this, v)
        }

        // 周期加减按钮
        findViewById<RelativeLayout>(ViewIds.rsiShortPlus).setOnClickListener { v ->
            increaseShortPeriod(this, v)
        }

        // Plus and minus buttons step the working field by one; increaseShortPeriod describes how
        // field and display are kept in 1..1000.
        findViewById<RelativeLayout>(ViewIds.rsiShortMinus).setOnClickListener { v ->
            decreaseShortPeriod(this, v)
        }

        findViewById<RelativeLayout>(ViewIds.rsiMidPlus).setOnClickListener { v ->
            increaseMidPeriod(this, v)
        }

        findViewById<RelativeLayout>(ViewIds.rsiMidMinus).setOnClickListener { v ->
            decreaseMidPeriod(this, v)
        }

        findViewById<RelativeLayout>(ViewIds.rsiLongPlus).setOnClickListener { v ->
            increaseLongPeriod(this, v)
        }

        findViewById<RelativeLayout>(ViewIds.rsiLongMinus).setOnClickListener { v ->
            decreaseLongPeriod(this, v)
        }

        // 不保存关闭和保存按钮
        findViewById<TextView>(ViewIds.closeButton).setOnClickListener { v ->
            onConfirmClick(this, v)
        }

        // Save is the only listener here that writes the working fields to KlineSettings; the
        // close button above leaves the stored values as they were.
        findViewById<TextView>(ViewIds.saveButton).setOnClickListener { v ->
            onSaveClick(this, v)
        }
    }

    /**
     * The setters take the activity explicitly because the watchers call them from anonymous
     * objects, passing this@KlineIndexRsiActivity.
     */
    private fun setRsiShortPeriod(activity: KlineIndexRsiActivity, value: Int) {
        activity.rsiShortPeriod = value
    }

    private fun setRsiMidPeriod(activity: KlineIndexRsiActivity, value: Int) {
        activity.rsiMidPeriod = value
    }

    private fun setRsiLongPeriod(activity: KlineIndexRsiActivity, value: Int) {
        activity.rsiLongPeriod = value
    }

    /**
     * Back reopens the index settings screen with the same pair rather than popping the stack;
     * unsaved field values are dropped when this activity finishes.
     */
    private fun onBackClick(activity: KlineIndexRsiActivity, view: View) {
        ActivityNavigator.openKlineIndexSettings(activity, activity.assetPair)
        activity.finish()
    }

    /**
     * Unlike other edits, reset writes 6, 12 and 24 to KlineSettings at once, so the defaults
     * persist even if the user then closes without saving.
     */
    private fun resetDefaults(activity: KlineIndexRsiActivity, view: View) {
        // 重置为默认值
        KlineSettings.setKlineRsiI(6)
        KlineSettings.setKlineRsiII(12)
        KlineSettings.setKlineRsiIII(24)

        // 更新显示
        activity.findViewById<EditText>(ViewIds.rsiShortInput).setText("6")
        // Each setText fires that input's watcher, which copies the new number into the matching
        // field, so the fields also become 6, 12 and 24.
        activity.findViewById<EditText>(ViewIds.rsiMidInput).setText("12")
        // These setText calls make the watchers' beforeTextChanged show the modified layout, so
        // the hide below must come after all three or the layout would stay visible.
        activity.findViewById<EditText>(ViewIds.rsiLongInput).setText("24")

        // 恢复默认后隐藏该布局
        activity.findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.INVISIBLE
    }

    /**
     * The field is stepped first and only the displayed text is clamped; the setText then fires
     * the input's watcher, which parses that text and writes it back to the field. Example: at
     * 1000, plus makes the field 1001, the text becomes "1000", and the watcher stores 1000 again.
     */
    private fun increaseShortPeriod(activity: KlineIndexRsiActivity, view: View) {
        activity.rsiShortPeriod += 1
        if (activity.rsiShortPeriod > 1000) {
            activity.findViewById<EditText>(ViewIds.rsiShortInput).setText("1000")
        } else if (activity.rsiShortPeriod <= 0) {
            activity.findViewById<EditText>(ViewIds.rsiShortInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.rsiShortInput)
                .setText(activity.rsiShortPeriod.toString())
        }
        activity.findViewById<EditText>(ViewIds.rsiShortInput)
            .setSelection(activity.findViewById<EditText>(ViewIds.rsiShortInput).text.length)
        // Also shown explicitly here, in addition to the watcher's beforeTextChanged.
        activity.findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.VISIBLE
    }

    /**
     * Mirror of increaseShortPeriod stepping down. Example: from 1 the field becomes 0, the text
     * shows "1", and the watcher restores the field to 1.
     */
    private fun decreaseShortPeriod(activity: KlineIndexRsiActivity, view: View) {
        activity.rsiShortPeriod -= 1
        if (activity.rsiShortPeriod > 1000) {
            activity.findViewById<EditText>(ViewIds.rsiShortInput).setText("1000")
        } else if (activity.rsiShortPeriod <= 0) {
            activity.findViewById<EditText>(ViewIds.rsiShortInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.rsiShortInput)
                .setText(activity.rsiShortPeriod.toString())
        }
        activity.findViewById<EditText>(ViewIds.rsiShortInput)
            .setSelection(activity.findViewById<EditText>(ViewIds.rsiShortInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.VISIBLE
    }

    /**
     * Same step-then-clamp flow as increaseShortPeriod, for the mid input and rsiMidPeriod.
     */
    private fun increaseMidPeriod(activity: KlineIndexRsiActivity, view: View) {
        activity.rsiMidPeriod += 1
        if (activity.rsiMidPeriod > 1000) {
            activity.findViewById<EditText>(ViewIds.rsiMidInput).setText("1000")
        } else if (activity.rsiMidPeriod <= 0) {
            activity.findViewById<EditText>(ViewIds.rsiMidInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.rsiMidInput)
                .setText(activity.rsiMidPeriod.toString())
        }
        activity.findViewById<EditText>(ViewIds.rsiMidInput)
            .setSelection(activity.findViewById<EditText>(ViewIds.rsiMidInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.VISIBLE
    }

    /**
     * Same step-then-clamp flow as decreaseShortPeriod, for the mid input and rsiMidPeriod.
     */
    private fun decreaseMidPeriod(activity: KlineIndexRsiActivity, view: View) {
        activity.rsiMidPeriod -= 1
        if (activity.rsiMidPeriod > 1000) {
            activity.findViewById<EditText>(ViewIds.rsiMidInput).setText("1000")
        } else if (activity.rsiMidPeriod <= 0) {
            activity.findViewById<EditText>(ViewIds.rsiMidInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.rsiMidInput)
                .setText(activity.rsiMidPeriod.toString())
        }
        activity.findViewById<EditText>(ViewIds.rsiMidInput)
            .setSelection(activity.findViewById<EditText>(ViewIds.rsiMidInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.VISIBLE
    }

    /**
     * Same step-then-clamp flow as increaseShortPeriod, for the long input and rsiLongPeriod.
     */
    private fun increaseLongPeriod(activity: KlineIndexRsiActivity, view: View) {
        activity.rsiLongPeriod += 1
        if (activity.rsiLongPeriod > 1000) {
            activity.findViewById<EditText>(ViewIds.rsiLongInput).setText("1000")
        } else if (activity.rsiLongPeriod <= 0) {
            activity.findViewById<EditText>(ViewIds.rsiLongInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.rsiLongInput)
                .setText(activity.rsiLongPeriod.toString())
        }
        activity.findViewById<EditText>(ViewIds.rsiLongInput)
            .setSelection(activity.findViewById<EditText>(ViewIds.rsiLongInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.VISIBLE
    }

    /**
     * Same step-then-clamp flow as decreaseShortPeriod, for the long input and rsiLongPeriod.
     */
    private fun decreaseLongPeriod(activity: KlineIndexRsiActivity, view: View) {
        activity.rsiLongPeriod -= 1
        if (activity.rsiLongPeriod > 1000) {
            activity.findViewById<EditText>(ViewIds.rsiLongInput).setText("1000")
        } else if (activity.rsiLongPeriod <= 0) {
            activity.findViewById<EditText>(ViewIds.rsiLongInput).setText("1")
        } else {
            activity.findViewById<EditText>(ViewIds.rsiLongInput)
                .setText(activity.rsiLongPeriod.toString())
        }
        activity.findViewById<EditText>(ViewIds.rsiLongInput)
            .setSelection(activity.findViewById<EditText>(ViewIds.rsiLongInput).text.length)
        activity.findViewById<RelativeLayout>(ViewIds.modifiedLayout).visibility = View.VISIBLE
    }

    /**
     * Close behaves like back: nothing is written, so every edit except a reset is discarded.
     */
    private fun onConfirmClick(activity: KlineIndexRsiActivity, view: View) {
        ActivityNavigator.openKlineIndexSettings(activity, activity.assetPair)
        activity.finish()
    }

    /**
     * Values edited on this screen passed through the watchers' clamp, so they are saved within
     * 1..1000; a field the user never touched is written back exactly as it was read.
     */
    private fun onSaveClick(activity: KlineIndexRsiActivity, view: View) {
        // 保存设置
        KlineSettings.setKlineRsiI(activity.rsiShortPeriod)
        KlineSettings.setKlineRsiII(activity.rsiMidPeriod)
        KlineSettings.setKlineRsiIII(activity.rsiLongPeriod)

        ActivityNavigator.openKlineIndexSettings(activity, activity.assetPair)
        activity.finish()
    }

    /**
     * Any theme mode other than LIGHT gets the dark style; the theme argument is not used in the
     * choice.
     */
    override fun resolveTheme(theme: Int): Int {
        return if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.style.AppLightTheme else R.style.AppDarkTheme
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The lifecycle overrides bracket each super call with the instrumentation agent's begin and
     * end hooks; onStop reports only before super.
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
