/*
 * Builds a screen that binds a new phone number or email address to the account, guarded by a
 * second-factor code. onCreate reads the bind type and the list of allowed second-factor channels
 * from the launching intent, shows the matching input pair, and fills up to two option tabs from
 * the first two channels. Tapping a tab stores it in currentTwoFactorChannel, swaps the visible
 * code input, and re-evaluates the submit button, which every input's watcher also re-evaluates.
 * "Send code" taps go through ValidationDialog before requesting a code and start a countdown on
 * success. Submit calls AccountActions.bindPhone or bindEmail. A single LoadingDialog covers every
 * request, and cancelling it disposes that request.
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
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LoginRequest.TwoFaChannel
import com.jaltano.model.CreateSendVerificationCodeInput.VerificationChannel
import com.jaltano.model.CreateSendVerificationCodeInput.VerificationCodeType
import com.jaltano.model.VerificationResult.VerificationChannel as TwoFactorType
import com.jaltano.ui.ValidationDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import one.big.R

/**
 * State lives only in the views and four fields. Each view is found again with findViewById on
 * every use rather than cached, so every handler reads the current text when it runs.
 */
class BindEmailPhoneActivity : BaseActivity() {

    /**
     * Read from the "type" extra. It decides which input pair is shown, which bind call submit
     * makes, and which ValidationType and VerificationCodeType a code request uses.
     */
    enum class BindType {
        MOBILE, EMAIL
    }

    /**
     * Channels from the "two_factor" extra. Only the first two fill the option tabs, but the left
     * tab handler checks the size of the full list.
     */
    private lateinit var twoFactorList: List<TwoFactorType>
    private lateinit var bindType: BindType
    /**
     * Tab label for each channel. All three TwoFaChannel values are present, so the lookups made
     * in onCreate always find a string.
     */
    private lateinit var twoFactorStringMap: Map<TwoFaChannel, String>
    /**
     * Null until the first tab selection. Submit and updateSubmitButton read it with !!, which
     * relies on onCreate selecting the left tab before it returns.
     */
    private var currentTwoFactorChannel: TwoFaChannel? = null
    /**
     * Shared by code sending and both submit paths. Each show installs a new cancel listener, so
     * cancelling affects only the request that showed it last.
     */
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // Opens the instrumentation trace before super.onCreate. It is paired with
        // activityCreateEndIns as the last step of this method.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone_email)

        // Both extras are cast without a check. A missing or mistyped extra makes the cast throw
        // before any view is set up.
        twoFactorList = intent.getSerializableExtra("two_factor") as List<TwoFactorType>
        bindType = intent.getSerializableExtra("type") as BindType
        twoFactorStringMap = mapOf(
            TwoFaChannel.SMS to getString(R.string.account_phone_verification),
            TwoFaChannel.GA to getString(R.string.account_ga_verification),
            TwoFaChannel.EMAIL to getString(R.string.account_email_verification)
        )

        loadingDialog = LoadingDialog(this)
        // Touches outside the dialog do not cancel it. Cancelling, and with it disposing the
        // pending request, is left to the dialog's own cancel path.
        loadingDialog.setCanceledOnTouchOutside(false)

        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { onBackClick(it) }
        findViewById<ImageView>(ViewIds.backButton).setImageDrawable(
            AppUtils.themedIcon(
                this,
                R.drawable.ic_back_arrow_left_white
            )
        )

        // Only the pair for the chosen bind type is shown. The hidden pair keeps its listeners,
        // but submit and updateSubmitButton never read it.
        when (bindType) {
            BindType.MOBILE -> {
                findViewById<TextView>(ViewIds.titleText).setText(R.string.account_bind_phone)
                findViewById<ClassicInputView>(ViewIds.phoneInputView).visibility = View.VISIBLE
                findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).visibility = View.VISIBLE
                findViewById<ClassicInputView>(ViewIds.emailInputView).visibility = View.GONE
                findViewById<ClassicInputView>(ViewIds.emailCodeInputView).visibility = View.GONE
            }
            BindType.EMAIL -> {
                findViewById<TextView>(ViewIds.titleText).setText(R.string.account_bind_email)
                findViewById<ClassicInputView>(ViewIds.phoneInputView).visibility = View.GONE
                findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).visibility = View.GONE
                findViewById<ClassicInputView>(ViewIds.emailInputView).visibility = View.VISIBLE
                findViewById<ClassicInputView>(ViewIds.emailCodeInputView).visibility = View.VISIBLE
            }
        }

        // Example: with [EMAIL, GA], the left tab gets the email label and tag EMAIL, and the
        // right tab gets GA. verifyEmailText gets the EMAIL entry's prompt. Entries after the
        // second are ignored.
        twoFactorList.take(2).forEachIndexed { i, it ->
            when (i) {
                0 -> {
                    findViewById<TextView>(ViewIds.verifyTextLeft).text = twoFactorStringMap[it.symbol]
                    // The tag stores the channel. The click handlers read it back with a cast to
                    // pick the icon and the current channel.
                    findViewById<LinearLayout>(ViewIds.verifyContainerLeft).tag = it.symbol
                }
                1 -> {
                    findViewById<TextView>(ViewIds.verifyTextRight).text = twoFactorStringMap[it.symbol]
                    findViewById<LinearLayout>(ViewIds.verifyContainerRight).tag = it.symbol
                }
            }
            // The SMS and EMAIL prompts go into the headers of their verify layouts. GA has no
            // prompt view, so its prompt is dropped.
            when (it.symbol) {
                TwoFaChannel.SMS -> findViewById<TextView>(ViewIds.verifyPhoneText).text = it.prompt
                TwoFaChannel.GA -> Unit // do nothing
                TwoFaChannel.EMAIL -> findViewById<TextView>(ViewIds.verifyEmailText).text = it.prompt
            }
        }

        // With zero or one channel the option row is hidden and the single channel is used
        // silently. With two it is shown.
        findViewById<LinearLayout>(ViewIds.verifyOptionContainer).visibility =
            if (twoFactorList.take(2).size <= 1) View.GONE else View.VISIBLE

        findViewById<ClassicInputView>(ViewIds.phoneInputView).findViewById<EditText>(ViewIds.etInputValue)
            .addTextChangedListener(InputChangeWatcher())
        // On focus loss, a non-empty number with nation code "86" that fails isChinaPhoneNumber is
        // marked as an error. Other nation codes get no pattern check here.
        findViewById<ClassicInputView>(ViewIds.phoneInputView).findViewById<EditText>(ViewIds.etInputValue)
            .setOnFocusChangeListener { v, hasFocus ->
                if (
                    !hasFocus &&
                    findViewById<ClassicInputView>(ViewIds.phoneInputView).nationCodeValue == "86"
                    && findViewById<ClassicInputView>(ViewIds.phoneInputView).getInputValue().isNotEmpty()
                ) {
                    val input = findViewById<ClassicInputView>(ViewIds.phoneInputView).getInputValue().trim()
                    if (!AppUtils.isChinaPhoneNumber(input)) {
                        findViewById<ClassicInputView>(ViewIds.phoneInputView).updateErrorState(true)
                    }
                }
            }
        findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).findViewById<EditText>(ViewIds.etInputValue)
            .addTextChangedListener(InputChangeWatcher())
        findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).setRightActionText(R.string.account_send_verification_code)
        // The send action's text colour is set once here. Its later state after a send is handled
        // by VerificationCodeTimer.
        findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).findViewById<TextView>(ViewIds.rightAction)
            .setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))
        findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).findViewById<TextView>(ViewIds.rightAction)
            .setOnClickListener {
                val nationCode =
                    findViewById<ClassicInputView>(ViewIds.phoneInputView).nationCodeValue
                val phoneNumber =
                    findViewById<ClassicInputView>(ViewIds.phoneInputView).getInputValue().trim()
                // A blank number does nothing: no error state and no request. A "86" number that
                // fails the pattern check is flagged and no code is sent.
                if (phoneNumber.isNotBlank()) {
                    if (nationCode == "86" && !AppUtils.isChinaPhoneNumber(phoneNumber)) {
                        findViewById<ClassicInputView>(ViewIds.phoneInputView).updateErrorState(true)
                        return@setOnClickListener
                    }
                    sendVerificationCode(
                        findViewById(ViewIds.phoneCodeInputView),
                        VerificationChannel.SMS,
                        nationCode,
                        phoneNumber,
                        null
                    )
                }
            }

        findViewById<ClassicInputView>(ViewIds.emailInputView).findViewById<EditText>(ViewIds.etInputValue)
            .addTextChangedListener(InputChangeWatcher())
        findViewById<ClassicInputView>(ViewIds.emailInputView).findViewById<EditText>(ViewIds.etInputValue)
            .setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus && findViewById<ClassicInputView>(ViewIds.emailInputView).getInputValue().isNotEmpty()) {
                    val input = findViewById<ClassicInputView>(ViewIds.emailInputView).getInputValue().trim()
                    if (!AppUtils.isEmailAddress(input)) {
                        findViewById<ClassicInputView>(ViewIds.emailInputView).updateErrorState(true)
                    }
                }
            }
        findViewById<ClassicInputView>(ViewIds.emailCodeInputView).findViewById<EditText>(ViewIds.etInputValue)
            .addTextChangedListener(InputChangeWatcher())
        findViewById<ClassicInputView>(ViewIds.emailCodeInputView).setRightActionText(R.string.account_send_verification_code)
        findViewById<ClassicInputView>(ViewIds.emailCodeInputView).findViewById<TextView>(ViewIds.rightAction)
            .setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))
        // The email send action follows the same rules as the phone one. A blank address is
        // ignored, and an address that fails isEmailAddress is flagged without a request.
        findViewById<ClassicInputView>(ViewIds.emailCodeInputView).findViewById<TextView>(ViewIds.rightAction)
            .setOnClickListener {
                val email = findViewById<ClassicInputView>(ViewIds.emailInputView).getInputValue().trim()
                if (email.isNotBlank()) {
                    if (!AppUtils.isEmailAddress(email)) {
                        findViewById<ClassicInputView>(ViewIds.emailInputView).updateErrorState(true)
                        return@setOnClickListener
                    }
                    sendVerificationCode(
                        findViewById(ViewIds.emailCodeInputView),
                        VerificationChannel.EMAIL,
                        null,
                        null,
                        email
                    )
                }
            }

        findViewById<ClassicInputView>(ViewIds.verifyPhoneCodeInputView).findViewById<EditText>(ViewIds.etInputValue)
            .addTextChangedListener(InputChangeWatcher())
        findViewById<ClassicInputView>(ViewIds.verifyPhoneCodeInputView).setRightActionText(R.string.account_send_verification_code)
        findViewById<ClassicInputView>(ViewIds.verifyPhoneCodeInputView).findViewById<TextView>(ViewIds.rightAction)
            .setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))
        // The second-factor SMS send passes no nation code, number or email. Only the channel and
        // the bind-type item type reach submitChannelRequest.
        findViewById<ClassicInputView>(ViewIds.verifyPhoneCodeInputView).findViewById<TextView>(ViewIds.rightAction)
            .setOnClickListener {
                sendVerificationCode(
                    findViewById(ViewIds.verifyPhoneCodeInputView),
                    VerificationChannel.SMS,
                    null,
                    null,
                    null
                )
            }
        findViewById<ClassicInputView>(ViewIds.verifyEmailCodeInputView).findViewById<EditText>(ViewIds.etInputValue)
            .addTextChangedListener(InputChangeWatcher())
        findViewById<ClassicInputView>(ViewIds.verifyEmailCodeInputView).setRightActionText(R.string.account_send_verification_code)
        findViewById<ClassicInputView>(ViewIds.verifyEmailCodeInputView).findViewById<TextView>(ViewIds.rightAction)
            .setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))
        // This is the second-factor email counterpart of the send above, also with no destination.
        findViewById<ClassicInputView>(ViewIds.verifyEmailCodeInputView).findViewById<TextView>(ViewIds.rightAction)
            .setOnClickListener {
                sendVerificationCode(
                    findViewById(ViewIds.verifyEmailCodeInputView),
                    VerificationChannel.EMAIL,
                    null,
                    null,
                    null
                )
            }

        // The GA input has no send action. It only feeds updateSubmitButton through its watcher.
        findViewById<ClassicInputView>(ViewIds.gaCodeInputView).findViewById<EditText>(ViewIds.etInputValue)
            .addTextChangedListener(InputChangeWatcher())
        // The left tab handler restyles both tabs only when the full list has more than one
        // channel. With a single channel it just selects that channel.
        findViewById<LinearLayout>(ViewIds.verifyContainerLeft).setOnClickListener {
            // Tapping the tab that is already selected is a no-op. This avoids restyling and a
            // redundant update.
            if (currentTwoFactorChannel != null && currentTwoFactorChannel == it.tag as TwoFaChannel) {
                return@setOnClickListener
            }
            if (twoFactorList.size > 1) {
                // -1 is the ARGB int 0xFFFFFFFF, opaque white, used for the selected tab's text.
                findViewById<TextView>(ViewIds.verifyTextLeft).setTextColor(-1)
                findViewById<ImageView>(ViewIds.verifyIconLeft).setImageResource(
                    when (it.tag as TwoFaChannel) {
                        TwoFaChannel.SMS -> R.drawable.ic_chat_white
                        TwoFaChannel.GA -> R.drawable.ic_unlock_white
                        TwoFaChannel.EMAIL -> R.drawable.ic_mail_box_opened_white
                    }
                )
                findViewById<LinearLayout>(ViewIds.verifyContainerLeft).setBackgroundResource(
                    R.drawable.bg_two_option_selector_left_selected
                )
                // The unselected right tab takes the theme colour b1_blue. Its icon is the same
                // drawable tinted with that colour.
                findViewById<TextView>(ViewIds.verifyTextRight).setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue))
                findViewById<ImageView>(ViewIds.verifyIconRight).setImageDrawable(
                    when (findViewById<LinearLayout>(
                        ViewIds.verifyContainerRight
                    ).tag as TwoFaChannel) {
                        TwoFaChannel.SMS -> {
                            AppUtils.tintDrawable(this, R.drawable.ic_chat_white, AppUtils.resolveThemeColor(this, R.attr.b1_blue), true)
                        }
                        TwoFaChannel.GA -> {
                            AppUtils.tintDrawable(this, R.drawable.ic_unlock_white, AppUtils.resolveThemeColor(this, R.attr.b1_blue), true)
                        }
                        TwoFaChannel.EMAIL -> {
                            AppUtils.tintDrawable(this, R.drawable.ic_mail_box_opened_white, AppUtils.resolveThemeColor(this, R.attr.b1_blue), true)
                        }
                    }
                )
                findViewById<LinearLayout>(ViewIds.verifyContainerRight).setBackgroundResource(
                    R.drawable.bg_two_option_selector_right_normal
                )
            }
            // Selection is always stored and the button re-checked, because the code input that
            // counts changes with the channel.
            setCurrentChannel(it.tag as TwoFaChannel)
            updateSubmitButton()
        }
        // Mirror of the left handler, except the restyling here has no size check.
        findViewById<LinearLayout>(ViewIds.verifyContainerRight).setOnClickListener {
            if (currentTwoFactorChannel != null && currentTwoFactorChannel == it.tag as TwoFaChannel) {
                return@setOnClickListener
            }

            findViewById<TextView>(ViewIds.verifyTextLeft).setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue))
            findViewById<ImageView>(ViewIds.verifyIconLeft).setImageDrawable(
                when (findViewById<LinearLayout>(
                    ViewIds.verifyContainerLeft
                ).tag as TwoFaChannel) {
                    TwoFaChannel.SMS -> {
                        AppUtils.tintDrawable(this, R.drawable.ic_chat_white, AppUtils.resolveThemeColor(this, R.attr.b1_blue), true)
                    }
                    TwoFaChannel.GA -> {
                        AppUtils.tintDrawable(this, R.drawable.ic_unlock_white, AppUtils.resolveThemeColor(this, R.attr.b1_blue), true)
                    }
                    TwoFaChannel.EMAIL -> {
                        AppUtils.tintDrawable(this, R.drawable.ic_mail_box_opened_white, AppUtils.resolveThemeColor(this, R.attr.b1_blue), true)
                    }
                }
            )
            findViewById<LinearLayout>(ViewIds.verifyContainerLeft).setBackgroundResource(
                R.drawable.bg_two_option_selector_left_normal
            )
            findViewById<TextView>(ViewIds.verifyTextRight).setTextColor(-1)
            findViewById<ImageView>(ViewIds.verifyIconRight).setImageResource(
                when (it.tag as TwoFaChannel) {
                    TwoFaChannel.SMS -> R.drawable.ic_chat_white
                    TwoFaChannel.GA -> R.drawable.ic_unlock_white
                    TwoFaChannel.EMAIL -> R.drawable.ic_mail_box_opened_white
                }
            )
            findViewById<LinearLayout>(ViewIds.verifyContainerRight).setBackgroundResource(
                R.drawable.bg_two_option_selector_right_selected
            )
            // Same order as the left tab: style, then store the channel, then re-evaluate the
            // submit button.
            setCurrentChannel(it.tag as TwoFaChannel)
            updateSubmitButton()
        }
        // Submit validates the address format first, so a flagged field stops before any request.
        // It then sends the bind value, its own code, and the code for the selected channel.
        findViewById<TextView>(ViewIds.submitButton).setOnClickListener {
            when (bindType) {
                BindType.MOBILE -> {
                    val nationCode =
                        findViewById<ClassicInputView>(ViewIds.phoneInputView).nationCodeValue
                    val phoneNumber =
                        findViewById<ClassicInputView>(ViewIds.phoneInputView).getInputValue().trim()
                    // Only "86" numbers are pattern-checked. For any other nation code the number
                    // is sent as typed, after trimming.
                    if (nationCode == "86" && !AppUtils.isChinaPhoneNumber(phoneNumber)) {
                        findViewById<ClassicInputView>(ViewIds.phoneInputView).updateErrorState(true)
                        return@setOnClickListener
                    }
                    // The error flag is cleared only after the check passes. A stale flag from
                    // focus loss is removed on a valid submit.
                    findViewById<ClassicInputView>(ViewIds.phoneInputView).updateErrorState(false)
                    // Picks the code input that matches the selected tab. For example, with GA
                    // selected, the verify phone and email inputs are ignored even if they are
                    // filled.
                    val verificationCode = when (currentTwoFactorChannel!!) {
                        TwoFaChannel.SMS -> findViewById<ClassicInputView>(ViewIds.verifyPhoneCodeInputView).getInputValue()
                        TwoFaChannel.GA -> findViewById<ClassicInputView>(ViewIds.gaCodeInputView).getInputValue()
                        TwoFaChannel.EMAIL -> findViewById<ClassicInputView>(ViewIds.verifyEmailCodeInputView).getInputValue()
                    }
                    val phone = findViewById<ClassicInputView>(ViewIds.phoneInputView).getInputValue().trim()
                    val nation = findViewById<ClassicInputView>(ViewIds.phoneInputView).nationCodeValue
                    // This is the code sent to the new phone, as distinct from verificationCode,
                    // which proves the second factor.
                    val verifyCode = findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).getInputValue()
                    // Work runs on the io scheduler and results arrive on the main thread.
                    // doOnSubscribe runs on the thread calling subscribe, here the main thread, so
                    // the dialog can be shown. doFinally dismisses it after success, error or
                    // disposal. addDisposable hands the subscription to BaseActivity.
                    AccountActions.bindPhone(
                        phone,
                        nation,
                        verifyCode,
                        currentTwoFactorChannel!!,
                        verificationCode
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { showSubmitLoading(it) }
                        .doFinally { hideSubmitLoading() }
                        .subscribe(
                            { onSubmitSuccess(it) },
                            { onSubmitError(it) }
                        )
                        .also { addDisposable(it) }
                }
                BindType.EMAIL -> {
                    val email = findViewById<ClassicInputView>(ViewIds.emailInputView).getInputValue().trim()
                    // Email is always format-checked on submit, unlike phone numbers, which are
                    // checked only for "86".
                    if (!AppUtils.isEmailAddress(email)) {
                        findViewById<ClassicInputView>(ViewIds.emailInputView).updateErrorState(true)
                        return@setOnClickListener
                    }
                    findViewById<ClassicInputView>(ViewIds.emailInputView).updateErrorState(false)
                    val verificationCode = when (currentTwoFactorChannel!!) {
                        TwoFaChannel.SMS -> findViewById<ClassicInputView>(ViewIds.verifyPhoneCodeInputView).getInputValue()
                        TwoFaChannel.GA -> findViewById<ClassicInputView>(ViewIds.gaCodeInputView).getInputValue()
                        TwoFaChannel.EMAIL -> findViewById<ClassicInputView>(ViewIds.verifyEmailCodeInputView).getInputValue()
                    }
                    val address = findViewById<ClassicInputView>(ViewIds.emailInputView).getInputValue().trim()
                    // This is the code sent to the new address, submitted alongside the
                    // second-factor code chosen below.
                    val verifyCode = findViewById<ClassicInputView>(ViewIds.emailCodeInputView).getInputValue()
                    AccountActions.bindEmail(
                        address,
                        verifyCode,
                        currentTwoFactorChannel!!,
                        verificationCode
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { showEmailSubmitLoading(it) }
                        .doFinally { hideEmailSubmitLoading() }
                        .subscribe(
                            { onEmailSubmitSuccess(it) },
                            { onEmailSubmitError(it) }
                        )
                        .also { addDisposable(it) }
                }
            }
        }

        // Selecting the first channel sets currentTwoFactorChannel before any user input can reach
        // updateSubmitButton. Example: with [SMS, GA] the phone verify layout is shown and the
        // button starts disabled while inputs are empty.
        findViewById<LinearLayout>(ViewIds.verifyContainerLeft).callOnClick()
        // Closes the creation trace opened at the start of onCreate.
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Shows the shared dialog and makes a cancel dispose this request. The isDisposed check skips
     * disposing twice.
     */
    private fun showSubmitLoading(disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
    }

    private fun showEmailSubmitLoading(disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
    }

    /**
     * doFinally calls this on every outcome, including after a cancel has already dismissed the
     * dialog.
     */
    private fun hideSubmitLoading() {
        loadingDialog.dismiss()
    }

    private fun hideEmailSubmitLoading() {
        loadingDialog.dismiss()
    }

    /**
     * Any successful bind result closes the screen. The result value is not read.
     */
    private fun onSubmitSuccess(result: Any) {
        this.finish()
    }

    private fun onEmailSubmitSuccess(result: Any) {
        this.finish()
    }

    /**
     * Only errors the token-expiry handler does not claim reach the messages here. Error code
     * 40306 shows the verify-code-error string for Toast.LENGTH_LONG. Everything else goes to
     * ErrorToaster with an empty fallback text.
     */
    private fun onSubmitError(throwable: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            when {
                throwable is HttpStatusException && throwable.errorCode == 40306 -> {
                    showSuccessMessageRes(R.string.account_verify_code_error, Toast.LENGTH_LONG)
                }
                else -> {
                    ErrorToaster.showError(throwable, this, "")
                }
            }
        }
    }

    /**
     * Same handling as the phone submit path, for the email bind request.
     */
    private fun onEmailSubmitError(throwable: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            when {
                throwable is HttpStatusException && throwable.errorCode == 40306 -> {
                    showSuccessMessageRes(R.string.account_verify_code_error, Toast.LENGTH_LONG)
                }
                else -> {
                    ErrorToaster.showError(throwable, this, "")
                }
            }
        }
    }

    /**
     * When the phone input accepts the result, a nation code other than "86" clears the error
     * flag. Numbers under other codes are never pattern-checked, so an earlier "86" error no
     * longer applies.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (
            findViewById<ClassicInputView>(ViewIds.phoneInputView).handleActivityResult(
                requestCode,
                resultCode,
                data
            )
        ) {
            if (findViewById<ClassicInputView>(ViewIds.phoneInputView).nationCodeValue != "86") {
                findViewById<ClassicInputView>(ViewIds.phoneInputView).updateErrorState(false)
            }
        }
    }

    private fun onBackClick(view: View) {
        this.finish()
    }

    /**
     * Exactly one of the three code areas is visible after this call, matching the channel just
     * stored.
     */
    private fun setCurrentChannel(channel: TwoFaChannel) {
        currentTwoFactorChannel = channel
        when (channel) {
            TwoFaChannel.SMS -> {
                findViewById<LinearLayout>(ViewIds.verifyPhoneLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.verifyEmailLayout).visibility = View.GONE
                findViewById<ClassicInputView>(ViewIds.gaCodeInputView).visibility = View.GONE
            }
            TwoFaChannel.EMAIL -> {
                findViewById<LinearLayout>(ViewIds.verifyPhoneLayout).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.verifyEmailLayout).visibility = View.VISIBLE
                findViewById<ClassicInputView>(ViewIds.gaCodeInputView).visibility = View.GONE
            }
            TwoFaChannel.GA -> {
                findViewById<LinearLayout>(ViewIds.verifyPhoneLayout).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.verifyEmailLayout).visibility = View.GONE
                findViewById<ClassicInputView>(ViewIds.gaCodeInputView).visibility = View.VISIBLE
            }
        }
    }

    // Enables the submit button once the bind inputs and the current two-factor code are filled in
    private fun updateSubmitButton() {
        // Example: phone and phone code filled, GA selected, GA code empty gives true and false,
        // so the button stays disabled. Whitespace-only text counts as blank.
        val enabled = when (bindType) {
            BindType.MOBILE -> {
                findViewById<ClassicInputView>(ViewIds.phoneInputView).getInputValue().isNotBlank() &&
                        findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).getInputValue().isNotBlank()
            }
            BindType.EMAIL -> {
                findViewById<ClassicInputView>(ViewIds.emailInputView).getInputValue().isNotBlank() &&
                        findViewById<ClassicInputView>(ViewIds.emailCodeInputView).getInputValue().isNotBlank()
            }
        }
        // The !! relies on a tab having been selected, which onCreate does before returning.
        val customVerifyEnabled = when (currentTwoFactorChannel!!) {
            TwoFaChannel.SMS -> findViewById<ClassicInputView>(ViewIds.verifyPhoneCodeInputView).getInputValue()
                .isNotBlank()
            TwoFaChannel.GA -> findViewById<ClassicInputView>(ViewIds.gaCodeInputView).getInputValue()
                .isNotBlank()
            TwoFaChannel.EMAIL -> findViewById<ClassicInputView>(ViewIds.verifyEmailCodeInputView).getInputValue()
                .isNotBlank()
        }
        findViewById<TextView>(ViewIds.submitButton).isEnabled = enabled && customVerifyEnabled
    }

    /**
     * No request is made until ValidationDialog returns a code. That code is passed as
     * gt3Validation. The channel decides how errors are worded, and the item type follows
     * bindType.
     */
    private fun sendVerificationCode(
        view: ClassicInputView,
        channel: VerificationChannel,
        nationCode: String?,
        phoneNumber: String?,
        email: String?
    ) {
        val type = when (bindType) {
            BindType.MOBILE -> ValidationDialog.ValidationType.BIND_MOBILE
            BindType.EMAIL -> ValidationDialog.ValidationType.BIND_EMAIL
        }
        ValidationDialog.show(this, type, { code: String ->
            val itemType = when (bindType) {
                BindType.MOBILE -> VerificationCodeType.bind_mobile
                BindType.EMAIL -> VerificationCodeType.bind_email
            }
            // The destination arguments are whatever the caller passed. The second-factor sends
            // pass all three as null.
            AccountActions.submitChannelRequest(
                channel,
                itemType,
                email,
                nationCode,
                phoneNumber,
                gt3Validation = code
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showSendLoading(it) }
                .doFinally { hideSendLoading() }
                .subscribe(
                    { onSendCodeSuccess(view, it) },
                    { onSendCodeError(channel, it) }
                )
                .also { addDisposable(it) }
        })
    }

    /**
     * Like the submit loaders, this re-points the shared dialog's cancel listener at the current
     * send request.
     */
    private fun showSendLoading(disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
    }

    private fun hideSendLoading() {
        loadingDialog.dismiss()
    }

    /**
     * Starts a countdown on the action text of the input that asked for the code. The timer's
     * disposable is tracked with the others.
     */
    private fun onSendCodeSuccess(inputView: ClassicInputView, result: Any) {
        val sendTextView = inputView.findViewById<TextView>(ViewIds.rightAction)
        VerificationCodeTimer(sendTextView).start().also { addDisposable(it) }
    }

    /**
     * The response is ignored once the token-expiry handler returns true. Otherwise HTTP error
     * codes map to messages: 42901 shows the too-many-requests message. 40005 and 42201 choose a
     * phone or email wording from the channel. Any other code, or a non-HTTP error, goes to
     * ErrorToaster.
     */
    private fun onSendCodeError(
        channel: VerificationChannel,
        throwable: Throwable
    ) {
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            when {
                throwable is HttpStatusException -> {
                    when (throwable.errorCode) {
                        42901 -> {
                            showSuccessMessageRes(
                                R.string.account_verify_too_many_request,
                                Toast.LENGTH_LONG
                            )
                        }
                        40005 -> {
                            when (channel) {
                                VerificationChannel.SMS -> {
                                    showSuccessMessageRes(
                                        R.string.account_phone_have_bind,
                                        Toast.LENGTH_LONG
                                    )
                                }
                                VerificationChannel.EMAIL -> {
                                    showSuccessMessageRes(
                                        R.string.account_email_have_bind,
                                        Toast.LENGTH_LONG
                                    )
                                }
                            }
                        }
                        42201 -> {
                            when (channel) {
                                VerificationChannel.SMS -> {
                                    showSuccessMessageRes(
                                        R.string.account_phone_invalid,
                                        Toast.LENGTH_LONG
                                    )
                                }
                                VerificationChannel.EMAIL -> {
                                    showSuccessMessageRes(
                                        R.string.str_invalid_email,
                                        Toast.LENGTH_LONG
                                    )
                                }
                            }
                        }
                        else -> {
                            ErrorToaster.showError(throwable, this, "")
                        }
                    }
                }
                else -> {
                    ErrorToaster.showError(throwable, this, "")
                }
            }
        }
    }

    /**
     * Every input on the screen shares this watcher type. Any text change, in any field, re-runs
     * the full submit-button check.
     */
    private inner class InputChangeWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            updateSubmitButton()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    /**
     * Passes the key event straight to the base class with no handling of its own.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Instrumentation begin and end calls surround super.onRestart with the class name.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    /**
     * The same bracketing as onRestart, applied to onResume.
     */
    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * The state monitor records the start before super.onStart, and the end call follows it.
     */
    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * The state monitor records the stop before super.onStop runs.
     */
    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
