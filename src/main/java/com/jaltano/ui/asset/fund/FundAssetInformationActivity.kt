/*
 * Shows the detail screen for one fund balance change, built from a FundAssetDetail that the
 * caller passes as JSON in the "asset_detail_json" intent extra. onCreate parses that JSON and
 * closes the screen when no record results. Only after that does it run initViews and
 * initListeners, so both can read assetDetail as set. initViews maps the record's kind and
 * category to localized labels, formats the time and the signed amount using the "scale" extra,
 * and reads the memo JSON to pick a special title or show a copyable transaction id. Each
 * lifecycle override wraps its super call with NBS instrumentation calls.
 */
package com.jaltano.ui.asset.fund

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.model.FundAssetDetail
import com.jaltano.util.AppUtils
import com.jaltano.util.formatStrippedDigits
import com.jaltano.util.getSlashDateTimeFormat
import com.jaltano.util.pickTrendColor
import com.jaltano.util.setImageIfEnabled
import one.big.R
import org.json.JSONObject

class FundAssetInformationActivity: BaseActivity() {
    /**
     * Set once in onCreate. It stays null when the extra is absent or cannot be parsed, and in
     * that case onCreate returns before initViews runs, so the assetDetail!! reads in initViews do
     * not throw.
     */
    private var assetDetail: FundAssetDetail? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate so that the whole creation falls inside it. Every
        // exit path of onCreate, including the early return, must end with activityCreateEndIns.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_asset_information)
        try {
            // An absent extra or malformed JSON leaves assetDetail null, either through the parse
            // result or through the caught exception. The null check below handles both cases the
            // same way.
            val mAssetDetailString = intent.getStringExtra("asset_detail_json")

            assetDetail = NBSGsonInstrumentation.fromJson(Gson(), mAssetDetailString, FundAssetDetail::class.java)
        } catch (ex: Exception) {
        }

        // finish() only schedules the close and does not stop this method. The return is needed
        // because initViews would otherwise run and reach assetDetail!! with a null value.
        if (assetDetail == null) {
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }

        initViews()
        initListeners()
        NBSAppInstrumentation.activityCreateEndIns()
    }
    private fun initViews() {
        val back = findViewById<ImageView>(R.id.back)
        back.setImageIfEnabled(R.drawable.ic_back_arrow_left_white)

        // The nullable toString() turns a missing symbol into the literal text "null" instead of
        // failing.
        val overViewNumber = findViewById<TextView>(R.id.overViewNumber).apply {
            text = assetDetail?.symbol.toString()
        }
        // Picks the overViewType label from kind. REWARD and COMMISSIONREWARD share one string,
        // and a null kind or any value not listed here falls to the generic "other" label.
        when(assetDetail?.kind){
            FundAssetDetail.Kind.UNKNOWN -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.str_recharge_history_unknown)
            FundAssetDetail.Kind.INIT -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.asset_detail_account_init)
            FundAssetDetail.Kind.ALL -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.str_total)
            FundAssetDetail.Kind.DEPOSIT -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.str_deposit)
            FundAssetDetail.Kind.TRADEIN -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.str_loan_buy)
            FundAssetDetail.Kind.TRANSFERIN -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.asset_detail_transfer_in)
            FundAssetDetail.Kind.REWARD -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.asset_detail_reward)
            FundAssetDetail.Kind.OTHERIN -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.asset_detail_other_in)
            FundAssetDetail.Kind.WITHDRAWAL -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.str_withdraw)
            FundAssetDetail.Kind.TRADEOUT -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.str_loan_sell)
            FundAssetDetail.Kind.TRANSFEROUT -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.asset_detail_transfer_out)
            FundAssetDetail.Kind.EVENT -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.asset_detail_events)
            FundAssetDetail.Kind.OTHEROUT -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.asset_detail_other_out)
            FundAssetDetail.Kind.EXCHANGE -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.asset_detail_exchange)
            FundAssetDetail.Kind.COMMISSIONREWARD -> findViewById<TextView>(R.id.overViewType).text=getString(R.string.asset_detail_reward)
            else -> findViewById<TextView>(R.id.overViewType).text = getString(R.string.account_customer_service_other)
        }
        var overViewTitle = findViewById<TextView>(R.id.overViewTitle)
        // Picks the heading from category. For COUNTER and for the transfer categories the heading
        // also depends on kind. If kind matches neither branch inside such a case, the heading
        // keeps whatever text the layout already gave it.
        when(assetDetail?.category){
                FundAssetDetail.Category.UNKNOWN -> overViewTitle.text = getString(R.string.str_recharge_history_unknown)
                FundAssetDetail.Category.INIT -> overViewTitle.text =getString(R.string.account_customer_service_other)
                FundAssetDetail.Category.TRADE -> overViewTitle.text = getString(R.string.str_markets)
                FundAssetDetail.Category.COUNTER -> {
                    if (assetDetail?.kind == FundAssetDetail.Kind.DEPOSIT) {
                        overViewTitle.text = getString(R.string.str_deposit)
                    } else if (assetDetail?.kind == FundAssetDetail.Kind.WITHDRAWAL) {
                        overViewTitle.text = getString(R.string.str_withdraw)
                    }
                }
                FundAssetDetail.Category.VOTE -> overViewTitle.text = getString(R.string.asset_detail_vote)
                FundAssetDetail.Category.OTC -> {
                    if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFERIN) {
                        overViewTitle.text = getString(R.string.asset_detail_otc_fund)
                    } else if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFEROUT) {
                        overViewTitle.text = getString(R.string.asset_detail_fund_otc)
                    }
                }
                FundAssetDetail.Category.COFFER -> {
                    if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFERIN) {
                        overViewTitle.text = getString(R.string.asset_detail_coffer_fund)
                    } else if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFEROUT) {
                        overViewTitle.text = getString(R.string.asset_detail_fund_coffer)
                    }
                }
                FundAssetDetail.Category.MARGIN ->{
                    if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFERIN) {
                        overViewTitle.text = getString(R.string.asset_detail_leverage_fund)
                    } else if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFEROUT) {
                        overViewTitle.text = getString(R.string.asset_detail_fund_leverage)
                    }
                }
                FundAssetDetail.Category.CONTRACT -> {
                    if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFERIN) {
                        overViewTitle.text = getString(R.string.asset_detail_contract_fund)
                    } else if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFEROUT) {
                        overViewTitle.text = getString(R.string.asset_detail_fund_contract)
                    }
                }
                FundAssetDetail.Category.NSPOT ->{
                    if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFERIN) {
                        overViewTitle.text = getString(R.string.asset_detail_spot_fund)
                    } else if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFEROUT) {
                        overViewTitle.text = getString(R.string.asset_detail_fund_spot)
                    }
                }
                // CHILD_FUND and PARENT_FUND mirror each other. With TRANSFERIN, a CHILD_FUND
                // record reads sub account → primary account, while a PARENT_FUND record reads
                // primary account → sub account.
                FundAssetDetail.Category.CHILD_FUND -> {
                    if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFERIN) {
                        overViewTitle.text =
                            getString(R.string.asset_detail_sub_account) + "→" + getString(R.string.asset_detail_primary_account)
                    } else if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFEROUT) {
                        overViewTitle.text =
                            getString(R.string.asset_detail_primary_account) + "→" + getString(R.string.asset_detail_sub_account)
                    }
                }
                FundAssetDetail.Category.PARENT_FUND -> {
                    if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFERIN) {
                        overViewTitle.text =
                            getString(R.string.asset_detail_primary_account) + "→" + getString(R.string.asset_detail_sub_account)
                    } else if (assetDetail?.kind == FundAssetDetail.Kind.TRANSFEROUT) {
                        overViewTitle.text =
                            getString(R.string.asset_detail_sub_account) + "→" + getString(R.string.asset_detail_primary_account)
                    }
                }
                FundAssetDetail.Category.POS -> overViewTitle.text = getString(R.string.asset_detail_pos)
                FundAssetDetail.Category.EVENT -> overViewTitle.text = getString(R.string.asset_detail_events)
                FundAssetDetail.Category.REDPACKET -> overViewTitle.text = getString(R.string.asset_detail_red_money)
                FundAssetDetail.Category.ANGELONE -> overViewTitle.text = getString(R.string.asset_detail_angel_one)
                FundAssetDetail.Category.CREDIT -> overViewTitle.text = getString(R.string.asset_detail_contribution)
                FundAssetDetail.Category.TRADEFEE -> overViewTitle.text = getString(R.string.asset_detail_trade_fee)
                FundAssetDetail.Category.TOKEN_EXCHANGE -> overViewTitle.text = getString(R.string.asset_detail_mti)
                FundAssetDetail.Category.MIXIN -> overViewTitle.text = getString(R.string.asset_detail_mixin)
                FundAssetDetail.Category.OTHER -> overViewTitle.text = getString(R.string.account_customer_service_other)
                FundAssetDetail.Category.VIPER -> overViewTitle.text = getString(R.string.asset_detail_equity)
                FundAssetDetail.Category.FLASH_EXCHANGE -> overViewTitle.text = getString(R.string.asset_detail_xn_equity)
                FundAssetDetail.Category.TOKEN_REBASE -> overViewTitle.text = getString(R.string.asset_detail_rebase)
                FundAssetDetail.Category.FLOW_MINE -> overViewTitle.text = getString(R.string.asset_detail_follow_mine)
                FundAssetDetail.Category.FLOW_MINE_PROFIT -> overViewTitle.text =
                    getString(R.string.asset_detail_follow_mine_profit)
                // Here the heading is the record's own symbol rather than a string resource, so it
                // is not localized.
                FundAssetDetail.Category.COMMISSION_REWARD -> {
                    val titleView = overViewTitle.apply {
                        text = assetDetail?.symbol
                    }
                }
                FundAssetDetail.Category.ONE_EXCHANGE -> overViewTitle.text = getString(R.string.str_one_exchange_asset)
                else -> overViewTitle.text = getString(R.string.account_customer_service_other)
            }

        // The time is rendered with the shared slash-style date-time format. The !! here relies on
        // the early return in onCreate.
        val createdAt = findViewById<TextView>(R.id.overViewTime).apply {
            val formatter = getSlashDateTimeFormat()
            text = formatter.format(assetDetail!!.time)
        }
        // The number of decimal places passed to formatStrippedDigits. It defaults to 0 when the
        // caller sets no "scale" extra.
        val scale = intent.getIntExtra("scale", 0)
        // The sign test works on the text form of deltaBalance. For example, -2.5 already contains
        // "-", so it is shown as formatted and pickTrendColor(false) is used. A value of 3 has no
        // "-", so it gains a "+" prefix and uses pickTrendColor(true). The colour goes onto the
        // overViewType label, not onto the amount.
        val delta_amount = if (assetDetail?.deltaBalance.toString().contains("-")) {
            findViewById<TextView>(R.id.overViewAmount).text = assetDetail?.deltaBalance?.formatStrippedDigits(scale)
            findViewById<TextView>(R.id.overViewType).setTextColor(
                pickTrendColor(
                    false
                )
            )
        } else {
            findViewById<TextView>(R.id.overViewAmount).text =
                "+" + assetDetail?.deltaBalance?.formatStrippedDigits(scale)
            findViewById<TextView>(R.id.overViewType).setTextColor(
                pickTrendColor(
                    true
                )
            )
        }
        // Assigned only in the deposit and withdrawal branch below; the copy listener reads it
        // from there.
        val txid: String?
        if (assetDetail!!.kind?.toString() == "OTHEROUT") {
            // the memo is a JSON object; its "type" field selects the title
            var type: String = assetDetail!!.memo
            // A memo that is not a JSON object makes the constructor throw, and the catch turns
            // that into an empty type. A blank value or the text "null" is also reduced to empty,
            // so only a real value can match below.
            try {
                val jo = JSONObject(type)
                type = jo.optString("type", "")
                if (type.isBlank() || type == "null") {
                    type = ""
                }
            } catch (ex: Exception) {
                type = ""
            }

            // Only type "1" changes the heading. Because this runs after the category mapping, it
            // overrides whatever that mapping chose, so this block must stay below it.
            if (type == "1") {
                overViewTitle.text = getString(R.string.asset_detail_fund_memo_type)
            }
        }
        // Kinds are compared by their enum names. The transaction id row is shown only for
        // deposits and withdrawals and is hidden for every other kind.
        if (assetDetail!!.kind?.toString() == "DEPOSIT" || assetDetail!!.kind?.toString() == "WITHDRAWAL") {
            findViewById<RelativeLayout>(R.id.txidLayout).visibility = View.VISIBLE
            var memo = assetDetail!!.memo
            // The txid is read from the same memo JSON as the OTHEROUT type. A missing key, the
            // text "null", blank text or a memo that is not JSON all end as an empty string.
            try {
                val jo = JSONObject(memo)
                memo = jo.optString("txid", "")
                if (memo.isBlank() || memo == "null") {
                    memo = ""
                }
            } catch (ex: Exception) {
                memo = ""
            }
            txid = memo
            // A non-empty id shows the id text and the copy button and hides the placeholder. An
            // empty id does the reverse. INVISIBLE rather than GONE keeps the row's layout the
            // same in both states.
            if (txid?.isNotBlank() == true && txid != "null") {
            findViewById<TextView>(R.id.txidText).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.copyTxidLayout).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.emptyTxidText).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.txidText).text = memo
            // Copies the extracted id, not the raw memo, and then confirms the copy with a success
            // message.
            findViewById<RelativeLayout>(R.id.copyTxidLayout).setOnClickListener {
                AppUtils.copyToClipboard(this, txid)
                this.showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0)
            }
            } else {
            findViewById<TextView>(R.id.txidText).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.copyTxidLayout).visibility =
                View.INVISIBLE
            findViewById<TextView>(R.id.emptyTxidText).visibility = View.VISIBLE
            }
        } else {
            findViewById<RelativeLayout>(R.id.txidLayout).visibility = View.INVISIBLE
        }
    }
    /**
     * The back arrow closes this screen the same way the system back key does.
     */
    private fun initListeners() {
        findViewById<ImageView>(R.id.back)
            .setOnClickListener { finish() }
    }

    /**
     * Passes every key event unchanged to the base class, so key handling is whatever BaseActivity
     * does.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Restart, resume, start and stop each report to the NBS agent around the super call, with
     * begin before it and end after it where both exist.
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

    public override fun onStart() {
        // The state monitor is told about the start before super.onStart runs. The end call after
        // super closes that step.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        // The stop is reported to the state monitor before super.onStop runs, and no end call
        // follows it.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
