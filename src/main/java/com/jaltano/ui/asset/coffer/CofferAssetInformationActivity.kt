/*
 * Shows one coffer-account balance change that arrives as JSON in the launching Intent. onCreate
 * parses the "asset_detail_json" extra into assetDetail and closes the screen when that yields
 * nothing; otherwise it wires the back button and fills the views. initViews prints the timestamp,
 * prints the amount cut to the "scale" extra with a sign and trend color, and picks title and
 * subtitle text from reasonType and reason.remark. The other lifecycle overrides only wrap the
 * superclass calls in instrumentation begin and end calls.
 */
package com.jaltano.ui.asset.coffer

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.model.CofferAssetDetail
import com.jaltano.util.AppUtils
import com.jaltano.util.pickTrendColor
import kotlinx.android.synthetic.main.activity_asset_information.*
import one.big.R
import java.math.BigDecimal
import java.text.SimpleDateFormat

class CofferAssetInformationActivity : BaseActivity() {

    /**
     * Set only in onCreate. Once the null check there has passed, initViews reads it with !!, so
     * it must be non-null before any view setup runs.
     */
    private var assetDetail: CofferAssetDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, so layout inflation and parsing both fall inside
        // the trace. Each exit from onCreate, including the early return, calls
        // activityCreateEndIns to close it.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        // The layout has to be set before initViews, which reaches its views through synthetic
        // properties such as tx_time, tv_count and tv_title.
        setContentView(R.layout.activity_asset_information)
        try {
            // A missing extra gives null here. Whether the parse then returns null or throws, the
            // result is the same: assetDetail stays null and the screen finishes.
            val asset = intent.getStringExtra("asset_detail_json")
            assetDetail = NBSGsonInstrumentation.fromJson(Gson(), asset, CofferAssetDetail::class.java)
        } catch (e: Exception) {
            // a malformed extra leaves assetDetail null and closes the screen below
        }
        if (assetDetail == null) {
            // finish() does not leave this method. The explicit return is what keeps initListeners
            // and initViews from running on a null assetDetail.
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        // Both setup steps run only after the null check, because initViews dereferences
        // assetDetail with !!.
        initListeners()
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        img_left.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        // The pattern uses the default locale and time zone. HH is a 24-hour clock, so an
        // afternoon hour prints as 13 rather than 1.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        tx_time.text = dateFormat.format(assetDetail?.timestamp)

        // The sign is decided by a '-' anywhere in the raw amount string, not by a numeric
        // comparison. So "-0.5" takes this branch, while "0" or "3" take the else branch and get a
        // '+' prefix.
        if (assetDetail?.amount!!.contains("-")) {
            // ROUND_DOWN truncates toward zero at the "scale" extra, which is 0 when the extra is
            // absent. For example, "-1.2399" with scale 2 becomes "-1.23", and with scale 0 it
            // becomes "-1". toPlainString keeps the output out of exponent form such as 1E-7.
            tv_count.text = BigDecimal(assetDetail?.amount!!).setScale(intent.getIntExtra(
                    "scale", 0), BigDecimal.ROUND_DOWN).toPlainString()
            tv_count.setTextColor(pickTrendColor(false))
            if (assetDetail?.reasonType == CofferAssetDetail.ReasonType.TRANSFER) {
                // Transfers get a fixed orange title in both the negative and positive branches.
                // Every other reason colors the title the same way as the amount.
                tv_title.setTextColor(resources.getColor(R.color.orange_FF9820))
            } else
                tv_title.setTextColor(pickTrendColor(false))
        } else {
            // The '+' is added by hand because toPlainString prints no sign for non-negative
            // values. For example, "3.456" with scale 1 shows "+3.4".
            tv_count.text = "+" + BigDecimal(assetDetail?.amount!!).setScale(intent.getIntExtra(
                    "scale", 0), BigDecimal.ROUND_DOWN).toPlainString()
            // pickTrendColor gets true here and false in the '-' branch, so the amount and any
            // non-transfer title always follow the same direction.
            tv_count.setTextColor(pickTrendColor(true))
            if (assetDetail?.reasonType == CofferAssetDetail.ReasonType.TRANSFER) {
                tv_title.setTextColor(resources.getColor(R.color.orange_FF9820))
            } else
                tv_title.setTextColor(pickTrendColor(true))
        }

        // The title depends only on reasonType. DEBIT, BORROW, BURST and PAYBACK share one loan
        // label, and any value not listed falls to the generic "other" string.
        when (assetDetail!!.reasonType) {
            CofferAssetDetail.ReasonType.TRANSFER -> tv_title.text = getString(R.string.otc_transfer)
            CofferAssetDetail.ReasonType.PROFIT -> tv_title.text = getString(R.string.bc_profits)
            CofferAssetDetail.ReasonType.DAMAGES -> tv_title.text = getString(R.string.asset_detail_default)
            CofferAssetDetail.ReasonType.PAYMENT -> tv_title.text = getString(R.string.asset_detail_expense)
            CofferAssetDetail.ReasonType.REDEMPTION -> tv_title.text = getString(R.string.asset_detail_redemption)
            CofferAssetDetail.ReasonType.DEBIT,
            CofferAssetDetail.ReasonType.BORROW,
            CofferAssetDetail.ReasonType.BURST,
            CofferAssetDetail.ReasonType.PAYBACK -> tv_title.text = getString(R.string.asset_detail_loan)
            CofferAssetDetail.ReasonType.LOTTERY -> tv_title.text = getString(R.string.asset_detail_lucky)
            CofferAssetDetail.ReasonType.REBASE -> tv_title.text = getString(R.string.asset_detail_rebase)
            CofferAssetDetail.ReasonType.FEE -> tv_title.text = getString(R.string.str_exit_fee)
            else -> tv_title.text = getString(R.string.account_customer_service_other)
        }
        // The subtitle is chosen separately, from reason.remark. reason is read without a null
        // check, so the parsed JSON has to contain it. Remarks not listed show the same generic
        // "other" string as the title.
        when (assetDetail!!.reason.remark) {
            CofferAssetDetail.Reason.RemarkType.TRANSFER_IN,
            CofferAssetDetail.Reason.RemarkType.TRANSFER_OUT -> tv_loan_children_title.text = this.getString(R.string.otc_transfer)
            CofferAssetDetail.Reason.RemarkType.POS_PROFIT -> tv_loan_children_title.text = getString(R.string.asset_detail_pos)
            CofferAssetDetail.Reason.RemarkType.POS_EXIT -> tv_loan_children_title.text = this.getString(R.string.bc_exit)
            CofferAssetDetail.Reason.RemarkType.POS_QUICK_EXIT -> tv_loan_children_title.text = this.getString(R.string.bc_lightning_exit)
            CofferAssetDetail.Reason.RemarkType.BEAR_INVEST,
            CofferAssetDetail.Reason.RemarkType.BEAR_SETTLE,
            CofferAssetDetail.Reason.RemarkType.BEAR_PROFIT -> tv_loan_children_title.text = getString(R.string.asset_detail_bear)
            CofferAssetDetail.Reason.RemarkType.MIXIN_CANCEL_FEE -> tv_loan_children_title.text = getString(R.string.asset_detail_mixin_exit)
            CofferAssetDetail.Reason.RemarkType.MIXIN_PROFIT -> tv_loan_children_title.text = getString(R.string.asset_detail_mixin_profit)
            CofferAssetDetail.Reason.RemarkType.WEALTH_FIXED_PROFIT -> tv_loan_children_title.text = getString(R.string.asset_detail_time_earning)
            CofferAssetDetail.Reason.RemarkType.WEALTH_DEMAND_PROFIT -> tv_loan_children_title.text = getString(R.string.asset_detail_current_income)
            CofferAssetDetail.Reason.RemarkType.DEBIT_BORROW -> tv_loan_children_title.text = getString(R.string.asset_detail_credit)
            CofferAssetDetail.Reason.RemarkType.DEBIT_DAMAGES -> tv_loan_children_title.text = getString(R.string.asset_detail_overdue_fine)
            CofferAssetDetail.Reason.RemarkType.DEBIT_PRINCIPAL,
            CofferAssetDetail.Reason.RemarkType.DEBIT_PAYBACK -> tv_loan_children_title.text = getString(R.string.asset_detail_repay)
            CofferAssetDetail.Reason.RemarkType.DEBIT_INTEREST -> tv_loan_children_title.text = getString(R.string.asset_detail_interest_repay)
            CofferAssetDetail.Reason.RemarkType.DEBIT_BURST -> tv_loan_children_title.text = getString(R.string.asset_detail_close_position)
            CofferAssetDetail.Reason.RemarkType.DEBIT_BURST_REFUND -> tv_loan_children_title.text = getString(R.string.asset_detail_close_position_sell)
            CofferAssetDetail.Reason.RemarkType.DEBIT_BURST_DAMAGES -> tv_loan_children_title.text = getString(R.string.asset_detail_close_position_fine)
            CofferAssetDetail.Reason.RemarkType.DEBIT_BURST_INTEREST -> tv_loan_children_title.text = getString(R.string.asset_detail_close_position_interset_repay)
            CofferAssetDetail.Reason.RemarkType.DEBIT_BURST_PRINCIPAL -> tv_loan_children_title.text = getString(R.string.asset_detail_close_position_repay)
            CofferAssetDetail.Reason.RemarkType.DEBIT_BURST_FEE -> tv_loan_children_title.text = getString(R.string.asset_detail_close_position_fee)
            CofferAssetDetail.Reason.RemarkType.LOTTERY_REWARD -> tv_loan_children_title.text = getString(R.string.asset_detail__person_reward)
            CofferAssetDetail.Reason.RemarkType.LOTTERY_LEADER_REWARD -> tv_loan_children_title.text = getString(R.string.asset_detail__cap_reward)
            CofferAssetDetail.Reason.RemarkType.LOTTERY_MEMBER_REWARD -> tv_loan_children_title.text = getString(R.string.asset_detail_team_reward)
            CofferAssetDetail.Reason.RemarkType.ACCOUNT_REBASE -> tv_loan_children_title.text = getString(R.string.asset_detail_defi)
            CofferAssetDetail.Reason.RemarkType.POS_EXIT_FEE -> tv_loan_children_title.text = getString(R.string.str_pos_exit_fee)
            CofferAssetDetail.Reason.RemarkType.TPT_PROFIT -> tv_loan_children_title.text = getString(R.string.asset_detail_tpt_profit)
            // Account-transfer remarks build "source → destination" from two account names. TO_
            // cases put the coffer account first and FROM_ cases put it last, so TRANSFER_TO_SPOT
            // shows the coffer account name, an arrow, then the exchange account name.
            CofferAssetDetail.Reason.RemarkType.TRANSFER_TO_SPOT -> tv_loan_children_title.text = getString(R.string.coffer_account_str) + " → " + getString(R.string.exchange_account_str)
            CofferAssetDetail.Reason.RemarkType.TRANSFER_FROM_SPOT -> tv_loan_children_title.text = getString(R.string.exchange_account_str) + " → " + getString(R.string.coffer_account_str)
            CofferAssetDetail.Reason.RemarkType.TRANSFER_TO_MARGIN -> tv_loan_children_title.text = getString(R.string.coffer_account_str) + " → " + getString(R.string.str_margin_account)
            CofferAssetDetail.Reason.RemarkType.TRANSFER_FROM_MARGIN -> tv_loan_children_title.text = getString(R.string.str_margin_account) + " → " + getString(R.string.coffer_account_str)
            CofferAssetDetail.Reason.RemarkType.TRANSFER_TO_OTC -> tv_loan_children_title.text = getString(R.string.coffer_account_str) + " → " + getString(R.string.otc_account_str)
            CofferAssetDetail.Reason.RemarkType.TRANSFER_FROM_OTC -> tv_loan_children_title.text = getString(R.string.otc_account_str) + " → " + getString(R.string.coffer_account_str)
            CofferAssetDetail.Reason.RemarkType.TRANSFER_TO_CONTRACT -> tv_loan_children_title.text = getString(R.string.coffer_account_str) + " → " + getString(R.string.str_contract_account)
            CofferAssetDetail.Reason.RemarkType.TRANSFER_FROM_CONTRACT -> tv_loan_children_title.text = getString(R.string.str_contract_account) + " → " + getString(R.string.coffer_account_str)
            CofferAssetDetail.Reason.RemarkType.TRANSFER_TO_FUNDING -> tv_loan_children_title.text = getString(R.string.coffer_account_str) + " → " + getString(R.string.str_fund_account)
            CofferAssetDetail.Reason.RemarkType.TRANSFER_FROM_FUNDING -> tv_loan_children_title.text = getString(R.string.str_fund_account) + " → " + getString(R.string.coffer_account_str)
            else -> tv_loan_children_title.text = getString(R.string.account_customer_service_other)
        }
    }

    private fun initListeners() {
        // The back arrow in the header closes the screen through onBackClick. The method reference
        // gets the clicked View, and onBackClick ignores it.
        img_left.setOnClickListener(::onBackClick)
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Key handling is passed straight to BaseActivity, so back-key behavior is whatever the
     * superclass does.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The begin call comes before super and the end call after it, so the measured span covers the
     * superclass restart work.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    /**
     * Resume uses the same bracketing as restart: begin before super.onResume, end after it.
     */
    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * The activity is reported as started to the application state monitor before super.onStart,
     * and the start end is recorded after it. This pairs with the stop report in onStop.
     */
    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * Only the stop is reported here, and it comes before super.onStop. No end call follows.
     */
    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
