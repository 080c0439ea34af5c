/*
 * A bottom-anchored dialog lists the account steps needed before OTC trading: OTC name, KYC,
 * mobile, fund password, OTP and email. Each row shows either the completed value or an action
 * button that opens the screen for that step. onCreate builds the sheet, wires the buttons and
 * draws the rows from the values cached in AccountSessionManager. While the dialog is shown it
 * observes the host activity's lifecycle, and each ON_RESUME reloads the profile and OTC login
 * status off the main thread. The reload stores them back into the session, redraws the rows, and
 * dismisses the dialog once isKycPassed() is true.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.account.session.store.AccountCredentials
import com.jaltano.activity.BaseActivity
import com.jaltano.model.KycInfo
import com.jaltano.model.UserProfile
import com.jaltano.otc.IOTCLoginStatus
import com.jaltano.ui.account.SecurityCenterActivity
import com.jaltano.ui.account.fetchUserSettings
import com.jaltano.ui.account.isKycPassed
import com.jaltano.ui.trade.OTCNameActivity
import com.jaltano.util.dpToPx
import com.jaltano.util.openIdentityVerification
import com.jaltano.util.resolveThemeColor
import one.big.R
import com.jaltano.util.dpToPxF

/**
 * act is both the Context the dialog is built on and the lifecycle owner it observes; the refresh
 * subscription is also handed to act.addDisposable.
 */
class OTCUserStatusDialog(val act: BaseActivity) : Dialog(act, R.style.PXNFormDialogTheme),
    LifecycleObserver {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with a null parent, so only the drawable below shapes the sheet. The first four
        // radii are the top-left and top-right corners (x, y pairs), so only the top is rounded by
        // 16dp and the bottom sits flush with the screen edge.
        val contentView = layoutInflater.inflate(R.layout.view_otc_info_tip, null, false).apply {
            background = GradientDrawable().apply {
                setColor(ColorStateList.valueOf(act.resolveThemeColor(R.attr.b1_background)))
                cornerRadii = floatArrayOf(
                    16.dpToPxF(), 16.dpToPxF(),
                    16.dpToPxF(), 16.dpToPxF(),
                    0f, 0f,
                    0f, 0f
                )
            }
        }
        setContentView(contentView)

        // Bottom gravity with MATCH_PARENT width makes the dialog span the screen like a sheet,
        // while WRAP_CONTENT height lets it grow with however many rows are visible.
        window?.apply {
            setGravity(Gravity.BOTTOM)
            attributes = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        // These lookups only work after setContentView. Each action button opens the place where
        // the missing step can be completed.
        findViewById<ImageView>(ViewIds.close).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(ViewIds.nameAction).setOnClickListener {
            org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(context, OTCNameActivity::class.java, arrayOf())
        }

        findViewById<TextView>(ViewIds.kycAction).setOnClickListener {
            act.openIdentityVerification()
        }
        // Unlike the other rows, the mobile action goes through act.fetchUserSettings() instead of
        // starting an activity directly.
        findViewById<TextView>(ViewIds.mobileAction).setOnClickListener {
            act.fetchUserSettings()
        }

        // Fund password, Google authenticator and email all lead to the same
        // SecurityCenterActivity.
        findViewById<TextView>(ViewIds.fundPwdAction).setOnClickListener {
            org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(context, SecurityCenterActivity::class.java, arrayOf())
        }

        findViewById<TextView>(ViewIds.googleAuthAction).setOnClickListener {
            org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(context, SecurityCenterActivity::class.java, arrayOf())
        }

        findViewById<TextView>(ViewIds.emailAction).setOnClickListener {
            org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(context, SecurityCenterActivity::class.java, arrayOf())
        }

        // The observer is attached only while the dialog is visible, so resume refreshes stop once
        // it is dismissed. A newly added observer is brought up to the lifecycle's current state,
        // so showing the dialog in a resumed activity triggers an immediate refresh.
        setOnShowListener { _ ->
            act.lifecycle.addObserver(this)
        }

        setOnDismissListener { _ ->
            act.lifecycle.removeObserver(this)
        }

        // The first draw uses only cached session values; fresh data arrives through
        // requestRefreshView.
        refreshViews()
    }

    /**
     * Runs on every resume of the host activity while registered, for example when the user comes
     * back from OTCNameActivity or SecurityCenterActivity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun requestRefreshView() {
        act.addDisposable(
            io.reactivex.Single.create(
                io.reactivex.SingleOnSubscribe<Pair<UserProfile, IOTCLoginStatus>> { subscriber ->
                    val userProfile = JaltanoApi.getInstance().getProfile()
                    // Both requests run one after the other on the io scheduler and reuse the
                    // current session token; if either throws, the error consumer below runs
                    // instead.
                    val loginStatus =
                        JaltanoConfig.getOtcApi().getLoginStatus(AccountSessionManager.getInstance().token)
                    // Skips delivery when the subscription was disposed while the calls were
                    // blocking.
                    if (!subscriber.isDisposed()) {
                        subscriber.onSuccess(Pair(userProfile, loginStatus))
                    }
                }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(io.reactivex.functions.Consumer<Pair<UserProfile, IOTCLoginStatus>> { result ->
                AccountSessionManager.getInstance().updateUser(
                    AccountCredentials(
                        result.first,
                        AccountSessionManager.getInstance().token,
                        result.second
                    )
                )
                // The session is updated before refreshViews because refreshViews reads only from
                // AccountSessionManager, not from result.
                JaltanoConfig.setOtcToken(result.second.token)
                refreshViews()
                // Dismissing here also triggers the dismiss listener, which removes the lifecycle
                // observer.
                if (isKycPassed()) {
                    this@OTCUserStatusDialog.dismiss()
                }
            }, io.reactivex.functions.Consumer<Throwable> { _ ->
                // On failure the rows keep the cached session values until the next resume.
            })
        )
    }

    /**
     * Every row has a "to do" state (input layout, left border and action button shown, value
     * layout gone) and a "done" state (the reverse). If the session has no login status or no
     * customer, that group of rows keeps whatever visibility it already had.
     */
    private fun refreshViews() {
        AccountSessionManager.getInstance().getOtcLoginStatus()?.let { loginStatus ->
            if (loginStatus.shouldInitName) {
                findViewById<RelativeLayout>(ViewIds.nameInputLayout).visibility = View.VISIBLE
                findViewById<View>(ViewIds.nameLeftBorder).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.nameLayout).visibility = View.GONE
                findViewById<TextView>(ViewIds.nameAction).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(ViewIds.nameInputLayout).visibility = View.GONE
                findViewById<View>(ViewIds.nameLeftBorder).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.nameLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.nameAction).visibility = View.GONE
                findViewById<TextView>(ViewIds.otcName).text = loginStatus.name
            }
        }

        AccountSessionManager.getInstance().getCustomer()?.let { userProfile ->
            when (userProfile.kycState) {
                // Pending, submitted and rejected all keep the KYC action available; every other
                // state counts as done.
                KycInfo.KycState.PENDING, KycInfo.KycState.SUBMITTED, KycInfo.KycState.REJECTED -> {
                    findViewById<RelativeLayout>(ViewIds.kycInputLayout).visibility = View.VISIBLE
                    findViewById<View>(ViewIds.kycLeftBorder).visibility = View.VISIBLE
                    findViewById<LinearLayout>(ViewIds.kycLayout).visibility = View.GONE
                    findViewById<TextView>(ViewIds.kycAction).visibility = View.VISIBLE
                }
                else -> {
                    findViewById<RelativeLayout>(ViewIds.kycInputLayout).visibility = View.GONE
                    findViewById<View>(ViewIds.kycLeftBorder).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.kycLayout).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.kycAction).visibility = View.GONE
                }
            }

            // Both null and whitespace-only numbers count as missing.
            if (userProfile.mobile.isNullOrBlank()) {
                findViewById<RelativeLayout>(ViewIds.mobileInputLayout).visibility = View.VISIBLE
                findViewById<View>(ViewIds.mobileLeftBorder).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.mobileLayout).visibility = View.GONE
                findViewById<TextView>(ViewIds.mobileAction).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(ViewIds.mobileInputLayout).visibility = View.GONE
                findViewById<View>(ViewIds.mobileLeftBorder).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.mobileLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.mobileAction).visibility = View.GONE
                findViewById<TextView>(ViewIds.mobile).text = userProfile.mobile
            }

            // The condition is inverted compared with the rows above: an enabled asset PIN is the
            // done state.
            if (userProfile.assetPinEnabled) {
                findViewById<RelativeLayout>(ViewIds.fundPwdInputLayout).visibility = View.GONE
                findViewById<View>(ViewIds.fundPwdLeftBorder).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.fundPwdLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.fundPwdAction).visibility = View.GONE
            } else {
                findViewById<RelativeLayout>(ViewIds.fundPwdInputLayout).visibility = View.VISIBLE
                findViewById<View>(ViewIds.fundPwdLeftBorder).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.fundPwdLayout).visibility = View.GONE
                findViewById<TextView>(ViewIds.fundPwdAction).visibility = View.VISIBLE
            }

            // The OTP and email rows have only a value layout and an action button, with no input
            // layout or border to toggle.
            if (userProfile.otpEnabled) {
                findViewById<LinearLayout>(ViewIds.googleAuthLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.googleAuthAction).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(ViewIds.googleAuthLayout).visibility = View.GONE
                findViewById<TextView>(ViewIds.googleAuthAction).visibility = View.VISIBLE
            }

            if (userProfile.email.isNullOrBlank()) {
                findViewById<LinearLayout>(ViewIds.emailLayout).visibility = View.GONE
                findViewById<TextView>(ViewIds.emailAction).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(ViewIds.emailLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.emailAction).visibility = View.GONE
            }
        }
    }
}
