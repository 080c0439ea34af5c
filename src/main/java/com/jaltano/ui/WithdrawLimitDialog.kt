/*
 * Shows a bottom sheet of withdrawal limits, with the basic and advanced verification quotas, the
 * VIP bonus and the user's current total, plus buttons that open identity verification. The show
 * and dismiss listeners register the dialog as an observer of the activity lifecycle only while it
 * is on screen. requestRefreshView loads the rules, tier, equity and profile on an IO thread,
 * stores the profile in the session and redraws on the main thread. updateLimitViews takes its KYC
 * state from the session user, not from its arguments.
 */
package com.jaltano.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.jaltano.model.EquityValue
import com.jaltano.model.KycInfo
import com.jaltano.model.LevelResponse
import com.jaltano.model.UserProfile
import com.jaltano.model.WithdrawQuotaRule
import com.jaltano.util.ActivityNavigator
import java.math.BigDecimal
import one.big.R

/**
 * Shows in the given activity. onCreate draws the quota rules, VIP tier and VIP equity given here;
 * each resume of the activity while the dialog shows fetches and draws them again.
 */
class WithdrawLimitDialog(
    private val activity: BaseActivity,
    private val quotaRules: List<WithdrawQuotaRule>,
    private val vipInfo: LevelResponse.LevelTier,
    private val vipEquity: EquityValue
) : Dialog(activity, R.style.PXNFormDialogTheme), LifecycleObserver {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_limit_withdraw_tip)
        val win = window
        // The window can be null. When it exists, it is pinned to the bottom at full width and
        // content height, and the attributes are assigned back so the changes take effect.
        if (win != null) {
            win.setGravity(Gravity.BOTTOM)
            val lp =
                win.attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            win.attributes = lp
        }
        findViewById<ImageView>(ViewIds.closeIcon).setOnClickListener { dismiss() }
        // Both buttons open the same screen; updateLimitViews decides which of them are visible
        // from the KYC state.
        findViewById<TextView>(ViewIds.basicVerifyBtn).setOnClickListener { ActivityNavigator.openIdentityVerification(activity) }
        findViewById<TextView>(ViewIds.advancedVerifyBtn).setOnClickListener { ActivityNavigator.openIdentityVerification(activity) }
        setOnShowListener(DialogInterface.OnShowListener {
            // When an observer is added to an already resumed activity, the lifecycle replays
            // ON_RESUME to it, so showing the dialog starts a refresh at once.
            activity.getLifecycle().addObserver(this@WithdrawLimitDialog)
        })
        setOnDismissListener(DialogInterface.OnDismissListener {
            // Removing the observer stops later resumes from refreshing a dialog that is no longer
            // shown.
            activity.getLifecycle().removeObserver(this@WithdrawLimitDialog)
        })
        updateLimitViews(quotaRules, vipInfo, vipEquity)
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    fun requestRefreshView() {
        // Four blocking calls run in order and are packed into one array as rules, tier, equity
        // and profile; the success handler casts by those indices. The activity holds the
        // Disposable, and errors reach an empty consumer, which leaves the current views
        // unchanged.
        activity.addDisposable(io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<Array<Any>> { emitter ->
            val quotaRules: List<WithdrawQuotaRule> = JaltanoApi.getInstance()
                .getWithdrawQuotaRules(
                    WithdrawQuotaRule.QuotaGroup.KYC
                )
            val vipInfo = JaltanoApi.getInstance().getVipLevel().getLevel().level
            // If the counter_withdrawal_quota entry is missing, !! throws inside create, and
            // Single.create routes that to the error consumer.
            val vipEquity: EquityValue = JaltanoApi.getInstance()
                .getVipEquities().getEquities().get("counter_withdrawal_quota")!!
            val user: UserProfile = JaltanoApi.getInstance().getProfile()
            // Skips emitting when the subscription was already disposed by the activity.
            if (!emitter.isDisposed()) {
                emitter.onSuccess(arrayOf<Any>(quotaRules, vipInfo, vipEquity, user))
            }
        }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(io.reactivex.functions.Consumer<Array<Any>> { objects ->
                AccountSessionManager.getInstance().updateUser(
                    AccountCredentials(
                        objects[3] as UserProfile,
                        JaltanoConfig.getToken()
                    )
                )
                // This runs after the session update because updateLimitViews reads the KYC state
                // from the session user.
                updateLimitViews(
                    objects[0] as List<WithdrawQuotaRule>,
                    objects[1] as LevelResponse.LevelTier, objects[2] as EquityValue
                )
            }, io.reactivex.functions.Consumer<Throwable> { })
        )
    }

    @SuppressLint("SetTextI18n")
    private fun updateLimitViews(
        quotaRules: List<WithdrawQuotaRule>,
        vipInfo: LevelResponse.LevelTier, vipEquity: EquityValue
    ) {
        // Both ADVANCED_VERIFIED and BASIC_VERIFIED rules must be in the list; find takes the
        // first match.
        val advancedRule = quotaRules.find { it.key == "ADVANCED_VERIFIED" }!!
        findViewById<TextView>(ViewIds.advancedLimitTop).text =
            activity.getString(R.string.limit_withdraw_base_top, advancedRule.quota, advancedRule.unit)

        findViewById<TextView>(ViewIds.advancedLimit).text =
            "  " + advancedRule.quota + " " + advancedRule.unit
        val basicRule = quotaRules.find { it.key == "BASIC_VERIFIED" }!!
        findViewById<TextView>(ViewIds.basicLimit).text =
            "  " + basicRule.quota + " " + basicRule.unit

        // Each branch of the when below assigns this, so it is set whenever a session user exists.
        var userLimit: BigDecimal? = null
        val user = AccountSessionManager.getInstance().user
        if (user != null) {
            // ADV_ACCEPTED shows both verified rows and uses the advanced quota. ACCEPTED,
            // ADV_SUBMITTED and ADV_REJECTED count as basic only and keep the advanced button. Any
            // other state shows both buttons and starts from zero.
            when (user.kycState) {
                KycInfo.KycState.ADV_ACCEPTED -> {
                    findViewById<LinearLayout>(ViewIds.basicVerifiedLayout).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.basicVerifyBtn).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.advancedVerifiedLayout).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.advancedVerifyBtn).visibility = View.GONE
                    userLimit = BigDecimal(quotaRules.find { it.key == "ADVANCED_VERIFIED" }!!.quota)
                }
                KycInfo.KycState.ACCEPTED, KycInfo.KycState.ADV_SUBMITTED, KycInfo.KycState.ADV_REJECTED -> {
                    findViewById<LinearLayout>(ViewIds.basicVerifiedLayout).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.basicVerifyBtn).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.advancedVerifiedLayout).visibility = View.GONE
                    findViewById<TextView>(ViewIds.advancedVerifyBtn).visibility = View.VISIBLE
                    userLimit = BigDecimal(quotaRules.find { it.key == "BASIC_VERIFIED" }!!.quota)
                }
                else -> {
                    findViewById<LinearLayout>(ViewIds.basicVerifiedLayout).visibility = View.GONE
                    findViewById<TextView>(ViewIds.basicVerifyBtn).visibility = View.VISIBLE
                    findViewById<LinearLayout>(ViewIds.advancedVerifiedLayout).visibility = View.GONE
                    findViewById<TextView>(ViewIds.advancedVerifyBtn).visibility = View.VISIBLE
                    userLimit = BigDecimal.ZERO
                }
            }
        }

        // The total is the KYC quota plus the VIP equity value. For example, a basic quota of 2
        // plus an equity of 0.5 gives 2.5, shown as BTC.
        val totalLimit =
            userLimit!!.add(BigDecimal(vipEquity.valueText))
        findViewById<TextView>(ViewIds.currentLimit).text =
            activity.getString(R.string.your_current_limit_withdraw, totalLimit, "BTC")
        // This line uses fixed values instead of a fetched rule.
        findViewById<TextView>(ViewIds.vipLimitTop).text =
            activity.getString(R.string.limit_withdraw_base_top, "200", "BTC")
        // The VIP tier is used only for its title, here.
        findViewById<TextView>(ViewIds.userLevelBonus).text =
            activity.getString(R.string.limit_withdraw_bonus_user_level, vipInfo.title)
        findViewById<TextView>(ViewIds.vipLimit).text = "  " + vipEquity.valueText + " BTC"
    }
}
