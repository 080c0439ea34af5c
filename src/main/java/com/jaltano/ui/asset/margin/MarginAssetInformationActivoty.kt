/*
 * Shows one margin loan history record on a detail screen. onCreate reads a LoanHistoryDetail from
 * the launching intent's "loanData" extra. It fills the title from the record kind, then the time,
 * a signed and colored amount, the asset symbol, and a memo label from memoLabel. The lifecycle
 * overrides wrap each superclass call with NBS instrumentation calls. Apart from this formatter,
 * the screen keeps no state, so everything shown comes from that one extra.
 */
package com.jaltano.ui.asset.margin

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.model.LoanHistoryDetail
import com.jaltano.model.LoanHistoryDetail.LoanHistoryKind
import com.jaltano.model.LoanHistoryDetail.LoanHistoryMemo
import com.jaltano.util.AppUtils
import com.jaltano.util.formatTruncated
import com.jaltano.util.pickTrendColor
import one.big.R
import java.text.SimpleDateFormat

class MarginAssetInformationActivoty : BaseActivity() {

    /**
     * Gives a 24-hour clock with seconds; with no locale or time zone passed, SimpleDateFormat
     * uses the device defaults.
     */
    private var dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")


    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and is closed by activityCreateEndIns at the end of
        // this method, so the span covers all of the screen setup.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_information)
        findViewById<ImageView>(R.id.backView).setOnClickListener { finish() }

        // The same back view is looked up again to swap in a themed arrow drawable from AppUtils.
        with(findViewById<ImageView>(R.id.backView)){
            setImageDrawable(AppUtils.themedIcon(this@MarginAssetInformationActivoty, R.drawable.ic_back_arrow_left_white))
        }


        // The cast is to a non-null type, so a missing extra or one of another type makes onCreate
        // throw; callers must put a LoanHistoryDetail under "loanData".
        val loanData = intent.getSerializableExtra("loanData") as LoanHistoryDetail

        // Each listed kind maps to one string resource; a kind not listed falls to else and leaves
        // the title empty.
        findViewById<TextView>(R.id.titleView).text = when(loanData.kind){
            //转入
            LoanHistoryKind.TransferIn -> getString(R.string.str_loan_transfer_in)
            //转出
            LoanHistoryKind.TransferOut -> getString(R.string.str_loan_transfer_out)

            //买入
            LoanHistoryKind.TradeIn->getString(R.string.str_loan_buy)
            //卖出
            LoanHistoryKind.TradeOut ->getString(R.string.str_loan_sell)

            //借币
            LoanHistoryKind.Loan->getString(R.string.str_loan)
            //还币
            LoanHistoryKind.RepayPrincipal->getString(R.string.str_loan_repay)

            //利息扣除
            LoanHistoryKind.RepayInterest ->getString(R.string.str_loan_interest)

            //强平利息扣除
            LoanHistoryKind.ForceInterest->getString(R.string.str_loan_forced_interest)

            //强平结算
            LoanHistoryKind.ForceLiquidation->getString(R.string.str_loan_forced_liquidation)

            //强平手续费
            LoanHistoryKind.ForceLiquidationFee->getString(R.string.str_loan_forced_scale_fee)

            LoanHistoryKind.AutoInterest ->getString(R.string.str_auto_interest)

            //手续费
            LoanHistoryKind.Commission ->getString(R.string.str_recharge_detail_fee)
            else -> ""
        }

        // Uses the pattern above, so the time reads year/month/day then hours:minutes:seconds.
        findViewById<TextView>(R.id.timeView).text = dateFormat.format(loanData.time)

        // Only transfer in, buy and loan records count as inbound: they get a "+" prefix and
        // pickTrendColor(true). Every other kind, including unlisted ones, shows formatTruncated's
        // text as is, with pickTrendColor(false). For example, a Loan record shows "+" followed by
        // its amount formatted to the record's scale.
        if (loanData.kind == LoanHistoryKind.TransferIn
            || loanData.kind == LoanHistoryKind.TradeIn
            || loanData.kind == LoanHistoryKind.Loan
        ){
            findViewById<TextView>(R.id.amountView).text = "+"+loanData.amount.formatTruncated(loanData.scale)
            findViewById<TextView>(R.id.amountView).setTextColor(pickTrendColor(true))
        }else{
            findViewById<TextView>(R.id.amountView).text = loanData.amount.formatTruncated(loanData.scale)
            findViewById<TextView>(R.id.amountView).setTextColor(pickTrendColor(false))
        }

        findViewById<TextView>(R.id.symbolView).text = loanData.assetSymbol


        // The memo is labeled separately from the kind, so the title and memo can name different
        // things.
        findViewById<TextView>(R.id.memoView).text = memoLabel(loanData.memo)

        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * The when is the return value and has no else, so it must cover every LoanHistoryMemo value;
     * a new value needs its own branch here or the code will not compile.
     */
    private fun memoLabel(memo: LoanHistoryMemo): String{
        return when (memo) {
            LoanHistoryMemo.DEFAULT -> getString(R.string.account_customer_service_other)
            LoanHistoryMemo.COMMISSION -> getString(R.string.str_recharge_detail_fee)
            LoanHistoryMemo.TRANSFER_IN -> getString(R.string.asset_detail_transfer_in)
            LoanHistoryMemo.TRANSFER_OUT -> getString(R.string.asset_detail_transfer_out)
            // Transfer memos read as source-destination: COFFER_IN lists the coffer account first,
            // and COFFER_OUT reverses the order. The CONTRACT, OTC, FUNDING and SPOT pairs follow
            // the same order.
            LoanHistoryMemo.COFFER_IN -> getString(R.string.coffer_account_str) + "-" + getString(R.string.str_margin_account)
            LoanHistoryMemo.COFFER_OUT -> getString(R.string.str_margin_account) + "-" + getString(R.string.coffer_account_str)
            LoanHistoryMemo.CONTRACT_IN -> getString(R.string.str_contract_account) + "-" + getString(R.string.str_margin_account)
            LoanHistoryMemo.CONTRACT_OUT -> getString(R.string.str_margin_account) + "-" + getString(R.string.str_contract_account)
            LoanHistoryMemo.OTC_IN -> getString(R.string.otc_account_str) + "-" + getString(R.string.str_margin_account)
            LoanHistoryMemo.OTC_OUT -> getString(R.string.str_margin_account) + "-" + getString(R.string.otc_account_str)
            LoanHistoryMemo.FUNDING_IN -> getString(R.string.str_fund_account) + "-" + getString(R.string.str_margin_account)
            LoanHistoryMemo.FUNDING_OUT -> getString(R.string.str_margin_account) + "-" + getString(R.string.str_fund_account)
            LoanHistoryMemo.TRADE_REFER -> getString(R.string.str_markets)
            LoanHistoryMemo.ORDER_REFER -> getString(R.string.str_order_create)
            LoanHistoryMemo.LIQUIDATION_FEE -> getString(R.string.str_loan_forced_scale_fee)
            LoanHistoryMemo.LOAN_REPAY_PRINCIPAL -> getString(R.string.str_payback_coin)
            LoanHistoryMemo.LOAN_REPAY_INTEREST -> getString(R.string.str_loan_interest)
            LoanHistoryMemo.LOAN_IN -> getString(R.string.str_loan)
            // Both MARGIN_IN and MARGIN_OUT join the margin account label to itself, so the two
            // look the same on screen.
            LoanHistoryMemo.MARGIN_IN -> getString(R.string.str_margin_account) + "-" + getString(R.string.str_margin_account)
            LoanHistoryMemo.MARGIN_OUT -> getString(R.string.str_margin_account) + "-" + getString(R.string.str_margin_account)
            LoanHistoryMemo.SPOT_IN -> getString(R.string.exchange_account_str) + "-" + getString(R.string.str_margin_account)
            LoanHistoryMemo.SPOT_OUT -> getString(R.string.str_margin_account) + "-" + getString(R.string.exchange_account_str)

        }
    }

    /**
     * Only delegates to the superclass, so key handling, including back, is unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each begin call runs before super and its end call after, so the span covers the superclass
     * work; onResume below does the same.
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

    /**
     * The start is reported to the state monitor before super, and activityStartEndIns closes the
     * span after it.
     */
    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * Only the stop is reported; no end call follows super here.
     */
    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
