/*
 * Hosts a four-step identity verification flow in one container: a base step, an ID card step, a
 * face check step and a face result step. initFragments creates all four fragments, and each show
 * method makes exactly one of them visible, so moving between steps never recreates a fragment.
 * The toolbar back icon and the system back key both move one step backwards. From the result step
 * they either leave or restart the flow, depending on finishOnBack. Values such as countryCode,
 * cardType and kycInfo are kept here as public fields.
 */
package com.jaltano.ui.account

import android.os.Bundle
import android.view.KeyEvent

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.model.VerificationChallenge
import com.jaltano.ui.kyc.NewKYCBaseFragment
import com.jaltano.ui.kyc.NewKYCFaceIDFragment
import com.jaltano.ui.kyc.NewKYCFaceIDResultFragment
import com.jaltano.ui.kyc.NewKYCIDCardFragment
import com.jaltano.util.AppUtils
import com.jaltano.util.isCustomerWithdrawOnly

import kotlinx.android.synthetic.main.activity_kyc.*

import one.big.R

class NewKYCActivity : BaseActivity() {
    /**
     * Every initFragments call reassigns these fields. The back handlers read them, so they are
     * only valid once onCreate has run initFragments.
     */
    private lateinit var baseFragment: NewKYCBaseFragment
    private lateinit var cardFragment: NewKYCIDCardFragment
    private lateinit var submitFragment: NewKYCFaceIDFragment
    private lateinit var faceIDResultFragment: NewKYCFaceIDResultFragment
    /**
     * Both fields are lateinit, so reading either one before it is set throws. isCardTypeSet lets
     * callers test cardType first.
     */
    lateinit var countryCode: String
    lateinit var cardType: DocumentType

    fun isCardTypeSet(): Boolean = this::cardType.isInitialized
    var isAgreed = false
    var isVerifying = false
    var kycInfo: VerificationChallenge? = null
    var finishOnBack: Boolean = false

    /** Whether the last face check passed; null before any check. */
    var faceCheckPassed: Boolean? = null
        /**
         * Only updateState writes this value, so it stays null until the first result is stored.
         */
        private set
    /**
     * Starts true, so the limit counts as not reached until setRetryEnabled(false) is called.
     */
    private var retryEnabled = true

    /** Stores the result of the face check: a passed check ends the activity on back. */
    fun updateState(passed: Boolean) {
        faceCheckPassed = passed
        finishOnBack = passed
    }

    fun setRetryEnabled(enabled: Boolean) {
        retryEnabled = enabled
    }

    /** True once no more face-check attempts are allowed; retry then only explains the limit. */
    fun isRetryLimitReached(): Boolean = !retryEnabled

    /** Shows the result step for the stored state. */
    fun refresh(): Int = showFaceIDResultFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc)
        iv_back.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        // Tests the steps in order and acts on the first one that reports being current. Unlike
        // onBackPressed, the first step calls finish directly.
        iv_back.setOnClickListener {
            if (baseFragment.isCurrentStep()) {
                finish()
            } else if (cardFragment.isCurrentStep()) {
                showBaseFragment()
            } else if (submitFragment.isCurrentStep()) {
                showIDCardFragment()
            } else if (faceIDResultFragment.isCurrentStep()) {
                // When finishOnBack is false, the whole flow is rebuilt from the base step instead
                // of leaving the activity.
                if (finishOnBack) {
                    super.onBackPressed()
                } else
                    initFragments()
            }

        }
        initFragments()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Each call drops the previous fragment instances, so any input they held is lost. Activity
     * fields such as finishOnBack, faceCheckPassed and retryEnabled keep their values.
     */
    fun initFragments() {
        baseFragment = NewKYCBaseFragment()
        cardFragment = NewKYCIDCardFragment()
        submitFragment = NewKYCFaceIDFragment()
        faceIDResultFragment = NewKYCFaceIDResultFragment()
        val transaction = supportFragmentManager.beginTransaction()
        // Replacing first clears the fragments left from an earlier run of the flow
        transaction.replace(R.id.container, baseFragment)
        transaction.add(R.id.container, cardFragment)
        transaction.add(R.id.container, submitFragment)
        transaction.add(R.id.container, faceIDResultFragment)
        // Only the base step starts visible. The other three are added hidden, so later show and
        // hide calls switch between existing instances.
        transaction.show(baseFragment)
        transaction.hide(cardFragment)
        transaction.hide(submitFragment)
        transaction.hide(faceIDResultFragment)
        transaction.commit()
    }

    fun isChinaMainland(): Boolean {
        // countryCode must be set before this is called, or the lateinit read throws. True only
        // for "CHN" on an account that is not withdraw-only.
        return countryCode == "CHN" && !isCustomerWithdrawOnly()
    }

    /**
     * Each show method makes its one step visible, hides the other three and returns the id from
     * commit, which runs the transaction asynchronously.
     */
    fun showBaseFragment(): Int {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.show(baseFragment)
        transaction.hide(cardFragment)
        transaction.hide(submitFragment)
        transaction.hide(faceIDResultFragment)
        return transaction.commit()
    }

    fun showIDCardFragment(): Int {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.show(cardFragment)
        transaction.hide(baseFragment)
        transaction.hide(submitFragment)
        transaction.hide(faceIDResultFragment)
        return transaction.commit()
    }

    fun showSubmitFragment(): Int {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hide(baseFragment)
        transaction.hide(cardFragment)
        transaction.show(submitFragment)
        transaction.hide(faceIDResultFragment)
        return transaction.commit()
    }

    fun showFaceIDResultFragment(): Int {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hide(baseFragment)
        transaction.hide(cardFragment)
        transaction.hide(submitFragment)
        transaction.show(faceIDResultFragment)
        return transaction.commit()
    }

    /**
     * Matches the back icon: the card step goes back to base, the face check goes back to the card
     * step, and the result step either leaves or restarts the flow. If no step reports being
     * current, nothing happens.
     */
    override fun onBackPressed() {
        when {
            baseFragment.isCurrentStep() -> super.onBackPressed()
            cardFragment.isCurrentStep() -> showBaseFragment()
            submitFragment.isCurrentStep() -> showIDCardFragment()
            faceIDResultFragment.isCurrentStep() -> if (finishOnBack) {
                super.onBackPressed()
            } else
                initFragments()
        }
    }

    /**
     * Passes every key event unchanged to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The lifecycle overrides wrap each super call in tracing instrumentation calls and add no
     * other behaviour.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }

}
