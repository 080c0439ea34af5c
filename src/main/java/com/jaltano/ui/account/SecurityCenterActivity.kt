/*
 * Runs an account security screen. It shows a user profile as a four-segment security meter and a
 * set of status rows, and it starts the flows that bind an email, bind OTP, change the login
 * password, set or view the asset pin, and turn fingerprint login on or off. onCreate first
 * renders the profile cached in AccountSessionManager, and every onResume fetches a fresh one
 * through refreshProfile, so results from the launched screens show up when the user comes back.
 * The network flows share one LoadingDialog: each reloads the profile, re-renders it with
 * bindCustomer and stops if the item is already set; otherwise it fetches verification channels
 * and opens the next screen. The fingerprint flag lives in AccountSessionManager, and the gesture
 * password lives in Hawk under "gesture_pwd_key", where a blank value means off.
 */
package com.jaltano.ui.account

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.orhanobut.hawk.Hawk
import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.VerificationResult as LoginResult
import com.jaltano.model.UserProfile
import com.jaltano.ui.BeforeAssetPinDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.FingerprintHelper
import com.jaltano.util.dpToPx
import com.jaltano.util.ioToMain
import com.jaltano.util.ioToMainSingle
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.setRightDrawable
import com.jaltano.account.view.FingerprintDialog

import io.reactivex.Observable
import io.reactivex.Single

import kotlinx.android.synthetic.main.activity_security_center.*

import one.big.R

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource

import com.jaltano.activity.BaseActivity

/**
 * 安全中心
 */
class SecurityCenterActivity : BaseActivity() {
    /**
     * Maps a securityLevel of 2 to 5 to its label string and color. bindCustomer falls back to the
     * low label and red for any other level. The property is lateinit, so it must be assigned
     * before the first bindCustomer call or reading it throws.
     */
    private lateinit var securityLevelData: Map<Int, Pair<Int, Int>>

    /**
     * One loading dialog serves every request chain. Cancelling it disposes whichever subscription
     * last installed its cancel listener.
     */
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var assetPinDialog: BeforeAssetPinDialog
    private lateinit var mKeyguardManager: KeyguardManager
    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and is closed by activityCreateEndIns as the last
        // step of onCreate. onStart, onRestart and onResume bracket their super calls the same
        // way, while onStop only reports before super.
        NBSTraceEngine.startTracing(SecurityCenterActivity::class.java.getName())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_center)
        // Built before bindCustomer runs at the end of onCreate, which reads it. The colors are
        // resolved once, against this activity's theme.
        securityLevelData = mapOf(
                2 to (R.string.account_security_low to AppUtils.resolveThemeColor(this, R.attr.b1_red)),
                3 to (R.string.account_security_medium to ContextCompat.getColor(this, R.color.orange_ff991f)),
                4 to (R.string.account_security_high to ContextCompat.getColor(this, R.color.blue_88adf7)),
                5 to (R.string.account_security_strong to AppUtils.resolveThemeColor(this, R.attr.b1_green))
        )
        loadingDialog = LoadingDialog(this@SecurityCenterActivity)
        loadingDialog.setCanceledOnTouchOutside(false)
        assetPinDialog = BeforeAssetPinDialog(this@SecurityCenterActivity)
        // The first action re-fetches the profile and re-renders it. The second starts OTP
        // binding, so a user with neither a phone nor OTP can bind OTP from this dialog.
        assetPinDialog.firstAction = {
            fetchUserInfo(this@SecurityCenterActivity, { bindCustomer(it) })
        }
        assetPinDialog.secondAction = { openOtpFlow() }

        mKeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        close.setOnClickListener { finish() }

        // Places a transparent 3dp by 1dp divider between the meter segments, which leaves a 3dp
        // gap between neighbours.
        progressLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        progressLayout.dividerDrawable = ShapeDrawable(RectShape()).apply {
            paint.color = Color.TRANSPARENT
            intrinsicWidth = dpToPx(3)
            intrinsicHeight = dpToPx(1)
        }
        // Uses the callback overload of fetchUserInfo with a lambda that re-renders the profile it
        // receives. bindCustomer makes this row non-clickable once a mobile number is present.
        email.setOnClickListener { fetchUserInfo(this@SecurityCenterActivity, { bindCustomer(it) }) }
        // Opens openBindFlow, the email binding flow. bindCustomer makes this row non-clickable
        // once an email is set.
        password.setOnClickListener { openBindFlow() }
        otp.setOnClickListener { openOtpFlow() }
        // The assetPin row opens the login password change flow; the asset pin itself is reached
        // through layoutModifyAsset.
        assetPin.setOnClickListener { openPasswordFlow() }
        layoutModifyAsset.setOnClickListener {
            val customer = AccountSessionManager.getInstance().customer
            // Without a phone number and without OTP the asset pin cannot be verified yet
            if (customer.mobile.isNullOrBlank() && customer.otpEnabled != true) {
                assetPinDialog.show()
            } else {
                // Otherwise it reloads the profile and either shows the existing pin or starts
                // setting one, as decided in requestAssetPinFlow.
                requestAssetPinFlow()
            }
        }

        // The fingerprint section is shown only when the device has fingerprint hardware and a
        // user is logged in. This is decided once per onCreate.
        containerFingerprint.visibility =
                if (FingerprintHelper.isHardwareAvailable(this@SecurityCenterActivity)
                        && AccountSessionManager.getInstance().isLoggedIn) View.VISIBLE else View.GONE
        // The switch mirrors the stored flag and changes afterwards only on a successful
        // fingerprint scan, so cancelling either dialog leaves it as it was.
        switchFingerprint.isChecked = AccountSessionManager.getInstance().isFingerprintLoginEnabled
        layoutOpenFingerprint.setOnClickListener {
            // A checked switch means fingerprint login is on, so a tap takes the turn-off path.
            // That path first asks for confirmation when a gesture password is set.
            if (switchFingerprint.isChecked) {
                //关闭指纹
                toggleGesturePassword()
            } else {
                enableFingerprintLogin()
            }
        }
        layoutOpenGesture.setOnClickListener {
            startActivity<GesturesPasswordActivity>()
        }

        // Renders the cached session profile right away, so the screen is filled before the
        // refresh that onResume starts. It must come after the securityLevelData assignment.
        val customer = AccountSessionManager.getInstance().customer
        bindCustomer(customer)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * 打开绑定流程
     */
    private fun openBindFlow() {
        // Binds an email in two stages: reload the profile, then, only if no email is set, fetch
        // the bind_email verification channels and open BindEmailPhoneActivity with them and type
        // EMAIL. The loading dialog stays up across both stages, and the inner chain's doFinally
        // dismisses it.
        addDisposable(
                fetchUserInfo(false)
                        .ioToMain()
                        .doOnSubscribe { disposable ->
                            loadingDialog.show()
                            // While the profile loads, cancelling the dialog disposes this outer
                            // request. The inner stage later replaces this listener with its own,
                            // so a cancel then disposes the inner request instead.
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed) disposable.dispose()
                            }
                        }
                        .subscribe({ customer ->
                            bindCustomer(customer)
                            // An email is already bound. The fresh profile has been rendered, so
                            // the dialog is closed and nothing else starts.
                            if (!customer.email.isNullOrBlank()) {
                                loadingDialog.dismiss()
                                return@subscribe
                            }
                            addDisposable(
                                    fetchRecords(CreateSendVerificationCodeInput.VerificationCodeType.bind_email)
                                            .ioToMain()
                                            .doOnSubscribe { disposable ->
                                                loadingDialog.setOnCancelListener {
                                                    if (!disposable.isDisposed) disposable.dispose()
                                                }
                                            }
                                            .doFinally { loadingDialog.dismiss() }
                                            .subscribe({
                                                // The channel list is copied into an ArrayList so it
                                                // can be passed as an intent extra under
                                                // "two_factor".
                                                startActivity<BindEmailPhoneActivity>("two_factor" to ArrayList(it), "type" to BindEmailPhoneActivity.BindType.EMAIL)
                                            }, { e ->
                                                if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(e, this@SecurityCenterActivity, "")
                                            })
                            )
                        }, { e ->
                            loadingDialog.dismiss()
                            // Errors that handleTokenExpiry reports as handled, by returning true,
                            // get no toast; ErrorToaster shows all others. The same rule applies
                            // to every flow here.
                            if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(e, this@SecurityCenterActivity, "")
                        })
        )
    }

    /**
     * 打开otp验证流程
     */
    private fun openOtpFlow() {
        // Binds OTP: reload the profile and stop if OTP is already enabled. Otherwise fetch the
        // set_otp verification channels and the account secret together, then open BindGAActivity
        // with both.
        addDisposable(
                fetchUserInfo(false)
                        .ioToMain()
                        .doOnSubscribe { disposable ->
                            loadingDialog.show()
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed) disposable.dispose()
                            }
                        }
                        .subscribe({ customer ->
                            bindCustomer(customer)
                            if (customer.otpEnabled == true) {
                                loadingDialog.dismiss()
                                return@subscribe
                            }
                            // combineLatest emits the pair only after each source has emitted at
                            // least once. An error from either source goes to the error callback
                            // below.
                            addDisposable(
                                    Observable.combineLatest(
                                            fetchRecords(CreateSendVerificationCodeInput.VerificationCodeType.set_otp),
                                            fetchAccountSecret()) { t1, t2 -> t1 to t2 }
                                            .ioToMain()
                                            .doOnSubscribe { disposable ->
                                                loadingDialog.setOnCancelListener {
                                                    if (!disposable.isDisposed) disposable.dispose()
                                                }
                                            }
                                            .subscribe({
                                                // This chain dismisses the dialog in both callbacks
                                                // rather than in doFinally. After a cancel the
                                                // dialog is already closing, and disposal calls
                                                // neither callback.
                                                loadingDialog.dismiss()
                                                startActivity<BindGAActivity>("two_factor" to ArrayList(it.first), "secret" to it.second.secret)
                                            }, { e ->
                                                loadingDialog.dismiss()
                                                if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(e, this@SecurityCenterActivity, "")
                                            })
                            )
                        }, { e ->
                            loadingDialog.dismiss()
                            if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(e, this@SecurityCenterActivity, "")
                        })
        )
    }

    /**
     * 打开修改登录密码流程
     */
    private fun openPasswordFlow() {
        // Changes the login password: fetch the modify_password verification channels and open
        // LoginPasswordActivity with them under "loginPassword". Unlike the other flows, it does
        // not reload the profile first.
        addDisposable(Single.create<List<LoginResult.VerificationChannel>> { emitter ->
            //获取验证通道
            val channels = JaltanoApi.getInstance().getVerification(CreateSendVerificationCodeInput.VerificationCodeType.modify_password, null, null)
            // Skips emitting when a dialog cancel has already disposed the subscription.
            if (!emitter.isDisposed) emitter.onSuccess(channels)
        }.ioToMainSingle()
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) disposable.dispose()
                    }
                }
                .doFinally {
                    // doFinally closes the dialog after success, error or disposal alike.
                    loadingDialog.dismiss()
                }
                .subscribe({
                    startActivity<LoginPasswordActivity>("loginPassword" to ArrayList(it))
                }, { e ->
                    if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(e, this@SecurityCenterActivity, "")
                })
        )
    }

    /**
     * 请求交易密码流程
     */
    private fun requestAssetPinFlow() {
        // Handles the asset pin: reload the profile, then open AssetPinInfoActivity if a pin is
        // set. Otherwise fetch the set_pin verification channels and open AssetPinActivity for a
        // result.
        addDisposable(
                fetchUserInfo(false)
                        .ioToMain()
                        .doOnSubscribe { disposable ->
                            loadingDialog.show()
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed) disposable.dispose()
                            }
                        }
                        .subscribe({ customer ->
                            bindCustomer(customer)
                            if (customer.assetPinEnabled == true) {
                                loadingDialog.dismiss()
                                startActivity<AssetPinInfoActivity>()
                            } else {
                                addDisposable(
                                        fetchRecords(CreateSendVerificationCodeInput.VerificationCodeType.set_pin)
                                                .ioToMain()
                                                .doOnSubscribe { disposable ->
                                                    loadingDialog.setOnCancelListener {
                                                        if (!disposable.isDisposed) disposable.dispose()
                                                    }
                                                }
                                                .doFinally { loadingDialog.dismiss() }
                                                .subscribe({
                                                    // onActivityResult matches request code 112 and
                                                    // shows a success message when AssetPinActivity
                                                    // returns RESULT_OK.
                                                    startActivityForResult<AssetPinActivity>(112, "two_factor" to ArrayList(it))
                                                }, { e ->
                                                    if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(e, this@SecurityCenterActivity, "")
                                                })
                                )
                            }
                        }, { e ->
                            loadingDialog.dismiss()
                            if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(e, this@SecurityCenterActivity, "")
                        })
        )
    }

    /**
     * Renders a profile into the views and resets which rows take clicks. It runs on create, after
     * every profile fetch and sometimes several times within one flow, so it recomputes the views
     * from the given profile each time.
     */
    private fun bindCustomer(customer: UserProfile) {
        statusText.run {
            // An unknown level falls back to the low label and red, the same pair stored under key
            // 2.
            setText(securityLevelData.getOrElse(customer.securityLevel) { R.string.account_security_low to AppUtils.resolveThemeColor(this@SecurityCenterActivity, R.attr.b1_red) }.first)
            val color = securityLevelData.getOrElse(customer.securityLevel) { R.string.account_security_low to AppUtils.resolveThemeColor(this@SecurityCenterActivity, R.attr.b1_red) }.second
            background = GradientDrawable().apply {
                cornerRadius = dpToPxFloat(3)
                // The background is the level color at alpha 0x33 (51 of 255), with the text in
                // the full color on top.
                setColor(ColorStateList.valueOf(ColorUtils.setAlphaComponent(color, 0x33)))
            }
            textColor = color
        }

        run { // Security level indicator
            val indicator = progressLayout
            val color = securityLevelData.getOrElse(customer.securityLevel) {
                R.string.account_security_low to AppUtils.resolveThemeColor(this@SecurityCenterActivity, R.attr.b1_red)
            }.second
            // Shifts levels 2 to 5 down to 0 to 3, the index of the last filled segment. For
            // example, level 4 gives 2, so segments 0, 1 and 2 take the level color and segment 3
            // the disabled color. Level 1 or lower fills no segment. Level 6 or higher fills all
            // four but, being absent from the map, uses the low label and red.
            val level = customer.securityLevel - 2
            // Assumes progressLayout has at least four children, because getChildAt returns null
            // past the child count.
            for (i in 0..3) {
                val drawable = GradientDrawable().apply {
                    if (level >= i) {
                        setColor(ColorStateList.valueOf(color))
                    } else {
                        setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(this@SecurityCenterActivity, R.attr.b1_disabled_button)))
                    }
                }
                // cornerRadii takes x and y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners in that order, so the first segment rounds its left
                // corners by 4dp.
                if (i == 0) drawable.cornerRadii = floatArrayOf(
                        dpToPx(4).toFloat(),
                        dpToPx(4).toFloat(),
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        dpToPx(4).toFloat(),
                        dpToPx(4).toFloat())
                // The last segment rounds its right corners, which gives the meter rounded ends;
                // the middle segments stay square.
                if (i == 3) drawable.cornerRadii = floatArrayOf(
                        0.0f,
                        0.0f,
                        dpToPx(4).toFloat(),
                        dpToPx(4).toFloat(),
                        dpToPx(4).toFloat(),
                        dpToPx(4).toFloat(),
                        0.0f,
                        0.0f)
                indicator.getChildAt(i).background = drawable
            }
        }

        // Both rows open the same ChangePhoneOrEmailActivity. The listeners are set again on every
        // render.
        changePhoneNum.setOnClickListener {
            startActivity<ChangePhoneOrEmailActivity>()
        }
        changeEmailAddress.setOnClickListener {
            startActivity<ChangePhoneOrEmailActivity>()
        }
        // With a mobile number, the email row stops taking clicks and the phone row shows the
        // number; without one, the phone row shows the not-set text.
        if (!customer.mobile.isNullOrBlank()) {
            email.isClickable = false
            changePhoneNum.text = customer.mobile
        } else {
            email.isClickable = true
            changePhoneNum.textResource = R.string.account_not_set
        }

        // Email follows the same rule: once set, the row that starts openBindFlow is disabled and
        // the address is shown.
        if (!customer.email.isNullOrBlank()) {
            password.isClickable = false
            changeEmailAddress.text = customer.email
        } else {
            password.isClickable = true
            changeEmailAddress.textResource = R.string.account_not_set
        }

        // When OTP is enabled, the status shows the bound label in green with no right drawable
        // and an 8dp end margin, and the row that starts openOtpFlow is disabled.
        if (customer.otpEnabled == true) {
            gaStatus.textResource = R.string.account_have_bind
            gaStatus.textColor = AppUtils.resolveThemeColor(this@SecurityCenterActivity, R.attr.b1_green)
            gaStatus.setRightDrawable(null)
            (gaStatus.layoutParams as LinearLayout.LayoutParams).marginEnd = dpToPx(8)
            otp.isClickable = false
        } else {
            gaStatus.textResource = R.string.account_not_set
            gaStatus.textColor = AppUtils.resolveThemeColor(this@SecurityCenterActivity, R.attr.b1_text_light_dark_gray)
            otp.isClickable = true
        }

        // The asset pin row only changes its label. It stays clickable, and the layoutModifyAsset
        // handler decides what opens.
        if (customer.assetPinEnabled == true) {
            assetPinStatus.textResource = R.string.account_edit
        } else {
            assetPinStatus.textResource = R.string.account_not_set
        }
    }


    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(SecurityCenterActivity::class.java.getName())
        super.onResume()
        // Re-fetching on every resume makes changes made in the launched screens appear on return.
        refreshProfile()
        // Read from Hawk on every resume. A missing or blank value shows the closed label.
        gesturePwdText.text =
                if (Hawk.get<String>("gesture_pwd_key", "").isNullOrBlank()) {
                    getString(R.string.str_close)
                } else {
                    getString(R.string.account_gesture_password_open)
                }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    private fun refreshProfile() {
        // A silent refresh: it shows no loading dialog and sends errors only to handleTokenExpiry,
        // so a failure leaves the previously rendered profile on screen.
        addDisposable(fetchUserInfo(true)
                .ioToMain()
                .subscribe({ customer ->
                    bindCustomer(customer)
                }, { e -> TokenExpiryHandler.handleTokenExpiry(e) })
        )
    }

    /**
     * Enable fingerprint login.
     */
    private fun enableFingerprintLogin() {
        // Needs both a secure lock screen and enrolled fingerprints. If either is missing, the
        // no-fingerprints message is shown.
        if (mKeyguardManager.isKeyguardSecure &&
                FingerprintHelper.hasEnrolledFingerprints(this@SecurityCenterActivity)) {
            FingerprintDialog.FingerprintDialogBuilder(this@SecurityCenterActivity)
                    .setTitle(getString(R.string.enable_fingerprint_login))
                    .setNegativeButton(getString(R.string.str_cancel), { dialogInterface, i -> })
                    .show(object : FingerprintDialog.FingerprintCallback {
                        override fun onSucceeded(result: FingerprintManager.AuthenticationResult) {
                            // Only a successful scan turns the flag and the switch on. onError
                            // only shows its message as a toast, and only when there is one.
                            AccountSessionManager.getInstance().isFingerprintLoginEnabled = true
                            switchFingerprint.isChecked = true
                            Toast.makeText(this@SecurityCenterActivity, R.string.fingerprint_login_enabled, Toast.LENGTH_LONG).show()
                        }

                        override fun onError(errorMessage: String?) {
                            if (errorMessage != null) {
                                Toast.makeText(this@SecurityCenterActivity, errorMessage, Toast.LENGTH_LONG).show()
                            }
                        }
                    })
        } else {
            Toast.makeText(this@SecurityCenterActivity, R.string.no_fingerprints_enrolled_message, Toast.LENGTH_LONG).show()
        }
    }

    private fun toggleGesturePassword() {
        // Turning fingerprint login off also clears a set gesture password, so the user confirms
        // first. With no gesture password set, the flow goes straight to the scan.
        if (!Hawk.get<String>("gesture_pwd_key", "").isNullOrBlank()) {
            CommonDialog.Builder(this).apply {
                setCustomViewRes(R.layout.view_turn_off_fingerprint_dialog)
                setCancelButtonRes(R.string.str_no, null)
                setConfirmButtonRes(R.string.str_yes) { disableFingerprintLogin() }
            }.build().show()
        } else {
            disableFingerprintLogin()
        }
    }

    private fun disableFingerprintLogin() {
        // Turning fingerprint login off also requires a successful scan. Cancelling leaves the
        // flag and the switch on.
        FingerprintDialog.FingerprintDialogBuilder(this@SecurityCenterActivity)
                .setTitle(getString(R.string.disable_fingerprint_login))
                .setNegativeButton(getString(R.string.str_cancel), { dialogInterface, i -> })
                .show(object : FingerprintDialog.FingerprintCallback {
                    override fun onSucceeded(result: FingerprintManager.AuthenticationResult) {
                        AccountSessionManager.getInstance().isFingerprintLoginEnabled = false
                        switchFingerprint.isChecked = false
                        Toast.makeText(this@SecurityCenterActivity, R.string.fingerprint_login_disabled, Toast.LENGTH_LONG).show()
                        // Also clears the gesture password by storing an empty string, which
                        // onResume and toggleGesturePassword read as off, and updates the label at
                        // once.
                        if (!Hawk.get<String>("gesture_pwd_key", "").isNullOrBlank()) {
                            Hawk.put("gesture_pwd_key", "")
                            gesturePwdText.text = getString(R.string.str_close)
                        }
                    }


                    override fun onError(errorMessage: String?) {
                        if (errorMessage != null) {
                            Toast.makeText(this@SecurityCenterActivity, errorMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 112 is the request code that requestAssetPinFlow passes when it starts AssetPinActivity.
        if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            showShortSuccessMessageRes(R.string.account_asset_pin_success)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(SecurityCenterActivity::class.java.getName())
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(SecurityCenterActivity::class.java.getName())
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(SecurityCenterActivity::class.java.getName())
        super.onStop()
    }
}
