/*
 * Runs the email-and-password sign-in screen, with links to registration and password reset. The
 * account and password fields feed text watchers that enable the login button and clear the
 * account error. A click passes a minimum-length check and a ValidationDialog, then calls doLogin.
 * doLogin runs the login request off the main thread and either opens VerificationCodeActivity or
 * stores the session and finishes. The intentSource and loggedIn fields, set in onCreate, doLogin
 * and the event handler, decide in finish() whether to open MainActivity with log_out or the
 * one-time fingerprint guide.
 */
package com.jaltano.ui.account

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.MainActivity
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.account.FingerprintGuidanceActivity
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.account.session.store.AccountCredentials
import com.jaltano.activity.BaseActivity
import com.jaltano.app.push.PushAccountManager
import com.jaltano.ui.ValidationDialog
import com.jaltano.ui.DeviceAlertDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.FingerprintHelper
import com.jaltano.view.DiyFontTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import one.big.R

import org.jetbrains.anko.internals.AnkoInternals
import org.greenrobot.eventbus.Subscribe

class LoginActivity : AccountBaseActivity() {

    /**
     * Read from the "intent_from" extra in onCreate, with -1 when the extra is absent. Values 1
     * and 2 change which screen finish() opens and how the sign-up action closes this screen.
     */
    private var intentSource: Int = -1

    /**
     * Set just before a successful login finishes the screen. finish() reads it, so intentSource 1
     * opens MainActivity only when this is false, and the fingerprint guide is offered only when
     * it is true.
     */
    private var loggedIn: Boolean = false
    private lateinit var mKeyguardManager: KeyguardManager

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, so the typed
        // credentials are not captured.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Subscribe
    fun onUserLoginAtLastEvent(event: UserLoginAtLastEvent) {
        // Marks the session as logged in before finishing, so finish() skips the MainActivity
        // redirect for intentSource 1. The isFinishing guard stops a second finish when the screen
        // is already closing.
        if (!isFinishing) {
            loggedIn = true
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)

        headerText = getString(R.string.str_sign_up)
        actionClickListener {
            AnkoInternals.internalStartActivity(this, RegisterActivity::class.java, arrayOf())
            // Inside this lambda, super.finish() bypasses LoginActivity.finish(). For sources 1
            // and 2 this skips the MainActivity redirect and fingerprint guide, because
            // RegisterActivity is taking over. Other sources go through the override.
            if (intentSource == 2 || intentSource == 1) {
                super.finish()
            } else {
                this@LoginActivity.finish()
            }
            overridePendingTransition(0, 0)
        }

        findViewById<DiyFontTextView>(ViewIds.loginTitle).text = getString(R.string.str_login) + ""

        findViewById<AccountInputView>(ViewIds.accountInput).findViewById<EditText>(ViewIds.editInput).apply {
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setText(AccountSessionManager.getLastLoginIdentity())
            addTextChangedListener(AccountErrorClearWatcher())

            setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus && this@LoginActivity.findViewById<AccountInputView>(ViewIds.accountInput).inputValue.length < 5) {
                    this@LoginActivity.findViewById<AccountInputView>(ViewIds.accountInput).updateErrorState(true)
                }
            }
        }

        findViewById<AccountInputView>(ViewIds.passwordInput).findViewById<EditText>(ViewIds.editInput).addTextChangedListener(LoginButtonWatcher())

        findViewById<TextView>(ViewIds.loginButton).apply {
            setOnClickListener({
                val username = this@LoginActivity.findViewById<AccountInputView>(ViewIds.accountInput).inputValue
                // Uses the same 5-character rule as the focus check, so a short account never
                // reaches the validation dialog or the network call.
                if (username.length < 5) {
                    this@LoginActivity.findViewById<AccountInputView>(ViewIds.accountInput).updateErrorState(true)
                } else {
                    val password = this@LoginActivity.findViewById<AccountInputView>(ViewIds.passwordInput).inputValue
                    // The dialog's callback value is passed as the credential, which doLogin later
                    // forwards as "gt3_validation". The account is trimmed here, and no SMS code
                    // is given from this button.
                    ValidationDialog.show(this@LoginActivity, ValidationDialog.ValidationType.LOGIN, {
                        doLogin(username.trim().toString(), password, null, it)
                    })
                }
            })
        }

        findViewById<TextView>(ViewIds.forgetPassword).setOnClickListener { startActivity(Intent(this, ForgetPasswordActivity::class.java)) }

        mKeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        // Source 1 shows a message on arrival: the forbidden-account text when error_code is
        // 40399, otherwise the token-expired text. The duration 1 equals Toast.LENGTH_LONG.
        intentSource = intent.getIntExtra("intent_from", -1)
        if (1 == intentSource) {
            if (intent.getIntExtra("error_code", -1) == 40399) {
                showSuccessMessageRes(R.string.your_account_is_forbidden, 1)
            } else {
                showSuccessMessageRes(R.string.str_login_token_expired, Toast.LENGTH_LONG)
            }
        }
        ignoreAction("action_token_has_expired")

        // After 500 ms, looks up a class by name and calls its static invoke method with this
        // activity. Any exception from the lookup or the call is swallowed, so the login screen
        // works the same without it.
        Handler().postDelayed({
            try {
                val kls = Class.forName("com.jaltano.express.ExpressEntrance")
                kls.getMethod("invoke", BaseActivity::class.java).invoke(null, this)
            } catch (e: Exception) {
                // ignore
            }
        }, 500)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun finish() {
        // The stored flag makes the fingerprint guide appear at most once per install, because the
        // last branch sets it before starting the guide.
        val fingerprintLoginGuideShown: Boolean = com.orhanobut.hawk.Hawk.get("fingerprint_login_guide_shown", false)
        // The branches run in order and at most one starts a screen. Source 1 without a login, and
        // source 2 always, return to MainActivity with log_out set. Otherwise the guide opens only
        // when the device is securely locked, has fingerprint hardware with enrolled prints, has
        // not shown the guide before, and has just logged in. mKeyguardManager is assigned in
        // onCreate.
        if (!loggedIn && 1 == intentSource) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("log_out", true)
            startActivity(intent)
        } else if (2 == intentSource) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("log_out", true)
            startActivity(intent)
        } else if (mKeyguardManager.isKeyguardSecure && FingerprintHelper.isHardwareAvailable(this)
                && FingerprintHelper.hasEnrolledFingerprints(this) && !fingerprintLoginGuideShown && loggedIn) {
            com.orhanobut.hawk.Hawk.put("fingerprint_login_guide_shown", true)
            startActivity(Intent(this, FingerprintGuidanceActivity::class.java))
        }
        super.finish()
        overridePendingTransition(0, R.anim.push_down_out)
    }

    private fun updateLoginButton() {
        // Enabled only when both fields have non-blank text. A 2-character account still enables
        // the button, and the click handler's 5-character rule rejects it.
        findViewById<TextView>(ViewIds.loginButton).isEnabled = findViewById<AccountInputView>(ViewIds.accountInput).inputValue.isNotBlank() && findViewById<AccountInputView>(ViewIds.passwordInput).inputValue.isNotBlank()
    }

    private fun doLogin(identity: String, password: String, smsCode: String?, credential: String) {
        // The request runs on the io scheduler and results arrive on the main thread. On
        // subscribe, the keyboard is hidden and the loading dialog is shown; cancelling that
        // dialog disposes the request. doFinally dismisses the dialog on success, error or
        // disposal. The disposable is registered through addDisposable.
        addDisposable(AccountActions.login(identity, password, AccountActions.encryptData(password), null, null, smsCode, credential, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    AppUtils.hideKeyboard(this)
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener { dialog -> if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally(Action { loadingDialog.dismiss() })
                .subscribe({ result ->
                    val secondStep = arrayOf("identity" to identity, "password" to password, "nation_code" to smsCode,
                            "verification_token" to result.verificationToken, "gt3_validation" to credential, "login_result" to result)
                    // A result without twoFaVerified, or with an unusualVerification, goes to
                    // VerificationCodeActivity with secondStep. Only a verified result with no
                    // unusualVerification stores the token, the session and the last identity
                    // here.
                    if (result.twoFaVerified) {
                        if (result.unusualVerification != null) {
                            AnkoInternals.internalStartActivity(this, VerificationCodeActivity::class.java, secondStep)
                            overridePendingTransition(R.anim.push_in_from_right, 0)
                        } else {
                            JaltanoConfig.setToken(result.token)
                            AccountSessionManager.getInstance().login(AccountCredentials(result.customer, result.token))
                            AccountSessionManager.setLastLoginIdentity(identity)
                            // Must be set before finish() so the override treats this as a
                            // completed login.
                            loggedIn = true
                            AccountActions.refreshLoginStatus(result.token)
                            PushAccountManager.updateAccount(result.customer.id)

                            finish()
                        }
                    } else {
                        AnkoInternals.internalStartActivity(this, VerificationCodeActivity::class.java, secondStep)
                        overridePendingTransition(R.anim.push_in_from_right, 0)
                    }
                }, { t ->
                    if (t is HttpStatusException) {
                        // Each listed error code picks its own message or DeviceAlertDialog.
                        // Unlisted codes and non-HTTP errors fall through to ErrorToaster.
                        when (t.errorCode) {
                            40102 -> showSuccessMessageRes(R.string.str_login_error_message, Toast.LENGTH_LONG)
                            40111 -> DeviceAlertDialog(
                                    this, getString(R.string.new_device_login),
                                    t.errorMessage).show()
                            40113 -> showSuccessMessage(t.errorMessage, Toast.LENGTH_LONG)
                            40309 -> showSuccessMessage(getString(R.string.geetest_validation_failed), Toast.LENGTH_LONG)
                            40314 -> showSuccessMessage(t.errorMessage, Toast.LENGTH_LONG)
                            40350 -> showSuccessMessageRes(R.string.login_error_abnormal_tip, Toast.LENGTH_LONG)
                            40397 -> showSuccessMessageRes(R.string.sub_account_cant_login, Toast.LENGTH_LONG)
                            40398 -> showSuccessMessageRes(R.string.error_sub_account_no_permission_login, Toast.LENGTH_LONG)
                            40399 -> showSuccessMessageRes(R.string.your_account_is_forbidden, Toast.LENGTH_LONG)
                            else -> ErrorToaster.showError(t, this, "")
                        }
                    } else {
                        ErrorToaster.showError(t, this, "")
                    }
                }))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onStart() {
        // Each lifecycle override wraps its super call in the monitoring library's begin and end
        // calls, without changing the screen's behaviour.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    /**
     * Extends LoginButtonWatcher, so the account field also refreshes the login button. Any edit
     * then clears an error state set by the length checks.
     */
    private inner class AccountErrorClearWatcher : LoginButtonWatcher() {
        override fun afterTextChanged(s: Editable?) {
            super.afterTextChanged(s)
            if (findViewById<AccountInputView>(ViewIds.accountInput).isError) {
                findViewById<AccountInputView>(ViewIds.accountInput).updateErrorState(false)
            }
        }
    }

    /**
     * Open so AccountErrorClearWatcher can add behaviour; only afterTextChanged acts.
     */
    private open inner class LoginButtonWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            updateLoginButton()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }
}
