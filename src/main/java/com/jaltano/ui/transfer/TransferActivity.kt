package com.jaltano.ui.transfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Account
import com.jaltano.model.AvailableBalance
import com.jaltano.model.BindingAssetBalance
import com.jaltano.model.BindingAssetRequest
import com.jaltano.model.CreateTransferInput
import com.jaltano.model.MarketBalance
import com.jaltano.model.Transfer
import com.jaltano.model.WithdrawRequest
import com.jaltano.ui.mixin.MixinTransferResultActivity
import com.jaltano.util.ErrorToaster
import com.jaltano.util.ioToMainSingle
import io.reactivex.Single
import one.big.R
import java.math.BigDecimal
import java.util.UUID

/**
 * Moves an asset from one of the user's accounts to another. TransferHelper opens it with both
 * accounts of the asset loaded ("from_account", and "to_account" or, for a margin market,
 * "to_margin_account"), or without the two accounts when the asset can't move between the two
 * (as a wallet page's Transfer opens it, no asset chosen yet; submit then opens the asset picker),
 * or with only "to_type" the Mixin wallet (the Mixin page's Transfer, no asset chosen yet). AccountSelectorActivity and
 * AssetSelectorActivity pick another account or asset; the transfer is then opened again through
 * TransferHelper with that choice, and this screen closes once it shows. The amount goes to
 * JaltanoApi.createTransfer (POST uc/v3/me/transfers); between the fund account and the Mixin wallet to
 * createMixinTransferIn (POST uc/v2/me/mixin/transfer_in, from the wallet) or createMixinTransferOut (transfer_out, to
 * it), whose answer MixinTransferResultActivity then follows.
 */
class TransferActivity : BaseActivity() {

    private var fromType = TransferType.FUND
    private var toType = TransferType.XN
    private var assetSymbol = ""
    private var fromAccount: Any? = null
    private var toAccount: Any? = null
    private var mixinReady = false
    private var whereFrom = "normal"
    private var lockAsset = false
    /** Set when a choice reopens the transfer: this screen closes once the new one covers it. */
    private var reopening = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)
        (intent.getSerializableExtra("from_type") as TransferType?)?.let { fromType = it }
        (intent.getSerializableExtra("to_type") as TransferType?)?.let { toType = it }
        assetSymbol = intent.getStringExtra("asset_name").orEmpty()
        fromAccount = intent.getSerializableExtra("from_account")
        toAccount = intent.getSerializableExtra(if (toType == TransferType.MARGIN) "to_margin_account" else "to_account")
        mixinReady = intent.getBooleanExtra("mixin_ready", false)
        whereFrom = intent.getStringExtra("where_from") ?: "normal"
        lockAsset = intent.getBooleanExtra("lock_asset", false)

        findViewById<ImageView>(R.id.backIv).setOnClickListener { finish() }
        findViewById<TextView>(R.id.fromAccountName).text = accountName(fromType, fromAccount)
        findViewById<TextView>(R.id.toAccountName).text = accountName(toType, toAccount)
        findViewById<TextView>(R.id.assetSymbol).text = assetSymbol
        findViewById<TextView>(R.id.fromAccountBalance).text =
            if (fromAccount == null) "" else getString(R.string.str_active) + ":  " + available().toPlainString() + " " + assetSymbol
        findViewById<TextView>(R.id.fromAccountName).setOnClickListener { pickAccount(true) }
        findViewById<TextView>(R.id.toAccountName).setOnClickListener { pickAccount(false) }
        if (!lockAsset) findViewById<TextView>(R.id.assetSymbol).setOnClickListener { pickAsset() }
        findViewById<TextView>(R.id.submit).setOnClickListener { submit() }
    }

    private fun accountName(type: TransferType, account: Any?): String {
        val margin = account as? MarketBalance
        return when (type) {
            TransferType.FUND -> getString(R.string.str_fund_account)
            TransferType.XN -> getString(R.string.coin_to_coin_exchange)
            TransferType.OTC -> getString(R.string.otc_account_str)
            TransferType.COFFER -> getString(R.string.coffer_account_str)
            TransferType.CONTRACT -> getString(R.string.str_contract_account)
            TransferType.MARGIN -> getString(R.string.str_margin_account) +
                    (if (margin == null) "" else " " + margin.base.assetSymbol + "/" + margin.quote.assetSymbol)
            else -> getString(R.string.str_just_mixin_name)
        }
    }

    /** What the from account can give: as AccountSelectorActivity shows each account's amount. */
    private fun available(): BigDecimal = when (val account = fromAccount) {
        is AvailableBalance -> BigDecimal(account.available).subtract(BigDecimal(account.bonusBalance))
        is Account -> account.availableBalance
        is MarketBalance -> BigDecimal(
            (if (account.base.assetSymbol == assetSymbol) account.base else account.quote).transferableAmount
        )
        is BindingAssetBalance -> BigDecimal(account.balance)
        else -> BigDecimal.ZERO
    }.stripTrailingZeros()

    private fun pickAccount(isFrom: Boolean) {
        // the accounts are offered with their amounts of the chosen asset
        if (assetSymbol.isEmpty()) {
            pickAsset()
            return
        }
        TransferHelper.loadAccountAmount(this, assetSymbol) { amounts ->
            val selected = if (isFrom) fromType else toType
            val another = if (isFrom) toType else fromType
            val intent = Intent(this, AccountSelectorActivity::class.java)
                .putExtra("is_from", isFrom)
                .putExtra("selected_account", selected)
                .putExtra("another_account", another)
                .putExtra("account_amount", amounts)
                .putExtra("asset_symbol", assetSymbol)
                .putExtra("mixin_ready", mixinReady)
            ((if (isFrom) fromAccount else toAccount) as? MarketBalance)?.let {
                intent.putExtra("selected_base", it.base.assetSymbol).putExtra("selected_quote", it.quote.assetSymbol)
            }
            ((if (isFrom) toAccount else fromAccount) as? MarketBalance)?.let {
                intent.putExtra("another_base", it.base.assetSymbol).putExtra("another_quote", it.quote.assetSymbol)
            }
            startActivityForResult(intent, REQUEST_ACCOUNT)
        }
    }

    private fun pickAsset() {
        startActivityForResult(
            Intent(this, AssetSelectorActivity::class.java)
                .putExtra("account1", fromType).putExtra("account2", toType).putExtra("asset_name", assetSymbol),
            REQUEST_ASSET
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        var from = fromType
        var to = toType
        var margin = (fromAccount as? MarketBalance ?: toAccount as? MarketBalance)?.marketUuid
        var symbol = assetSymbol
        var mixinGuid: String? = null
        if (requestCode == REQUEST_ACCOUNT) {
            val type = data.getSerializableExtra("type") as TransferType
            if (data.getBooleanExtra("is_from", false)) from = type else to = type
            (data.getSerializableExtra("margin") as MarketBalance?)?.let { margin = it.marketUuid }
        } else {
            symbol = data.getStringExtra("asset_name").orEmpty()
            mixinGuid = data.getStringExtra("mixin_guid")
        }
        if (from == TransferType.MIXIN || to == TransferType.MIXIN) {
            mixinGuid = mixinGuid ?: TransferHelper.getMixinAssetGuid(symbol)
        }
        reopening = true
        TransferHelper.openTransfer(this, to, symbol, margin, from, mixinGuid, whereFrom, lockAsset)
    }

    override fun onStop() {
        super.onStop()
        if (reopening) finish()
    }

    private fun submit() {
        val amount = findViewById<EditText>(R.id.amount).text.toString().toBigDecimalOrNull()
        if (fromAccount == null || toAccount == null) {
            pickAsset()
            return
        }
        if (amount == null || amount.signum() <= 0 || amount > available()) {
            showLongErrorMessageRes(if (amount != null && amount > available()) R.string.str_account_not_enough else R.string.str_withdraw_amount_not_null)
            return
        }
        val dialog = LoadingDialog(this)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        addDisposable(Single.create<Any> { emitter ->
            val result: Any = if (fromType == TransferType.MIXIN && toType == TransferType.FUND) {
                JaltanoApi.getInstance().createMixinTransferIn(BindingAssetRequest().apply {
                    setBindingAssetGuid((fromAccount as BindingAssetBalance).bindingAsset!!.guid)
                    setAmount(amount.toPlainString())
                })
            } else if (fromType == TransferType.FUND && toType == TransferType.MIXIN) {
                JaltanoApi.getInstance().createMixinTransferOut(WithdrawRequest().apply {
                    setBindingAssetGuid((toAccount as BindingAssetBalance).bindingAsset!!.guid)
                    setAmount(amount.toPlainString())
                    setGuid(UUID.randomUUID().toString())
                })
            } else {
                val input = CreateTransferInput(
                    TransferHelper.findAccountAsset(fromType, assetSymbol)!!.id,
                    accountType(fromType), accountType(toType), amount.toPlainString(),
                    (fromAccount as? MarketBalance)?.marketUuid, (toAccount as? MarketBalance)?.marketUuid
                )
                JaltanoApi.getInstance().createTransfer(input)
                input
            }
            if (!emitter.isDisposed) emitter.onSuccess(result)
        }.ioToMainSingle()
            .doFinally { dialog.dismiss() }
            .subscribe({
                showShortSuccessMessageRes(R.string.str_transfer_request_submit)
                if (it is Transfer) startActivity(Intent(this, MixinTransferResultActivity::class.java).putExtra("mixin_transfer", it))
                setResult(Activity.RESULT_OK)
                finish()
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, this, "")
            }))
    }

    /** The account types the transfer endpoint names (the Mixin wallet, not among them, moves only with the fund account, above). */
    private fun accountType(type: TransferType) =
        if (type == TransferType.XN) CreateTransferInput.TransferAccountType.SPOT
        else CreateTransferInput.TransferAccountType.valueOf(type.name)

    companion object {
        private const val REQUEST_ACCOUNT = 1
        private const val REQUEST_ASSET = 2
    }
}
