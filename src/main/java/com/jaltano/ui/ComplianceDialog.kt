/*
 * Presents the opt-in dialog for the contract or margin trading agreement. The companion show()
 * can first refresh the customer profile behind a loading dialog. If the matching agreement is
 * already accepted, it posts a ComplianceEvent instead of opening the dialog. MARGIN uses a layout
 * with a KYC status row, an agreement checkbox and an open button, and it refreshes the KYC status
 * after setup. CONTRACT uses a narrower layout with only a checkbox and an open button. Both open
 * buttons lead to submitOpen, which calls the matching agreement API, refreshes the profile, posts
 * ComplianceEvent and dismisses.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.account.event.ComplianceEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.dialog.LoadingDialog
import one.big.R.id as ViewIds
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.KycInfo
import com.jaltano.model.UserProfile
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getScreenWidth
import com.jaltano.util.localizeLanguage
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.account.isFirstAgreementAccepted
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import one.big.R
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.greenrobot.eventbus.EventBus

class ComplianceDialog(private val mActivity: BaseActivity, private val mType: ComplianceType) : Dialog(mActivity, R.style.PXNFormDialogTheme) {
    companion object {
        /**
         * 显示合约或杠杆合规协议弹窗
         */
        fun show(activity: BaseActivity, type: ComplianceType, showLoading: Boolean = true) {
            // With showLoading false, the acceptance check is skipped and the dialog opens
            // directly, even if the agreement was already accepted.
            if (showLoading) {
                val loadingDialog = LoadingDialog(activity)
                loadingDialog.setCanceledOnTouchOutside(false)
                // The subscription is registered with the activity's disposables. Cancelling the
                // loading dialog disposes the request, so neither callback runs. doFinally hides
                // the loader on success, on error or on disposal.
                activity.addDisposable(AccountActions.fetchCustomer(true).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                            loadingDialog.show()
                            loadingDialog.setOnCancelListener { _: DialogInterface ->
                                if (!disposable.isDisposed) {
                                    disposable.dispose()
                                }
                            }
                        })
                        .doFinally({ loadingDialog.dismiss() })
                        .subscribe(io.reactivex.functions.Consumer<UserProfile> { profile: UserProfile ->
                            if ((type == ComplianceType.CONTRACT && isFirstAgreementAccepted())
                                    || (type == ComplianceType.MARGIN && AccountActions.isSecondAgreementAccepted())) {
                                EventBus.getDefault().post(ComplianceEvent())
                                return@Consumer
                            }
                            ComplianceDialog(activity, type).show()
                        }, io.reactivex.functions.Consumer<Throwable> { throwable: Throwable ->
                            if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
                                ErrorToaster.showError(throwable, activity, null)
                            }
                        }))
            } else {
                ComplianceDialog(activity,type).show()
            }

        }
    }

    enum class ComplianceType {
        CONTRACT,
        MARGIN
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MARGIN wires its views and then starts an asynchronous KYC refresh. CONTRACT only sizes
        // the window and wires its checkbox and buttons.
        when (mType) {
            ComplianceType.MARGIN -> {
                setContentView(R.layout.dialog_compliance)
                setupAgreement()
                loadKycStatus()
            }
            ComplianceType.CONTRACT -> {
                setContentView(R.layout.dialog_compliance_kyc_pass)
                // The dialog is 76% of the screen width. For example, 1080 px gives 820.8, which
                // toInt truncates to 820 px.
                val width: Int = (getScreenWidth() * 0.76f).toInt()
                val dialogWindow = window!!
                val attributes = window!!.attributes
                attributes.width = width
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
                dialogWindow.attributes = attributes
                setupContractAgreement()
            }
        }

    }

    private fun setupAgreement() {
        val titleTv = findViewById<TextView>(ViewIds.titleTv)
        val titleString = when (mType) {
            ComplianceType.CONTRACT -> R.string.open_contract_trade_function
            ComplianceType.MARGIN -> R.string.open_margin_trade_function
        }
        titleTv.textResource = (titleString )

        // This first pass reads the customer cached in the session. loadKycStatus runs it again
        // after the profile refresh.
        updateKycStatus()

        val linkTitle = when (mType) {
            ComplianceType.CONTRACT -> mActivity.getString(R.string.contract_agreement_link_title)
            ComplianceType.MARGIN -> mActivity.getString(R.string.str_bigone_margin_agreement)
        }
        // The text is the "agree" string, a space, then the link title. Both spans cover only
        // indexOf(linkTitle) to indexOf(linkTitle) + length, so only the title is coloured and
        // clickable.
        val agreeString = mActivity.getString(R.string.agree_and_known) + " " + linkTitle
        val ss = SpannableString(agreeString)
        ss.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(mActivity, R.attr.b1_blue)),
                agreeString.indexOf(linkTitle), agreeString.indexOf(linkTitle) + linkTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                // Cancelling the view's pending click stops the link tap from also toggling the
                // checkbox.
                view.cancelPendingInputEvents()
                val url = when (mType) {
                    ComplianceType.CONTRACT -> AppSettingsCache.contractProtocolUrl.localizeLanguage()
                    ComplianceType.MARGIN -> AppSettingsCache.leverageProtocolUrl.localizeLanguage()
                }

                ActivityNavigator.openWebUrl(mActivity, url)
            }

            // Because super is not called, the default link styling is skipped, so the colour
            // comes only from the ForegroundColorSpan.
            override fun updateDrawState(ds: TextPaint) {
                // no underline
            }
        }, agreeString.indexOf(linkTitle)
                , agreeString.indexOf(linkTitle) + linkTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<CheckBox>(ViewIds.agreementCb).text = ss
        // Without LinkMovementMethod, the ClickableSpan would never receive touches inside the
        // checkbox text.
        findViewById<CheckBox>(ViewIds.agreementCb).movementMethod = LinkMovementMethod.getInstance()
        findViewById<CheckBox>(ViewIds.agreementCb).setOnCheckedChangeListener { buttonView, isChecked -> onAgreementChecked(buttonView, isChecked) }

        findViewById<DittoTextView>(ViewIds.closeTv).setOnClickListener { view -> onCloseClicked(view) }
        // The open button reuses the title text set just above, so the title must be set first.
        findViewById<DittoTextView>(ViewIds.openTv).text = findViewById<TextView>(ViewIds.titleTv).text
        findViewById<DittoTextView>(ViewIds.openTv).setOnClickListener { view -> onSubmitClicked(view) }

        // Sets the initial state, which is disabled until the checkbox is ticked and the KYC
        // conditions pass.
        updateSubmitButton()
    }

    private fun onAgreementChecked(buttonView: CompoundButton, isChecked: Boolean) {
        updateSubmitButton()
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onSubmitClicked(view: View) {
        submitOpen()
    }

    /**
     * Disposes only the KYC load, so its callback does not touch the views after stop. The submit
     * subscription belongs to the activity and is not cancelled here.
     */
    override fun onStop() {
        disposable?.dispose()
        super.onStop()
    }

    /**
     * Holds only the loadKycStatus subscription. It stays null for CONTRACT.
     */
    private var disposable: io.reactivex.disposables.Disposable? = null

    private fun setupContractAgreement() {
        val linkTitle = mActivity.getString(R.string.contract_agreement_link_title)

        // With the single leading space, the link span runs from index 1 to the end of the string.
        val agreeString = " " + linkTitle
        val ss = SpannableString(agreeString)
        ss.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(mActivity, R.attr.b1_blue)),
                agreeString.indexOf(linkTitle), agreeString.indexOf(linkTitle) + linkTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                view.cancelPendingInputEvents()
                val url = AppSettingsCache.contractProtocolUrl.localizeLanguage()
                ActivityNavigator.openWebUrl(mActivity, url)
            }

            override fun updateDrawState(ds: TextPaint) {
                // no underline
            }
        }, agreeString.indexOf(linkTitle)
                , agreeString.indexOf(linkTitle) + linkTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<CheckBox>(ViewIds.contractAgreementCb).text = ss
        findViewById<CheckBox>(ViewIds.contractAgreementCb).movementMethod = LinkMovementMethod.getInstance()
        findViewById<CheckBox>(ViewIds.contractAgreementCb).setOnCheckedChangeListener { buttonView, isChecked -> onContractChecked(buttonView, isChecked) }

        findViewById<DittoTextView>(ViewIds.cancelTv).setOnClickListener { view -> onContractCloseClicked(view) }
        // The contract open button shares submitOpen with the margin flow. The API call is still
        // chosen by mType.
        findViewById<DittoTextView>(ViewIds.contractOpenTv).setOnClickListener { view -> onMarginSubmitClicked(view) }
    }

    private fun onContractChecked(buttonView: CompoundButton, isChecked: Boolean) {
        updateContractButton()
    }

    private fun onContractCloseClicked(view: View) {
        dismiss()
    }

    private fun onMarginSubmitClicked(view: View) {
        submitOpen()
    }

    /**
     * KYC counts as passed unless the state is PENDING, SUBMITTED or REJECTED. In that case the
     * row becomes a plain, non-clickable label, and a CN/CHN nation also reveals the not-supported
     * text. Otherwise the row becomes a blue pill that opens identity verification.
     */
    private fun updateKycStatus() {
        val isKycPass = isKycAllowed()
        val isMainlandNation  = isMainlandChina()
        if (isKycPass) {
            findViewById<TextView>(ViewIds.kycStatusTv).textResource = (R.string.account_identity_verified)
            findViewById<TextView>(ViewIds.kycStatusTv).textSize = 14f
            findViewById<TextView>(ViewIds.kycStatusTv).textColor = (Color.parseColor("#8C9FAD"))
            // A blank GradientDrawable replaces the pill background from the other branch, because
            // this method runs again after the refresh.
            findViewById<TextView>(ViewIds.kycStatusTv).background = GradientDrawable()
            findViewById<TextView>(ViewIds.kycStatusTv).setPadding(0, 0, 0, 0)
            findViewById<TextView>(ViewIds.kycStatusTv).setOnClickListener(null)
            // This text is only ever made visible here. Nothing in this method hides it again.
            if (isMainlandNation) {
                findViewById<TextView>(ViewIds.notSupportCNTv).textResource = (when (mType) {
                    ComplianceType.CONTRACT -> R.string.bigone_contract_not_supported_cn
                    ComplianceType.MARGIN -> R.string.bigone_margin_not_supported_cn
                })

                findViewById<TextView>(ViewIds.notSupportCNTv).visibility = View.VISIBLE
            }
        } else  {
            findViewById<TextView>(ViewIds.kycStatusTv).textResource = (R.string.account_identity_to_verify)
            findViewById<TextView>(ViewIds.kycStatusTv).textSize = 12f
            findViewById<TextView>(ViewIds.kycStatusTv).textColor = (Color.WHITE)
            findViewById<TextView>(ViewIds.kycStatusTv).background = GradientDrawable().apply {
                cornerRadius = AppUtils.dpToPx(mActivity, 2f).toFloat()
                setColor(AppUtils.resolveThemeColor(mActivity, R.attr.b1_blue))
            }
            findViewById<TextView>(ViewIds.kycStatusTv).setPadding(AppUtils.dpToPx(mActivity, 20f), AppUtils.dpToPx(mActivity, 6f), AppUtils.dpToPx(mActivity, 20f), AppUtils.dpToPx(mActivity, 6f))
            findViewById<TextView>(ViewIds.kycStatusTv).setOnClickListener { view -> onKycClicked(view) }
        }
    }

    /**
     * Opens identity verification and closes the dialog, so the user must reopen it after
     * verifying.
     */
    private fun onKycClicked(view: View) {
        ActivityNavigator.openIdentityVerification(mActivity)
        dismiss()
    }

    private fun loadKycStatus() {
        // The loaded profile is not read directly. onKycStatusLoaded re-reads the customer from
        // AccountSessionManager through isKycAllowed and isMainlandChina.
        disposable = AccountActions.fetchCustomer(true).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(io.reactivex.functions.Consumer<UserProfile> { profile -> onKycStatusLoaded(profile) }, io.reactivex.functions.Consumer<Throwable> { throwable ->
            if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
                ErrorToaster.showError(throwable, mActivity, null)
            }
        })
    }

    private fun onKycStatusLoaded(profile: UserProfile) {
        updateKycStatus()
        updateSubmitButton()

    }

    /**
     * 提交协议
     */
    private fun submitOpen() {
        // The loading dialog cannot be closed by an outside touch, but a cancel (such as back)
        // disposes the request through the listener set in doOnSubscribe.
        val loadingDialog = LoadingDialog(mActivity)
        loadingDialog.setCanceledOnTouchOutside(false)

        // This runs on the io thread. It first calls the agreement update, then blocks on the
        // first profile emission, so success and the ComplianceEvent come only after the refresh.
        // Create routes an exception thrown by either call to onOpenError.
        val apiObservable = Single.create(SingleOnSubscribe<Any> { observableEmitter ->
            when (mType) {
                ComplianceType.CONTRACT -> JaltanoApi.getInstance().updateContractAgreementStatus()
                ComplianceType.MARGIN -> JaltanoApi.getInstance().updateLeverageAgreementStatus()
            }

            AccountActions.fetchCustomer(true).blockingFirst()

            // Skips emitting if the loader was cancelled and the subscription disposed meanwhile.
            if (!observableEmitter.isDisposed) {
                observableEmitter.onSuccess("success")
            }

        }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener { dialogInterface ->
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                })

        // The subscription is owned by the activity, so dismissing or stopping the dialog does not
        // cancel an in-flight submit. doFinally always hides the loader.
        mActivity.addDisposable(apiObservable.doFinally ({ loadingDialog.dismiss() }).subscribe(io.reactivex.functions.Consumer<Any> { result -> onOpenSuccess(result) }, io.reactivex.functions.Consumer<Throwable> { throwable -> onOpenError(throwable) }))
    }

    private fun onOpenSuccess(result: Any) {
        // This is the same event show() posts when the agreement is already accepted.
        EventBus.getDefault().post(ComplianceEvent())
        dismiss()
    }

    /**
     * Token expiry is checked first and ends handling if handled. HTTP error codes 40360 and 40361
     * show their own long messages through showSuccessMessageRes. Any other error is passed to
     * ErrorToaster with an empty string. The dialog stays open on every error path.
     */
    private fun onOpenError(throwable: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(throwable)) {
            return
        }
        if (throwable is HttpStatusException) {
            when (throwable.errorCode) {
                40360 -> {
                    mActivity.showSuccessMessageRes(R.string.please_complete_basic_kyc, Toast.LENGTH_LONG)
                }
                40361 -> {
                    mActivity.showSuccessMessageRes(R.string.service_not_supported_cn, Toast.LENGTH_LONG)
                }
                else -> {
                    ErrorToaster.showError(throwable, mActivity, "")
                }
            }
        } else {
            ErrorToaster.showError(throwable, mActivity, "")
        }
    }

    private fun updateContractButton() {
        // The contract button depends only on the checkbox. No KYC or nation check applies here.
        findViewById<DittoTextView>(ViewIds.contractOpenTv).isEnabled = findViewById<CheckBox>(ViewIds.contractAgreementCb).isChecked
    }

    private fun updateSubmitButton() {
        // All three conditions must hold. For example, a ticked box with a REJECTED KYC state
        // still leaves the button disabled.
        findViewById<DittoTextView>(ViewIds.openTv).isEnabled = findViewById<CheckBox>(ViewIds.agreementCb).isChecked
                && isKycAllowed() && !isMainlandChina()
    }

    private fun isKycAllowed(): Boolean {
        val kycState = AccountSessionManager.getInstance().customer.kycState
        // Any state other than the three listed, including states not named here, counts as
        // allowed.
        return kycState != KycInfo.KycState.PENDING && kycState != KycInfo.KycState.SUBMITTED && kycState != KycInfo.KycState.REJECTED
    }
    private fun isMainlandChina(): Boolean {
        val kycNation = AccountSessionManager.getInstance().customer.kycNation
        // The comparison is exact and case-sensitive, so a null nation or any other code gives
        // false.
        return kycNation == "CN" || kycNation == "CHN"
    }
}
