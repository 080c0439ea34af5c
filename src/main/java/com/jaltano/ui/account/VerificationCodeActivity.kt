/*
 * Completes a sign-in that needs extra codes: it takes the identity, password and earlier result
 * from the intent, collects the codes that result asks for and submits them through
 * AccountActions.login. onCreate reads the extras and wires the submit button. It then builds the
 * channel block, which has one input per entry in loginResult.channels with tabs to pick between
 * them, and the optional risk block, which has one input for loginResult.unusualVerification.
 * Every input's text watcher calls updateSubmitButton, which enables submit only when each input
 * the result requires is non-blank. Send-code, voice-code and login requests are each held through
 * addDisposable, show loadingDialog while pending and are disposed if that dialog is cancelled. A
 * successful login stores the returned token and session, then finish picks its exit animation
 * from loginSucceeded.
 */
package com.jaltano.ui.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.account.session.store.AccountCredentials
import com.jaltano.app.AppTheme
import com.jaltano.app.push.PushAccountManager
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.LoginRequest
import com.jaltano.model.VerificationResult as LoginResult
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.getStringRes
import com.jaltano.view.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

/**
 * Every network call started here follows the same shape: the Rx chain is passed to addDisposable,
 * loadingDialog is shown on subscribe and dismissed in doFinally, and HttpStatusException codes
 * are matched before falling back to ErrorToaster.
 */
class VerificationCodeActivity : AccountBaseActivity() {

    /**
     * Read from the "identity" and "password" intent extras; both are sent again on every login
     * attempt made from this screen.
     */
    private lateinit var loginIdentity: String
    private lateinit var loginPassword: String
    /**
     * Comes from the "nation_code" extra and is null when that extra is absent; it is passed
     * unchanged to AccountActions.login.
     */
    private var nationCode: String? = null
    /**
     * Comes from the "verification_token" extra and is sent as token with every send-code and
     * voice-code request, but it is not an argument of the login call.
     */
    private lateinit var loginVerificationToken: String
    /**
     * The earlier result passed as "login_result": its channels list drives the channel block, and
     * its unusualVerification drives the risk block. The submit success lambda declares a
     * parameter with the same name that shadows this field.
     */
    private lateinit var loginResult: LoginResult
    /**
     * The channel of the selected tab; the only assignment is in the tab listener set up in
     * setupChannelViews. The login call checks isInitialized and sends null when it was never
     * assigned.
     */
    private lateinit var currentVerifyType: LoginRequest.TwoFaChannel
    /**
     * Set to true just before finish() in the login success path, so that finish chooses
     * push_down_out instead of push_out_to_right.
     */
    private var loginSucceeded = false
    /**
     * From the "gt3_validation" extra, null when absent, and forwarded to login and to all six
     * send-code and voice-code requests.
     */
    private var gt3Validation: String? = null

    // 风控验证相关
    private var hasUnusualVerify = false

    /**
     * Gives each channel its tab label. getValue throws NoSuchElementException for a key that is
     * not in the map, so every symbol in loginResult.channels and the unusualVerification symbol
     * must be GA, SMS or EMAIL when the labels are built.
     */
    private val verifyTypeLabels: Map<LoginRequest.TwoFaChannel, String> = mapOf(
        LoginRequest.TwoFaChannel.GA to getStringRes(one.big.R.string.account_ga_verification),
        LoginRequest.TwoFaChannel.SMS to getStringRes(one.big.R.string.account_phone_verification),
        LoginRequest.TwoFaChannel.EMAIL to getStringRes(one.big.R.string.account_email_verification)
    )

    /**
     * The extras are read before any view setup, because setupChannelViews and setupUnusualVerify
     * read loginResult as soon as they run, and the submit listener reads the other fields on each
     * click.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Opens the create trace, which activityCreateEndIns closes as the last step of this
        // method.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        loginIdentity = intent.getStringExtraOrEmpty("identity")
        loginPassword = intent.getStringExtraOrEmpty("password")
        nationCode = intent.getStringExtra("nation_code")
        loginVerificationToken = intent.getStringExtraOrEmpty("verification_token")
        gt3Validation = intent.getStringExtra("gt3_validation")
        // This cast is to a non-null type, so onCreate throws if the "login_result" extra is
        // missing or holds a different type.
        loginResult = intent.getSerializableExtra("login_result") as LoginResult
        // Sets the white back arrow first. The light theme then replaces it with the same drawable
        // tinted to gray_A8B4BF_light.
        findViewById<ImageView>(ViewIds.backButton).setImageResource(one.big.R.drawable.ic_back_arrow_left_white)
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT){
            findViewById<ImageView>(ViewIds.backButton).setImageDrawable(AppUtils.tintDrawable(this, one.big.R.drawable.ic_back_arrow_left_white, resources.getColor(one.big.R.color.gray_A8B4BF_light),true))
        }
        // Each click reads the current inputs and starts a fresh login request, so the request
        // reflects what is in the fields at the moment of the click.
        findViewById<TextView>(ViewIds.submitButton).setOnClickListener {
            // With an empty channels list there is no first-block input to read, so channelValue
            // is null. Otherwise it is the text of whichever of the three inputs matches
            // currentVerifyType.
            val channelValue = if (loginResult.channels.isEmpty()) {
                null
            } else {
                when (currentVerifyType) {
                    LoginRequest.TwoFaChannel.GA -> findViewById<AccountInputView>(ViewIds.gaCodeView).inputValue
                    LoginRequest.TwoFaChannel.SMS -> findViewById<AccountInputView>(ViewIds.phoneCodeView).inputValue
                    LoginRequest.TwoFaChannel.EMAIL -> findViewById<AccountInputView>(ViewIds.emailCodeView).inputValue
                }
            }
            // 获取风控验证码（如果有）
            val unusualVerifyCode = if (hasUnusualVerify) {
                // The !! holds here because hasUnusualVerify is true only when setupUnusualVerify
                // found a non-null unusualVerification.
                val unusualVerify = loginResult.unusualVerification!!
                when (unusualVerify.symbol) {
                    LoginRequest.TwoFaChannel.GA -> findViewById<AccountInputView>(ViewIds.riskGACodeView).inputValue
                    LoginRequest.TwoFaChannel.SMS -> findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).inputValue
                    LoginRequest.TwoFaChannel.EMAIL -> findViewById<AccountInputView>(ViewIds.riskEmailCodeView).inputValue
                    else -> throw RuntimeException()
                }
            } else {
                null
            }
            // The arguments are, in order: identity, the password as given, the password passed
            // through AccountActions.encryptData, the chosen channel or null, the first-block
            // code, nation code, gt3Validation and the risk code or null. Each of the last two is
            // null when its block is absent.
            addDisposable(
                AccountActions.login(loginIdentity, loginPassword, AccountActions.encryptData(loginPassword), if (this::currentVerifyType.isInitialized) currentVerifyType else null, channelValue, nationCode, gt3Validation, unusualVerifyCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer { disposable ->
                        loadingDialog.show()
                        // Cancelling the dialog disposes the pending login, so neither the success
                        // nor the error consumer runs. doFinally still dismisses the dialog.
                        loadingDialog.setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    })
                    .doFinally {
                        // doFinally runs after success, after error and after dispose, so the
                        // dialog is closed on every exit path.
                        loadingDialog.dismiss()
                    }
                    .subscribe(Consumer { loginResult ->
                        JaltanoConfig.setToken(loginResult.token)
                        // The order is: session login with customer and token, then the last-used
                        // identity, then UserLoginAtLastEvent on the default EventBus, then the
                        // status refresh and the push account update keyed by customer.id.
                        AccountSessionManager.getInstance().login(AccountCredentials(loginResult.customer, loginResult.token))
                        AccountSessionManager.setLastLoginIdentity(loginIdentity)
                        EventBus.getDefault().post(UserLoginAtLastEvent())
                        AccountActions.refreshLoginStatus(loginResult.token)
                        PushAccountManager.Instance.updateAccount(loginResult.customer.id)
                        // This flag must be set before finish(), because the finish override reads
                        // it to choose the exit animation.
                        loginSucceeded = true
                        finish()
                    }, Consumer { error ->
                        if (error is HttpStatusException) {
                            // Only HttpStatusException carries an errorCode. Any other error, such
                            // as a transport failure, goes to ErrorToaster in the outer else.
                            val errorCode = error.errorCode
                            when (errorCode) {
                                // For 40306 the message depends on the channel that was submitted:
                                // GA uses str_login_code_error_message, SMS uses the phone code
                                // error, and EMAIL uses the email code error.
                                40306 -> {
                                    when (currentVerifyType) {
                                        LoginRequest.TwoFaChannel.GA -> showSuccessMessageRes(one.big.R.string.str_login_code_error_message, 1)
                                        LoginRequest.TwoFaChannel.SMS -> showSuccessMessageRes(one.big.R.string.account_bind_ga_phone_verify_code_error, 1)
                                        LoginRequest.TwoFaChannel.EMAIL -> showSuccessMessageRes(one.big.R.string.account_bind_ga_email_verify_code_error, 1)
                                    }
                                }
                                // 40341 and 40342 each map to a fixed channel's message, whatever
                                // tab is currently selected.
                                40341 -> {
                                    showSuccessMessageRes(one.big.R.string.account_bind_ga_email_verify_code_error, 1)
                                }
                                40342 -> {
                                    showSuccessMessageRes(one.big.R.string.account_bind_ga_phone_verify_code_error, 1)
                                }
                                // For 40309 a Snackbar is shown and the screen closes when it is
                                // dismissed. The isDestroyed check skips finish() if the activity
                                // is already gone by then.
                                40309 -> {
                                    Snackbar.make(
                                        window.decorView,
                                        getString(one.big.R.string.geetest_validation_failed),
                                        1,
                                        -1
                                    ).addCallback(object : Snackbar.SnackbarCallback() {
                                        override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                            if (!isDestroyed) {
                                                finish()
                                            }
                                        }

                                    }).show()
                                }
                                else -> {
                                    // Codes not matched above are passed to ErrorToaster with an
                                    // empty string as the third argument.
                                    ErrorToaster.showError(error, this, "")
                                }
                            }
                        } else {
                            ErrorToaster.showError(error, this, "")
                        }
                    })
            )
        }
        // The channel block is built before the risk block. Both can hide dividerSpace and neither
        // shows it, so it keeps its layout visibility only when there are channels and also a risk
        // verification.
        setupChannelViews()
        setupUnusualVerify()
        // Clears the stored token while this screen is being built. In this class it is set again
        // only in the login success path.
        JaltanoConfig.setToken(null)
        ignoreAction("action_token_has_expired")
        // Closes the create trace opened at the top of onCreate.
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Returns the layout id that AccountBaseActivity asks for through this override.
     */
    override fun getLayoutId(): Int {
        return one.big.R.layout.activity_verification_code
    }

    /**
     * Builds the first verification block: tabs, tip text and the GA, phone and email inputs with
     * their action buttons. All three inputs are wired even when only some channels are offered;
     * showVerifyChannel decides which one is visible.
     */
    private fun setupChannelViews() {

        // With no channels the whole first block is hidden and nothing else is wired.
        // updateSubmitButton and the submit listener both treat this block as satisfied in that
        // case.
        if (loginResult.channels.isEmpty()) {
            findViewById<Space>(ViewIds.dividerSpace).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.verifyLayout).visibility = View.GONE
            return
        } else {
            // The tab index is used as a position in loginResult.channels. This works because the
            // labels below are built from channels in the same order.
            findViewById<AccountTabLayout>(ViewIds.verifyTabLayout).tabSelectedListener = { index ->
                currentVerifyType = loginResult.channels[index].symbol
                showVerifyChannel(currentVerifyType)
            }
        }
        val channels = loginResult.channels

        // labels[i] is the label of channels[i]. For example, channels [SMS, GA] give two tabs,
        // the phone label then the GA label, and tapping tab 1 selects GA.
        val labels = channels.map {
            verifyTypeLabels.getValue(it.symbol)
        }
        // The tab bar is shown only when there is more than one label. With a single channel the
        // user cannot switch, so no tabs are shown.
        findViewById<AccountTabLayout>(ViewIds.verifyTabLayout).visibility = if (labels.size > 1) View.VISIBLE else View.GONE
        findViewById<AccountTabLayout>(ViewIds.verifyTabLayout).setData(*labels.toTypedArray())
        // With two or more channels the tip asks the user to choose. With exactly one, the tip is
        // picked from currentVerifyType, which is assigned only by the tab listener above. A
        // single SMS channel formats account_sms_will_send_to with channels[0].prompt.
        findViewById<TextView>(ViewIds.verifyTipText).text = if (loginResult.channels.size > 1) {
            getString(one.big.R.string.account_please_select_verification_mode)
        } else when (currentVerifyType) {
            LoginRequest.TwoFaChannel.GA -> getString(one.big.R.string.account_please_input_ga_code)
            LoginRequest.TwoFaChannel.SMS -> getString(
                one.big.R.string.account_sms_will_send_to,
                loginResult.channels[0].prompt
            )
            LoginRequest.TwoFaChannel.EMAIL -> getString(one.big.R.string.account_please_input_email_code)
        }
        // Typing in an input reruns updateSubmitButton. The paste action below goes through the
        // same watcher because it calls setText.
        findViewById<AccountInputView>(ViewIds.gaCodeView).findViewById<EditText>(
            ViewIds.editInput
        ).addTextChangedListener(
            InputTextWatcher(findViewById<AccountInputView>(ViewIds.gaCodeView))
        )
        // The GA right action pastes instead of sending a code, since a GA channel has no send
        // request here.
        findViewById<AccountInputView>(ViewIds.gaCodeView).setRightActionText(one.big.R.string.pw_poste)
        findViewById<AccountInputView>(ViewIds.gaCodeView).findViewById<TextView>(
            ViewIds.rightAction
        ).setTextColor(ContextCompat.getColor(this, one.big.R.color.blue_grey_text))
        // Puts the clipboard text into the GA input and moves the cursor to its end, which is the
        // new length.
        findViewById<AccountInputView>(ViewIds.gaCodeView).findViewById<TextView>(
            ViewIds.rightAction
        ).setOnClickListener {
            findViewById<AccountInputView>(ViewIds.gaCodeView).findViewById<EditText>(
                ViewIds.editInput
            ).setText(AppUtils.getClipboardText(this))
            findViewById<AccountInputView>(ViewIds.gaCodeView).findViewById<EditText>(
                ViewIds.editInput
            ).setSelection(
                findViewById<AccountInputView>(ViewIds.gaCodeView).findViewById<EditText>(
                    ViewIds.editInput
                ).length()
            )
        }

        findViewById<AccountInputView>(ViewIds.phoneCodeView).findViewById<EditText>(
            ViewIds.editInput
        ).addTextChangedListener(
            InputTextWatcher(findViewById<AccountInputView>(ViewIds.phoneCodeView))
        )
        // When SMS is one of several channels, the button names the phone tail. For example, an
        // 11-character prompt gives substring(7), its last four characters. A prompt shorter than
        // four characters would make substring throw.
        findViewById<AccountInputView>(ViewIds.phoneCodeView).setRightActionText(
            if (loginResult.channels.size > 1 && loginResult.channels.firstOrNull { it.symbol == LoginRequest.TwoFaChannel.SMS } != null) {
                val prompt = loginResult.channels.firstOrNull { it.symbol == LoginRequest.TwoFaChannel.SMS }!!.prompt
                getString(one.big.R.string.account_send_sms_to_tail, prompt.substring(prompt.length - 4))
            } else {
                getString(one.big.R.string.account_send_verification_code)
            }
        )
        findViewById<AccountInputView>(ViewIds.phoneCodeView).findViewById<TextView>(
            ViewIds.rightAction
        ).setOnClickListener {
            // Requests a login SMS code, sent with the verification token and gt3Validation.
            addDisposable(
                AccountActions.submitChannelRequest(
                    CreateSendVerificationCodeInput.VerificationChannel.SMS,
                    CreateSendVerificationCodeInput.VerificationCodeType.login,
                    token = loginVerificationToken,
                    gt3Validation = gt3Validation
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer { disposable ->
                        loadingDialog.show()
                        loadingDialog.setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    })
                    .doFinally {
                        loadingDialog.dismiss()
                    }
                    .subscribe({
                        // On success the phone input starts its own countdown. The email flow
                        // instead runs VerificationCodeTimer on the button.
                        findViewById<AccountInputView>(ViewIds.phoneCodeView)
                            .startCountdown()
                    }, { error ->
                        if (error is HttpStatusException) {
                            val errorCode = error.errorCode
                            when (errorCode) {
                                // 42901, 40307 and 40309 each get a fixed message. Unlike the
                                // login error 40309, none of these close the screen.
                                42901 -> {
                                    showSuccessMessageRes(one.big.R.string.account_verify_too_many_request, 1)
                                }
                                40307 -> {
                                    showSuccessMessageRes(one.big.R.string.str_login_please_go_back_and_try_again, 1)
                                }
                                40309 -> {
                                    showSuccessMessageRes(one.big.R.string.uc_error_code_operation_failed_please_return_previous_page, 1)
                                }
                                else -> {
                                    ErrorToaster.showError(error, this, "")
                                }
                            }
                        } else {
                            ErrorToaster.showError(error, this, "")
                        }
                    })
            )
        }
        findViewById<AccountInputView>(ViewIds.phoneCodeView).findViewById<TextView>(
            ViewIds.rightAction
        ).setTextColor(ContextCompat.getColor(this, one.big.R.color.blue_grey_text))

        // 语音验证码设置
        findViewById<AccountInputView>(ViewIds.phoneCodeView).isVoiceMode = true
        // The phone input is put in voice mode, and its voice view requests a spoken code through
        // postTypeRequest with the login type.
        findViewById<AccountInputView>(ViewIds.phoneCodeView).voiceCodeView.setOnClickListener {
            addDisposable(
                AccountActions.postTypeRequest(
                    CreateSendVerificationCodeInput.VerificationCodeType.login,
                    token = loginVerificationToken,
                    gt3Validation = gt3Validation
                )
                    .doOnSubscribe(Consumer { disposable ->
                        loadingDialog.show()
                        loadingDialog.setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    })
                    .doFinally {
                        loadingDialog.dismiss()
                    }
                    .subscribe({
                        findViewById<AccountInputView>(ViewIds.phoneCodeView)
                            .startCountdown()
                    }, { error ->
                        if (error is HttpStatusException) {
                            when (error.errorCode) {
                                42901 -> {
                                    showSuccessMessageRes(one.big.R.string.account_verify_too_many_request, 1)
                                }
                                // 150012 appears only in the voice-code handlers, and it shows
                                // voice_code_reach_limit.
                                150012 -> {
                                    showSuccessMessageRes(one.big.R.string.voice_code_reach_limit, 1)
                                }
                                40309 -> {
                                    showSuccessMessageRes(one.big.R.string.uc_error_code_operation_failed_please_return_previous_page, 1)
                                }
                                else -> {
                                    ErrorToaster.showError(error, this, "")
                                }
                            }
                        } else {
                            ErrorToaster.showError(error, this, "")
                        }
                    })
            )
        }

        findViewById<AccountInputView>(ViewIds.emailCodeView).findViewById<EditText>(
            ViewIds.editInput
        ).addTextChangedListener(
            InputTextWatcher(findViewById<AccountInputView>(ViewIds.emailCodeView))
        )
        findViewById<AccountInputView>(ViewIds.emailCodeView).setRightActionText(one.big.R.string.account_send_verification_code)
        // The clicked view is cast to TextView so that the timer can drive that same button after
        // the email is sent.
        findViewById<AccountInputView>(ViewIds.emailCodeView).findViewById<TextView>(
            ViewIds.rightAction
        ).setOnClickListener { view ->
            val textView = view as TextView
            addDisposable(
                AccountActions.submitChannelRequest(
                    CreateSendVerificationCodeInput.VerificationChannel.EMAIL,
                    CreateSendVerificationCodeInput.VerificationCodeType.login,
                    token = loginVerificationToken,
                    gt3Validation = gt3Validation
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer { disposable ->
                        loadingDialog.show()
                        loadingDialog.setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    })
                    .doFinally {
                        loadingDialog.dismiss()
                    }
                    .subscribe(
                        {
                            // The timer's disposable is also passed to addDisposable, so it is
                            // held the same way as the request that started it.
                            addDisposable(VerificationCodeTimer(textView).start())
                        },
                        { error ->
                            if (error is HttpStatusException) {
                                val errorCode = error.errorCode
                                when (errorCode) {
                                    42901 -> {
                                        showSuccessMessageRes(one.big.R.string.account_verify_too_many_request, 1)
                                    }
                                    40307 -> {
                                        showSuccessMessageRes(one.big.R.string.str_login_please_go_back_and_try_again, 1)
                                    }
                                    40309 -> {
                                        showSuccessMessageRes(one.big.R.string.uc_error_code_operation_failed_please_return_previous_page, 1)
                                    }
                                    else -> {
                                        ErrorToaster.showError(error, this, "")
                                    }
                                }
                            } else {
                                ErrorToaster.showError(error, this, "")
                            }
                        })
            )
        }
        findViewById<AccountInputView>(ViewIds.emailCodeView).findViewById<TextView>(
            ViewIds.rightAction
        ).setTextColor(ContextCompat.getColor(this, one.big.R.color.blue_grey_text))
    }

    /**
     * Builds the risk block from loginResult.unusualVerification, which names a single channel. With
     * none, only the divider is hidden.
     */
    private fun setupUnusualVerify() {
        val unusualVerify = loginResult.unusualVerification
        // Submit and updateSubmitButton read this flag instead of checking
        // loginResult.unusualVerification again.
        hasUnusualVerify = unusualVerify != null

        // The risk block mirrors the channel block, but it has exactly one channel, so there is no
        // tab choice and no tab listener.
        if (unusualVerify != null) {
            // 显示风控验证区域
            findViewById<LinearLayout>(ViewIds.riskVerifyLayout).visibility = View.VISIBLE

            // 设置风控验证提示文字
            findViewById<TextView>(ViewIds.riskVerifyTipText).text = when (unusualVerify.symbol) {
                // The tip text follows the same rules as a single first-block channel, but SMS
                // uses unusualVerify.prompt.
                LoginRequest.TwoFaChannel.GA -> getString(one.big.R.string.account_please_input_ga_code)
                LoginRequest.TwoFaChannel.SMS -> getString(one.big.R.string.account_sms_will_send_to, unusualVerify.prompt)
                LoginRequest.TwoFaChannel.EMAIL -> getString(one.big.R.string.account_please_input_email_code)
                else -> throw RuntimeException()
            }

            // 只显示一个验证方式
            findViewById<AccountTabLayout>(ViewIds.riskVerifyTabLayout).visibility = View.GONE
            // The tab bar stays hidden but still receives the one label from verifyTypeLabels,
            // which throws if the symbol is not a map key.
            findViewById<AccountTabLayout>(ViewIds.riskVerifyTabLayout).setData(
                verifyTypeLabels.getValue(unusualVerify.symbol)
            )

            // 根据验证方式显示对应的输入框
            when (unusualVerify.symbol) {
                // Exactly one of the three risk inputs is made visible and focused, and the other
                // two are hidden.
                LoginRequest.TwoFaChannel.GA -> {
                    findViewById<AccountInputView>(ViewIds.riskGACodeView).visibility = View.VISIBLE
                    findViewById<AccountInputView>(ViewIds.riskEmailCodeView).visibility = View.GONE
                    findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).visibility = View.GONE
                    findViewById<AccountInputView>(ViewIds.riskGACodeView).requestFocus()
                }
                LoginRequest.TwoFaChannel.SMS -> {
                    findViewById<AccountInputView>(ViewIds.riskGACodeView).visibility = View.GONE
                    findViewById<AccountInputView>(ViewIds.riskEmailCodeView).visibility = View.GONE
                    findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).visibility = View.VISIBLE
                    findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).requestFocus()
                }
                LoginRequest.TwoFaChannel.EMAIL -> {
                    findViewById<AccountInputView>(ViewIds.riskGACodeView).visibility = View.GONE
                    findViewById<AccountInputView>(ViewIds.riskEmailCodeView).visibility = View.VISIBLE
                    findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).visibility = View.GONE
                    findViewById<AccountInputView>(ViewIds.riskEmailCodeView).requestFocus()
                }
                else -> throw RuntimeException()
            }

            // 风控 GA 输入框
            findViewById<AccountInputView>(ViewIds.riskGACodeView).findViewById<EditText>(
                ViewIds.editInput
            ).addTextChangedListener(
                InputTextWatcher(findViewById<AccountInputView>(ViewIds.riskGACodeView))
            )
            // Same clipboard paste as the first-block GA input. The setText call reaches
            // updateSubmitButton through the watcher.
            findViewById<AccountInputView>(ViewIds.riskGACodeView).setRightActionText(one.big.R.string.pw_poste)
            findViewById<AccountInputView>(ViewIds.riskGACodeView).findViewById<TextView>(
                ViewIds.rightAction
            ).setTextColor(ContextCompat.getColor(this, one.big.R.color.blue_grey_text))
            findViewById<AccountInputView>(ViewIds.riskGACodeView).findViewById<TextView>(
                ViewIds.rightAction
            ).setOnClickListener {
                findViewById<AccountInputView>(ViewIds.riskGACodeView).findViewById<EditText>(
                    ViewIds.editInput
                ).setText(AppUtils.getClipboardText(this))
                findViewById<AccountInputView>(ViewIds.riskGACodeView).findViewById<EditText>(
                    ViewIds.editInput
                ).setSelection(
                    findViewById<AccountInputView>(ViewIds.riskGACodeView).findViewById<EditText>(
                        ViewIds.editInput
                    ).length()
                )
            }

            // 风控 SMS 输入框
            findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).findViewById<EditText>(
                ViewIds.editInput
            ).addTextChangedListener(
                InputTextWatcher(findViewById<AccountInputView>(ViewIds.riskPhoneCodeView))
            )
            // The risk SMS and email buttons send with the unusual_verification code type instead
            // of login, and they use the same token and gt3Validation.
            findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).setRightActionText(one.big.R.string.account_send_verification_code)
            findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).findViewById<TextView>(
                ViewIds.rightAction
            ).setOnClickListener {
                addDisposable(
                    AccountActions.submitChannelRequest(
                        CreateSendVerificationCodeInput.VerificationChannel.SMS,
                        CreateSendVerificationCodeInput.VerificationCodeType.unusual_verification,
                        token = loginVerificationToken,
                        gt3Validation = gt3Validation
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(Consumer { disposable ->
                            loadingDialog.show()
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed) {
                                    disposable.dispose()
                                }
                            }
                        })
                        .doFinally {
                            loadingDialog.dismiss()
                        }
                        .subscribe({
                            findViewById<AccountInputView>(ViewIds.riskPhoneCodeView)
                                .startCountdown()
                        }, { error ->
                            if (error is HttpStatusException) {
                                when (error.errorCode) {
                                    // Same code-to-message mapping as the first-block SMS request.
                                    42901 -> showSuccessMessageRes(one.big.R.string.account_verify_too_many_request, 1)
                                    40307 -> showSuccessMessageRes(one.big.R.string.str_login_please_go_back_and_try_again, 1)
                                    40309 -> showSuccessMessageRes(one.big.R.string.uc_error_code_operation_failed_please_return_previous_page, 1)
                                    else -> ErrorToaster.showError(error, this, "")
                                }
                            } else {
                                ErrorToaster.showError(error, this, "")
                            }
                        })
                )
            }
            findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).findViewById<TextView>(
                ViewIds.rightAction
            ).setTextColor(ContextCompat.getColor(this, one.big.R.color.blue_grey_text))

            // 风控 SMS 语音验证码
            findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).isVoiceMode = true
            // The voice request for the risk block differs from the first-block one only in its
            // code type.
            findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).voiceCodeView.setOnClickListener {
                addDisposable(
                    AccountActions.postTypeRequest(
                        CreateSendVerificationCodeInput.VerificationCodeType.unusual_verification,
                        token = loginVerificationToken,
                        gt3Validation = gt3Validation
                    )
                        .doOnSubscribe(Consumer { disposable ->
                            loadingDialog.show()
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed) {
                                    disposable.dispose()
                                }
                            }
                        })
                        .doFinally {
                            loadingDialog.dismiss()
                        }
                        .subscribe({
                            findViewById<AccountInputView>(ViewIds.riskPhoneCodeView)
                                .startCountdown()
                        }, { error ->
                            if (error is HttpStatusException) {
                                when (error.errorCode) {
                                    42901 -> showSuccessMessageRes(one.big.R.string.account_verify_too_many_request, 1)
                                    // 150012 shows the voice limit message, just as in the
                                    // first-block voice handler.
                                    150012 -> showSuccessMessageRes(one.big.R.string.voice_code_reach_limit, 1)
                                    40309 -> showSuccessMessageRes(one.big.R.string.uc_error_code_operation_failed_please_return_previous_page, 1)
                                    else -> ErrorToaster.showError(error, this, "")
                                }
                            } else {
                                ErrorToaster.showError(error, this, "")
                            }
                        })
                )
            }

            // 风控 Email 输入框
            findViewById<AccountInputView>(ViewIds.riskEmailCodeView).findViewById<EditText>(
                ViewIds.editInput
            ).addTextChangedListener(
                InputTextWatcher(findViewById<AccountInputView>(ViewIds.riskEmailCodeView))
            )
            // Same email flow as the first block: on success VerificationCodeTimer runs on the
            // clicked button.
            findViewById<AccountInputView>(ViewIds.riskEmailCodeView).setRightActionText(one.big.R.string.account_send_verification_code)
            findViewById<AccountInputView>(ViewIds.riskEmailCodeView).findViewById<TextView>(
                ViewIds.rightAction
            ).setOnClickListener { view ->
                val textView = view as TextView
                addDisposable(
                    AccountActions.submitChannelRequest(
                        CreateSendVerificationCodeInput.VerificationChannel.EMAIL,
                        CreateSendVerificationCodeInput.VerificationCodeType.unusual_verification,
                        token = loginVerificationToken,
                        gt3Validation = gt3Validation
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(Consumer { disposable ->
                            loadingDialog.show()
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed) {
                                    disposable.dispose()
                                }
                            }
                        })
                        .doFinally {
                            loadingDialog.dismiss()
                        }
                        .subscribe(
                            {
                                addDisposable(VerificationCodeTimer(textView).start())
                            },
                            { error ->
                                if (error is HttpStatusException) {
                                    when (error.errorCode) {
                                        42901 -> showSuccessMessageRes(one.big.R.string.account_verify_too_many_request, 1)
                                        40307 -> showSuccessMessageRes(one.big.R.string.str_login_please_go_back_and_try_again, 1)
                                        40309 -> showSuccessMessageRes(one.big.R.string.uc_error_code_operation_failed_please_return_previous_page, 1)
                                        else -> ErrorToaster.showError(error, this, "")
                                    }
                                } else {
                                    ErrorToaster.showError(error, this, "")
                                }
                            })
                )
            }
            findViewById<AccountInputView>(ViewIds.riskEmailCodeView).findViewById<TextView>(
                ViewIds.rightAction
            ).setTextColor(ContextCompat.getColor(this, one.big.R.color.blue_grey_text))
        } else {
            // 无风控验证，隐藏区域
            findViewById<Space>(ViewIds.dividerSpace).visibility = View.GONE
        }
    }

    /**
     * Shows only the input for type and focuses it, then rechecks the submit button. It is called
     * from the tab listener whenever a tab is selected.
     */
    private fun showVerifyChannel(type: LoginRequest.TwoFaChannel) {
        when (type) {
            LoginRequest.TwoFaChannel.GA -> {
                findViewById<AccountInputView>(ViewIds.gaCodeView).visibility = View.VISIBLE
                findViewById<AccountInputView>(ViewIds.emailCodeView).visibility = View.GONE
                findViewById<AccountInputView>(ViewIds.phoneCodeView).visibility = View.GONE
                findViewById<AccountInputView>(ViewIds.gaCodeView).requestFocus()
            }
            LoginRequest.TwoFaChannel.SMS -> {
                findViewById<AccountInputView>(ViewIds.gaCodeView).visibility = View.GONE
                findViewById<AccountInputView>(ViewIds.emailCodeView).visibility = View.GONE
                findViewById<AccountInputView>(ViewIds.phoneCodeView).visibility = View.VISIBLE
                findViewById<AccountInputView>(ViewIds.phoneCodeView).requestFocus()
            }
            LoginRequest.TwoFaChannel.EMAIL -> {
                findViewById<AccountInputView>(ViewIds.gaCodeView).visibility = View.GONE
                findViewById<AccountInputView>(ViewIds.emailCodeView).visibility = View.VISIBLE
                findViewById<AccountInputView>(ViewIds.phoneCodeView).visibility = View.GONE
                findViewById<AccountInputView>(ViewIds.emailCodeView).requestFocus()
            }
        }
        // The submit state must follow the newly shown input. For example, switching from a filled
        // GA field to an empty SMS field disables submit.
        updateSubmitButton()
    }

    /**
     * Enables submit only when each required field is non-blank. isBlank treats whitespace-only
     * text as empty, so "  " does not count.
     */
    private fun updateSubmitButton() {
        // 第一个验证
        val firstVerificationValid = if (loginResult.channels.isEmpty()) {
            true
        } else {
            when (currentVerifyType) {
                LoginRequest.TwoFaChannel.GA -> !findViewById<AccountInputView>(ViewIds.gaCodeView).inputValue.isBlank()
                LoginRequest.TwoFaChannel.SMS -> !findViewById<AccountInputView>(ViewIds.phoneCodeView).inputValue.isBlank()
                LoginRequest.TwoFaChannel.EMAIL -> !findViewById<AccountInputView>(ViewIds.emailCodeView).inputValue.isBlank()
            }
        }

        // 风控验证
        val unusualVerifyValid = if (hasUnusualVerify) {
            // The !! is backed by hasUnusualVerify, which setupUnusualVerify sets only when
            // unusualVerification is non-null.
            val unusualVerify = loginResult.unusualVerification!!
            when (unusualVerify.symbol) {
                LoginRequest.TwoFaChannel.GA -> !findViewById<AccountInputView>(ViewIds.riskGACodeView).inputValue.isBlank()
                LoginRequest.TwoFaChannel.SMS -> !findViewById<AccountInputView>(ViewIds.riskPhoneCodeView).inputValue.isBlank()
                LoginRequest.TwoFaChannel.EMAIL -> !findViewById<AccountInputView>(ViewIds.riskEmailCodeView).inputValue.isBlank()
                else -> throw RuntimeException()
            }
        } else {
            true
        }

        // Both checks must pass. For example, a filled GA code with an empty risk email code
        // leaves submit disabled.
        findViewById<TextView>(ViewIds.submitButton).isEnabled = firstVerificationValid && unusualVerifyValid
    }

    /**
     * Attached to each of the six inputs. Only afterTextChanged does any work, and it reruns the
     * same enable check for whichever field changed.
     */
    private inner class InputTextWatcher(private val input: AccountInputView) :
        TextWatcher {
        /**
         * It runs after every edit, including programmatic setText from the paste actions.
         */
        override fun afterTextChanged(s: Editable?) {
            updateSubmitButton()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

    }

    /**
     * super.finish() is called first, and the transition is overridden right after it. The 0 means
     * no enter animation.
     */
    override fun finish() {
        super.finish()
        if (loginSucceeded) {
            // After a successful login the screen slides down. Otherwise, for example after the
            // 40309 Snackbar or on back, it slides out to the right.
            overridePendingTransition(0, one.big.R.anim.push_down_out)
        } else {
            overridePendingTransition(0, one.big.R.anim.push_out_to_right)
        }
    }

    /**
     * This only delegates to the superclass; no keys are handled here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override wraps its super call between the matching tracing calls.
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
        // Reports the start before super.onStart() and closes the trace after it returns.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        // Reports the stop before super.onStop(); there is no closing call after it.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
