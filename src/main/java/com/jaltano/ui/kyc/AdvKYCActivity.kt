/*
 * Runs a two-step advanced verification flow. It reads the verification tokens passed in the
 * intent, then stacks a selfie fragment and a video fragment in one container, showing only the
 * selfie step at first. showVideoFragment switches to the video step. Both the toolbar back arrow
 * and the system back key return from video to selfie, and they leave the activity only from the
 * selfie step. The lifecycle overrides wrap the standard callbacks in tracing hooks.
 */
package com.jaltano.ui.kyc

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.model.VerificationTokens
import com.jaltano.util.themedIcon
import one.big.R

class AdvKYCActivity : BaseActivity() {

    /**
     * Both steps are created with the activity and kept for its lifetime; switching only toggles
     * visibility, so each step keeps its views.
     */
    private val selfieFragment = AdvKYCSelfieFragment()
    private val videoFragment = AdvKYCVideoFragment()
    /**
     * Set in onCreate from the adv_info extra; reading it before then throws because it is
     * lateinit.
     */
    lateinit var advInfo: VerificationTokens

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adv_kyc)

        // A missing extra ends creation with a NullPointerException, thrown after the creation
        // trace is closed.
        val serializableExtra = intent.getSerializableExtra("adv_info")
        if (serializableExtra == null) {
            NBSAppInstrumentation.activityCreateEndIns()
            throw NullPointerException("null cannot be cast to non-null type com.jaltano.model.VerificationTokens")
        }
        advInfo = serializableExtra as VerificationTokens

        findViewById<ImageView>(ViewIds.mActionBack).setImageDrawable(this.themedIcon(R.drawable.ic_back_arrow_left_white))
        findViewById<ImageView>(ViewIds.mActionBack).setOnClickListener { onBackClicked() }

        // Selfie step is shown first, video step stays hidden until requested
        val transaction = supportFragmentManager.beginTransaction()
        // replace first clears whatever is in the container; the video fragment is then added
        // beside the selfie one and hidden.
        transaction.replace(R.id.container, selfieFragment)
        transaction.add(R.id.container, videoFragment)
        transaction.show(selfieFragment)
        transaction.hide(videoFragment)
        transaction.commit()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClicked() {
        // If neither step is visible, the tap does nothing.
        if (selfieFragment.isVisible) {
            finish()
        } else if (videoFragment.isVisible) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.show(selfieFragment)
            transaction.hide(videoFragment)
            transaction.commit()
        }
    }

    /**
     * Follows the same rule as the back arrow, but leaving goes through the default back handling
     * instead of finish.
     */
    override fun onBackPressed() {
        if (selfieFragment.isVisible) {
            super.onBackPressed()
        } else if (videoFragment.isVisible) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.show(selfieFragment)
            transaction.hide(videoFragment)
            transaction.commit()
        }
    }


    /**
     * Commit is asynchronous, so the swap takes effect after this returns.
     */
    fun showVideoFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.show(videoFragment)
        transaction.hide(selfieFragment)
        transaction.commit()

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override brackets the super call with the tracing hooks for that stage.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
