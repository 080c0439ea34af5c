/*
 * Shows and changes how often the account's trade PIN must be entered (disabled, every two hours
 * or always), and links to PIN change and identity verification. The checkmarks are drawn first
 * from the customer cached in AccountSessionManager, and they are redrawn from a fresh
 * fetchCustomer result on every onResume. Choosing a different interval opens a PinDialog, and the
 * entered PIN is encrypted and sent with the new interval. Network work subscribes on the io
 * scheduler and delivers on the main thread behind a LoadingDialog whose cancel disposes the
 * request. The companion's forget-PIN flow first makes the user bind an email, then a mobile
 * number, and only then opens a web page.
 */
package com.jaltano.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.DomainHolder
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.UserProfile
import com.jaltano.ui.PinDialog
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.openIdentityVerification
import com.jaltano.util.openWebUrl
import com.jaltano.util.themedIcon
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class AssetPinInfoActivity : BaseActivity() {

    /**
     * Holds the latest fetchCustomer subscription so that reloadPinInfo can skip starting a second
     * fetch while this one is still undisposed.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, and activityCreateEndIns closes it at the end of
        // the method, so the whole setup is measured.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_pin_info)

        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { finish() }
        findViewById<ImageView>(ViewIds.backButton).setImageDrawable(themedIcon(this, R.drawable.ic_back_arrow_left_white))
        // Changing the PIN first requests a modify_pin verification code; the returned items are
        // passed as "two_factor" to AssetPinActivity together with is_update = true.
        findViewById<FrameLayout>(ViewIds.modifyPinLayout).setOnClickListener {
            val dialog = LoadingDialog(this)
            dialog.setCanceledOnTouchOutside(false)
            addDisposable(AccountActions.requestVerification(CreateSendVerificationCodeInput.VerificationCodeType.modify_pin)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe({ subscription ->
                        dialog.show()
                        // Touches outside the dialog are disabled, so only an explicit cancel ends
                        // the wait; it disposes the request, and doFinally dismisses the dialog on
                        // success, error or dispose alike.
                        dialog.setOnCancelListener {
                            if (!subscription.isDisposed) {
                                subscription.dispose()
                            }
                        }
                    })
                    .doFinally { dialog.dismiss() }
                    .subscribe({
                        // The emitted collection is copied into an ArrayList before it is put into
                        // the intent extras.
                        startActivityForResult<AssetPinActivity>(112, "two_factor" to ArrayList(it), "is_update" to true)
                    }, {
                        // Errors that TokenExpiryHandler reports as handled are not also shown as
                        // a toast.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this, "")
                        }
                    })
            )
        }
        findViewById<FrameLayout>(ViewIds.identityVerificationLayout).setOnClickListener {
            openIdentityVerification(this)
        }
        findViewById<FrameLayout>(ViewIds.pinDisabledLayout).setOnClickListener {
            // Tapping the option that is already in effect does nothing, so no PIN prompt or
            // request is made.
            if (currentPinInterval() != UserProfile.TradeVerifyPinInterval.DISABLED) {
                showSettingPinDialog(UserProfile.TradeVerifyPinInterval.DISABLED)
            }
        }
        findViewById<FrameLayout>(ViewIds.pinTwoHoursLayout).setOnClickListener {
            if (currentPinInterval() != UserProfile.TradeVerifyPinInterval.TWO_HOURS) {
                showSettingPinDialog(UserProfile.TradeVerifyPinInterval.TWO_HOURS)
            }
        }
        findViewById<FrameLayout>(ViewIds.pinAlwaysLayout).setOnClickListener {
            if (currentPinInterval() != UserProfile.TradeVerifyPinInterval.ALWAYS) {
                showSettingPinDialog(UserProfile.TradeVerifyPinInterval.ALWAYS)
            }
        }
        // The first render uses the cached customer without waiting for the network; onResume then
        // refetches.
        showPinInterval(currentPinInterval())
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // Runs every time the screen comes back to the front, for example after returning from
        // AssetPinActivity or identity verification.
        reloadPinInfo()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    companion object {
        /** Opens the asset PIN settings screen. */
        fun start(activity: BaseActivity) {
            activity.startActivity(Intent(activity, AssetPinInfoActivity::class.java))
        }

        /**
         * Blank email is checked first, so a customer with neither email nor mobile is asked to
         * bind email; only when both are present does it open the forget_pin page on
         * DomainHolder.currentHost.
         */
        fun showForgetPinDialog(activity: BaseActivity) {
            val customer = AccountSessionManager.getInstance().customer
            when {
                customer.email.isNullOrBlank() ->
                    DialogUtils.showTipsDialogWithCancel(activity, activity.getString(R.string.hint_str),
                            activity.getString(R.string.you_should_bind_email_first),
                            activity.getString(R.string.bind_right_now_str),
                            View.OnClickListener {
                                val dialog = LoadingDialog(activity)
                                dialog.setCanceledOnTouchOutside(false)
                                activity.addDisposable(
                                        AccountActions.requestVerification(CreateSendVerificationCodeInput.VerificationCodeType.bind_email)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .doOnSubscribe({ subscription ->
                                                    dialog.show()
                                                    dialog.setOnCancelListener {
                                                        if (!subscription.isDisposed) {
                                                            subscription.dispose()
                                                        }
                                                    }
                                                })
                                                .doFinally { dialog.dismiss() }
                                                .subscribe({
                                                    // After verification, the bind screen receives the
                                                    // code items and the EMAIL bind type.
                                                    activity.startActivity<BindEmailPhoneActivity>("two_factor" to ArrayList(it), "type" to BindEmailPhoneActivity.BindType.EMAIL)
                                                }, {
                                                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                                        ErrorToaster.showError(it, activity, "")
                                                    }
                                                }))
                            }, activity.getString(R.string.str_cancel), null)
                // Reached only when an email is present but the mobile number is blank.
                customer.mobile.isNullOrBlank() ->
                    DialogUtils.showTipsDialogWithCancel(activity, activity.getString(R.string.hint_str),
                            activity.getString(R.string.you_should_bind_mobile_first),
                            activity.getString(R.string.bind_right_now_str),
                            View.OnClickListener {
                                val dialog = LoadingDialog(activity)
                                dialog.setCanceledOnTouchOutside(false)
                                activity.addDisposable(
                                        AccountActions.requestVerification(CreateSendVerificationCodeInput.VerificationCodeType.bind_mobile)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .doOnSubscribe({ subscription ->
                                                    dialog.show()
                                                    dialog.setOnCancelListener {
                                                        if (!subscription.isDisposed) {
                                                            subscription.dispose()
                                                        }
                                                    }
                                                })
                                                .doFinally { dialog.dismiss() }
                                                .subscribe({
                                                    // Same flow as the email branch, but with
                                                    // bind_mobile verification and the MOBILE bind type.
                                                    activity.startActivity<BindEmailPhoneActivity>("two_factor" to ArrayList(it), "type" to BindEmailPhoneActivity.BindType.MOBILE)
                                                }, {
                                                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                                        ErrorToaster.showError(it, activity, "")
                                                    }
                                                }))
                            }, activity.getString(R.string.str_cancel), null)
                else -> activity.openWebUrl("https://${DomainHolder.currentHost}/me/forget_pin")
            }
        }
    }

    private fun showSettingPinDialog(interval: UserProfile.TradeVerifyPinInterval) {
        // Nothing is sent until the user submits a PIN; the dialog's second callback argument is
        // ignored.
        val dialog = PinDialog(this, PinDialog.PinMode.SETTING_PIN) { pin, _ ->
            val dialog = LoadingDialog(this)
            dialog.setCanceledOnTouchOutside(false)
            // The blocking API call runs inside create on the io thread; if it throws, Rx sends
            // the exception to the error handler, and otherwise one placeholder value is emitted,
            // which firstOrError turns into a single success.
            val subscriber = Observable.create<Any> {
                JaltanoApi.getInstance().updateTradeVerifyPinInterval(interval, AccountActions.encryptData(pin))
                // If the user cancelled the loading dialog during the call, no value is emitted.
                if (!it.isDisposed) {
                    it.onNext("success")
                }
            }.firstOrError().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe({ subscription ->
                        dialog.show()
                        dialog.setOnCancelListener {
                            if (!subscription.isDisposed) {
                                subscription.dispose()
                            }
                        }
                    })
                    .doFinally { dialog.dismiss() }
            addDisposable(subscriber.subscribe({ //success
                // The checkmark moves to the chosen interval at once, then reloadPinInfo refreshes
                // the state from the server.
                showPinInterval(interval)
                reloadPinInfo()
            }, {
                // Two specific server error codes each show their own message through
                // showErrorMessageRes; every other HttpStatusException and any non-HTTP error go
                // to ErrorToaster.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    if (it is HttpStatusException) {
                        when (it.errorCode) {
                            40104 -> {
                                showErrorMessageRes(R.string.account_asset_pin_incorrect, 1)
                            }
                            40355 -> {
                                showErrorMessageRes(R.string.asset_pin_has_freezing_with_2_hours, 1)
                            }
                            else -> {
                                ErrorToaster.showError(it, this, null)
                            }
                        }
                    } else {
                        ErrorToaster.showError(it, this, null)
                    }
                }
            }))
        }
        // Only the PIN prompt appears here; the loading dialog and request start from its
        // callback.
        dialog.show()
    }

    private fun reloadPinInfo() {
        val disposable = this.disposable
        // Returns early while the previous fetch subscription is still undisposed, so resuming
        // several times does not stack requests.
        if (disposable != null && !disposable.isDisposed) {
            return
        }

        addDisposable(AccountActions.fetchCustomer(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only the checkmarks are redrawn from the fetched customer.
                    showPinInterval(it.tradeVerifyPinInterval)
                }).apply {
                    // apply stores the Disposable returned by subscribe in the field and still
                    // hands it to addDisposable, so the guard above can see it.
                    this@AssetPinInfoActivity.disposable = this
                })
    }

    /**
     * Hides all three checkmarks first, then shows the one that matches; any other interval value
     * leaves all three hidden.
     */
    private fun showPinInterval(interval: UserProfile.TradeVerifyPinInterval) {
        findViewById<ImageView>(ViewIds.pinDisabledCheck).visibility = View.GONE
        findViewById<ImageView>(ViewIds.pinTwoHoursCheck).visibility = View.GONE
        findViewById<ImageView>(ViewIds.pinAlwaysCheck).visibility = View.GONE
        when (interval) {
            UserProfile.TradeVerifyPinInterval.DISABLED -> {
                findViewById<ImageView>(ViewIds.pinDisabledCheck).visibility = View.VISIBLE
            }
            UserProfile.TradeVerifyPinInterval.ALWAYS -> {
                findViewById<ImageView>(ViewIds.pinAlwaysCheck).visibility = View.VISIBLE
            }
            UserProfile.TradeVerifyPinInterval.TWO_HOURS -> {
                findViewById<ImageView>(ViewIds.pinTwoHoursCheck).visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

    private fun currentPinInterval(): UserProfile.TradeVerifyPinInterval {
        // Reads from the session's cached customer with no network call, so it reflects whatever
        // that cache holds at the moment.
        return AccountSessionManager.getInstance().customer.tradeVerifyPinInterval
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The restart, start and stop overrides only report lifecycle events to the monitoring
        // agent around the superclass call.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()

        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()

        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
