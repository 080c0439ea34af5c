/*
 * Lets the user set an asset PIN, or reset it when the is_update extra is true, confirmed by an
 * SMS or GA code. onCreate reads the caller's channel list and binds up to two SMS or GA options
 * to a left and right selector. It wires every input, then clicks the left slot so that
 * currentTwoFactorChannel is set before anything reads it. Each edit runs InputWatcher, which
 * recomputes through updateSubmitButtonStatus whether submit is enabled; losing focus and pressing
 * submit run the length and match checks that flag inputs. Submitting calls
 * AccountActions.changePin on an IO thread behind a cancellable LoadingDialog and returns
 * RESULT_OK on success, while the SMS slot's action sends a code through
 * AccountActions.sendVerificationCode.
 */
package com.jaltano.ui.account

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LoginRequest
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.VerificationResult as LoginResult
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getClipboardText
import com.jaltano.util.themedColor
import com.jaltano.util.themedDrawable
import com.jaltano.util.themedIcon
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import one.big.R

/**
 * Screen state lives in the fields below and in the views; the click and focus handlers and the
 * request callbacks run on the main thread, and both network calls share one loading dialog.
 */
class AssetPinActivity : BaseActivity() {

    /**
     * Channels passed by the caller under the "two_factor" extra; only its SMS and GA entries feed
     * the selector, and the SMS entry's prompt fills the phone number text.
     */
    private lateinit var twoFactorList: List<LoginResult.VerificationChannel>
    private lateinit var twoFactorStringMap: Map<LoginRequest.TwoFaChannel, String>
    /**
     * True for the reset flow: it shows the old-PIN input and reset hint, picks the reset title,
     * requires and sends the old PIN, and requests a modify_pin code instead of set_pin.
     */
    private var isUpdate = false
    /**
     * Set only by updateTwoFactorChannel; the slot listeners check isInitialized because the first
     * selection, made at the end of onCreate, happens before any value exists, while
     * updateSubmitButtonStatus and submit read it without a check.
     */
    private lateinit var currentTwoFactorChannel: LoginRequest.TwoFaChannel
    /**
     * One dialog serves both the send-code and change-PIN requests; each subscription replaces its
     * cancel listener, so cancelling disposes whichever request is current.
     */
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing started here is closed by activityCreateEndIns as the last step of onCreate, so
        // new setup code belongs between the two.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_pin)

        // Unchecked cast of the serializable extra; the list must hold VerificationChannel items
        // for the filter and find calls below.
        twoFactorList = intent.getSerializableExtra("two_factor") as List<LoginResult.VerificationChannel>
        isUpdate = intent.getBooleanExtra("is_update", false)

        twoFactorStringMap = mapOf(
            LoginRequest.TwoFaChannel.SMS to getString(R.string.account_phone_verification),
            LoginRequest.TwoFaChannel.GA to getString(R.string.account_ga_verification)
        )

        loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)

        findViewById<TextView>(ViewIds.resetHintText).isVisible = isUpdate

        findViewById<ImageView>(ViewIds.backButton).setImageDrawable(themedIcon(R.drawable.ic_back_arrow_left_white))
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
            finish()
        }

        findViewById<TextView>(ViewIds.titleText).text = getString(
            if (isUpdate) {
                R.string.account_asset_pin_reset
            } else {
                R.string.account_asset_pin_settings
            }
        )


        // The old-PIN input is only shown in reset mode; its watcher is still attached, but
        // updateSubmitButtonStatus treats it as valid when isUpdate is false.
        findViewById<ClassicInputView>(ViewIds.oldAssetPinInputView).isVisible = isUpdate

        // Only SMS and GA are offered as options, left and right
        val availableChannels = twoFactorList.filter {
            it.symbol == LoginRequest.TwoFaChannel.SMS || it.symbol == LoginRequest.TwoFaChannel.GA
        }
        // Index 0 fills the left slot and index 1 the right, with the view tag carrying the
        // channel that the click listeners read; further matching entries are ignored. For example
        // [EMAIL, GA, SMS] filters to [GA, SMS], so GA goes left and SMS right.
        availableChannels.forEachIndexed { index, it ->
            when (index) {
                0 -> {
                    findViewById<TextView>(ViewIds.verifyTextLeft).text = twoFactorStringMap[it.symbol]
                    findViewById<LinearLayout>(ViewIds.verifyContainerLeft).tag = it.symbol
                }
                1 -> {
                    findViewById<TextView>(ViewIds.verifyTextRight).text = twoFactorStringMap[it.symbol]
                    findViewById<LinearLayout>(ViewIds.verifyContainerRight).tag = it.symbol
                }
            }
        }

        // The selector row shows only with at least two options; with one, the row is hidden and
        // only the left slot is tagged, which the click at the end of onCreate selects.
        findViewById<LinearLayout>(ViewIds.verifyContainer).isVisible = availableChannels.size > 1
        findViewById<LinearLayout>(ViewIds.verifyContainerLeft).setOnClickListener {
            // Clicking the already selected slot returns early, so styling and the channel switch
            // run only on a real change.
            if (this::currentTwoFactorChannel.isInitialized &&
                currentTwoFactorChannel == it.tag as LoginRequest.TwoFaChannel
            ) return@setOnClickListener
            // Styling only happens when both slots hold a channel. With a single SMS or GA
            // channel, the selector row is hidden anyway, and the left slot still holds that
            // channel so it gets selected.
            if (availableChannels.size > 1) {
                // The selected slot gets white text, a white icon and the selected background; the
                // other slot gets themed blue text, a blue-tinted icon and the normal background,
                // mirroring the right listener.
                findViewById<TextView>(ViewIds.verifyTextLeft).setTextColor(Color.WHITE)
                findViewById<ImageView>(ViewIds.verifyIconLeft).setImageResource(
                    when (it.tag as LoginRequest.TwoFaChannel) {
                        LoginRequest.TwoFaChannel.SMS -> R.drawable.ic_chat_white
                        LoginRequest.TwoFaChannel.GA -> R.drawable.ic_unlock_white
                        else -> {
                            throw java.lang.RuntimeException()
                        }
                    }
                )
                findViewById<LinearLayout>(ViewIds.verifyContainerLeft).setBackgroundResource(R.drawable.bg_two_option_selector_left_selected)
                findViewById<TextView>(ViewIds.verifyTextRight).setTextColor(themedColor(R.attr.b1_blue))
                findViewById<ImageView>(ViewIds.verifyIconRight).setImageDrawable(
                    when (findViewById<LinearLayout>(ViewIds.verifyContainerRight).tag as LoginRequest.TwoFaChannel) {
                        LoginRequest.TwoFaChannel.SMS -> themedDrawable(R.drawable.ic_chat_white, themedColor(R.attr.b1_blue), true)
                        LoginRequest.TwoFaChannel.GA -> themedDrawable(R.drawable.ic_unlock_white, themedColor(R.attr.b1_blue), true)
                        else -> {
                            throw java.lang.RuntimeException()
                        }
                    }
                )
                findViewById<LinearLayout>(ViewIds.verifyContainerRight).setBackgroundResource(R.drawable.bg_two_option_selector_right_normal)
            }
            // Switching channel swaps which code input is visible, then the submit state is
            // recomputed because the required code input changed.
            updateTwoFactorChannel(it.tag as LoginRequest.TwoFaChannel)
            updateSubmitButtonStatus()
        }
        findViewById<LinearLayout>(ViewIds.verifyContainerRight).setOnClickListener {
            if (this::currentTwoFactorChannel.isInitialized &&
                currentTwoFactorChannel == it.tag as LoginRequest.TwoFaChannel
            ) return@setOnClickListener
            // The right slot can only be touched while the row is visible, which needs two tagged
            // slots, so the left tag cast finds a channel.
            findViewById<TextView>(ViewIds.verifyTextLeft).setTextColor(themedColor(R.attr.b1_blue))
            findViewById<ImageView>(ViewIds.verifyIconLeft).setImageDrawable(
                when (findViewById<LinearLayout>(ViewIds.verifyContainerLeft).tag as LoginRequest.TwoFaChannel) {
                    LoginRequest.TwoFaChannel.SMS -> themedDrawable(R.drawable.ic_chat_white, themedColor(R.attr.b1_blue), true)
                    LoginRequest.TwoFaChannel.GA -> themedDrawable(R.drawable.ic_unlock_white, themedColor(R.attr.b1_blue), true)
                    else -> throw RuntimeException()
                }
            )
            findViewById<LinearLayout>(ViewIds.verifyContainerLeft).setBackgroundResource(R.drawable.bg_two_option_selector_left_normal)
            findViewById<TextView>(ViewIds.verifyTextRight).setTextColor(Color.WHITE)
            findViewById<ImageView>(ViewIds.verifyIconRight).setImageResource(
                when (it.tag as LoginRequest.TwoFaChannel) {
                    LoginRequest.TwoFaChannel.SMS -> R.drawable.ic_chat_white
                    LoginRequest.TwoFaChannel.GA -> R.drawable.ic_unlock_white
                    else -> {
                        throw java.lang.RuntimeException()
                    }
                }
            )
            findViewById<LinearLayout>(ViewIds.verifyContainerRight).setBackgroundResource(R.drawable.bg_two_option_selector_right_selected)
            updateTwoFactorChannel(it.tag as LoginRequest.TwoFaChannel)
            updateSubmitButtonStatus()
        }

        // For the old and new PIN inputs, every edit refreshes the submit state and losing focus
        // runs the length check, so a short PIN is flagged before submit.
        findViewById<ClassicInputView>(ViewIds.oldAssetPinInputView).findViewById<EditText>(ViewIds.etInputValue).addTextChangedListener(InputWatcher())
        findViewById<ClassicInputView>(ViewIds.oldAssetPinInputView).findViewById<EditText>(ViewIds.etInputValue).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                checkPinLength(findViewById<ClassicInputView>(ViewIds.oldAssetPinInputView))
            }
        }

        findViewById<ClassicInputView>(ViewIds.newAssetPinInputView).findViewById<EditText>(ViewIds.etInputValue).addTextChangedListener(InputWatcher())
        findViewById<ClassicInputView>(ViewIds.newAssetPinInputView).findViewById<EditText>(ViewIds.etInputValue).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                checkPinLength(findViewById<ClassicInputView>(ViewIds.newAssetPinInputView))
            }
        }

        findViewById<ClassicInputView>(ViewIds.confirmAssetPinInputView).findViewById<EditText>(ViewIds.etInputValue).addTextChangedListener(InputWatcher())
        // The confirmation is compared with the new PIN on focus loss only when both hold text, so
        // leaving an empty field raises no mismatch.
        findViewById<ClassicInputView>(ViewIds.confirmAssetPinInputView).findViewById<EditText>(ViewIds.etInputValue).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus &&
                findViewById<ClassicInputView>(ViewIds.newAssetPinInputView).getInputValue().isNotEmpty() &&
                findViewById<ClassicInputView>(ViewIds.confirmAssetPinInputView).getInputValue().isNotEmpty()
            ) {
                checkPinsMatch()
            }
        }

        // Shows the SMS channel's prompt, or nothing when the caller sent no SMS channel.
        findViewById<TextView>(ViewIds.phoneNumberText).text = twoFactorList.find { it.symbol == LoginRequest.TwoFaChannel.SMS }?.prompt ?: ""
        findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).findViewById<EditText>(ViewIds.etInputValue).addTextChangedListener(InputWatcher())
        findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).setRightActionText(R.string.account_send_verification_code)
        findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).findViewById<TextView>(ViewIds.rightAction).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.blue_grey_text
            )
        )
        // Requests an SMS code whose type follows isUpdate; the loading dialog is shown on
        // subscribe and dismissed by doFinally on success, error or disposal.
        findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).findViewById<TextView>(ViewIds.rightAction).setOnClickListener {
            addDisposable(
                AccountActions
                    .sendVerificationCode(
                        verificationChannel = CreateSendVerificationCodeInput.VerificationChannel.SMS,
                        verificationCodeType = if (isUpdate) {
                            CreateSendVerificationCodeInput.VerificationCodeType.modify_pin
                        } else {
                            CreateSendVerificationCodeInput.VerificationCodeType.set_pin
                        }
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer<Disposable> { disposable ->
                        loadingDialog.show()
                        // Cancelling the dialog cancels the request
                        loadingDialog.setOnCancelListener { _ -> if (!disposable.isDisposed) disposable.dispose() }
                    })
                    .doFinally(Action { loadingDialog.dismiss() })
                    .subscribe(
                        {
                            // On success a VerificationCodeTimer is started on the action text and
                            // its disposable is registered with the activity.
                            val timer = VerificationCodeTimer(findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).findViewById<TextView>(ViewIds.rightAction))
                            addDisposable(timer.start())
                        },
                        {
                            // Errors go to TokenExpiryHandler first; only when it returns false
                            // does the screen react, with error code 42901 getting its own long
                            // message and anything else passed to ErrorToaster.
                            if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                if (it is HttpStatusException && it.errorCode == 42901) {
                                    showSuccessMessageRes(R.string.account_verify_too_many_request, Toast.LENGTH_LONG)
                                } else {
                                    ErrorToaster.showError(it, this, "")
                                }
                            }
                        }
                    )
            )
        }

        findViewById<ClassicInputView>(ViewIds.gaCodeInputView).findViewById<EditText>(ViewIds.etInputValue).addTextChangedListener(InputWatcher())
        findViewById<ClassicInputView>(ViewIds.gaCodeInputView).setRightActionText(R.string.pw_poste)
        findViewById<ClassicInputView>(ViewIds.gaCodeInputView).findViewById<TextView>(ViewIds.rightAction).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.blue_grey_text
            )
        )
        // Replaces the GA input with the clipboard text and puts the cursor at the end; setText
        // fires the InputWatcher, so the submit state updates too.
        findViewById<ClassicInputView>(ViewIds.gaCodeInputView).findViewById<TextView>(ViewIds.rightAction).setOnClickListener {
            findViewById<ClassicInputView>(ViewIds.gaCodeInputView).findViewById<EditText>(ViewIds.etInputValue).apply {
                setText(getClipboardText())
                setSelection(this.length())
            }
        }

        // Checks run in order: old PIN length in reset mode only, then new PIN length, then match.
        // The confirmation needs no length check of its own, since matching means it equals a new
        // PIN that already passed. For example new "123456" and confirm "123465" pass the length
        // check, checkPinsMatch flags the confirmation, and no request is sent.
        findViewById<TextView>(ViewIds.submitButton).setOnClickListener {
            if (isUpdate && !checkPinLength(findViewById<ClassicInputView>(ViewIds.oldAssetPinInputView))) {
                return@setOnClickListener
            }
            if (!checkPinLength(findViewById<ClassicInputView>(ViewIds.newAssetPinInputView))) {
                return@setOnClickListener
            }
            if (checkPinsMatch()) {
                // The checks only ever set error flags, so all five inputs are cleared here before
                // sending; the error handler below flags a code input again when needed.
                findViewById<ClassicInputView>(ViewIds.oldAssetPinInputView).updateErrorState(false)
                findViewById<ClassicInputView>(ViewIds.newAssetPinInputView).updateErrorState(false)
                findViewById<ClassicInputView>(ViewIds.confirmAssetPinInputView).updateErrorState(false)
                findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).updateErrorState(false)
                findViewById<ClassicInputView>(ViewIds.gaCodeInputView).updateErrorState(false)
                addDisposable(
                    AccountActions
                        .changePin(
                            oldPin = if (isUpdate) findViewById<ClassicInputView>(ViewIds.oldAssetPinInputView).getInputValue() else null,
                            newPin = findViewById<ClassicInputView>(ViewIds.newAssetPinInputView).getInputValue(),
                            loginTwoFactorType = currentTwoFactorChannel,
                            loginTwoFactorCode = when (currentTwoFactorChannel) {
                                LoginRequest.TwoFaChannel.SMS -> findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).getInputValue()
                                LoginRequest.TwoFaChannel.GA -> findViewById<ClassicInputView>(ViewIds.gaCodeInputView).getInputValue()
                                LoginRequest.TwoFaChannel.EMAIL -> throw RuntimeException()
                            }
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(Consumer<Disposable> { disposable ->
                            loadingDialog.show()
                            // Cancelling the dialog cancels the request
                            loadingDialog.setOnCancelListener { _ -> if (!disposable.isDisposed) disposable.dispose() }
                        })
                        .doFinally(Action { loadingDialog.dismiss() })
                        .subscribe(
                            {
                                // Success reports RESULT_OK to the caller and closes the screen;
                                // doFinally dismisses the dialog.
                                setResult(Activity.RESULT_OK)
                                finish()
                            },
                            {
                                // Once TokenExpiryHandler declines, HttpStatusException codes are
                                // mapped: 40104, 40355 and 42201 each show their own long message,
                                // 40306 flags the current channel's code input instead of showing
                                // a message, and other codes or exception types go to
                                // ErrorToaster.
                                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                    if (it is HttpStatusException) {
                                        when (it.errorCode) {
                                            40104 -> {
                                                showSuccessMessageRes(R.string.account_old_asset_pin_incorrect, Toast.LENGTH_LONG)
                                            }
                                            40306 -> {
                                                when (currentTwoFactorChannel) {
                                                    LoginRequest.TwoFaChannel.SMS -> findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).updateErrorState(true)
                                                    LoginRequest.TwoFaChannel.GA -> findViewById<ClassicInputView>(ViewIds.gaCodeInputView).updateErrorState(true)
                                                    LoginRequest.TwoFaChannel.EMAIL -> throw RuntimeException()
                                                }
                                            }
                                            40355 -> {
                                                showSuccessMessageRes(R.string.asset_pin_has_freezing_with_2_hours, Toast.LENGTH_LONG)
                                            }
                                            42201 -> {
                                                showSuccessMessageRes(R.string.str_password_too_easy, Toast.LENGTH_LONG)
                                            }
                                            else -> ErrorToaster.showError(it, this, "")
                                        }
                                    } else {
                                        ErrorToaster.showError(it, this, "")
                                    }
                                }
                            }
                        )
                )
            }
        }

        // Selects the left slot once every listener exists; this sets currentTwoFactorChannel
        // before any watcher reads it, shows the matching code input and runs the first
        // submit-state update, which disables the button while the inputs are empty.
        findViewById<LinearLayout>(ViewIds.verifyContainerLeft).callOnClick()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Stores the channel and shows only its code input: SMS shows the phone code container and
     * hides the GA input, GA does the reverse, and any other channel changes only the field.
     */
    private fun updateTwoFactorChannel(channel: LoginRequest.TwoFaChannel) {
        currentTwoFactorChannel = channel
        when (channel) {
            LoginRequest.TwoFaChannel.SMS -> {
                findViewById<LinearLayout>(ViewIds.phoneCodeContainer).isVisible = true
                findViewById<ClassicInputView>(ViewIds.gaCodeInputView).isVisible = false
            }
            LoginRequest.TwoFaChannel.GA -> {
                findViewById<LinearLayout>(ViewIds.phoneCodeContainer).isVisible = false
                findViewById<ClassicInputView>(ViewIds.gaCodeInputView).isVisible = true
            }
            else -> {}
        }
    }

    /**
     * Enables submit only when every required field is non-blank; length and match are checked on
     * click. For example, in set mode with new "123456", confirm "123456" and an empty SMS code,
     * verificationCodeValid is false, so the button stays disabled; EMAIL counts as valid but is
     * never selected.
     */
    private fun updateSubmitButtonStatus() {
        val oldPinValid = if (isUpdate) findViewById<ClassicInputView>(ViewIds.oldAssetPinInputView).getInputValue().isNotBlank() else true
        val firstPinValid = findViewById<ClassicInputView>(ViewIds.newAssetPinInputView).getInputValue().isNotBlank()
        val secondPinValid = findViewById<ClassicInputView>(ViewIds.confirmAssetPinInputView).getInputValue().isNotBlank()
        val verificationCodeValid = when (currentTwoFactorChannel) {
            LoginRequest.TwoFaChannel.SMS -> findViewById<ClassicInputView>(ViewIds.phoneCodeInputView).getInputValue().isNotBlank()
            LoginRequest.TwoFaChannel.GA -> findViewById<ClassicInputView>(ViewIds.gaCodeInputView).getInputValue().isNotBlank()
            LoginRequest.TwoFaChannel.EMAIL -> true
        }
        findViewById<TextView>(ViewIds.submitButton).isEnabled =
            oldPinValid &&
            firstPinValid &&
            secondPinValid &&
            verificationCodeValid
    }

    // A pin needs at least 6 characters; otherwise the input is marked as erroneous
    private fun checkPinLength(pinInputView: ClassicInputView): Boolean {
        // "12345" has length 5, so the input is flagged and false is returned; a long enough PIN
        // returns true without clearing an earlier flag, which only submit clears.
        val oldPinValid = pinInputView.getInputValue().length >= 6
        if (!oldPinValid) {
            pinInputView.updateErrorState(true)
            return false
        }
        return true
    }

    // Marks the confirmation input as erroneous when it differs from the new pin
    private fun checkPinsMatch(): Boolean {
        // Plain string comparison, so "123456" against "123456 " is a mismatch; like the length
        // check, it never clears the flag.
        if (findViewById<ClassicInputView>(ViewIds.newAssetPinInputView).getInputValue() != findViewById<ClassicInputView>(ViewIds.confirmAssetPinInputView).getInputValue()) {
            findViewById<ClassicInputView>(ViewIds.confirmAssetPinInputView).updateErrorState(true)
            return false
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * These lifecycle overrides only wrap the super call in tracing begin and end calls, so the
     * super call must stay between them.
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
     * Shared by all five inputs; only afterTextChanged acts, recomputing the submit state after
     * each edit, which reads currentTwoFactorChannel as set by the initial left-slot click in
     * onCreate.
     */
    private inner class InputWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable) {
            updateSubmitButtonStatus()
        }
    }
}
