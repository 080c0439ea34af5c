/*
 * Shows the details of one spot-asset ledger entry, which arrives as JSON in the intent extra
 * "asset_detail_json". onCreate inflates the layout and parses the JSON with Gson. If parsing
 * throws, the screen closes at once. Otherwise initViews fills in the labels, time and signed
 * amount from the parsed entry, and initListeners wires the back button. The asset field has to be
 * set before either of those runs.
 */
package com.jaltano.ui.asset.spot

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.model.SpotAssetDetail
import com.jaltano.util.formatDate
import com.jaltano.util.getSlashDateTimeFormat
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.pickTrendColor
import com.jaltano.util.setImageIfEnabled
import one.big.R

class SpotAssetInformationActivity : BaseActivity() {
    /**
     * Assigned only inside onCreate's try block. Reading it before a successful parse throws
     * UninitializedPropertyAccessException, which is why view setup waits until after that block.
     */
    private lateinit var asset: SpotAssetDetail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_information)
        // Malformed JSON makes Gson throw. The activity then finishes rather than showing empty
        // fields.
        try {
            asset = Gson().fromJson(
                    intent.getStringExtraOrEmpty("asset_detail_json"),
                    SpotAssetDetail::class.java)
        } catch (e: Exception) {
            finish()
            // Returning here skips initViews and initListeners, which would otherwise read the
            // unset asset.
            return
        }

        initViews()
        initListeners()
    }

    private fun initViews() {
        findViewById<ImageView>(ViewIds.back).setImageIfEnabled(R.drawable.ic_back_arrow_left_white)
        // Each kind sets a type label (tvType) and a category label (tvCategory). For example,
        // TRANSFEROUT shows the transfer-out type under the transfer category.
        when (asset.kind) {
            SpotAssetDetail.SpotAssetKind.ALL -> {
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.str_total)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.str_total)
            }

            SpotAssetDetail.SpotAssetKind.DEPOSIT -> {
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.str_deposit)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.str_deposit)
            }

            SpotAssetDetail.SpotAssetKind.WITHDRAWAL -> {
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.str_withdraw)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.str_withdraw)
            }

            SpotAssetDetail.SpotAssetKind.TRANSFERIN -> {
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.asset_detail_transfer_in)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.otc_transfer)


            }
            SpotAssetDetail.SpotAssetKind.TRANSFEROUT -> {
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.asset_detail_transfer_out)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.otc_transfer)
            }
            SpotAssetDetail.SpotAssetKind.COMMISSION -> {
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.str_recharge_detail_fee)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.str_recharge_detail_fee)

            }
            SpotAssetDetail.SpotAssetKind.TRADE -> {
                // For TRADE, the sign of deltaBalance, parsed as a float, picks buy or sell. "0.5"
                // gives buy and "-0.5" gives sell. Exactly zero matches neither branch, so tvType
                // keeps the layout's text. The !! throws if deltaBalance is null.
                if (asset.deltaBalance!!.toFloat() > 0f) {
                    findViewById<TextView>(ViewIds.tvType).text = getString(R.string.str_loan_buy)

                } else if (asset.deltaBalance!!.toFloat() < 0f) {
                    findViewById<TextView>(ViewIds.tvType).text = getString(R.string.str_loan_sell)

                }
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.str_markets)

            }
            // Only the category is set for this kind, so tvType keeps whatever the layout holds.
            SpotAssetDetail.SpotAssetKind.ONEEXCHANGE -> {
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.str_one_exchange_asset)

            }

            SpotAssetDetail.SpotAssetKind.LIQUIDITYIN -> {
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.str_recharge_detail_liquidity_in)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.liquidity_mining)
            }

           SpotAssetDetail.SpotAssetKind.LIQUIDITYOUT -> {
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.str_recharge_detail_liquidity_out)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.liquidity_mining)
            }
            SpotAssetDetail.SpotAssetKind.LIQUIDITYPLATREWARD -> {
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.asset_detail_transfer_in)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.liquidity_reward_kind)

            }
            else -> {
                // Any kind not matched above falls back to the "other" label for both fields.
                findViewById<TextView>(ViewIds.tvType).text = getString(R.string.account_customer_service_other)
                findViewById<TextView>(ViewIds.tvCategory).text = getString(R.string.account_customer_service_other)

            }
        }


        // The entry time is rendered with the slash-separated date-time pattern.
        findViewById<TextView>(ViewIds.tvTime).text = getSlashDateTimeFormat().formatDate(asset.time)
        // The sign is decided by a "-" anywhere in the string form, not by a numeric comparison.
        // "-2.1" is shown as-is in the falling colour. "2.1" is shown as "+2.1" in the rising
        // colour, and "0" becomes "+0". tvType takes the same colour as the amount.
        if (asset.deltaBalance.toString().contains("-")) {
            findViewById<TextView>(ViewIds.tvAmount).text = asset.deltaBalance
            findViewById<TextView>(ViewIds.tvType).setTextColor(pickTrendColor(false))
            findViewById<TextView>(ViewIds.tvAmount).setTextColor(pickTrendColor(false))
        } else {
            findViewById<TextView>(ViewIds.tvAmount).text = "+" + asset.deltaBalance
            findViewById<TextView>(ViewIds.tvType).setTextColor(pickTrendColor(true))
            findViewById<TextView>(ViewIds.tvAmount).setTextColor(pickTrendColor(true))

        }
    }

    private fun initListeners() {
        // The back icon closes the screen through closeActivity.
        findViewById<ImageView>(ViewIds.back).setOnClickListener(this::closeActivity)
    }

    /**
     * The View parameter is unused. It exists so the method reference matches the click-listener
     * signature.
     */
    private fun closeActivity(view: View) {
        finish()
    }

}
