/*
 * Shows a bottom-anchored verification dialog that lets the user pick SMS or GA as the second
 * factor, collect the code for that channel plus the value in the separate code input, and pass
 * all three to the caller through onVerify. onCreate fills at most two channel tabs from the SMS
 * and GA entries in twoFactorList, selects the first tab, and wires the inputs. Each edit to any
 * of the three inputs goes through SubmitStateWatcher to updateSubmitState, which reads the
 * channel that showChannel last stored. The send-SMS action runs an RxJava request whose
 * disposables are owned by the hosting BaseActivity.
 */
package com.jaltano.ui.trade

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.HttpStatusException
import one.big.R.id.channelTabLayout
import one.big.R.id.closeBtn
import one.big.R.id.codeInput
import one.big.R.id.confirmBtn
import one.big.R.id.firstChannelIndicator
import one.big.R.id.firstChannelName
import one.big.R.id.firstChannelTab
import one.big.R.id.gaInput
import one.big.R.id.editInput as inputText
import one.big.R.id.phoneInput
import one.big.R.id.phoneLayout
import one.big.R.id.phoneText
import one.big.R.id.rightAction
import one.big.R.id.secondChannelIndicator
import one.big.R.id.secondChannelName
import one.big.R.id.secondChannelTab
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LoginRequest
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.VerificationResult
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.account.AccountInputView
import com.jaltano.ui.account.VerificationCodeTimer
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R

/**
 * mContext is cast to BaseActivity and Activity in the send and error paths, so the dialog must be
 * created with such an activity.
 */
class WhiteListVerificationDialog(
    private val mContext: Context,
    private val twoFactorList: List<VerificationResult.VerificationChannel>,
    private val twoFactorStringMap: Map<LoginRequest.TwoFaChannel, String>,
    private val onVerify: ((twoFaChannel: LoginRequest.TwoFaChannel, smsCode: String, twoFactorCode: String) -> Unit)?
) :
    Dialog(mContext, R.style.PXNFormDialogTheme) {

    private lateinit var loadingDialog: LoadingDialog
    /**
     * Set only by showChannel; updateSubmitState and onConfirmClick read it, so it must be
     * assigned before either runs.
     */
    private lateinit var currentTwoFactorChannel: LoginRequest.TwoFaChannel
    /**
     * Assigned on each confirm from whichever input matches the current channel.
     */
    private lateinit var twoFactorCode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_white_list_verification_dialog)
        findViewById<View>(R.id.twoFactorViews).visibility = View.GONE
        setCanceledOnTouchOutside(false)
        // Pins the window to the bottom edge at full screen width, with height fitting the
        // content.
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            val lp = it.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = lp
        }

        // The loader ignores outside touches, but a back press still cancels it, which disposes
        // the SMS request through the listener set at subscribe time.
        loadingDialog = LoadingDialog(mContext, mContext.getString(R.string.str_loading))
        loadingDialog.setCanceledOnTouchOutside(false)

        // Only SMS and GA can be chosen here; at most two tabs are filled
        val supportChannels =
            twoFactorList.filter { it.symbol == LoginRequest.TwoFaChannel.SMS || it.symbol == LoginRequest.TwoFaChannel.GA }
        // Only the first two supported channels get a tab; any further entries are ignored. A
        // tab's tag holds its channel, and the click handlers read the channel back from that tag.
        for ((index, channel) in supportChannels.withIndex()) {
            if (index == 0) {
                findViewById<DittoTextView>(firstChannelName).text = twoFactorStringMap[channel.symbol]
                findViewById<LinearLayout>(firstChannelTab).tag = channel.symbol
            } else if (index == 1) {
                findViewById<DittoTextView>(secondChannelName).text = twoFactorStringMap[channel.symbol]
                findViewById<LinearLayout>(secondChannelTab).tag = channel.symbol
            }
        }
        // With a single channel the tab strip is hidden, but the first tab is still selected
        // programmatically below.
        findViewById<LinearLayout>(channelTabLayout).visibility =
            if (supportChannels.size > 1) View.VISIBLE else View.GONE

        findViewById<LinearLayout>(firstChannelTab).setOnClickListener { v: View ->
            if (!::currentTwoFactorChannel.isInitialized || currentTwoFactorChannel != v.tag as LoginRequest.TwoFaChannel) {
                findViewById<DittoTextView>(firstChannelName).isSelected = true
                findViewById<View>(firstChannelIndicator).visibility = View.VISIBLE
                findViewById<DittoTextView>(secondChannelName).isSelected = false
                findViewById<View>(secondChannelIndicator).visibility = View.GONE
                showChannel(v.tag as LoginRequest.TwoFaChannel)
            }
        }

        findViewById<LinearLayout>(secondChannelTab).setOnClickListener { v: View ->
            if (!::currentTwoFactorChannel.isInitialized || currentTwoFactorChannel != v.tag as LoginRequest.TwoFaChannel) {
                findViewById<DittoTextView>(firstChannelName).isSelected = false
                findViewById<View>(firstChannelIndicator).visibility = View.GONE
                findViewById<DittoTextView>(secondChannelName).isSelected = true
                findViewById<View>(secondChannelIndicator).visibility = View.VISIBLE
                showChannel(v.tag as LoginRequest.TwoFaChannel)
            }
        }

        // Selecting the first tab here sets currentTwoFactorChannel before the text watchers are
        // attached below, so updateSubmitState never reads it uninitialized. The tag cast in the
        // handler expects supportChannels to hold at least one entry.
        findViewById<LinearLayout>(firstChannelTab).callOnClick()

        // Shows the error state while fewer than six characters are entered, e.g. "12345" is
        // flagged and "123456" is not.
        findViewById<AccountInputView>(codeInput).textChangeListener = { number ->
            findViewById<AccountInputView>(codeInput).updateErrorState(number.length < 6)
        }

        // The GA error text is set again on each change, then flagged under the same six-character
        // rule.
        findViewById<AccountInputView>(gaInput).textChangeListener = { number ->
            findViewById<AccountInputView>(gaInput).setErrorText(mContext.getString(R.string.account_bind_ga_please_input_ga_code))
            findViewById<AccountInputView>(gaInput).updateErrorState(number.length < 6)
        }

        // Uses the SMS entry's prompt text, or an empty string when the list has no SMS channel.
        findViewById<TextView>(phoneText).text =
            twoFactorList.firstOrNull { it.symbol == LoginRequest.TwoFaChannel.SMS }?.prompt ?: ""

        // Each input gets its own watcher instance; all of them only recompute the confirm button
        // state.
        findViewById<AccountInputView>(codeInput).findViewById<EditText>(inputText)
            .addTextChangedListener(SubmitStateWatcher())
        findViewById<AccountInputView>(phoneInput).findViewById<EditText>(inputText)
            .addTextChangedListener(SubmitStateWatcher())
        findViewById<AccountInputView>(gaInput).findViewById<EditText>(inputText)
            .addTextChangedListener(SubmitStateWatcher())

        findViewById<AccountInputView>(phoneInput).setRightActionText(R.string.account_send_verification_code)
        findViewById<AccountInputView>(phoneInput).findViewById<TextView>(rightAction)
            .setTextColor(ContextCompat.getColor(mContext, R.color.blue_grey_text))
        findViewById<AccountInputView>(phoneInput).findViewById<TextView>(rightAction)
            .setOnClickListener { onSendSmsClick(it) }

        findViewById<AccountInputView>(gaInput).setRightActionText(R.string.pw_poste)
        findViewById<AccountInputView>(gaInput).findViewById<TextView>(rightAction).setTextColor(ContextCompat.getColor(mContext, R.color.blue_grey_text))
        // Tapping the GA input view replaces its text with the clipboard contents.
        findViewById<AccountInputView>(gaInput).setOnClickListener { onPasteClick(it) }

        findViewById<ImageView>(closeBtn).setOnClickListener { onCloseClick(it) }
        findViewById<TextView>(confirmBtn).setOnClickListener { onConfirmClick(it) }
    }

    /**
     * Records the channel and swaps which input block is visible; any other channel value leaves
     * visibility as it is.
     */
    private fun showChannel(channel: LoginRequest.TwoFaChannel) {
        currentTwoFactorChannel = channel
        when (channel) {
            LoginRequest.TwoFaChannel.SMS -> {
                findViewById<LinearLayout>(phoneLayout).visibility = View.VISIBLE
                findViewById<AccountInputView>(gaInput).visibility = View.GONE
            }
            LoginRequest.TwoFaChannel.GA -> {
                findViewById<LinearLayout>(phoneLayout).visibility = View.GONE
                findViewById<AccountInputView>(gaInput).visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

    /**
     * Confirm is enabled only when both the code input and the active channel's input are
     * non-blank. For example, on SMS with "" in the code input and "123" in the phone input, the
     * button is disabled; once both are filled, it is enabled. This runs only on text changes, not
     * when the tab changes.
     */
    private fun updateSubmitState() {
        val currentChannelShouldBeRequired = when (currentTwoFactorChannel) {
            LoginRequest.TwoFaChannel.SMS -> findViewById<AccountInputView>(phoneInput).inputValue
                .isNullOrBlank()
            LoginRequest.TwoFaChannel.GA -> findViewById<AccountInputView>(gaInput).inputValue
                .isNullOrBlank()
            else -> false
        }
        findViewById<TextView>(confirmBtn).isEnabled =
            !currentChannelShouldBeRequired && !findViewById<AccountInputView>(
                codeInput
            ).inputValue.isNullOrBlank()
    }

    /**
     * Requests an SMS code of type visa_sell_coin on the IO scheduler and handles the result on
     * the main thread. The loader is shown from subscription until completion, error or disposal.
     */
    private fun onSendSmsClick(v: View) {
        (mContext as BaseActivity).addDisposable(AccountActions.submitChannelRequest(
            CreateSendVerificationCodeInput.VerificationChannel.SMS,
            CreateSendVerificationCodeInput.VerificationCodeType.visa_sell_coin
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog.show()
                // A cancelled loader disposes the pending request; doFinally then dismisses the
                // loader.
                loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
            }.doFinally { loadingDialog.dismiss() }
            .subscribe({
                (mContext as BaseActivity).addDisposable(
                    VerificationCodeTimer(
                        findViewById<AccountInputView>(
                            phoneInput
                        ).findViewById<TextView>(rightAction)
                    ).start()
                )
            }, {
                // The token-expiry handler gets the first chance at the error; only errors it does
                // not consume reach the toasts below.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    // Error code 42901 is reported with the too-many-requests string; every other
                    // error goes to ErrorToaster.
                    if (it is HttpStatusException && it.getErrorCode() == 42901) {
                        (mContext as BaseActivity).showSuccessMessageRes(
                            R.string.account_verify_too_many_request,
                            Toast.LENGTH_LONG
                        )
                    } else {
                        ErrorToaster.showError(it, mContext as Activity, "")
                    }
                }
            })
        )
    }

    /**
     * setText fires the GA watcher, so pasting also refreshes the confirm button.
     */
    private fun onPasteClick(v: View) {
        findViewById<AccountInputView>(gaInput).findViewById<EditText>(inputText)
            .setText(AppUtils.getClipboardText(context))
        // Moves the cursor to the end of the pasted text.
        findViewById<AccountInputView>(gaInput).findViewById<EditText>(inputText)
            .setSelection(findViewById<AccountInputView>(gaInput).inputValue.length)
    }

    /**
     * Closes without calling onVerify.
     */
    private fun onCloseClick(v: View) {
        dismiss()
    }

    /**
     * The when expression has no else branch, so it must cover every TwoFaChannel; EMAIL cannot be
     * chosen from these tabs and throws. The dialog stays open after onVerify is called.
     */
    private fun onConfirmClick(v: View) {
        twoFactorCode = when (currentTwoFactorChannel) {
            LoginRequest.TwoFaChannel.SMS -> findViewById<AccountInputView>(phoneInput).inputValue
            LoginRequest.TwoFaChannel.GA -> findViewById<AccountInputView>(gaInput).inputValue
            LoginRequest.TwoFaChannel.EMAIL -> throw RuntimeException()
        }

        onVerify?.invoke(
            currentTwoFactorChannel,
            findViewById<AccountInputView>(codeInput).inputValue,
            twoFactorCode
        )
    }

    /**
     * Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
     * left empty.
     */
    private inner class SubmitStateWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            updateSubmitState()
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

    }
}
