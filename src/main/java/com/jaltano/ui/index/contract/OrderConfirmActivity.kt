/*
 * Provides a settings screen with one switch that turns order confirmation on or off, stored with
 * Hawk under "OrderConfirmation". The companion's isConfirmEnabled reads storage on every access,
 * so other code sees a change as soon as it is written. The lifecycle overrides wrap their super
 * calls in performance tracing begin and end hooks.
 */
package com.jaltano.ui.index.contract

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import com.orhanobut.hawk.Hawk
import com.jaltano.activity.BaseActivity
import one.big.R.id.ic_back as IcBack
import one.big.R.id.vf_switch as VfSwitch
import one.big.R

class OrderConfirmActivity : BaseActivity() {
    /**
     * Other screens can query the setting through this companion without an activity instance;
     * there is no cached copy to go stale.
     */
    companion object ConfirmSetting {
        // Stored flag, defaults to enabled
        val isConfirmEnabled: Boolean
            get() = Hawk.get("OrderConfirmation", true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, and the end hook runs last, after the views are
        // set up.
        com.networkbench.agent.impl.instrumentation.NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_confirm)

        findViewById<ImageView>(IcBack).setOnClickListener { this.closeOnClick(it) }
        findViewById<SwitchCompat>(VfSwitch).isChecked = isConfirmEnabled
        // A plain click listener rather than a checked-change listener: the handler writes the
        // inverse of the stored value and then re-syncs the switch from storage.
        findViewById<SwitchCompat>(VfSwitch).setOnClickListener { this.toggleConfirmation(it) }
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun closeOnClick(view: View) {
        finish()
    }

    private fun toggleConfirmation(view: View) {
        // Flips the stored value rather than reading the switch, so storage decides the state;
        // e.g. stored true becomes false and the switch then shows off.
        Hawk.put("OrderConfirmation", !isConfirmEnabled)
        findViewById<SwitchCompat>(VfSwitch).isChecked = isConfirmEnabled
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each of these overrides brackets super with begin and end tracing hooks, except onStop,
     * which only reports the stop before calling super.
     */
    public override fun onRestart() {
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        com.networkbench.agent.impl.background.NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        com.networkbench.agent.impl.background.NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
