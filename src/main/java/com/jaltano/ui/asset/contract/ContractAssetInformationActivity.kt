/*
 * Shows one contract asset entry on its own screen, read from a JSON string passed in the
 * launching Intent. onCreate parses that JSON into detail and closes the screen if nothing usable
 * came through; otherwise it wires the back button and fills the views. initViews repeats the list
 * row's colouring rules, also colours the amount itself, and for transfers builds a "from→to"
 * account description from the entry's meta fields.
 */
package com.jaltano.ui.asset.contract

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.google.gson.Gson
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.model.ContractAssetDetail
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.pickTrendColor
import com.jaltano.util.themedIcon
import kotlinx.android.synthetic.main.activity_asset_information.*
import one.big.R
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

class ContractAssetInformationActivity : BaseActivity() {

    /**
     * Set once in onCreate; initViews only runs after it has been checked to be non-null.
     */
    private var detail: ContractAssetDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // This tracing start is matched by activityCreateEndIns on both exit paths below: the
        // early finish and the normal end.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_information)
        try {
            // A missing extra, malformed JSON or any other exception leaves detail null, because
            // the catch below ignores the error.
            detail = Gson().fromJson(intent.getStringExtra("asset_detail_json"), ContractAssetDetail::class.java)
        } catch (e: Exception) { }
        // Returning right after finish stops initViews from dereferencing a null detail; the
        // layout is already inflated but is never populated.
        if (detail == null) { finish(); NBSAppInstrumentation.activityCreateEndIns(); return }
        initListeners()
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        ivTbBackId.setImageDrawable(themedIcon(R.drawable.ic_back_arrow_left_white))
        // Uses the device's default locale, with a four-digit year, two-digit month and day, and
        // 24-hour time.
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        tvAssetDetailTimeId.text = format.format(detail?.time)
        // This is the same sign test as the list row: the plain BigDecimal string has no exponent,
        // so a minus means a negative amount. Zero counts as non-negative and gets a "+" prefix
        // below.
        var isMinus = BigDecimal(detail?.amount.toString()).toPlainString().contains("-");
        if (isMinus){
            tvAssetDetailAmountId.text = AccountActions.formatAmount(BigDecimal(detail?.amount.toString()))
            tvAssetDetailAmountId.setTextColor(pickTrendColor(false))
            // Transfers keep the orange type colour whatever their sign, while the amount text
            // still follows the trend colour.
            if (detail?.type == ContractAssetDetail.ContractAssetType.TRANSFER){
                tvAssetDetailTypeId.setTextColor(resources.getColor(R.color.orange_FF9820))
            }else{
                tvAssetDetailTypeId.setTextColor(pickTrendColor(false))
            }
        }else{
            tvAssetDetailAmountId.text = "+" +AccountActions.formatAmount(BigDecimal(detail?.amount.toString()))
            tvAssetDetailAmountId.setTextColor(pickTrendColor(true))
            if (detail?.type == ContractAssetDetail.ContractAssetType.TRANSFER){
                tvAssetDetailTypeId.setTextColor(resources.getColor(R.color.orange_FF9820))
            }else{
                tvAssetDetailTypeId.setTextColor(pickTrendColor(true))
            }
        }
        when(detail?.type){
            ContractAssetDetail.ContractAssetType.TRANSFER->{
                tvAssetDetailTypeId.text = getString(R.string.asset_detail_transfer)
                // The transfer direction depends on the other account (caller) and on the transfer type
                val caller = detail?.meta?.caller
                // caller names the account on the other side, and type is the movement seen from
                // the contract account. TRANSFER_IN and TRANSFER_OUT_ROLLBACK both bring funds
                // into the contract account, so they share the "other→contract" text.
                val type = detail?.meta?.type
                // For example, caller "OTC" with type "TRANSFER_OUT" gives the contract account
                // label, an arrow, then the OTC account label. An unknown caller, an unknown type
                // or a missing meta all fall back to the plain transfer label.
                tvActionTypeId.text = when (caller) {
                    "FUNDING" -> when (type) {
                        "TRANSFER_IN", "TRANSFER_OUT_ROLLBACK" -> getString(R.string.asset_detail_fund_contract)
                        "TRANSFER_OUT" -> getString(R.string.asset_detail_contract_fund)
                        else -> getString(R.string.asset_detail_transfer)
                    }
                    "SPOT" -> when (type) {
                        "TRANSFER_IN", "TRANSFER_OUT_ROLLBACK" -> getString(R.string.asset_detail_xn_contract)
                        "TRANSFER_OUT" -> getString(R.string.asset_detail_contract_xn)
                        else -> getString(R.string.asset_detail_transfer)
                    }
                    "MARGIN" -> when (type) {
                        "TRANSFER_IN", "TRANSFER_OUT_ROLLBACK" -> "${getString(R.string.str_margin_account)}→${getString(R.string.str_contract_account)}"
                        "TRANSFER_OUT" -> "${getString(R.string.str_contract_account)}→${getString(R.string.str_margin_account)}"
                        else -> getString(R.string.asset_detail_transfer)
                    }
                    "OTC" -> when (type) {
                        "TRANSFER_IN", "TRANSFER_OUT_ROLLBACK" -> "${getString(R.string.otc_account_str)}→${getString(R.string.str_contract_account)}"
                        "TRANSFER_OUT" -> "${getString(R.string.str_contract_account)}→${getString(R.string.otc_account_str)}"
                        else -> getString(R.string.asset_detail_transfer)
                    }
                    "COFFER" -> when (type) {
                        "TRANSFER_IN", "TRANSFER_OUT_ROLLBACK" -> "${getString(R.string.coffer_account_str)}→${getString(R.string.str_contract_account)}"
                        "TRANSFER_OUT" -> "${getString(R.string.str_contract_account)}→${getString(R.string.coffer_account_str)}"
                        else -> getString(R.string.asset_detail_transfer)
                    }
                    else -> getString(R.string.asset_detail_transfer)
                }
            }
            // For every non-transfer type, the same label fills both the type field and the action
            // field, matching the labels the list adapter uses.
            ContractAssetDetail.ContractAssetType.REALIZED_PNL->{
                tvAssetDetailTypeId.text = getString(R.string.bc_profits)
                tvActionTypeId.text = getString(R.string.bc_profits)
            }
            ContractAssetDetail.ContractAssetType.TRADING_FEE->{
                tvAssetDetailTypeId.text = getString(R.string.asset_detail_trade_fee)
                tvActionTypeId.text = getString(R.string.asset_detail_trade_fee)
            }
            ContractAssetDetail.ContractAssetType.FUNDING_FEE->{
                tvAssetDetailTypeId.text = getString(R.string.asset_detail_funding)
                tvActionTypeId.text = getString(R.string.asset_detail_funding)
            }
            ContractAssetDetail.ContractAssetType.AFFILIATE_PAYOUT->{
                tvAssetDetailTypeId.text = getString(R.string.asset_detail_referral)
                tvActionTypeId.text = getString(R.string.asset_detail_referral)
            }
            ContractAssetDetail.ContractAssetType.COMMISSION_PAYOUT->{
                tvAssetDetailTypeId.text = getString(R.string.asset_detail_trading_fee)
                tvActionTypeId.text = getString(R.string.asset_detail_trading_fee)
            }
            else->{
                // Types without their own branch, including a null type, read as "other".
                tvAssetDetailTypeId.text = getString(R.string.account_customer_service_other)
                tvActionTypeId.text = getString(R.string.account_customer_service_other)
            }
        }
    }

    /**
     * The toolbar back arrow only finishes this activity; nothing is returned to the caller.
     */
    private fun initListeners() {
        ivTbBackId.setOnClickListener(this::closeOnClick)
    }
    private fun closeOnClick(v: View?) {
        finish()
    }

    /**
     * Passes every key event straight to the base class, so Back and other keys keep their default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }
}
