/*
 * Changes the account password after the user enters the old password, a new one of at least eight
 * characters twice, and a second-factor code from an SMS, GA or email channel. onCreate reads the
 * offered channels from the intent, binds at most two of them to a left and a right option, wires
 * every input, and then clicks the left option to pick a starting channel. currentTwoFactorChannel
 * then decides which code panel is shown, which field must be filled before the confirm button is
 * enabled, and which code is submitted. Each network call runs on the io scheduler behind the
 * shared loading dialog and is registered with addDisposable. A successful password update is
 * followed by a server logout and then a local logout with redirect.
 */
package com.jaltano.ui.account

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LoginRequest
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.ModifyPasswordInput
import com.jaltano.model.VerificationResult
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringRes
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login_password.*
import one.big.R

class LoginPasswordActivity : BaseActivity() {

    /**
     * Shared by the two code requests and the password change. Each request attaches its own
     * cancel listener when it subscribes, so cancelling the dialog disposes whichever request last
     * showed it.
     */
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Assigned only by showChannelPanel. updateConfirmButton and submitPinChange read it, so neither may
     * run before a channel has been selected.
     */
    private lateinit var currentTwoFactorChannel: LoginRequest.TwoFaChannel
    /**
     * Maps each channel to the label shown on the option buttons. onCreate reads it when it binds
     * supported channels to the left and right containers.
     */
    private lateinit var twoFactorStringMap: Map<LoginRequest.TwoFaChannel, String>

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        // as? yields null when the extra is missing or is not a List. The element type is erased,
        // so only the List itself is checked here.
        val twoFactorChannels = (intent.getSerializableExtra("loginPassword")
                as? List<VerificationResult.VerificationChannel>)

        if (twoFactorChannels == null) {
            showSuccessMessageRes(R.string.common_try_again, 1)
            finish()
            // Ends the tracing started at the top of onCreate. Each early return repeats this call
            // so the trace is closed on that exit path too.
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }

        setContentView(R.layout.activity_login_password)

        loadingDialog = LoadingDialog(this)
        // An outside touch will not cancel the dialog, but a cancel still fires the listener that
        // disposes the running request.
        loadingDialog.setCanceledOnTouchOutside(false)

        twoFactorStringMap = mapOf(
            LoginRequest.TwoFaChannel.SMS to getString(R.string.account_phone_verification),
            LoginRequest.TwoFaChannel.GA to getString(R.string.account_ga_verification),
            LoginRequest.TwoFaChannel.EMAIL to getStringRes(R.string.account_email_verification)
        )

        imgBack.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        imgBack.setOnClickListener { onBackClick() }

        // Only SMS, GA and email channels are offered as verification options.
        val supportedChannels = twoFactorChannels
            .filter {
                it.symbol == LoginRequest.TwoFaChannel.SMS
                        || it.symbol == LoginRequest.TwoFaChannel.GA
                        || it.symbol == LoginRequest.TwoFaChannel.EMAIL
            }
        if (supportedChannels.isEmpty()) {
            showSuccessMessageRes(R.string.common_try_again, 1)
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        // Only the first two supported channels get a container. With [GA, EMAIL, SMS], GA goes
        // left, EMAIL goes right and SMS is never offered. Each container's tag holds the channel
        // that the click handlers cast back.
        supportedChannels
            .forEachIndexed { index, it ->
                when (index) {
                    0 -> {
                        verifyTextLeft.text = twoFactorStringMap[it.symbol]
                        verifyContainerLeft.tag = it.symbol
                    }
                    1 -> {
                        verifyTextRight.text = twoFactorStringMap[it.symbol]
                        verifyContainerRight.tag = it.symbol
                    }
                }
            }

        // With a single supported channel the option row is hidden, so only the left container,
        // with no right tag set, is ever used.
        lyTwoFactorOptions.visibility =
            if (supportedChannels.size > 1) View.VISIBLE
            else View.GONE
        // The two containers use different handlers. The left one receives the channel list so it
        // can skip restyling when only one option exists, while the right one is reachable only
        // when the row is visible.
        verifyContainerLeft.setOnClickListener { selectTwoFactorChannel(supportedChannels, it) }
        verifyContainerRight.setOnClickListener { highlightTwoFactorChannel(it) }

        oldAssetPinInputView.findViewById<EditText>(R.id.etInputValue).addTextChangedListener(ButtonStateWatcher())
        // Losing focus checks the minimum length and marks the field in error. Nothing in this
        // activity clears that mark until submitPinChange.
        oldAssetPinInputView.findViewById<EditText>(R.id.etInputValue).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                validateAssetPinLength(oldAssetPinInputView)
            }
        }
        newAssetPinInputView.findViewById<EditText>(R.id.etInputValue).addTextChangedListener(ButtonStateWatcher())
        newAssetPinInputView.findViewById<EditText>(R.id.etInputValue).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                validateAssetPinLength(newAssetPinInputView)
            }
        }
        etConfirmPin.findViewById<EditText>(R.id.etInputValue).addTextChangedListener(ButtonStateWatcher())
        etConfirmPin.findViewById<EditText>(R.id.etInputValue).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                // The match check runs only when both fields hold text, so leaving an empty
                // confirm field does not flag a mismatch.
                if (newAssetPinInputView.getInputValue().isNotEmpty() && etConfirmPin.getInputValue().isNotEmpty()) {
                    checkPinsMatch()
                }
            }
        }

        // Hints are looked up in the full, unfiltered list. A missing channel or a null prompt
        // leaves the hint empty.
        tvPhoneVerificationHint.text = twoFactorChannels.find {
            it.symbol == LoginRequest.TwoFaChannel.SMS
        }?.prompt ?: ""
        tvEmailVerificationHint.text = twoFactorChannels.find {
            it.symbol == LoginRequest.TwoFaChannel.EMAIL
        }?.prompt ?: ""

        phoneCodeInputView.findViewById<EditText>(R.id.etInputValue).addTextChangedListener(ButtonStateWatcher())
        // The right-hand action of the SMS and email code fields requests a code, and on success
        // it becomes the countdown target.
        phoneCodeInputView.setRightActionText(R.string.account_send_verification_code)
        phoneCodeInputView.findViewById<TextView>(R.id.rightAction)
                .setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))
        phoneCodeInputView.findViewById<TextView>(R.id.rightAction).setOnClickListener { requestSmsCode() }
        emailCodeView.findViewById<EditText>(R.id.etInputValue).addTextChangedListener(ButtonStateWatcher())
        emailCodeView.setRightActionText(R.string.account_send_verification_code)
        emailCodeView.findViewById<TextView>(R.id.rightAction)
                .setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))
        emailCodeView.findViewById<TextView>(R.id.rightAction).setOnClickListener { requestEmailCode() }
        etGaCode.findViewById<EditText>(R.id.etInputValue).addTextChangedListener(ButtonStateWatcher())
        // For GA the right-hand action pastes from the clipboard instead of requesting a code.
        etGaCode.setRightActionText(R.string.pw_poste)
        etGaCode.findViewById<TextView>(R.id.rightAction)
            .setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))
        etGaCode.findViewById<TextView>(R.id.rightAction).setOnClickListener { pasteGaCode() }

        tvConfirm.setOnClickListener { submitPinChange() }

        // Runs the left option's click handler to select the first supported channel. This must
        // come after the tags and listeners above are set. It also assigns
        // currentTwoFactorChannel, which updateConfirmButton and submitPinChange read, and it relies on at
        // least one supported channel having been bound to the left container.
        verifyContainerLeft.callOnClick()

        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClick() {
        finish()
    }

    /**
     * Returns early when the tapped channel is already current. The isInitialized check lets the
     * first call from onCreate get past this comparison. Otherwise it restyles both options with
     * left selected, shows the matching code panel and re-evaluates the confirm button.
     */
    private fun selectTwoFactorChannel(twoFactorChannels: List<*>, view: View) {
        if (::currentTwoFactorChannel.isInitialized
            && currentTwoFactorChannel == view.tag as LoginRequest.TwoFaChannel
        ) {
            return
        }
        // The right container's tag is set only when a second channel exists. Because this block
        // casts that tag, it must stay inside this size check.
        if (twoFactorChannels.size > 1) {
            verifyTextLeft.setTextColor(Color.WHITE)
            verifyIconLeft.setImageResource(
                when (view.tag as LoginRequest.TwoFaChannel) {
                    LoginRequest.TwoFaChannel.SMS ->
                        R.drawable.ic_chat_white
                    LoginRequest.TwoFaChannel.GA ->
                        R.drawable.ic_unlock_white
                    else ->
                        R.drawable.ic_mail_box_opened_white
                }
            )
            verifyContainerLeft.setBackgroundResource(R.drawable.bg_two_option_selector_left_selected)
            verifyTextRight.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue))
            verifyIconRight.setImageDrawable(
                when (verifyContainerRight.tag as LoginRequest.TwoFaChannel) {

                    LoginRequest.TwoFaChannel.SMS ->
                        AppUtils.tintDrawable(
                            this,
                            R.drawable.ic_chat_white,
                            AppUtils.resolveThemeColor(this, R.attr.b1_blue),
                            true
                        )
                    LoginRequest.TwoFaChannel.GA ->
                        AppUtils.tintDrawable(
                            this,
                            R.drawable.ic_unlock_white,
                            AppUtils.resolveThemeColor(this, R.attr.b1_blue),
                            true
                        )
                    else ->
                        AppUtils.tintDrawable(
                            this,
                            R.drawable.ic_mail_box_opened_white,
                            AppUtils.resolveThemeColor(this, R.attr.b1_blue),
                            true
                        )
                }
            )
            verifyContainerRight.setBackgroundResource(R.drawable.bg_two_option_selector_right_normal)
        }
        showChannelPanel(view.tag as LoginRequest.TwoFaChannel)
        updateConfirmButton()
    }

    /**
     * Mirror of selectTwoFactorChannel with the right option selected. It casts the left tag
     * without a size check, since the left tag is always set before the row can be seen.
     */
    private fun highlightTwoFactorChannel(view: View) {
        if (::currentTwoFactorChannel.isInitialized
            && currentTwoFactorChannel == view.tag as LoginRequest.TwoFaChannel
        ) {
            return
        }
        verifyTextLeft.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue))
        verifyIconLeft.setImageDrawable(
            when (verifyContainerLeft.tag as LoginRequest.TwoFaChannel) {
                LoginRequest.TwoFaChannel.SMS ->
                    AppUtils.tintDrawable(
                        this,
                        R.drawable.ic_chat_white,
                        AppUtils.resolveThemeColor(this, R.attr.b1_blue),
                        true
                    )
                LoginRequest.TwoFaChannel.GA ->
                    AppUtils.tintDrawable(
                        this,
                        R.drawable.ic_unlock_white,
                        AppUtils.resolveThemeColor(this, R.attr.b1_blue),
                        true
                    )
                else ->
                    AppUtils.tintDrawable(
                        this,
                        R.drawable.ic_mail_box_opened_white,
                        AppUtils.resolveThemeColor(this, R.attr.b1_blue),
                        true
                    )
            }
        )
        verifyContainerLeft.setBackgroundResource(R.drawable.bg_two_option_selector_left_normal)
        verifyTextRight.setTextColor(Color.WHITE)
        verifyIconRight.setImageResource(
            when (view.tag as LoginRequest.TwoFaChannel) {

                LoginRequest.TwoFaChannel.SMS ->
                    R.drawable.ic_chat_white
                LoginRequest.TwoFaChannel.GA ->
                    R.drawable.ic_unlock_white
                else ->
                    R.drawable.ic_mail_box_opened_white
            }
        )
        verifyContainerRight.setBackgroundResource(R.drawable.bg_two_option_selector_right_selected)
        showChannelPanel(view.tag as LoginRequest.TwoFaChannel)
        updateConfirmButton()
    }

    /**
     * One instance per field. It keeps no state and only re-runs updateConfirmButton after every
     * edit.
     */
    private inner class ButtonStateWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            updateConfirmButton()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Fails when the value has fewer than eight characters, so "1234567" marks an error and
     * returns false while "12345678" passes. A passing value does not clear an earlier error mark.
     */
    private fun validateAssetPinLength(view: ClassicInputView): Boolean {
        var result = true
        if (view.getInputValue().length < 8) {
            view.updateErrorState(true)
            result = false
        }
        return result
    }

    /**
     * Exact string comparison, so "abc12345" and "abc12345 " do not match.
     */
    private fun checkPinsMatch(): Boolean {
        var result = true
        if (newAssetPinInputView.getInputValue() != etConfirmPin.getInputValue()) {
            etConfirmPin.updateErrorState(true)
            result = false
        }
        return result

    }

    /**
     * Asks the server for an SMS code for password modification. The dialog is shown on subscribe
     * and dismissed in doFinally whether the request succeeds, fails or is disposed. On success a
     * countdown is started on the field's action text and registered as a disposable.
     */
    private fun requestSmsCode() {
        addDisposable(
            AccountActions.requestVerificationCode(
                CreateSendVerificationCodeInput.VerificationChannel.SMS,
                CreateSendVerificationCodeInput.VerificationCodeType.modify_password
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    // Disposing here also runs doFinally, which dismisses the dialog.
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({
                    // Start verification code timer.
                    addDisposable(
                        VerificationCodeTimer(phoneCodeInputView
                                .findViewById<TextView>(R.id.rightAction)).start()
                    )
                }, {
                    // The token-expiry handler sees the error first. Only when it does not take
                    // the error is 42901 given its own message, and every other error goes to
                    // ErrorToaster.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        if (it is HttpStatusException && it.errorCode == 42901) {
                            showSuccessMessageRes(R.string.account_verify_too_many_request, 1)
                        } else {
                            ErrorToaster.showError(it, this@LoginPasswordActivity, "")
                        }
                    }
                })
        )
    }

    /**
     * Same flow as requestSmsCode, differing only in the EMAIL channel and the email field as the
     * countdown target.
     */
    private fun requestEmailCode() {
        addDisposable(
            AccountActions.requestVerificationCode(
                CreateSendVerificationCodeInput.VerificationChannel.EMAIL,
                CreateSendVerificationCodeInput.VerificationCodeType.modify_password
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({
                    // Start verification code timer.
                    addDisposable(
                        VerificationCodeTimer(emailCodeView
                            .findViewById<TextView>(R.id.rightAction)).start()
                    )
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        if (it is HttpStatusException && it.errorCode == 42901) {
                            showSuccessMessageRes(R.string.account_verify_too_many_request, 1)
                        } else {
                            ErrorToaster.showError(it, this@LoginPasswordActivity, "")
                        }
                    }
                })
        )
    }

    /**
     * Calling setText fires the field's watcher, so the confirm button is re-evaluated. The cursor
     * is then moved to the end of the pasted text.
     */
    private fun pasteGaCode() {
        etGaCode.findViewById<EditText>(R.id.etInputValue)
            .setText(AppUtils.getClipboardText(this))
        etGaCode.findViewById<EditText>(R.id.etInputValue)
            .setSelection(etGaCode.findViewById<EditText>(R.id.etInputValue).length())
    }


    /**
     * The checks run in order: old length, new length, then match. The first failure stops the
     * submit, so later fields are not marked on that attempt.
     */
    private fun submitPinChange() {
        if (!validateAssetPinLength(oldAssetPinInputView)) {
            return
        }
        if (!validateAssetPinLength(newAssetPinInputView)) {
            return
        }
        if (!checkPinsMatch()) {
            return
        }

        // All six fields have their error state cleared here once the PIN checks pass, including
        // the code fields of channels not in use.
        oldAssetPinInputView.updateErrorState(false)
        newAssetPinInputView.updateErrorState(false)
        etConfirmPin.updateErrorState(false)
        phoneCodeInputView.updateErrorState(false)
        etGaCode.updateErrorState(false)
        emailCodeView.updateErrorState(false)

        // There is no else branch, so this compiles only while these three branches cover every
        // TwoFaChannel value. A new channel value needs a branch here, in updateConfirmButton and
        // in showChannelPanel.
        val twoFactorCode = when (currentTwoFactorChannel) {
            LoginRequest.TwoFaChannel.SMS -> phoneCodeInputView.getInputValue()
            LoginRequest.TwoFaChannel.GA -> etGaCode.getInputValue()
            LoginRequest.TwoFaChannel.EMAIL -> emailCodeView.getInputValue()
        }

        addDisposable(
            Observable.create<String> {
                val modifyPassword = ModifyPasswordInput()
                modifyPassword.setOldPassword(oldAssetPinInputView.getInputValue())
                modifyPassword.setNewPassword(newAssetPinInputView.getInputValue())
                modifyPassword.setTwoFaChannel(currentTwoFactorChannel)
                modifyPassword.setTwoFaCode(twoFactorCode)
                // This blocking call runs on the io thread. Anything it throws is passed by
                // Observable.create to the error consumer below instead of reaching onNext.
                JaltanoApi.getInstance().updatePassword(
                    modifyPassword
                )
                if (!it.isDisposed) {
                    it.onNext("Success")
                    it.onComplete()
                }
            }
                .hide()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({
                    // The server logout begins only after the password update has succeeded.
                    resetPasswordAndLogout()
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        if (it is HttpStatusException) {
                            when (it.errorCode) {
                                // The error codes 42202 and 40105 get dedicated string resources,
                                // and any other HttpStatusException falls through to ErrorToaster.
                                42202 -> {
                                    showSuccessMessageRes(R.string.str_password_too_easy, 1)
                                }
                                40105 -> {
                                    showSuccessMessage(getString(R.string.pw_old_erro), 1)
                                }
                                else -> {
                                    ErrorToaster.showError(it, this@LoginPasswordActivity, "")
                                }
                            }
                        } else {
                            ErrorToaster.showError(it, this@LoginPasswordActivity, "")
                        }
                    }
                })
        )
    }

    /**
     * Logs out on the server from the io thread, then clears the local session on the main thread.
     * Failures go through the same token-expiry check and error mapping used by the other
     * requests.
     */
    private fun resetPasswordAndLogout() {
        addDisposable(
            Observable.create<Any> {
                JaltanoApi.getInstance().logout()
                if (!it.isDisposed) {
                    it.onNext("success")
                }
            }
                .hide()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { }
                .doFinally { }
                .subscribe({
                    // The local logout and redirect happen only in the success path. If the server
                    // logout fails, the activity stays open and shows the error.
                    AccountSessionManager.logoutAndRedirect(this, false)
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        if (it is HttpStatusException && it.errorCode == 40105) {
                            showSuccessMessage(getString(R.string.pw_old_erro), 1)
                        } else {
                            ErrorToaster.showError(it, this@LoginPasswordActivity, "")
                        }
                    }
                })
        )
    }

    /**
     * Enables confirm when the three PIN fields are non-blank and the code field of the current
     * channel is non-blank. Length and match are checked only at submit. For example, with channel
     * GA, filled PIN fields, an empty SMS field and "123456" in the GA field, value3 is true
     * because the channel is not SMS, so the button is enabled.
     */
    private fun updateConfirmButton() {
        var result = true
        val value = oldAssetPinInputView.getInputValue().isNotBlank()
        result = result && value
        val value1 = newAssetPinInputView.getInputValue().isNotBlank()
        result = result && value1
        val value2 = etConfirmPin.getInputValue().isNotBlank()
        result = result && value2
        // Each channel term reads as: either this is not the current channel, or its field has
        // text. Fields of other channels therefore never block the button.
        val value3 = (currentTwoFactorChannel == LoginRequest.TwoFaChannel.SMS
                && phoneCodeInputView.getInputValue().isNotBlank())
                || currentTwoFactorChannel != LoginRequest.TwoFaChannel.SMS
        result = result && value3
        val value4 = (currentTwoFactorChannel == LoginRequest.TwoFaChannel.GA
                && etGaCode.getInputValue().isNotBlank())
                || currentTwoFactorChannel != LoginRequest.TwoFaChannel.GA
        result = result && value4
        val value5 = (currentTwoFactorChannel == LoginRequest.TwoFaChannel.EMAIL
                && emailCodeView.getInputValue().isNotBlank())
                || currentTwoFactorChannel != LoginRequest.TwoFaChannel.EMAIL
        result = result && value5
        tvConfirm.isEnabled = result
    }

    /**
     * Sets the current channel before any visibility change, so callers can run
     * updateConfirmButton right after. The else branch covers EMAIL and shows exactly one of the
     * three panels.
     */
    private fun showChannelPanel(channel: LoginRequest.TwoFaChannel) {
        currentTwoFactorChannel = channel
        when (channel) {
            LoginRequest.TwoFaChannel.SMS -> {
                llPhoneVerification.visibility = View.VISIBLE
                etGaCode.visibility = View.GONE
                llEmailVerification.visibility = View.GONE
            }
            LoginRequest.TwoFaChannel.GA -> {
                llPhoneVerification.visibility = View.GONE
                etGaCode.visibility = View.VISIBLE
                llEmailVerification.visibility = View.GONE
            }
            else -> {
                llPhoneVerification.visibility = View.GONE
                etGaCode.visibility = View.GONE
                llEmailVerification.visibility = View.VISIBLE
            }
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Wraps the super call with the tracing hooks, one before and one after.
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

    /**
     * Records the start with the application state monitor before super runs, and ends the start
     * trace after it.
     */
    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * Only the state monitor is notified here, and no end hook follows the super call.
     */
    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
