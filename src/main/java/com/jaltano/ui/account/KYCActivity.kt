/*
 * Runs a three-step KYC screen made of a base fragment, an ID card fragment and a selfie fragment,
 * which all share one container. onCreate adds all three once, and later transactions only show
 * one of them and hide the other two, so each fragment instance stays attached while the user
 * moves between steps. Both the toolbar back button and system back step backwards, from selfie to
 * ID card to base, and leave the screen only from the base step. reqId is kept across recreation
 * through the "req_id" entry in the saved-state bundle.
 */
package com.jaltano.ui.account

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.ui.kyc.KYCBaseFragment
import com.jaltano.ui.kyc.KYCIDCardFragment
import com.jaltano.ui.kyc.KYCSelfieFragment
import one.big.R

class KYCActivity : BaseActivity() {

    /**
     * These instances are created with the activity. After recreation, onCreate attaches the new
     * instances to the container again.
     */
    private val baseFragment = KYCBaseFragment()
    private val idCardFragment = KYCIDCardFragment()
    private val selfieFragment = KYCSelfieFragment()

    lateinit var reqId : String

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc)
        // Step back to the previous page, or leave from the first one
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            // The steps are checked in order. If none of the three is visible, the tap does
            // nothing.
            if (baseFragment.isVisible) {
                finish()
            } else if (idCardFragment.isVisible) {
                showBaseFragment()
            } else if (selfieFragment.isVisible) {
                showIdCardFragment()
            }
        }
        if (savedInstanceState != null) {
            // With the "" default, reqId becomes initialized after any restore, even when the
            // bundle holds no "req_id".
            reqId = savedInstanceState.getString("req_id", "")
        }

        val transaction = supportFragmentManager.beginTransaction()
        // replace empties the container first, and then the other two fragments are added on top.
        // The show and hide calls that follow leave only the base step visible.
        transaction.replace(R.id.container, baseFragment)
        transaction.add(R.id.container, idCardFragment)
        transaction.add(R.id.container, selfieFragment)
        transaction.show(baseFragment)
        transaction.hide(idCardFragment)
        transaction.hide(selfieFragment)
        transaction.commit()
        NBSAppInstrumentation.activityCreateEndIns();
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reading a lateinit property that was never assigned throws, so reqId is saved only once
        // it has a value.
        if (this::reqId.isInitialized){
            outState.putString("req_id", reqId)
        }

    }

    /**
     * This mirrors the toolbar back button. Only on the base step does the default back behaviour
     * run.
     */
    override fun onBackPressed() {
        if (baseFragment.isVisible) {
            super.onBackPressed()
        } else if (idCardFragment.isVisible) {
            showBaseFragment()
        } else if (selfieFragment.isVisible) {
            showIdCardFragment()
        }
    }


    /**
     * The return value is commit's id. The commit is scheduled rather than run at once, so
     * isVisible may not show the change until the transaction executes.
     */
    fun showBaseFragment(): Int {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.show(baseFragment)
        transaction.hide(idCardFragment)
        transaction.hide(selfieFragment)
        return transaction.commit()
    }

    /**
     * Same as showBaseFragment with idCardFragment in baseFragment's place. Back from the selfie step
     * calls this.
     */
    fun showIdCardFragment(): Int {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.show(idCardFragment)
        transaction.hide(baseFragment)
        transaction.hide(selfieFragment)
        return transaction.commit()
    }

    /**
     * selfieFragment gets the call that baseFragment gets in showBaseFragment.
     */
    fun showSelfieFragment(): Int {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hide(baseFragment)
        transaction.hide(idCardFragment)
        transaction.show(selfieFragment)
        return transaction.commit()
    }

    /**
     * Passes every key straight to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The NBS calls sit around each super call in the same way as in the other lifecycle
     * overrides.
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
