/*
 * Collects a second-factor code (SMS or authenticator) plus a PIN, then either confirms a
 * withdrawal or adds a whitelist address, depending on isWithdrawal. onCreate fills the tabs from
 * the SMS/GA channels and wires the inputs and buttons, then clicks the first tab so setChannel
 * records currentTwoFactorChannel, which onConfirm, refreshSubmitState and both error handlers
 * read. Each request runs on Schedulers.io, delivers on the main thread, shows the shared
 * loadingDialog while subscribed and registers its Disposable with the host, so mContext must be a
 * BaseActivity or the casts throw. Success finishes the host activity; server error codes map to
 * field error states or toast messages.
 */
package com.jaltano.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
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
import androidx.core.content.ContextCompat
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.activity.WithdrawActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LoginRequest
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.OrderInfo
import com.jaltano.model.TwoFaPinInput
import com.jaltano.model.VerificationResult
import com.jaltano.model.WithdrawAddress
import com.jaltano.model.WithdrawalInput
import com.jaltano.model.WithdrawalItem
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.account.AccountInputView
import com.jaltano.ui.account.VerificationCodeTimer
import com.jaltano.ui.withdraw.WithDrawResultActivity
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import one.big.R
import java.util.UUID

/**
 * withdrawConfirm must be non-null when isWithdrawal is true and withdrawWhiteList when it is
 * false, because onConfirm dereferences the matching one with !!. id is sent as the withdrawal id
 * to confirmWithdrawal.
 */
class TwoFactorVerificationDialog(
        private val mContext: Context,
        private val id: String,
        private val isWithdrawal: Boolean,
        private val twoFactorList: List<VerificationResult.VerificationChannel>,
        private val twoFactorStringMap: Map<LoginRequest.TwoFaChannel, String>,
        private val withdrawWhiteList: WithdrawAddress? = null,
        private val withdrawConfirm: OrderInfo? = null
) : Dialog(mContext, R.style.PXNFormDialogTheme) {
    /**
     * Filled by onConfirm from whichever input matches the active channel just before submitting.
     */
    private lateinit var twoFactorCode: String
    /**
     * Set only through setChannel; the first tab's callOnClick in onCreate assigns it before any
     * watcher or button can read it.
     */
    private lateinit var currentTwoFactorChannel: LoginRequest.TwoFaChannel
    /**
     * One instance serves the SMS-send, withdrawal and whitelist requests; each show replaces its
     * cancel listener with one bound to the current subscription.
     */
    private lateinit var loadingDialog: LoadingDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_white_list_verification_dialog)
        // The same layout is shared with a whitelist-entry form, whose section is hidden here.
        findViewById<View>(ViewIds.whiteListViews).visibility = View.GONE
        // Outside taps must not drop the dialog mid-entry; only the close button or back dismisses
        // it.
        setCanceledOnTouchOutside(false)
        // Stretches the window to full width and anchors it to the bottom edge, sized to its
        // content height.
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            val params = it.attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = params
        }
        loadingDialog = LoadingDialog(mContext, mContext.getString(R.string.str_loading)).apply {
            setCanceledOnTouchOutside(false)
        }
        // Only SMS and GA become tabs, in list order, and each tab's tag holds its channel for the
        // click handlers. Example: [EMAIL, GA, SMS] filters to [GA, SMS], so the first tab is
        // labelled and tagged GA and the second SMS; a third matching channel would get no tab.
        twoFactorList.filter { it.symbol == LoginRequest.TwoFaChannel.SMS || it.symbol == LoginRequest.TwoFaChannel.GA }.forEachIndexed { index, verificationChannel ->
            if (index == 0) {
                findViewById<DittoTextView>(ViewIds.firstTabText).text = twoFactorStringMap.get(verificationChannel.symbol)
                findViewById<LinearLayout>(ViewIds.firstTab).tag = verificationChannel.symbol
            } else if (index == 1) {
                findViewById<DittoTextView>(ViewIds.secondTabText).text = twoFactorStringMap.get(verificationChannel.symbol)
                findViewById<LinearLayout>(ViewIds.secondTab).tag = verificationChannel.symbol
            }
        }

        val twoStepList = twoFactorList.filter { it.symbol == LoginRequest.TwoFaChannel.SMS || it.symbol == LoginRequest.TwoFaChannel.GA }
        // With a single channel the tab row is hidden, but the first tab still receives the
        // programmatic click below and sets the channel.
        findViewById<LinearLayout>(ViewIds.tabContainer).visibility = if (twoStepList.size > 1) View.VISIBLE else View.GONE

        // The handlers are bound by tab position, not channel: each switches the highlight for its
        // tab and passes that tab's tag to setChannel.
        findViewById<LinearLayout>(ViewIds.firstTab).setOnClickListener {
            onSmsTabClick(it)
        }

        findViewById<LinearLayout>(ViewIds.secondTab).setOnClickListener {
            onGaTabClick(it)
        }

        // Selects the first tab before the text watchers are attached, so refreshSubmitState never
        // reads an unset currentTwoFactorChannel.
        findViewById<LinearLayout>(ViewIds.firstTab).callOnClick()
        // Flags the PIN field while fewer than 6 characters are entered.
        findViewById<AccountInputView>(ViewIds.pinInput).textChangeListener = {
            findViewById<AccountInputView>(ViewIds.pinInput).updateErrorState(it.length < 6)
        }
        // Resets the GA error text to the input prompt on every change, because a rejected code
        // (40306) swaps it for the code-error message.
        findViewById<AccountInputView>(ViewIds.gaInput).textChangeListener = {
            findViewById<AccountInputView>(ViewIds.gaInput).setErrorText(mContext.getString(R.string.account_bind_ga_please_input_ga_code))
            findViewById<AccountInputView>(ViewIds.gaInput).updateErrorState(it.length < 6)
        }
        // Empty when the channel list has no SMS entry.
        findViewById<TextView>(ViewIds.smsPrompt).text = twoFactorList.firstOrNull { it.symbol == LoginRequest.TwoFaChannel.SMS }?.prompt ?: ""

        // All three fields recompute the confirm button's enabled state on every edit.
        findViewById<AccountInputView>(ViewIds.pinInput).findViewById<EditText>(ViewIds.editInput).addTextChangedListener(InputWatcher())
        findViewById<AccountInputView>(ViewIds.phoneInput).findViewById<EditText>(ViewIds.editInput).addTextChangedListener(InputWatcher())
        findViewById<AccountInputView>(ViewIds.gaInput).findViewById<EditText>(ViewIds.editInput).addTextChangedListener(InputWatcher())

        findViewById<AccountInputView>(ViewIds.phoneInput).setRightActionText(R.string.account_send_verification_code)
        findViewById<AccountInputView>(ViewIds.phoneInput).findViewById<TextView>(ViewIds.rightAction).setTextColor(ContextCompat.getColor(mContext, R.color.blue_grey_text))
        // The right-hand action of the phone field requests the SMS code.
        findViewById<AccountInputView>(ViewIds.phoneInput).findViewById<TextView>(ViewIds.rightAction).setOnClickListener {
            onSendSmsClick(it)
        }

        // The right-hand action of the GA field pastes the clipboard instead.
        findViewById<AccountInputView>(ViewIds.gaInput).setRightActionText(R.string.pw_poste)
        findViewById<AccountInputView>(ViewIds.gaInput).findViewById<TextView>(ViewIds.rightAction).setTextColor(ContextCompat.getColor(mContext, R.color.blue_grey_text))
        findViewById<AccountInputView>(ViewIds.gaInput).findViewById<TextView>(ViewIds.rightAction).setOnClickListener {
            pasteClipboard(it)
        }
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener {
            dismissDialog(it)
        }
        findViewById<TextView>(ViewIds.confirmButton).setOnClickListener {
            onConfirm(it)
        }
    }

    private fun onSmsTabClick(view: View) {
        // Tapping the already-active tab is a no-op; the isInitialized check is needed because the
        // first call comes from onCreate before any channel is set.
        if (this::currentTwoFactorChannel.isInitialized && currentTwoFactorChannel == view.tag as LoginRequest.TwoFaChannel) return
        findViewById<DittoTextView>(ViewIds.firstTabText).isSelected = true
        findViewById<View>(ViewIds.firstTabIndicator).visibility = View.VISIBLE
        findViewById<DittoTextView>(ViewIds.secondTabText).isSelected = false
        findViewById<View>(ViewIds.secondTabIndicator).visibility = View.GONE
        setChannel(view.tag as LoginRequest.TwoFaChannel)
    }

    private fun onGaTabClick(view: View) {
        // Same guard as the first tab, with the highlight moved to the second tab.
        if (this::currentTwoFactorChannel.isInitialized && currentTwoFactorChannel == view.tag as LoginRequest.TwoFaChannel) return
        findViewById<DittoTextView>(ViewIds.firstTabText).isSelected = false
        findViewById<View>(ViewIds.firstTabIndicator).visibility = View.GONE
        findViewById<DittoTextView>(ViewIds.secondTabText).isSelected = true
        findViewById<View>(ViewIds.secondTabIndicator).visibility = View.VISIBLE
        setChannel(view.tag as LoginRequest.TwoFaChannel)
    }

    /**
     * Requests an SMS code whose type is withdrawal or add_white_address, following isWithdrawal.
     * On success the send action starts a countdown; failures go to handleSmsError.
     */
    private fun onSendSmsClick(view: View) {
        (mContext as BaseActivity).addDisposable(
                AccountActions.submitChannelRequest(
                        CreateSendVerificationCodeInput.VerificationChannel.SMS,
                        if (isWithdrawal) CreateSendVerificationCodeInput.VerificationCodeType.withdrawal else CreateSendVerificationCodeInput.VerificationCodeType.add_white_address
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            // Gives the loading dialog the subscription so cancelling it disposes
                            // the request.
                            showLoading(it)
                        }.doFinally {
                            hideLoading()
                        }.subscribe(
                                this::onSmsSent,
                                this::handleSmsError
                        )
        )
    }

    /**
     * If the user cancels the loading dialog, the in-flight request is disposed, so no result or
     * error callback runs afterwards.
     */
    private fun showLoading(d: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener {
            if (!d.isDisposed) {
                d.dispose()
            }
        }
    }

    private fun hideLoading() {
        loadingDialog.dismiss()
    }

    /**
     * The timer is bound to the send action's TextView, and its returned Disposable is registered
     * with the host activity.
     */
    private fun onSmsSent(any: Any) {
        (mContext as BaseActivity).addDisposable(
                VerificationCodeTimer(
                        findViewById<AccountInputView>(ViewIds.phoneInput).findViewById<TextView>(ViewIds.rightAction)
                ).start())
    }

    /**
     * Token expiry is handled first and consumes the error; error code 42901 shows the
     * too-many-requests message, and anything else goes to ErrorToaster.
     */
    private fun handleSmsError(throwable: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(throwable)) {
            return
        }
        if (throwable is HttpStatusException && throwable.errorCode == 42901) {
            (mContext as BaseActivity).showSuccessMessageRes(R.string.account_verify_too_many_request, 1)
        } else {
            ErrorToaster.showError(throwable, mContext as Activity, "")
        }
    }

    /**
     * Replaces the GA field with the clipboard text and puts the cursor after the last character.
     */
    private fun pasteClipboard(view: View) {
        findViewById<AccountInputView>(ViewIds.gaInput).findViewById<EditText>(ViewIds.editInput).setText(AppUtils.getClipboardText(context))
        findViewById<AccountInputView>(ViewIds.gaInput).findViewById<EditText>(ViewIds.editInput).setSelection(findViewById<AccountInputView>(ViewIds.gaInput).inputValue.length)
    }

    private fun dismissDialog(view: View) {
        dismiss()
    }

    /**
     * Picks the code from the field of the active channel. EMAIL throws because no tab ever
     * carries it: onCreate keeps only SMS and GA.
     */
    private fun onConfirm(view: View) {
        twoFactorCode = when (currentTwoFactorChannel) {
            LoginRequest.TwoFaChannel.SMS -> findViewById<AccountInputView>(ViewIds.phoneInput).inputValue
            LoginRequest.TwoFaChannel.EMAIL -> throw RuntimeException()
            LoginRequest.TwoFaChannel.GA -> findViewById<AccountInputView>(ViewIds.gaInput).inputValue
        }
        if (isWithdrawal) {
            // orderId is passed in the assetUuid slot, which submitConfirm uses only for the
            // duplicate-withdraw warning.
            submitConfirm(id, withdrawConfirm!!.orderId, currentTwoFactorChannel, twoFactorCode)
        } else {
            // The PIN goes out as typed here, while submitConfirm passes it through
            // AccountActions.encryptData.
            submitWhiteList(withdrawWhiteList!!.assetUuid, withdrawWhiteList!!.address, withdrawWhiteList!!.memo, withdrawWhiteList!!.tag,withdrawWhiteList!!.gatewayName, currentTwoFactorChannel, twoFactorCode, findViewById<AccountInputView>(ViewIds.pinInput).inputValue)
        }
    }

    /**
     * Shows the input for the chosen channel and hides the other; other channels change only the
     * stored value.
     */
    private fun setChannel(channel: LoginRequest.TwoFaChannel) {
        currentTwoFactorChannel = channel
        when (channel) {
            LoginRequest.TwoFaChannel.SMS -> {
                findViewById<LinearLayout>(ViewIds.smsLayout).visibility = View.VISIBLE
                findViewById<AccountInputView>(ViewIds.gaInput).visibility = View.GONE
            }
            LoginRequest.TwoFaChannel.GA -> {
                findViewById<LinearLayout>(ViewIds.smsLayout).visibility = View.GONE
                findViewById<AccountInputView>(ViewIds.gaInput).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * A PIN shorter than 6 characters marks the field and sends nothing; otherwise all error
     * states are cleared first. tempOrderUuid is random per attempt and used only as the key for
     * AccountActions.deleteRecord on failure.
     */
    private fun submitConfirm(id: String, assetUuid: String, channel: LoginRequest.TwoFaChannel, twCode: String) {
        if (findViewById<AccountInputView>(ViewIds.pinInput).inputValue.length < 6) {
            findViewById<AccountInputView>(ViewIds.pinInput).updateErrorState(true)
            return
        }

        findViewById<AccountInputView>(ViewIds.phoneInput).updateErrorState(false)
        findViewById<AccountInputView>(ViewIds.gaInput).updateErrorState(false)
        findViewById<AccountInputView>(ViewIds.pinInput).updateErrorState(false)
        val tempOrderUuid = UUID.randomUUID().toString()
        (mContext as BaseActivity).addDisposable(
                Observable.create<Any> {
                    val confirmedOrder = JaltanoApi.getInstance().confirmWithdrawal(id, TwoFaPinInput(AccountActions.encryptData(findViewById<AccountInputView>(ViewIds.pinInput).inputValue), channel, twCode))
                    if (!it.isDisposed) {
                        it.onNext(confirmedOrder)
                    }
                }
                        .share()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            showWithdrawLoading(it)
                        }.doFinally {
                            hideLoadingWithdraw()
                        }.subscribe(
                                {
                                    onWithdrawResult(it as WithdrawalItem)
                                },
                                {
                                    handleConfirmError(assetUuid, tempOrderUuid, it)
                                }
                        )
        )
    }

    /**
     * Same cancel-to-dispose behaviour as showLoading, for the withdrawal request.
     */
    private fun showWithdrawLoading(d: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener {
            if (!d.isDisposed) {
                d.dispose()
            }
        }
    }

    private fun hideLoadingWithdraw() {
        loadingDialog.dismiss()
    }

    /**
     * Hands the withdrawal details to WithDrawResultActivity as string-keyed extras, then closes
     * this dialog and finishes the host activity.
     */
    private fun onWithdrawResult(withdrawal: WithdrawalItem) {
        mContext.startActivity(Intent(mContext, WithDrawResultActivity::class.java).apply {
            putExtra("address", withdrawal.targetAddress)
            putExtra("amount", withdrawal.amount)
            putExtra("symbol", withdrawal.asset.symbol)
            putExtra("time", withdrawal.insertedAt)
            putExtra("uuid", withdrawal.asset.uuid)
        })
        dismiss()
        (mContext as BaseActivity).finish()
    }

    /**
     * Errors that are not HttpStatusException delete the record keyed by guid. 40306 marks the
     * active channel's field, 40355 and 40104 show PIN messages, and 40323 shows the
     * duplicate-withdraw warning for assetUuid. Other codes go to
     * WithdrawActivity.handleErrorCode, and the record is deleted only if that returns false.
     */
    private fun handleConfirmError(assetUuid: String, guid: String, throwable: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(throwable)) {
            return
        }
        if (throwable !is HttpStatusException) {
            AccountActions.deleteRecord(mContext as BaseActivity, guid)
            return
        }
        when (throwable.errorCode) {
            40306 -> {
                // SMS only flags the phone field. GA also swaps in the code-error text, which the
                // GA text listener resets on the next edit.
                when (currentTwoFactorChannel) {
                    LoginRequest.TwoFaChannel.SMS -> findViewById<AccountInputView>(ViewIds.phoneInput).updateErrorState(true)
                    LoginRequest.TwoFaChannel.EMAIL -> throw RuntimeException()
                    LoginRequest.TwoFaChannel.GA -> {
                        findViewById<AccountInputView>(ViewIds.gaInput).setErrorText(mContext.getString(R.string.str_login_code_error_message))
                        findViewById<AccountInputView>(ViewIds.gaInput).updateErrorState(true)
                    }
                }
            }
            40355 -> {
                (mContext as BaseActivity).showSuccessMessageRes(R.string.asset_pin_has_freezing_with_2_hours, 1)
            }
            40104 -> {
                (mContext as BaseActivity).showSuccessMessageRes(R.string.account_asset_pin_incorrect, 1)
            }
            40323 -> {
                WithdrawActivity.showDuplicateWithdrawWarning((mContext as BaseActivity), assetUuid, "")
            }

            else -> {
                if (!WithdrawActivity.handleErrorCode((mContext as BaseActivity), throwable)) {
                    AccountActions.deleteRecord(mContext as BaseActivity, guid)
                }
            }
        }
    }

    /**
     * Builds the whitelist request from the address fields, the channel, the code and the PIN, and
     * sends it on the io thread.
     */
    private fun submitWhiteList(uuid: String, address: String, memo: String?, tag: String, gatewayName: String?, channel: LoginRequest.TwoFaChannel, twCode: String, pin: String) {
        (mContext as BaseActivity).addDisposable(
                Observable.create<Any> {
                    JaltanoApi.getInstance().addWhitelistAddress(
                            WithdrawalInput.WithdrawalInputBuilder()
                                    .withAssetUuid(uuid)
                                    .withAddress(address)
                                    .withGatewayName(gatewayName)
                                    .withMemo(memo)
                                    .withTag(tag)
                                    .withTwoFaChannel(channel)
                                    .withTwoFaCode(twCode)
                                    .withPin(pin)
                                    .build()
                    )
                    // firstElement turns the single "success" emission into a completing Maybe, so
                    // doFinally hides the loading dialog after success as well.
                    if (!it.isDisposed) {
                        it.onNext("success")
                    }
                }.firstElement()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            showWhiteListLoading(it)
                        }
                        .doFinally {
                            hideLoadingWhiteList()
                        }
                        .subscribe(
                                {
                                    onWithdrawSuccess(it)
                                },
                                {
                                    handleWithdrawError(it)
                                }
                        )
        )
    }


    /**
     * Same cancel-to-dispose pattern as the other loading helpers, for the whitelist request.
     */
    private fun showWhiteListLoading(d: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener {
            if (!d.isDisposed) {
                d.dispose()
            }
        }
    }

    /**
     * Called from doFinally, so it runs after success, error or cancellation.
     */
    private fun hideLoadingWhiteList() {
        loadingDialog.dismiss()
    }

    /**
     * Reports RESULT_OK to whatever started the host activity, finishes it, and closes this
     * dialog.
     */
    private fun onWithdrawSuccess(any: Any) {
        (mContext as BaseActivity).setResult(Activity.RESULT_OK)
        (mContext as BaseActivity).finish()
        dismiss()
    }

    /**
     * Token expiry is handled first; errors that are not HttpStatusException are toasted. Known
     * codes show PIN, freeze or duplicate-tag messages or flag the code field, and others fall
     * back to ErrorToaster.
     */
    private fun handleWithdrawError(throwable: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(throwable)) {
            return
        }
        if (throwable !is HttpStatusException) {
            ErrorToaster.showError(throwable, mContext as Activity, "")
            return
        }
        when (throwable.errorCode) {
            40104 -> (mContext as BaseActivity).showSuccessMessageRes(R.string.account_asset_pin_incorrect, 1)
            40306 -> {
                when (currentTwoFactorChannel) {
                    LoginRequest.TwoFaChannel.SMS -> findViewById<AccountInputView>(ViewIds.phoneInput).updateErrorState(true)
                    LoginRequest.TwoFaChannel.EMAIL -> throw RuntimeException()
                    LoginRequest.TwoFaChannel.GA -> {
                        findViewById<AccountInputView>(ViewIds.gaInput).setErrorText(mContext.getString(R.string.str_login_code_error_message))
                        findViewById<AccountInputView>(ViewIds.gaInput).updateErrorState(true)
                    }
                }
            }
            40355 -> (mContext as BaseActivity).showSuccessMessageRes(R.string.asset_pin_has_freezing_with_2_hours, 1)
            42201 -> (mContext as BaseActivity).showSuccessMessageRes(R.string.wl_tag_duplicate, 1)
            else -> ErrorToaster.showError(throwable, mContext as Activity, "")
        }
    }

    // The confirm button is enabled only when the active channel's code and the PIN are filled in.
    private fun refreshSubmitState() {
        // A channel other than SMS skips the phone check. Example: GA active, GA field "123456",
        // PIN blank → both channel flags are true, but the blank PIN leaves the button disabled.
        val isOneStepSendSms = if (currentTwoFactorChannel == LoginRequest.TwoFaChannel.SMS) {
            !findViewById<AccountInputView>(ViewIds.phoneInput).inputValue.isNullOrBlank()
        } else true

        val isTwoStepGaEmpty = if (currentTwoFactorChannel == LoginRequest.TwoFaChannel.GA) {
            !findViewById<AccountInputView>(ViewIds.gaInput).inputValue.isNullOrBlank()
        } else true

        findViewById<TextView>(ViewIds.confirmButton).isEnabled = (
                isOneStepSendSms &&
                        isTwoStepGaEmpty &&
                        !findViewById<AccountInputView>(ViewIds.pinInput).inputValue.isNullOrBlank()
                )
    }

    /**
     * Inner class, so afterTextChanged can reach the dialog's views through refreshSubmitState;
     * the other two callbacks do nothing.
     */
    private inner class InputWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            refreshSubmitState()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
}
