/*
 * Screen for drawing a gesture pattern in one of four modes passed in the intent: setting a new
 * pattern, resetting a forgotten one, changing an existing one, or unlocking a login. Each cell
 * added on the pattern view goes through verifyPattern to a GesturePasswordPresenter. The
 * presenter's flags (isProceed, isVerified, isLocked, isPasswordSaved) and its hint and message
 * texts then drive the cell colours, the small preview, the title and the message line. When the
 * drawing is cleared, login mode opens a session from the server once the presenter reports
 * verified and locked, while the other modes return result code 120 once it reports the pattern
 * saved. Every handler dereferences the presenter with !!, which works because it is assigned
 * before onCreate returns.
 */
package com.jaltano.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import com.orhanobut.hawk.Hawk
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import com.jaltano.account.FingerprintLoginActivity
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.account.session.store.AccountCredentials
import com.jaltano.activity.BaseActivity
import com.jaltano.app.push.PushAccountManager
import com.jaltano.dialog.LoadingDialog
import com.jaltano.model.AccessToken
import com.jaltano.model.UserProfile
import com.jaltano.ui.account.gesture.DefaultLockerNormalCellView
import com.jaltano.ui.account.gesture.PatternLockerListener
import com.jaltano.ui.account.gesture.PatternLockerView
import com.jaltano.ui.account.gesture.password.DualCircleCellRenderer
import com.jaltano.ui.account.gesture.password.GesturePasswordPresenter
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_operat_gestures_password.*

import one.big.R

class OperatGesturesPasswordActivity : BaseActivity() {

    /**
     * Replaced in onCreate by the intent's "GPwdType" extra; the initial value only covers the
     * time before that.
     */
    private var passwordType: GesturesPassword = GesturesPassword.SETTING
    private var gestureManager: GesturePasswordPresenter? = null
    private lateinit var mLoading: LoadingDialog
    private var savedPattern: List<Int>? = null
    /**
     * Read once when the activity object is built, with an empty string when the key is absent.
     */
    private var saveData = Hawk.get("gesture_pwd_key", "")

    override fun onCreate(bundle: Bundle?) {
        // Tracing starts before super.onCreate and is closed at the end of onCreate by
        // activityCreateEndIns.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(bundle)
        setContentView(R.layout.activity_operat_gestures_password)
        mLoading = LoadingDialog(this)
        mLoading.setCanceledOnTouchOutside(false)
        iv_back.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        // Same three-way rule as onBackPressed. When the presenter reports saved but not locked,
        // no branch matches and the tap does nothing.
        iv_back.setOnClickListener { view ->
            if (gestureManager!!.isProceed && !gestureManager!!.isPasswordSaved) {
                resetPattern()
            } else if (!gestureManager!!.isProceed && !gestureManager!!.isPasswordSaved) {
                finish()
            } else if (gestureManager!!.isPasswordSaved && gestureManager!!.isLocked) {
                finish()
            }
        }
        // The stored pattern is kept as one character per cell index
        if (!saveData.isNullOrBlank())
            savedPattern = saveData.map { it.toInt() }
        val typeDate = intent.getSerializableExtra("GPwdType")
        // Callers must put a GesturesPassword under "GPwdType"; if the extra is missing, the cast
        // of null to the non-null type throws.
        passwordType = typeDate as GesturesPassword
        setupTitle()
        setupViewsForType()
        // The hit renderer takes its colours from the default cell's style: the style's hit colour
        // becomes its normal colour, and the error colour becomes its hit colour.
        val cellStyle = (pl_view.normalCellView as DefaultLockerNormalCellView).styleDecorator
        pl_view.hitCellView = DualCircleCellRenderer()
                .setNormalColor(cellStyle.hitColor)
                .setHitColor(cellStyle.errorColor)
        // Only cell-added and cleared carry logic; start and detected are left empty.
        pl_view.setOnPatternChangedListener(object : PatternLockerListener {
            override fun onPatternStart(view: PatternLockerView) {
            }

            // In login mode a session is only requested after the old pattern matched and the
            // presenter is locked. Other modes go to returnResult, which finishes only once the
            // pattern is saved.
            override fun onPatternCleared(view: PatternLockerView) {
                if (passwordType == GesturesPassword.LOGINVERIFICATION) {
                    if (gestureManager!!.isVerified && gestureManager!!.isLocked) {
                        login()
                    }
                } else {
                    returnResult()
                }
            }

            override fun onPatternCellAdded(view: PatternLockerView, hitIndexList: List<Int>) {
                when (passwordType) {
                    GesturesPassword.SETTING, GesturesPassword.FORGET -> {
                        val verified = verifyPattern(hitIndexList)
                        // updateStatus receives the negation of the check, and the preview is
                        // updated only when the check passed.
                        view.updateStatus(!verified)
                        if (verified) {
                            issue.updateState(hitIndexList, !verified)
                        }
                        updateTip(false)
                    }
                    GesturesPassword.CHANGE -> {
                        // First the old pattern is checked with clear set, so a match swaps the
                        // message for the hint. Once verified and locked, the next drawing is
                        // handled like a new pattern in SETTING.
                        if (gestureManager!!.isVerified && gestureManager!!.isLocked) {
                            val verified = verifyPattern(hitIndexList)
                            view.updateStatus(!verified)
                            if (verified) {
                                issue.updateState(hitIndexList, !verified)
                            }
                            updateTip(false)

                        } else if (!gestureManager!!.isVerified) {
                            view.updateStatus(!verifyPattern(hitIndexList))
                            updateTip(true)
                        }
                    }
                    GesturesPassword.LOGINVERIFICATION -> {
                        view.updateStatus(!verifyPattern(hitIndexList))
                        updateTip(false)
                    }
                }
            }

            override fun onPatternDetected(view: PatternLockerView, hitIndexList: List<Int>) {
            }

        })
        tv_title.text = if (passwordType == GesturesPassword.CHANGE) getString(R.string.account_draw_old_gesture_password) else getString(R.string.account_draw_gesture_password)
        // Created after the listeners are attached, but before any user input can reach them.
        gestureManager = GesturePasswordPresenter(this, passwordType)
        // Forgetting the pattern logs the account out and redirects, passing false.
        iv_forget.setOnClickListener { view ->
            AccountSessionManager.logoutAndRedirect(this, false)
        }
        // Switching to fingerprint login clears the gesture flag both in Hawk and in the session
        // manager before this screen closes.
        tv_fingerprint_login.setOnClickListener { view ->
            startActivity(Intent(this, FingerprintLoginActivity::class.java))
            Hawk.put("isGesture", false)
            AccountSessionManager.getInstance().setGestureLogin(false)
            finish()
        }
        // Runs after setupViewsForType, so in login mode fingerprint availability overrides the
        // visibility chosen there.
        if (passwordType == GesturesPassword.LOGINVERIFICATION)
            tv_fingerprint_login.visibility = if (AccountSessionManager.getInstance().isFingerprintLoginEnabled) View.VISIBLE else View.GONE
        if (passwordType == GesturesPassword.LOGINVERIFICATION)
            tv_cur_account.text = AccountSessionManager.getInstance().getDisplayName()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Editing modes show the back arrow and the preview; login mode hides them and shows forget,
     * the account name and fingerprint login instead.
     */
    private fun setupViewsForType() {
        when (passwordType) {
            GesturesPassword.SETTING, GesturesPassword.FORGET, GesturesPassword.CHANGE -> {
                iv_back.visibility = View.VISIBLE
                iv_forget.visibility = View.GONE
                tv_cur_account.visibility = View.GONE
                tv_fingerprint_login.visibility = View.GONE
                issue.visibility = View.VISIBLE
            }
            GesturesPassword.LOGINVERIFICATION -> {
                iv_back.visibility = View.GONE
                iv_forget.visibility = View.VISIBLE
                tv_cur_account.visibility = View.VISIBLE
                tv_fingerprint_login.visibility = View.VISIBLE
                issue.visibility = View.GONE
            }
        }
    }

    private fun setupTitle() {
        tv_top_title.text = when (passwordType) {
            GesturesPassword.SETTING -> getString(R.string.account_setting_gesture_password)
            GesturesPassword.FORGET -> getString(R.string.account_forget_gesture_password)
            GesturesPassword.CHANGE -> getString(R.string.account_change_gesture_password)
            GesturesPassword.LOGINVERIFICATION -> getString(R.string.account_identity_kyc)
        }
    }

    /**
     * The result depends on the stage. In SETTING and FORGET, and in CHANGE or LOGINVERIFICATION
     * once verified and locked, the pattern is passed to setNewPattern and isProceed is returned.
     * Before that, in those two modes, the pattern is passed to the presenter's verifyPattern and
     * isVerified is returned.
     */
    private fun verifyPattern(pattern: List<Int>): Boolean {
        return when (passwordType) {
            GesturesPassword.SETTING, GesturesPassword.FORGET -> {
                gestureManager!!.setNewPattern(pattern)
                gestureManager!!.isProceed
            }
            GesturesPassword.CHANGE, GesturesPassword.LOGINVERIFICATION -> {
                if (gestureManager!!.isVerified && gestureManager!!.isLocked) {
                    gestureManager!!.setNewPattern(pattern)
                    gestureManager!!.isProceed
                } else {
                    gestureManager!!.verifyPattern(pattern)
                    gestureManager!!.isVerified
                }
            }
        }
    }

    /**
     * Returns to drawing the first pattern: the presenter's saved pattern and isProceed are
     * cleared, both views are wiped and the default title comes back.
     */
    private fun resetPattern() {
        gestureManager!!.setSavedPattern(null)
        gestureManager!!.isProceed = false
        pl_view.clearHitState()
        issue.clearHitState()
        tv_message.visibility = View.GONE
        tv_title.text = getString(R.string.account_draw_gesture_password)
    }

    /**
     * The first condition holds whenever isProceed is true, whatever isVerified is. Otherwise the
     * hint replaces the title only when verified and clear is set; in the other cases the
     * presenter's message is shown.
     */
    private fun updateTip(clear: Boolean) {
        if (gestureManager!!.isProceed && !gestureManager!!.isVerified
                || gestureManager!!.isProceed && gestureManager!!.isVerified) {
            tv_message.visibility = View.GONE
            tv_title.text = gestureManager!!.hint

        } else if (gestureManager!!.isVerified && clear) {
            tv_message.visibility = View.GONE
            tv_title.text = gestureManager!!.hint

        } else if (gestureManager!!.isProceed && gestureManager!!.isVerified) return
        else {
            tv_message.visibility = View.VISIBLE
            tv_message.text = gestureManager!!.message
        }
    }

    /**
     * Finishes with code 120 and the mode under "gestures_pwd" only when the pattern is saved and
     * either not verified or locked. In any other state the screen stays open.
     */
    private fun returnResult() {
        if (gestureManager!!.isPasswordSaved && !gestureManager!!.isVerified
                || gestureManager!!.isPasswordSaved && gestureManager!!.isLocked) {
            setResult(120, Intent().putExtra("gestures_pwd", passwordType))
            finish()
        }
    }

    /**
     * Back while a first pattern is pending undoes it instead of leaving. Back when saved but not
     * locked is swallowed.
     */
    override fun onBackPressed() {
        if (gestureManager!!.isProceed && !gestureManager!!.isPasswordSaved) {
            resetPattern()
        } else if (!gestureManager!!.isProceed && !gestureManager!!.isPasswordSaved) {
            super.onBackPressed()
        } else if (gestureManager!!.isPasswordSaved && gestureManager!!.isLocked) {
            super.onBackPressed()
        }
    }

    private fun login() {
        // Loads the access token and the account off the main thread, then opens the session
        addDisposable(Observable.create<Any> { emitter ->
            val profile = JaltanoApi.getInstance().profile
            // The array order [token, profile] must match the indexes read in the subscriber.
            val authResult = JaltanoApi.getInstance().session
            if (!emitter.isDisposed)
                // Skips the emission if the user already cancelled the loading dialog. Exceptions
                // thrown here reach the error callback.
                emitter.onNext(arrayOf(authResult, profile))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    mLoading.show()
                    // Touching outside cannot cancel the dialog (set in onCreate), so only a
                    // dialog cancel disposes the request here.
                    mLoading.setOnCancelListener { dialog ->
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }
                .doFinally {
                    // Runs on error or disposal, hiding the loading dialog in either case.
                    mLoading.dismiss()
                }
                .subscribe({ result ->
                    val authResult = (result as Array<*>)[0] as AccessToken
                    val token = authResult.token
                    // The token is stored globally before the session manager logs in with the
                    // same token and profile.
                    JaltanoConfig.setToken(token)
                    AccountSessionManager.getInstance().login(AccountCredentials((result[1] as UserProfile), token))
                    Toast.makeText(this, getString(R.string.account_gesture_password_login_success), Toast.LENGTH_LONG).show()
                    refreshLoginStatus(token)
                    PushAccountManager.updateAccount((result[1] as UserProfile).id)
                    finish()
                }, { error ->
                    if (error is HttpStatusException) {
                        val errorCode = error.errorCode
                        // For error code 40004 the account is logged out and redirected with true,
                        // and the generic error toast is skipped.
                        if (errorCode == 40004) {
                            AccountSessionManager.logoutAndRedirect(this, true)
                            return@subscribe
                        }
                    }
                    // Any other failure is shown with the login exception text as the fallback
                    // message.
                    ErrorToaster.showError(error, this, getString(R.string.str_login_exception_message))
                }
                ))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override brackets its super call with the monitoring agent's begin and end
     * hooks.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * The stop event is reported before super.onStop, and no end hook follows it.
     */
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    /**
     * SETTING and FORGET share one path everywhere; CHANGE and LOGINVERIFICATION first check an
     * old pattern.
     */
    enum class GesturesPassword {
        SETTING, CHANGE, FORGET, LOGINVERIFICATION
    }
}
