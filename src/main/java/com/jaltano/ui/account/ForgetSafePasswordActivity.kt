/*
 * Runs the second step of a password reset. The launching intent supplies the account's phone or
 * email, its channel, a token and a list of extra verification channels. The user enters the code
 * sent to that phone or email, plus a code for whichever extra channel is picked on the tabs, and
 * the screen submits them together through submitPasswordReset; on success it opens
 * SettingNewPasswordActivity with the returned reset token and finishes. The tab listener sets
 * selectedType, which submitVerification and refreshSubmitState read, while submitVerification
 * writes codeType and inputValue just before verifyCode sends them from a background thread. One
 * LoadingDialog serves both code sending and submitting, and cancelling it disposes whichever
 * request is running.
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
import androidx.core.content.ContextCompat
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.HttpStatusException
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.LoginRequest
import com.jaltano.model.ResetPasswordResult
import com.jaltano.model.TwoFaVerifyRequest
import com.jaltano.model.VerificationResult
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.getStringRes
import com.jaltano.view.snackbar.Snackbar
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import one.big.R

class ForgetSafePasswordActivity : BaseActivity() {

    /**
     * Null until the tab listener runs for a channel; submitVerification and refreshSubmitState
     * branch on it.
     */
    private var selectedType: LoginRequest.TwoFaChannel? = null
    /**
     * Extra verification channels read from the intent; tab index i always maps to loginResult[i],
     * because the tab labels are built from this list in the same order.
     */
    private lateinit var loginResult: List<VerificationResult.VerificationChannel>

    private var turingToken = ""
    private var mobileOrEmail = ""
    private var channel = ""
    /**
     * Written by submitVerification and read by submitVerifyCode; when no channel is selected,
     * both keep their previous values, which start out empty.
     */
    private var codeType = ""
    private var inputValue = ""
    /**
     * Only filled when the channel extra is "SMS"; otherwise it stays empty and is still sent in
     * the reset request.
     */
    private var nationCode = ""


    private lateinit var loadingDialog: LoadingDialog

    /**
     * Has an entry for every TwoFaChannel used in the when branches here, so the getValue lookup
     * below finds a label for each channel.
     */
    private val tabLabels = mapOf(
            LoginRequest.TwoFaChannel.GA to getStringRes(R.string.account_ga_verification),
            LoginRequest.TwoFaChannel.SMS to getStringRes(R.string.account_phone_verification),
            LoginRequest.TwoFaChannel.EMAIL to getStringRes(R.string.account_email_verification)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_safe_password)
        // A single dialog is shared by the send and submit streams; touching outside does not
        // close it, but cancelling it (for example with back) runs the cancel listener set in
        // showSubmitLoading or showSendLoading.
        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }

        findViewById<ImageView>(R.id.iv_account_back).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))


        // This is an unchecked cast; a missing extra makes it fail here, before any view is wired.
        loginResult = intent.getSerializableExtra("loginResult") as List<VerificationResult.VerificationChannel>
        channel = intent.getStringExtraOrEmpty("channel")
        turingToken = intent.getStringExtraOrEmpty("turingToken")
        mobileOrEmail = intent.getStringExtraOrEmpty("mobileOrEmail")
        if (channel == "SMS") {
            nationCode = intent.getStringExtraOrEmpty("nationCode")
        }

        // Selecting a tab shows only that channel's input, updates the prompt (the SMS prompt
        // includes the channel's prompt text), and rechecks whether the next button can be
        // enabled.
        findViewById<AccountTabLayout>(R.id.tab_account_verification).tabSelectedListener = { index ->
            selectedType = loginResult[index].symbol
            showInputForType(loginResult[index].symbol)
            findViewById<TextView>(R.id.tv_safe_password_prompt).text = when (loginResult[index].symbol) {
                LoginRequest.TwoFaChannel.GA -> getString(R.string.account_please_input_ga_code)
                LoginRequest.TwoFaChannel.SMS -> getString(R.string.account_sms_will_send_to, loginResult[index].prompt)
                LoginRequest.TwoFaChannel.EMAIL -> getString(R.string.account_please_input_email_code)
            }
            refreshSubmitState()
        }
        val data = loginResult.map { tabLabels.getValue(it.symbol) }
        // With one channel there is nothing to choose, so the tab bar is hidden but its data is
        // still set and used.
        findViewById<AccountTabLayout>(R.id.tab_account_verification).visibility = if (data.size > 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<AccountTabLayout>(R.id.tab_account_verification).setData(*data.toTypedArray())
        // With no extra channels, the title, tabs, prompt and all three channel inputs are hidden;
        // refreshSubmitState then only requires the phone or email code.
        if (loginResult.isEmpty()) {
            findViewById<TextView>(R.id.tv_safe_password_title).visibility = View.GONE
            findViewById<AccountTabLayout>(R.id.tab_account_verification).visibility = View.GONE
            findViewById<TextView>(R.id.tv_safe_password_prompt).visibility = View.GONE
            findViewById<AccountInputView>(R.id.input_youtube_code).visibility = View.GONE
            findViewById<AccountInputView>(R.id.input_account_code).visibility = View.GONE
            findViewById<AccountInputView>(R.id.input_email_code).visibility = View.GONE
        }
        findViewById<AccountTabLayout>(R.id.tab_account_verification).currentTabIndex = 0
        // This input holds the code sent to mobileOrEmail and is required in every case; its
        // watcher, like the ones below, re-runs refreshSubmitState after each edit.
        findViewById<AccountInputView>(R.id.input_phone_verification).findViewById<EditText>(R.id.editInput).addTextChangedListener(InputTextWatcher())
        if (channel == "SMS") {
            // Masks the phone number by keeping the first three characters and everything from
            // index 7, e.g. "12345678901" becomes "123****8901"; a value shorter than 7 characters
            // makes substring throw.
            findViewById<TextView>(R.id.tv_input_label).text = getString(R.string.pw_verifacation) + " " + mobileOrEmail.substring(0, 3) + "****" +
                    mobileOrEmail.substring(7, mobileOrEmail.length)
            findViewById<AccountInputView>(R.id.input_phone_verification).setRightActionText(getString(R.string.account_send_verification_code))
            findViewById<AccountInputView>(R.id.input_phone_verification).findViewById<TextView>(R.id.rightAction).setOnClickListener {
                // For SMS, the number goes in integration_identity together with nationCode, and
                // identity is left empty.
                sendVerifyCode(
                        it as TextView,
                        CreateSendVerificationCodeInput.VerificationChannel.SMS,
                        identity = "",
                        nationCode = nationCode,
                        integration_identity = mobileOrEmail)
            }
        } else {
            findViewById<TextView>(R.id.tv_input_label).text = getString(R.string.pw_verifacation) + " " + mobileOrEmail.substring(0, 1) + "*********" +
                    mobileOrEmail.substring(mobileOrEmail.indexOf("@"), mobileOrEmail.length)
            findViewById<AccountInputView>(R.id.input_phone_verification).setRightActionText(R.string.account_send_verification_code)
            findViewById<AccountInputView>(R.id.input_phone_verification).findViewById<TextView>(R.id.rightAction).setOnClickListener {
                // For email, the address goes in identity, and the nation code and
                // integration_identity are empty.
                sendVerifyCode(
                        it as TextView,
                        CreateSendVerificationCodeInput.VerificationChannel.EMAIL,
                        identity = mobileOrEmail,
                        nationCode = "",
                        integration_identity = "")
            }
        }
        findViewById<AccountInputView>(R.id.input_phone_verification).findViewById<TextView>(R.id.rightAction).setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))

        findViewById<AccountInputView>(R.id.input_youtube_code).findViewById<EditText>(R.id.editInput).addTextChangedListener(InputTextWatcher())
        findViewById<AccountInputView>(R.id.input_youtube_code).setRightActionText(R.string.pw_poste)
        // The right action on this input pastes the clipboard text instead of sending a code.
        findViewById<AccountInputView>(R.id.input_youtube_code).findViewById<TextView>(R.id.rightAction).setOnClickListener {
            fillGaCode(it)
        }
        findViewById<AccountInputView>(R.id.input_youtube_code).findViewById<TextView>(R.id.rightAction).setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))

        findViewById<AccountInputView>(R.id.input_account_code).findViewById<EditText>(R.id.editInput).addTextChangedListener(InputTextWatcher())
        findViewById<AccountInputView>(R.id.input_account_code).setRightActionText(getString(R.string.account_send_verification_code))

        // The SMS and email channel inputs send a code again through the same sendVerifyCode path
        // as the main input.
        findViewById<AccountInputView>(R.id.input_account_code).findViewById<TextView>(R.id.rightAction).setOnClickListener {
            resendSmsCode(it)
        }
        findViewById<AccountInputView>(R.id.input_account_code).findViewById<TextView>(R.id.rightAction).setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))


        findViewById<AccountInputView>(R.id.input_email_code).findViewById<EditText>(R.id.editInput).addTextChangedListener(InputTextWatcher())
        findViewById<AccountInputView>(R.id.input_email_code).setRightActionText(R.string.account_send_verification_code)

        findViewById<AccountInputView>(R.id.input_email_code).findViewById<TextView>(R.id.rightAction).setOnClickListener {
            resendEmailCode(it)
        }
        findViewById<AccountInputView>(R.id.input_email_code).findViewById<TextView>(R.id.rightAction).setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))

        findViewById<ImageView>(R.id.iv_account_back).setOnClickListener {
            finish()
        }
        // Whether this button is enabled is controlled by refreshSubmitState.
        findViewById<TextView>(R.id.tv_next_step).setOnClickListener { submitVerification(it) }

        NBSAppInstrumentation.activityCreateEndIns()
    }


    private fun fillGaCode(view: View) {
        val gaVerification = loginResult.find { it.symbol == LoginRequest.TwoFaChannel.GA }!!

        //auto fill
        val etGaVerification = findViewById<AccountInputView>(R.id.input_youtube_code).findViewById<EditText>(R.id.editInput)
        // Replaces the whole field with the clipboard text and puts the cursor at its end; editing
        // the field also triggers the watcher, which re-checks the submit state.
        etGaVerification.setText(AppUtils.getClipboardText(this))
        etGaVerification.setSelection(etGaVerification.length())
    }

    private fun resendSmsCode(view: View) {
        // find(...)!! throws if loginResult has no SMS entry; this handler is only reachable from
        // the SMS input, which is only shown for that tab.
        val smsVerification = loginResult.find { it.symbol == LoginRequest.TwoFaChannel.SMS }!!

        sendVerifyCode(
                view as TextView,
                CreateSendVerificationCodeInput.VerificationChannel.SMS,
                identity = "",
                nationCode = nationCode,
                integration_identity = mobileOrEmail)
    }

    private fun resendEmailCode(view: View) {
        val emailVerification = loginResult.find { it.symbol == LoginRequest.TwoFaChannel.EMAIL }!!

        sendVerifyCode(
                view as TextView,
                CreateSendVerificationCodeInput.VerificationChannel.EMAIL,
                identity = "",
                nationCode = findViewById<AccountInputView>(R.id.input_account_code).nationCodeValue,
                integration_identity = mobileOrEmail)
    }


    /**
     * Copies the code and channel name for the selected tab into fields before starting the
     * request, so the background work reads values captured on the main thread.
     */
    private fun submitVerification(view: View) {
        when (selectedType) {
            LoginRequest.TwoFaChannel.GA -> {
                inputValue = findViewById<AccountInputView>(R.id.input_youtube_code).inputValue
                codeType = "GA"
            }
            LoginRequest.TwoFaChannel.SMS -> {
                inputValue = findViewById<AccountInputView>(R.id.input_account_code).inputValue
                codeType = "SMS"
            }
            LoginRequest.TwoFaChannel.EMAIL -> {
                inputValue = findViewById<AccountInputView>(R.id.input_email_code).inputValue
                codeType = "EMAIL"
            }
            null -> {}
        }

        verifyCode(inputValue)

    }

    private fun verifyCode(value: String) {
        // The blocking API call runs on the io scheduler and its result is delivered on the main
        // thread. The loading dialog is shown on subscribe and dismissed in doFinally, whether the
        // call succeeds, fails or is cancelled. Errors go to handleVerifyError, and the
        // subscription is handed to addDisposable.
        addDisposable(Single.create(SingleOnSubscribe<ResetPasswordResult> { emitter -> submitVerifyCode(value, emitter) })
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { showSubmitLoading(it) })
                .doFinally { hideSubmitLoading() }
                .subscribe(Consumer<ResetPasswordResult> { openNewPassword(it) }, Consumer<Throwable> { handleVerifyError(it) }))
    }

    /**
     * Runs on the io thread. An exception thrown by submitPasswordReset inside Single.create is
     * passed to onError, so it reaches handleVerifyError.
     */
    private fun submitVerifyCode(value: String, emitter: SingleEmitter<ResetPasswordResult>) {
        val request = TwoFaVerifyRequest()
        request.setTwoFaChannel(codeType)
        request.setTwoFaCode(value)
        request.setNationCode(nationCode)
        request.setIdentity(mobileOrEmail)
        // The phone or email code is always sent, while codeType and value carry the extra
        // channel's code.
        request.setVerificationCode(findViewById<AccountInputView>(R.id.input_phone_verification).inputValue)

        val result = JaltanoApi.getInstance().submitPasswordReset(turingToken, request)


        // If the dialog was cancelled, the subscription is already disposed, so a late result is
        // dropped instead of opening the next screen.
        if (!emitter.isDisposed) {
            emitter.onSuccess(result)
        }
    }

    private fun showSubmitLoading(disposable: Disposable) {
        loadingDialog.show()
        // Cancelling the dialog disposes this request's subscription, which also runs doFinally
        // and hides the dialog.
        loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
    }

    private fun hideSubmitLoading() {
        loadingDialog.dismiss()
    }

    private fun openNewPassword(resetPasswordResult: ResetPasswordResult) {
        val intent = Intent(this, SettingNewPasswordActivity::class.java)
        intent.putExtra("token", resetPasswordResult.resetPasswordToken)
        startActivity(intent)
        // Finishing removes this step from the back stack, so back from the new-password screen
        // does not return here.
        finish()
    }

    private fun handleVerifyError(e: Throwable) {
        // Token expiry is handled first; when it is handled, nothing else is shown.
        if (TokenExpiryHandler.handleTokenExpiry(e)) return
        if (e !is HttpStatusException) {
            ErrorToaster.showError(e, this@ForgetSafePasswordActivity, null)
            return
        }
        // Known error codes map to specific messages, and any other code gets the generic error
        // display.
        when (e.errorCode) {
            40007 -> showSuccessMessageRes(R.string.pw_not_exit, Toast.LENGTH_LONG)
            40018, 40306 -> {
                showSuccessMessageRes(R.string.account_verify_code_error, Toast.LENGTH_LONG)
                // Clearing all four inputs triggers their watchers, so the next button becomes
                // disabled until codes are entered again.
                findViewById<AccountInputView>(R.id.input_phone_verification).findViewById<EditText>(R.id.editInput).setText("")
                findViewById<AccountInputView>(R.id.input_youtube_code).findViewById<EditText>(R.id.editInput).setText("")
                findViewById<AccountInputView>(R.id.input_account_code).findViewById<EditText>(R.id.editInput).setText("")
                findViewById<AccountInputView>(R.id.input_email_code).findViewById<EditText>(R.id.editInput).setText("")
            }
            40309 -> {
                // The restart happens only when the snackbar is dismissed: it returns to
                // ForgetPasswordActivity and closes this screen, so the flow starts over.
                Snackbar.make(window.decorView, getString(R.string.account_human_verification_error_code), 1, -1)
                        .addCallback(object : Snackbar.SnackbarCallback() {
                            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                super.onDismissed(snackbar, event)
                                startActivity(Intent(this@ForgetSafePasswordActivity, ForgetPasswordActivity::class.java))
                                finish()
                            }
                        })
                        .show()
            }
            40399 -> showSuccessMessageRes(R.string.your_account_is_forbidden, Toast.LENGTH_LONG)
            else -> ErrorToaster.showError(e, this@ForgetSafePasswordActivity, null)
        }
    }

    /**
     * The same shared dialog and cancel behaviour as verifyCode, but on success it starts a
     * countdown on the tapped text view, and errors go to handleSendError.
     */
    private fun sendVerifyCode(textView: TextView, channel: CreateSendVerificationCodeInput.VerificationChannel, identity: String, nationCode: String, integration_identity: String) {
        addDisposable(AccountActions.sendResetPassword(channel = channel, type = CreateSendVerificationCodeInput.VerificationCodeType.reset_password, nation_code = nationCode, identity = identity, integration_identity = integration_identity, turingTokenResponse = turingToken)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { showSendLoading(it) })
                .doFinally { dismissSendLoading() }
                .subscribe(Consumer<Any> { showSendResult(textView, it) }, Consumer<Throwable> { handleSendError(it) }))
    }

    private fun showSendLoading(disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
    }

    private fun dismissSendLoading() {
        loadingDialog.dismiss()
    }

    private fun showSendResult(textView: TextView, any: Any) {
        // The countdown's subscription is registered through addDisposable like the request
        // streams, and the response value itself is not used.
        addDisposable(VerificationCodeTimer(textView).start())
    }

    private fun handleSendError(e: Throwable) {
        // Non-HTTP errors and unlisted codes both go to ErrorToaster with an empty string, unlike
        // handleVerifyError, which passes null.
        if (e is HttpStatusException) {
            when (e.errorCode) {
                40005 -> showSuccessMessageRes(R.string.account_email_has_been_registered, Toast.LENGTH_LONG)
                42901 -> showSuccessMessageRes(R.string.account_verify_too_many_request, Toast.LENGTH_LONG)
                else -> ErrorToaster.showError(e, this, "")
            }
        } else {
            ErrorToaster.showError(e, this, "")
        }
    }

    /**
     * Exactly one of the three channel inputs stays visible and gets focus; the phone or email
     * input is not touched here.
     */
    private fun showInputForType(type: LoginRequest.TwoFaChannel) {
        when (type) {
            LoginRequest.TwoFaChannel.GA -> {
                findViewById<AccountInputView>(R.id.input_youtube_code).visibility = View.VISIBLE
                findViewById<AccountInputView>(R.id.input_email_code).visibility = View.GONE
                findViewById<AccountInputView>(R.id.input_account_code).visibility = View.GONE
                findViewById<AccountInputView>(R.id.input_youtube_code).requestFocus()
            }
            LoginRequest.TwoFaChannel.SMS -> {
                findViewById<AccountInputView>(R.id.input_youtube_code).visibility = View.GONE
                findViewById<AccountInputView>(R.id.input_email_code).visibility = View.GONE
                findViewById<AccountInputView>(R.id.input_account_code).visibility = View.VISIBLE
                findViewById<AccountInputView>(R.id.input_account_code).requestFocus()
            }
            LoginRequest.TwoFaChannel.EMAIL -> {
                findViewById<AccountInputView>(R.id.input_youtube_code).visibility = View.GONE
                findViewById<AccountInputView>(R.id.input_email_code).visibility = View.VISIBLE
                findViewById<AccountInputView>(R.id.input_account_code).visibility = View.GONE
                findViewById<AccountInputView>(R.id.input_email_code).requestFocus()
            }
        }
    }

    private fun refreshSubmitState() {
        val next = findViewById<TextView>(R.id.tv_next_step)
        // Conditions are checked in order. A blank phone or email code always disables the button.
        // An empty channel list enables it. Otherwise the selected channel's input must be
        // non-blank, and a null selectedType reaches the else branch, which throws.
        val valid = when {
            findViewById<AccountInputView>(R.id.input_phone_verification).inputValue.isBlank() -> false
            loginResult.isEmpty() -> true
            else -> when (selectedType) {
                LoginRequest.TwoFaChannel.GA -> findViewById<AccountInputView>(R.id.input_youtube_code).inputValue.isNotBlank()
                LoginRequest.TwoFaChannel.SMS -> findViewById<AccountInputView>(R.id.input_account_code).inputValue.isNotBlank()
                LoginRequest.TwoFaChannel.EMAIL -> findViewById<AccountInputView>(R.id.input_email_code).inputValue.isNotBlank()
                else -> throw RuntimeException()
            }
        }
        next.isEnabled = valid
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes activity results on to the SMS input so its nation-code selector can read the
        // chosen code.
        findViewById<AccountInputView>(R.id.input_account_code).onNationCodeResult(requestCode, resultCode, data)
    }


    /**
     * Only afterTextChanged does anything, so every edit in any of the four inputs re-evaluates
     * the submit button.
     */
    private inner class InputTextWatcher : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            refreshSubmitState()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override below wraps the super call with the tracing hooks, with no other
     * behaviour added.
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
