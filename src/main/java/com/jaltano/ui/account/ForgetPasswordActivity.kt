/*
 * Runs the first step of a password reset. The user picks a phone or email tab, types a value and
 * taps submit. The value is checked locally, then a verification dialog returns a token and a
 * reset-password code request runs off the main thread. On success the returned channels and the
 * fields nationCode, turingToken, mobileOrEmail and channel are passed to
 * ForgetSafePasswordActivity, and this screen closes. The tab index maps to a login type through
 * loginTypes, and the four fields must be set before the request because the success handler reads
 * them.
 */
package com.jaltano.ui.account

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.VerificationResult
import com.jaltano.ui.ValidationDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import io.reactivex.Single
import one.big.R
import java.io.Serializable

class ForgetPasswordActivity : BaseActivity() {
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Key 0 holds the last used login type and key 1 holds the other one. mutableMapOf keeps
     * insertion order, so values line up with tab indices when the labels are built in onCreate.
     */
    private val loginTypes = mutableMapOf<Int, AccountSessionManager.LoginType>()
    /**
     * These four fields are written only in requestResetCode's dialog callback and read when the
     * next screen's Intent is built.
     */
    private var nationCode = ""
    private var turingToken = ""
    private var mobileOrEmail = ""
    private var channel = "SMS"

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        loadingDialog = LoadingDialog(this).apply { setCanceledOnTouchOutside(false) }

        findViewById<ImageView>(ViewIds.backIv).setImageDrawable(
            AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white)
        )

        // If the last login was EMAIL, tab 0 is EMAIL and tab 1 is MOBILE. If it was MOBILE, the
        // order is reversed.
        loginTypes[0] = AccountSessionManager.getLastLoginType()
        loginTypes[1] = if (loginTypes[0] == AccountSessionManager.LoginType.MOBILE) AccountSessionManager.LoginType.EMAIL else AccountSessionManager.LoginType.MOBILE
        // The listener gets a tab index and looks up its type. It shows the matching input, hides
        // the other and recomputes the submit state from the now visible input. An index missing
        // from the map does nothing.
        findViewById<AccountTabLayout>(ViewIds.tabLayout)
            .tabSelectedListener = {
                when (loginTypes[it]) {
                    AccountSessionManager.LoginType.MOBILE -> {
                        findViewById<AccountInputView>(ViewIds.phoneInputEt).visibility = View.VISIBLE
                        findViewById<AccountInputView>(ViewIds.emailInputEt).visibility = View.GONE
                        updateSubmitEnabled(findViewById(ViewIds.phoneInputEt) as AccountInputView)
                    }
                    AccountSessionManager.LoginType.EMAIL -> {
                        findViewById<AccountInputView>(ViewIds.phoneInputEt).visibility = View.GONE
                        findViewById<AccountInputView>(ViewIds.emailInputEt).visibility = View.VISIBLE
                        updateSubmitEnabled(findViewById(ViewIds.emailInputEt) as AccountInputView)
                    }
                    null -> {}
                }

            }

        // Each watcher re-enables or disables submit and clears a stale error flag as the user
        // types.
        findViewById<AccountInputView>(ViewIds.phoneInputEt).findViewById<EditText>(ViewIds.editInput)
            .addTextChangedListener(PhoneTextWatcher(findViewById(ViewIds.phoneInputEt)))
        findViewById<AccountInputView>(ViewIds.emailInputEt).findViewById<EditText>(ViewIds.editInput)
            .addTextChangedListener(EmailTextWatcher(findViewById(ViewIds.emailInputEt)))

        // Labels come from loginTypes.values in insertion order, so label i always describes
        // loginTypes[i].
        findViewById<AccountTabLayout>(ViewIds.tabLayout).setData(*loginTypes.values.map {
            getString(
                if (it == AccountSessionManager.LoginType.MOBILE) {
                    R.string.account_phone
                } else {
                    R.string.str_email
                }
            )
        }.toTypedArray())

        bindClickListeners()

        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Wraps the blocking API call in a Single that runs on the io scheduler and delivers on the
     * main thread. The loading dialog opens on subscribe. doFinally closes it after success, error
     * or disposal. On success the next screen starts and this one finishes. On error, the token
     * expiry handler gets the first chance, and the message toasts run only when it returns false.
     */
    private fun requestVerificationCode(
        turingToken: String,
        verificationTarget: String
    ) {
        addDisposable(
            Single.create<List<VerificationResult.VerificationChannel>> { emitter ->
                val verificationCode = JaltanoApi.getInstance().getVerificationsWithValidation(
                    turingToken,
                    CreateSendVerificationCodeInput.VerificationCodeType.reset_password,
                    nationCode,
                    verificationTarget
                )
                // Skips emitting once the subscriber is disposed, for example after the user
                // cancels the loading dialog.
                if (!emitter.isDisposed) emitter.onSuccess(verificationCode)
            }
                .toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    // Cancelling the loading dialog aborts the pending request
                    loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ list ->
                    (
                            Intent(this, ForgetSafePasswordActivity::class.java)
                                .apply {
                                    // These extra keys and values are what the next screen
                                    // receives. The list is cast to Serializable so it can travel
                                    // in the Intent.
                                    putExtra("loginResult", list as Serializable)
                                    putExtra("channel", channel)
                                    putExtra("nationCode", nationCode)
                                    // The qualified this is needed because inside apply, this is
                                    // the Intent. The field holds the same token as the tt
                                    // argument, since the callback sets it first.
                                    putExtra("turingToken", this@ForgetPasswordActivity.turingToken)
                                    putExtra("mobileOrEmail", mobileOrEmail)
                                }
                            ).apply {
                            startActivity(this)
                            // Finishing removes this screen, so going back from the next screen
                            // does not land here again.
                            finish()
                        }
                }, { error ->
                    if (TokenExpiryHandler.handleTokenExpiry(error)) {
                    } else {
                        // An HTTP status error with code 40007 shows the pw_not_exit message as a
                        // long toast instead of the generic error text.
                        if (error is HttpStatusException && error.errorCode == 40007) {
                            showSuccessMessageRes(R.string.pw_not_exit, Toast.LENGTH_LONG)
                        } else {
                            ErrorToaster.showError(error, this, "")
                        }
                    }
                })
        )
    }

    /**
     * Picks the branch from the type of the current tab. If local validation fails, only the
     * input's error state changes and no dialog appears. Otherwise the dialog's token callback
     * re-checks that the input is not blank, fills the shared fields and then sends the request.
     */
    private fun requestResetCode() {
        if (loginTypes[findViewById<AccountTabLayout>(ViewIds.tabLayout).currentTabIndex] == AccountSessionManager.LoginType.MOBILE) {
            if (isPhoneValid) {
                ValidationDialog.show(
                    this, ValidationDialog.ValidationType.RESET_PASSWORD,
                    { tt ->
                        turingToken = tt
                        if (findViewById<AccountInputView>(ViewIds.phoneInputEt).inputValue.isNotBlank()) {
                            mobileOrEmail = findViewById<AccountInputView>(ViewIds.phoneInputEt).inputValue
                            channel = "SMS"
                            nationCode =
                                findViewById<AccountInputView>(ViewIds.phoneInputEt).nationCodeValue
                            requestVerificationCode(tt, findViewById<AccountInputView>(ViewIds.phoneInputEt).inputValue)
                        }
                    }
                )
            }
        } else if (loginTypes[findViewById<AccountTabLayout>(ViewIds.tabLayout).currentTabIndex] == AccountSessionManager.LoginType.EMAIL) {
            if (isEmailValid) {
                ValidationDialog.show(
                    this, ValidationDialog.ValidationType.RESET_PASSWORD,
                    { tt ->
                        turingToken = tt
                        if (findViewById<AccountInputView>(ViewIds.emailInputEt).inputValue.isNotBlank()) {
                            mobileOrEmail = findViewById<AccountInputView>(ViewIds.emailInputEt).inputValue
                            channel = "EMAIL"
                            // Cleared for email so a nation code left from an earlier phone
                            // attempt is not sent or forwarded.
                            nationCode = ""
                            requestVerificationCode(tt, findViewById<AccountInputView>(ViewIds.emailInputEt).inputValue)
                        }
                    }
                )
            }
        }
    }

    /**
     * Only the phone input takes the result, presumably from its nation-code picker. The email
     * input does not need it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        findViewById<AccountInputView>(ViewIds.phoneInputEt).onNationCodeResult(requestCode, resultCode, data)
    }

    /**
     * Each read re-evaluates the email input and, as a side effect, marks the input as an error
     * when the check fails.
     */
    private val isEmailValid: Boolean
        get() {
            var valid = true
            if (!AppUtils.isEmailAddress(findViewById<AccountInputView>(ViewIds.emailInputEt).inputValue)) {
                findViewById<AccountInputView>(ViewIds.emailInputEt).updateErrorState(true)
                valid = false
            }
            return valid
        }

    /**
     * For example, nation code "1" with input "abc" returns true without any check. Nation code
     * "86" with a malformed number returns false and flags the input.
     */
    private val isPhoneValid: Boolean
        get() {
            val nationCode =
                findViewById<AccountInputView>(ViewIds.phoneInputEt).nationCodeValue
            // Only numbers with the +86 country code are format-checked locally
            if (nationCode == "86") {
                var valid = true
                if (!AppUtils.isChinaPhoneNumber(findViewById<AccountInputView>(ViewIds.phoneInputEt).inputValue)) {
                    findViewById<AccountInputView>(ViewIds.phoneInputEt).updateErrorState(true)
                    valid = false
                }
                return valid
            }
            return true
        }

    /**
     * The back icon just closes the screen. Submit starts the validation and request flow.
     */
    private fun bindClickListeners() {
        findViewById<ImageView>(ViewIds.backIv).setOnClickListener { finish() }
        findViewById<TextView>(ViewIds.submitTv)
            .setOnClickListener {
                requestResetCode()
            }
    }

    /**
     * Whitespace-only input such as "   " counts as blank, so submit stays disabled.
     */
    private fun updateSubmitEnabled(username: AccountInputView) {
        findViewById<TextView>(ViewIds.submitTv).isEnabled =
            !username.inputValue.isBlank()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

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

    /**
     * Runs after the base watcher has updated submit. It clears an error flag set by isPhoneValid
     * as soon as the user edits the number.
     */
    private inner class PhoneTextWatcher(username: View) :
        InputTextWatcher(username as AccountInputView) {
        override fun afterTextChanged(s: Editable?) {
            super.afterTextChanged(s)
            if (findViewById<AccountInputView>(ViewIds.phoneInputEt).isError) {
                findViewById<AccountInputView>(ViewIds.phoneInputEt).updateErrorState(false)
            }
        }
    }

    /**
     * Does the same as the phone watcher, for the email input.
     */
    private inner class EmailTextWatcher(usernameView: View) :
        InputTextWatcher(usernameView as AccountInputView) {
        override fun afterTextChanged(s: Editable?) {
            super.afterTextChanged(s)
            if (findViewById<AccountInputView>(ViewIds.emailInputEt).isError) {
                findViewById<AccountInputView>(ViewIds.emailInputEt).updateErrorState(false)
            }
        }
    }

    /**
     * Only afterTextChanged acts here. It ties the submit button's state to the watched input.
     */
    private open inner class InputTextWatcher(private val username: AccountInputView) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            updateSubmitEnabled(username)
        }
    }

    /**
     * The monitor calls bracket start and stop with the class name, matching the begin and end
     * hooks in the other lifecycle overrides.
     */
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
