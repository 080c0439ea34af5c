/*
 * Lets the user bind a one-time-password secret to the account by confirming with two codes: one
 * sent over SMS or e-mail, and one typed into the GA field. onCreate reads the channel list and
 * the secret from the intent, fills the two-option switch with the SMS and e-mail entries, wires
 * every listener, and finally clicks the first option, which sets currentTwoFactorChannel. That
 * field is shared state: applyChannel writes it, and onInputChanged, sendCode and onSubmitClicked
 * all branch on it, so it must be set before any of them runs. Both network calls follow the same
 * pattern: they subscribe on the io scheduler, deliver results on the main thread, and show a
 * loading dialog whose cancel disposes the request.
 */
package com.jaltano.ui.account

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler.handleTokenExpiry
import com.jaltano.model.LoginRequest
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.VerificationResult as LoginResult
import com.jaltano.util.copyToClipboard
import com.jaltano.util.getClipboardText
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.showError
import com.jaltano.util.themeColor
import com.jaltano.util.themedIcon
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_bind_ga.*
import kotlinx.android.synthetic.main.view_classic_input.view.*
import one.big.R

/**
 * Screen that shows the secret, requests a verification code and submits the binding through
 * bindOtp.
 */
class BindGAActivity : BaseActivity() {

    /**
     * Shared by sendCode and onSubmitClicked; it is shown while a request runs, and cancelling it
     * disposes that request.
     */
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Channels passed in by the caller under "two_factor"; only entries whose symbol is SMS or
     * EMAIL reach the UI.
     */
    private lateinit var twoFactorList: List<LoginResult.VerificationChannel>
    /**
     * Read once from the intent; it is shown on screen, copied on request and sent with the bind
     * request.
     */
    private lateinit var secret: String
    /**
     * Labels for the switch options, keyed by channel; GA has no label, so it never appears as an
     * option.
     */
    private lateinit var twoFactorStringMap: Map<LoginRequest.TwoFaChannel, String>
    /**
     * The channel whose code field is visible and whose code is sent with the bind request; it is
     * lateinit, so reading it before the first option has been clicked throws.
     */
    private lateinit var currentTwoFactorChannel: LoginRequest.TwoFaChannel

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_ga)

        twoFactorList = intent.getSerializableExtra("two_factor") as List<LoginResult.VerificationChannel>
        secret = intent.getStringExtraOrEmpty("secret")

        twoFactorStringMap = mapOf(
            LoginRequest.TwoFaChannel.SMS to getString(R.string.account_phone_verification),
            LoginRequest.TwoFaChannel.EMAIL to getString(R.string.account_email_verification)
        )

        loadingDialog = LoadingDialog(this@BindGAActivity).apply {
            setCanceledOnTouchOutside(false)
        }

        topBack.setImageDrawable(this@BindGAActivity.themedIcon(R.drawable.ic_back_arrow_left_white))

        topBack.setOnClickListener { onBackClicked(it) }
        secretView.text = secret
        copySecret.setOnClickListener { onCopySecretClicked(it) }

        // Only SMS and e-mail can be used to confirm binding; they fill the two switch options in order
        val filteredList = twoFactorList.filter { it.symbol in listOf(LoginRequest.TwoFaChannel.SMS, LoginRequest.TwoFaChannel.EMAIL) }
        // Position decides the option. For a list of GA, EMAIL, SMS the filter leaves EMAIL then
        // SMS, so EMAIL fills the first option and SMS the second. Each container's tag holds its
        // channel, which the click handlers read back.
        filteredList.forEachIndexed { index, item ->
            when (index) {
                0 -> {
                    firstVerifyText.text = twoFactorStringMap[item.symbol]
                    firstVerifyContainer.tag = item.symbol
                }
                1 -> {
                    secondVerifyText.text = twoFactorStringMap[item.symbol]
                    secondVerifyContainer.tag = item.symbol
                }
            }
        }
        // With one surviving channel, for example only SMS, the switch view is hidden and the
        // first option is the only choice.
        switchChannelView.isVisible = filteredList.size > 1
        firstVerifyContainer.setOnClickListener { onFirstChannelClicked(it) }
        secondVerifyContainer.setOnClickListener { onSecondChannelClicked(it) }

        // Each of the three code fields re-checks the submit button state after every edit through
        // onInputChanged.
        smsValidateCode.inputField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                onInputChanged()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
        })
        // Both send actions call sendCode, which picks the channel from currentTwoFactorChannel;
        // because applyChannel shows only the current channel's field, the visible button always
        // matches it.
        smsValidateCode.setRightActionText(R.string.account_send_verification_code)
        smsValidateCode.rightAction.apply {
            setTextColor(ContextCompat.getColor(this@BindGAActivity, R.color.blue_grey_text))
            setOnClickListener { onSmsSendClicked(it) }
        }

        emailValidateCode.inputField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                onInputChanged()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
        })
        emailValidateCode.setRightActionText(R.string.account_send_verification_code)
        emailValidateCode.rightAction.apply {
            setTextColor(ContextCompat.getColor(this@BindGAActivity, R.color.blue_grey_text))
            setOnClickListener { onEmailSendClicked(it) }
        }

        gaValidateCode.inputField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                onInputChanged()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
        })
        // The GA field gets a paste action instead of a send action, because no request for its
        // code is made from this screen.
        gaValidateCode.setRightActionText(R.string.pw_poste)
        gaValidateCode.rightAction.apply {
            setTextColor(ContextCompat.getColor(this@BindGAActivity, R.color.blue_grey_text))
            setOnClickListener { onPasteClicked(it) }
        }

        submitButton.setOnClickListener { onSubmitClicked(it) }

        // Must run after all wiring above: it triggers onFirstChannelClicked, which initializes
        // currentTwoFactorChannel, shows the matching code field and sets the submit button state.
        firstVerifyContainer.callOnClick()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Copies the displayed secret and confirms with a short toast.
     */
    private fun onCopySecretClicked(view: View) {
        copyToClipboard(secret)
        Toast.makeText(this@BindGAActivity, R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    /**
     * Marks the left option selected and the right one normal, then switches the channel and
     * re-validates input; onSecondChannelClicked mirrors this with the sides swapped.
     */
    private fun onFirstChannelClicked(view: View) {
        // The first call comes before any channel has been chosen
        if (::currentTwoFactorChannel.isInitialized && currentTwoFactorChannel == view.tag as LoginRequest.TwoFaChannel) return
        firstVerifyText.setTextColor(Color.WHITE)
        firstVerifyContainer.setBackgroundResource(R.drawable.bg_two_option_selector_left_selected)
        secondVerifyText.setTextColor(themeColor(R.attr.b1_blue))
        secondVerifyContainer.setBackgroundResource(R.drawable.bg_two_option_selector_right_normal)

        applyChannel(view.tag as LoginRequest.TwoFaChannel)
        onInputChanged()
    }

    private fun onSecondChannelClicked(view: View) {
        if (::currentTwoFactorChannel.isInitialized && currentTwoFactorChannel == view.tag as LoginRequest.TwoFaChannel) return
        firstVerifyText.setTextColor(themeColor(R.attr.b1_blue))
        firstVerifyContainer.setBackgroundResource(R.drawable.bg_two_option_selector_left_normal)
        secondVerifyText.setTextColor(Color.WHITE)
        secondVerifyContainer.setBackgroundResource(R.drawable.bg_two_option_selector_right_selected)

        applyChannel(view.tag as LoginRequest.TwoFaChannel)
        onInputChanged()
    }

    private fun onSmsSendClicked(view: View) {
        sendCode()
    }

    private fun onEmailSendClicked(view: View) {
        sendCode()
    }

    /**
     * setText fires the GA field's text watcher, so the submit button is re-checked; the cursor is
     * then moved to the end of the pasted text.
     */
    private fun onPasteClicked(view: View) {
        gaValidateCode.inputField.setText(getClipboardText())
        gaValidateCode.inputField.setSelection(gaValidateCode.inputField.length())
    }

    /**
     * Sends the current channel's code together with the secret and the GA code; success closes
     * the screen. Only SMS or EMAIL can be current, because only those are stored as container
     * tags.
     */
    private fun onSubmitClicked(view: View) {
        val token = when (currentTwoFactorChannel) {
            LoginRequest.TwoFaChannel.SMS -> smsValidateCode.getInputValue()
            LoginRequest.TwoFaChannel.EMAIL -> emailValidateCode.getInputValue()
            LoginRequest.TwoFaChannel.GA -> throw RuntimeException("Never should be here")
        }
        // The request runs on the io scheduler while the dialog and the result handlers run on the
        // main thread, where views may be touched.
        val observable = bindOtp(
            currentTwoFactorChannel,
            token,
            secret,
            gaValidateCode.getInputValue()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog.show()
                // Touches outside were disabled in onCreate, so the dialog is cancelled some other
                // way, for example with the back key; cancelling disposes the subscription and
                // stops the request.
                loadingDialog.setOnCancelListener {
                    if (!disposable.isDisposed) disposable.dispose()
                }
            }
            .doFinally {
                // Runs on success, on error and on dispose alike, so the dialog never stays open
                // after the request ends.
                loadingDialog.dismiss()
            }

        addDisposable(
            observable.subscribe({
                finish()
            }, {
                // When handleTokenExpiry returns true, it has handled the error itself and nothing
                // else is shown.
                if (handleTokenExpiry(it)) return@subscribe
                when (it) {
                    is HttpStatusException -> {
                        when (it.errorCode) {
                            // Error code 40306 marks the current channel's code field as wrong and
                            // 40103 marks the GA field; any other code, and any non-HTTP error,
                            // falls back to showError.
                            40306 -> {
                                when (currentTwoFactorChannel) {
                                    LoginRequest.TwoFaChannel.SMS -> smsValidateCode.updateErrorState(true)
                                    LoginRequest.TwoFaChannel.EMAIL -> emailValidateCode.updateErrorState(true)
                                    LoginRequest.TwoFaChannel.GA -> throw RuntimeException("Never should be here")
                                }
                            }
                            40103 -> gaValidateCode.updateErrorState(true)
                            else -> showError(it, this@BindGAActivity, "")
                        }
                    }
                    else -> showError(it, this@BindGAActivity, "")
                }
            })
        )
    }

    /**
     * Stores the channel and shows only its code field, hiding the other; GA leaves visibility
     * unchanged.
     */
    private fun applyChannel(channel: LoginRequest.TwoFaChannel) {
        currentTwoFactorChannel = channel
        when (channel) {
            LoginRequest.TwoFaChannel.SMS -> {
                smsValidateCode.isVisible = true
                emailValidateCode.isVisible = false
            }
            LoginRequest.TwoFaChannel.EMAIL -> {
                smsValidateCode.isVisible = false
                emailValidateCode.isVisible = true
            }
            else -> {}
        }
    }

    /**
     * Requests a code for the current channel with type set_otp, using the same loading dialog and
     * cancel handling as onSubmitClicked.
     */
    private fun sendCode() {
        val channel: CreateSendVerificationCodeInput.VerificationChannel
        val sendButton: TextView
        when (currentTwoFactorChannel) {
            LoginRequest.TwoFaChannel.SMS -> {
                channel = CreateSendVerificationCodeInput.VerificationChannel.SMS
                sendButton = smsValidateCode.rightAction
            }
            LoginRequest.TwoFaChannel.EMAIL -> {
                channel = CreateSendVerificationCodeInput.VerificationChannel.EMAIL
                sendButton = emailValidateCode.rightAction
            }
            LoginRequest.TwoFaChannel.GA -> throw RuntimeException("Never should be here")
        }
        val observable = sendChannelRequest(
            channel,
            CreateSendVerificationCodeInput.VerificationCodeType.set_otp
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog.show()
                loadingDialog.setOnCancelListener {
                    if (!disposable.isDisposed) disposable.dispose()
                }
            }
            .doFinally {
                loadingDialog.dismiss()
            }
        addDisposable(
            observable.subscribe({
                // The send button is handed to a VerificationCodeTimer only after a successful
                // send; the started timer is registered through addDisposable, like the request.
                val timer = VerificationCodeTimer(sendButton).start()
                addDisposable(timer)
            }, {
                if (handleTokenExpiry(it)) return@subscribe
                when (it) {
                    is HttpStatusException -> {
                        when (it.errorCode) {
                            // Error 42901 shows a dedicated message resource instead of the
                            // generic error display.
                            42901 -> showErrorMessageRes(R.string.account_verify_too_many_request, 1)
                            else -> showError(it, this@BindGAActivity, "")
                        }
                    }
                    else -> showError(it, this@BindGAActivity, "")
                }
            })
        )
    }

    /**
     * Submit is enabled only when both the current channel's code and the GA code contain
     * non-whitespace text. For example, an SMS code of "123456" with a GA field of "  " keeps it
     * disabled.
     */
    private fun onInputChanged() {
        val valid = when (currentTwoFactorChannel) {
            LoginRequest.TwoFaChannel.SMS -> {
                smsValidateCode.getInputValue().isNotBlank()
                        && gaValidateCode.getInputValue().isNotBlank()
            }
            LoginRequest.TwoFaChannel.EMAIL -> {
                emailValidateCode.getInputValue().isNotBlank()
                        && gaValidateCode.getInputValue().isNotBlank()
            }
            LoginRequest.TwoFaChannel.GA -> throw RuntimeException("Never should be here")
        }
        // Re-evaluated on every edit, paste and channel switch, so the button always reflects the
        // currently visible field.
        submitButton.isEnabled = valid
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * These lifecycle overrides only wrap the superclass calls with the NBS instrumentation begin
     * and end hooks, and onKeyDown above only delegates.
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
