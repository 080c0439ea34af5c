/*
 * Shows a screen with two exits. The back button just finishes, and the login button opens
 * LoginActivity and then finishes. onCreate sets the layout directly and uses AppUtils.themedIcon
 * to apply the theme to the back icon. The lifecycle overrides only wrap the base calls with
 * tracing calls.
 */
package com.jaltano.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.util.AppUtils

import kotlinx.android.synthetic.main.activity_reset_password_success.*

import one.big.R

class ResetPasswordSuccessActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(com.jaltano.ui.account.ResetPasswordSuccessActivity::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password_success)
        back.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        back.setOnClickListener {
            finish()
        }
        login.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing after startActivity drops this screen from the back stack, so pressing
            // back on the login screen does not return here.
            finish()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override brackets its super call with tracing begin and end calls.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
