/*
 * Shows a bottom-anchored dialog with the user's 24-hour withdrawal quota: the amount they can
 * actually withdraw, OTC inflow, contract profit, the amount already withdrawn, and the KYC and
 * VIP quota tiers. onCreate renders it once from the constructor values. While the dialog is
 * showing, it also observes the host activity's lifecycle. On each ON_RESUME it refetches the
 * quota rules, VIP level, equity and profile on an IO thread, stores the profile in the session,
 * and redraws through bindQuotaInfo on the main thread.
 */
package com.jaltano.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.account.session.store.AccountCredentials
import com.jaltano.activity.BaseActivity
import com.jaltano.model.EquityValue
import com.jaltano.model.KycInfo
import com.jaltano.model.LevelResponse
import com.jaltano.model.QuotaLimit
import com.jaltano.model.UserProfile
import com.jaltano.model.WithdrawQuotaRule
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.formatTruncated
import com.jaltano.util.formatTruncatedDecimal
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import one.big.R

class WithdrawQuotaDialog(
        private val act: BaseActivity,
        private val withdrawQuota: QuotaLimit,
        private val activeBalance: BigDecimal,
        private val symbol: String,
        private val scale: Int,
        private val initWithdrawQuotaRules: List<WithdrawQuotaRule>,
        private val initVIPLevel: LevelResponse.LevelTier,
        private val initVIPEquity: EquityValue) :
        Dialog(act, R.style.PXNFormDialogTheme), LifecycleObserver {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_withdraw_quota_dialog)
        // Pins the window to the bottom at full screen width, with height following the content.
        window?.apply {
            setGravity(Gravity.BOTTOM)
            val params = attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = params
        }

        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        // Both verification buttons close the dialog before opening identity verification.
        findViewById<TextView>(R.id.to_validate1).setOnClickListener {
            dismiss()
            ActivityNavigator.openIdentityVerification(act)
        }
        findViewById<TextView>(R.id.to_validate2).setOnClickListener {
            dismiss()
            ActivityNavigator.openIdentityVerification(act)
        }
        // The observer is registered only while the dialog is visible. Adding an observer to an
        // already-resumed lifecycle immediately delivers ON_RESUME, so showing the dialog also
        // triggers one refresh.
        setOnShowListener {
            act.lifecycle.addObserver(this)
        }
        setOnDismissListener {
            act.lifecycle.removeObserver(this)
        }

        // The first render uses only the data passed in, so the dialog has content before any
        // network result arrives.
        bindQuotaInfo(initWithdrawQuotaRules, initVIPLevel, initVIPEquity)
    }


    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    fun requestRefreshView() {
        // Emits one positional array: 0 holds the rules, 1 the level tier, 2 the equity and 3 the
        // profile. The subscriber casts by these positions, so both places must keep the same
        // order. Any exception thrown in this block, including from the `!!` below, reaches the
        // error callback and is only printed.
        act.addDisposable(Observable.create<Array<Any>> {
            // 获取取现额度规则
            val withdrawQuotaRules = JaltanoApi.getInstance().getWithdrawQuotaRules(WithdrawQuotaRule.QuotaGroup.KYC)
            // 获取取用户级别
            val vipInfo = JaltanoApi.getInstance().vipLevel.level.level
            val quotaEquity = JaltanoApi.getInstance().vipEquities.equities["counter_withdrawal_quota"]!!
            val customer = JaltanoApi.getInstance().profile
            // Skips the emission if the subscription was disposed while the blocking calls were
            // running.
            if (!it.isDisposed) {
                it.onNext(arrayOf(withdrawQuotaRules, vipInfo, quotaEquity, customer))
            }
        }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ array ->
                    AccountSessionManager.getInstance().updateUser(AccountCredentials(array[3] as UserProfile, JaltanoConfig.getToken()))
                    // The session user is updated first because bindQuotaInfo reads the customer's
                    // KYC state from AccountSessionManager.
                    bindQuotaInfo(array[0] as List<WithdrawQuotaRule>, array[1] as LevelResponse.LevelTier, array[2] as EquityValue)
                }, { it.printStackTrace() }))
    }


    fun bindQuotaInfo(withdrawQuotaRules: List<WithdrawQuotaRule>, vipLevel: LevelResponse.LevelTier,
                      vipEquity: EquityValue) {
        val usedContractProfit = withdrawQuota.contractProfitAmount24hInQuoteAsset.formatTruncated(scale)
        val usedOtcIn = withdrawQuota.otcInflowAmount24hInQuoteAsset.formatTruncated(scale)
        // Without skipRemainingCheck, this is the smaller of the balance and the remaining 24h
        // quota. For example, a balance of 5 with 3 remaining shows 3, and a balance of 2 with 3
        // remaining shows 2. With the flag set, the full balance is shown.
        val realAvailableAmount = if (withdrawQuota.skipRemainingCheck) activeBalance else if (activeBalance > BigDecimal(withdrawQuota.remainingQuotaIn24h)) BigDecimal(withdrawQuota.remainingQuotaIn24h) else activeBalance
        findViewById<TextView>(R.id.label).text = act.getString(R.string.withdraw_amount, "")
        findViewById<TextView>(R.id.available_amount).text = "${realAvailableAmount.formatTruncatedDecimal(scale)} $symbol"

        findViewById<TextView>(R.id.otc_amount).text = "$usedOtcIn $symbol"
        findViewById<TextView>(R.id.contract_profit).text = "$usedContractProfit $symbol"
        findViewById<TextView>(R.id.money_amount).text = "${withdrawQuota.withdrawnAmountIn24h.formatTruncated(scale)} $symbol"


        // Throws if the rules lack a BASIC_VERIFIED entry; in onCreate that exception is not
        // caught here.
        val currentLimit = withdrawQuotaRules.find { it.key == "BASIC_VERIFIED" }!!
        findViewById<TextView>(R.id.str_withdraw_base_verification_quota).text = act.getString(R.string.str_withdraw_base_verification_quota, "${currentLimit.quota} ${currentLimit.unit}")
        val customer = AccountSessionManager.getInstance().customer
        // With no session customer, the four verification views keep their layout visibility.
        if (customer != null) {
            // ADV_ACCEPTED shows both success markers. ACCEPTED, ADV_SUBMITTED and ADV_REJECTED
            // show basic success plus the advanced verify button. Every other state shows both
            // verify buttons.
            val baseLimit: BigDecimal = when (customer.kycState) {
                KycInfo.KycState.ADV_ACCEPTED -> {
                    findViewById<TextView>(R.id.verification_success).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.to_validate1).visibility = View.GONE
                    findViewById<TextView>(R.id.advanced_verification_success).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.to_validate2).visibility = View.GONE
                    BigDecimal(withdrawQuotaRules.find { it.key == "ADVANCED_VERIFIED" }!!.quota)
                }
                KycInfo.KycState.ACCEPTED, KycInfo.KycState.ADV_SUBMITTED, KycInfo.KycState.ADV_REJECTED -> {
                    findViewById<TextView>(R.id.verification_success).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.to_validate1).visibility = View.GONE
                    findViewById<TextView>(R.id.advanced_verification_success).visibility = View.GONE
                    findViewById<TextView>(R.id.to_validate2).visibility = View.VISIBLE
                    BigDecimal(withdrawQuotaRules.find { it.key == "BASIC_VERIFIED" }!!.quota)
                }
                else -> {
                    findViewById<TextView>(R.id.verification_success).visibility = View.GONE
                    findViewById<TextView>(R.id.to_validate1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.advanced_verification_success).visibility = View.GONE
                    findViewById<TextView>(R.id.to_validate2).visibility = View.VISIBLE
                    BigDecimal.ZERO
                }
            }
        }

        val advancedVerificationLimit = withdrawQuotaRules.find { it.key == "ADVANCED_VERIFIED" }!!
        findViewById<TextView>(R.id.verification_limit).text = "${advancedVerificationLimit.quota} ${advancedVerificationLimit.unit}"
        findViewById<TextView>(R.id.str_withdraw_advanced_verification_quota).text = act.getString(R.string.str_withdraw_advanced_verification_quota, "${advancedVerificationLimit.quota} ${advancedVerificationLimit.unit}")
        // Adds the advanced-verification quota and the VIP equity value, then truncates to scale.
        // For example, 100 plus 50 gives "150 BTC"; the unit is always BTC, whatever unit the rule
        // carries.
        findViewById<TextView>(R.id.vip_quota).text = "${BigDecimal(advancedVerificationLimit.quota).add(BigDecimal(vipEquity.valueText)).formatTruncatedDecimal(scale)} BTC"
        findViewById<TextView>(R.id.vip_cumulative).text = "200 BTC"
        findViewById<TextView>(R.id.str_withdraw_user_level).text = act.getString(R.string.str_withdraw_user_level, vipLevel.title.toString())
        findViewById<TextView>(R.id.total_vip_balance).text = "${vipEquity.valueText} BTC"
    }

}
