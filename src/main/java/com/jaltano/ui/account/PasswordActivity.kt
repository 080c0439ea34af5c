/*
 * Collects a password and its confirmation, checks them, and sends a registration request built
 * from the details in the launching intent. onCreate reads the intent extras, wires text and focus
 * listeners on both password fields, and builds the clickable agreement label. The register button
 * then checks the agreement box and validates the password. It sends the request off the main
 * thread behind a cancellable loading dialog. On success the returned token and customer start a
 * session and events are posted before finish, where isRegister picks the exit animation.
 */
package com.jaltano.ui.account

import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton

import com.orhanobut.hawk.Hawk
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoConfig
import com.jaltano.account.event.UserRegisterEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.account.session.store.AccountCredentials
import com.jaltano.app.push.PushAccountManager
import com.jaltano.model.RegisterInput
import com.jaltano.text.CoinConstants
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.ioToMain
import com.jaltano.util.setImageIfEnabled
import com.jaltano.util.toLocalizedHostUrl

import kotlinx.android.synthetic.main.activity_password.*
import kotlinx.android.synthetic.main.view_account_input.view.*

import one.big.R

import org.greenrobot.eventbus.EventBus

class PasswordActivity : AccountBaseActivity() {

    /**
     * Filled through getStringExtraOrEmpty, so it is never null once onCreate has run.
     */
    private lateinit var verificationToken: String
    private var email: String? = null
    private var mobile: String? = null
    private var nationCode: String? = null
    /**
     * Must be set before the register button is tapped; the cast at onCreate throws if the intent
     * has no "type" extra.
     */
    private lateinit var registerType: RegisterInput.RegisterType
    /**
     * Set only after a successful registration; finish reads it to choose the exit animation.
     */
    private var isRegister: Boolean = false

    /**
     * Only afterTextChanged does work: each edit in either password field recomputes whether the
     * register button is enabled.
     */
    private inner class InputWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            onInputChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(com.jaltano.ui.account.PasswordActivity::class.java.name)
        super.onCreate(savedInstanceState)
        registerType = intent.getSerializableExtra("type") as RegisterInput.RegisterType
        email = intent.getStringExtra("email")
        mobile = intent.getStringExtra("mobile")
        nationCode = intent.getStringExtra("nation_code")
        verificationToken = intent.getStringExtraOrEmpty("verification_token")

        closeIv.setImageResource(R.drawable.ic_back_arrow_left_white)
        closeIv.setImageIfEnabled(R.drawable.ic_back_arrow_left_white)
        passwordLayout.editInput.addTextChangedListener(InputWatcher())
        // Validates only when focus leaves a non-empty field, so moving past an empty field shows
        // no error.
        passwordLayout.editInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && passwordLayout.inputValue.isNotEmpty()) {
                validatePassword()
            }
        }
        confirmPasswordLayout.editInput.addTextChangedListener(InputWatcher())
        // The match check runs only when both fields have text, so leaving an empty confirmation
        // field shows no mismatch error.
        confirmPasswordLayout.editInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && passwordLayout.inputValue.isNotEmpty() && confirmPasswordLayout.inputValue.isNotEmpty()) {
                validatePasswordsMatch()
            }
        }
        setupAgreementText()
        register.setOnClickListener {

            // The agreement is checked here, not in onInputChanged, so the button can be enabled
            // with the box unchecked and a tap shows this tip.
            if (!agreementCb.isChecked) {

                showLongErrorMessageRes(R.string.reg_check_agreement_tip)
                return@setOnClickListener
            }

            // && short-circuits: if the pattern check fails, the match check is skipped and only
            // the password field shows an error.
            if (validatePassword() && validatePasswordsMatch()) {
                // Clears any mismatch error left by an earlier check, because
                // validatePasswordsMatch only ever sets the error.
                confirmPasswordLayout.updateErrorState(false)
                // Sends both the plain password and its encryptData() form; ioToMain runs the
                // request off the main thread and delivers results on it.
                addDisposable(register(this.registerType, this.email, this.mobile, this.nationCode,
                        passwordLayout.inputValue, passwordLayout.inputValue.encryptData(), verificationToken, getInviteCode())
                        .ioToMain()
                        .doOnSubscribe { disposable ->
                            loadingDialog.show()
                            // Cancelling the dialog disposes the request, so neither result
                            // callback runs; doFinally still dismisses the dialog.
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed) {
                                    disposable.dispose()
                                }
                            }
                        }
                        .doFinally { loadingDialog.dismiss() }
                        .subscribe({
                            JaltanoConfig.setToken(it.getToken())
                            AccountSessionManager.getInstance().login(AccountCredentials(it.customer, it.token))
                            EventBus.getDefault().post(UserLoginAtLastEvent())
                            EventBus.getDefault().post(UserRegisterEvent())
                            refreshLoginStatus(it.getToken())
                            PushAccountManager.updateAccount(it.getCustomer().getId())
                            // Must be set before finish(), because finish reads it to pick
                            // push_down_out instead of push_out_to_right.
                            isRegister = true
                            finish()
                        }, {
                            // HTTP errors with code 40358 or 42202 get their own string messages;
                            // other codes and non-HTTP errors go to ErrorToaster.
                            if (it is HttpStatusException) {
                                when (it.errorCode) {
                                    40358 ->
                                        showLongErrorMessageRes(R.string.reg_error_please_retry)
                                    42202 -> {
                                        showLongErrorMessageRes(R.string.str_password_too_easy)
                                    }
                                    else -> {
                                        ErrorToaster.showError(it, this, "")
                                    }
                                }
                            } else {
                                ErrorToaster.showError(it, this, "")
                            }
                        }))
            }
        }
        ignoreAction("action_token_has_expired")
        NBSAppInstrumentation.activityCreateEndIns()
    }


    /**
     * Builds the checkbox label with two colored, tappable spans. The formatted title must contain
     * both link texts, because indexOf returns -1 for a missing text and setSpan rejects that
     * range.
     */
    private fun setupAgreementText() {
        val userAgreement = getString(R.string.account_register_agreement)
        val privacyPolicy = getString(R.string.account_register_privacy_policy)
        val title = getString(R.string.account_register_checkbox_title, userAgreement, privacyPolicy)
        val span = SpannableString(title)
        span.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(this, R.attr.b1_blue)), title.indexOf(userAgreement), title.indexOf(userAgreement) + userAgreement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                NBSActionInstrumentation.onClickEventEnter(widget, this)
                // Cancels the checkbox's pending click, so tapping a link opens the page without
                // also toggling the box.
                widget.cancelPendingInputEvents()
                ActivityNavigator.openWebUrl(this@PasswordActivity, CoinConstants.USER_AGREEMENT_WEB_URL.toLocalizedHostUrl())
                NBSActionInstrumentation.onClickEventExit()
            }

            // An empty override stops ClickableSpan from applying its default link color and
            // underline, so the ForegroundColorSpan color shows.
            override fun updateDrawState(ds: TextPaint) {}
        }, title.indexOf(userAgreement), title.indexOf(userAgreement) + userAgreement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(this, R.attr.b1_blue)), title.indexOf(privacyPolicy), title.indexOf(privacyPolicy) + privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                NBSActionInstrumentation.onClickEventEnter(widget, this)
                widget.cancelPendingInputEvents()
                ActivityNavigator.openWebUrl(this@PasswordActivity, CoinConstants.USER_PRIVACY_WEB_URL.toLocalizedHostUrl())
                NBSActionInstrumentation.onClickEventExit()
            }

            override fun updateDrawState(ds: TextPaint) {}
        }, title.indexOf(privacyPolicy), title.indexOf(privacyPolicy) + privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        agreementCb.text = span
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        agreementCb.movementMethod = LinkMovementMethod.getInstance()
        agreementCb.setOnCheckedChangeListener{ _: CompoundButton, _: Boolean ->
            onInputChanged()
        }
    }

    /**
     * The button is enabled only when both fields hold text. For example, "abc" with an empty
     * confirmation leaves it disabled; the agreement box does not affect it.
     */
    private fun onInputChanged() {
        register.isEnabled = passwordLayout.inputValue.isNotEmpty() && confirmPasswordLayout.inputValue.isNotEmpty()
    }

    /**
     * The pattern rules come from AppUtils.matchesMultiplePatterns. On failure this marks the
     * password field in error, and it never clears that state itself.
     */
    private fun validatePassword(): Boolean {
        if (AppUtils.matchesMultiplePatterns(passwordLayout.inputValue)) {
            return true
        }
        passwordLayout.updateErrorState(true)
        return false

    }

    /**
     * Uses an exact, case-sensitive comparison, so "Abc1" against "abc1" fails and marks the
     * confirmation field.
     */
    private fun validatePasswordsMatch(): Boolean {
        if (passwordLayout.inputValue == confirmPasswordLayout.inputValue) {
            return true
        }
        confirmPasswordLayout.updateErrorState(true)
        return false
    }

    /**
     * A non-blank code typed into inputInviteCode wins. Otherwise it returns the value stored in
     * Hawk under "register_invite_code", which defaults to "".
     */
    private fun getInviteCode(): String {

        if ("".isBlank()) {
            var registerInviteCode: String = Hawk.get("register_invite_code", "")
            val inviteCode: String = inputInviteCode.inputValue
            if (inviteCode.isNotBlank()) {
                registerInviteCode = inviteCode
            }
            return registerInviteCode
        }
        return ""
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_password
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

    /**
     * The enter animation 0 means the revealed screen appears without animation; only the closing
     * screen animates.
     */
    override fun finish() {
        super.finish()
        if (isRegister) {
            overridePendingTransition(0, R.anim.push_down_out)
        } else {
            overridePendingTransition(0, R.anim.push_out_to_right)
        }

    }

    companion object {
        fun clearInviteCode() {
            if ("".isNotBlank()) {
                Hawk.put("register_invite_code", "")
            }
        }
    }

}
