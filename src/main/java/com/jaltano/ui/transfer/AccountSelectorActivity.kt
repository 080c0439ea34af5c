/*
 * Lets the user pick one account type as one side of a transfer of a single asset, and returns
 * that choice to the caller. onCreate reads the asset, balances, the other side's account and the
 * currently selected account from intent extras. It then builds a header of fixed account rows
 * whose visibility, amounts, check mark and clicks depend on those extras, the customer flag and
 * module maintenance states, and attaches it to the list adapter. loadMarginAccounts fills
 * marginAccountList in the background, and its pairs appear below the header only while the margin
 * row is expanded. Each choice finishes the screen with RESULT_OK, the caller's "is_from" flag,
 * the chosen "type" and, for a list item, the "margin" pair.
 */
package com.jaltano.ui.transfer

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.WalletAccounts
import com.jaltano.model.Account
import com.jaltano.model.AvailableBalance
import com.jaltano.model.MarketBalance
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal

import one.big.R

class AccountSelectorActivity : BaseActivity() {

    /**
     * Holds the margin pairs shown under the header; it stays empty until the margin row is
     * expanded, and setNewData(null) clears it again on collapse.
     */
    private lateinit var adapter: AccountSelectorAdapter
    /**
     * Null until loadMarginAccounts succeeds, and it stays null when that load fails or is skipped
     * for customer-flag sessions; the margin row click is ignored while it is null.
     */
    private var marginAccountList: List<MarketBalance>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The tracing start runs before super.onCreate, and the matching end call is the last
        // statement of this method, so the whole setup is measured.
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_selector)

        findViewById<ImageView>(R.id.backIv).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.backIv).setImageDrawable(
            AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white)
        )

        // The caller must supply "account_amount", "another_account", "selected_account" and
        // "asset_symbol"; a missing extra fails the non-null cast or the !! and stops onCreate.
        val accountAmount = intent.getSerializableExtra("account_amount") as WalletAccounts
        val assetSymbol = intent.getStringExtra("asset_symbol")!!

        val anotherAccount = intent.getSerializableExtra("another_account") as TransferType
        // Base and quote names matter only for a margin account, since a margin side is a pair
        // rather than a single account; other types get empty strings, which no assetSymbol
        // comparison below needs.
        val (anotherBaseName: String, anotherQuoteName: String) = if (anotherAccount == TransferType.MARGIN) {
            intent.getStringExtra("another_base").orEmpty() to intent.getStringExtra("another_quote").orEmpty()
        } else {
            "" to ""
        }

        val selectedAccount = intent.getSerializableExtra("selected_account") as TransferType
        val (selectedBaseName: String, selectedQuoteName: String) = if (selectedAccount == TransferType.MARGIN) {
            intent.getStringExtra("selected_base").orEmpty() to intent.getStringExtra("selected_quote").orEmpty()
        } else {
            "" to ""
        }
        // Not used for display; it is echoed back in every result so the caller knows which side
        // of the transfer this pick was for.
        val isFrom = intent.getBooleanExtra("is_from", false)

        adapter = AccountSelectorAdapter(assetSymbol, selectedBaseName, selectedQuoteName)
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            // Turns off item animations, so swapping the margin list in or out on expand and
            // collapse redraws at once.
            itemAnimator = null
            // The label is needed because inside apply a bare adapter would resolve to the
            // RecyclerView's own adapter property, not this activity's field.
            this@AccountSelectorActivity.adapter.bindToRecyclerView(this)
        }

        // add header
        val headerView = layoutInflater.inflate(R.layout.view_account_selector_header, null, false)
        val mixinReady = intent.getBooleanExtra("mixin_ready", false)
        // Only account types that TransferHelper reports as holding the asset get their row set
        // here; rows for other types keep the visibility set in the header layout. The row
        // matching the other side is hidden, so the user cannot pick the same account for both
        // ends.
        for (type in TransferHelper.getAccountsHoldingAsset(assetSymbol)) {
            val hasCustomerFlag = AccountSessionManager.getInstance().hasCustomerFlag()
            when (type) {
                TransferType.FUND -> headerView.findViewById<RelativeLayout>(R.id.fundLayout).visibility = if (anotherAccount == TransferType.FUND) View.GONE else View.VISIBLE
                TransferType.XN -> headerView.findViewById<RelativeLayout>(R.id.xnLayout).visibility = if (anotherAccount == TransferType.XN) View.GONE else View.VISIBLE
                TransferType.OTC -> headerView.findViewById<RelativeLayout>(R.id.otcLayout).visibility = if (anotherAccount == TransferType.OTC || hasCustomerFlag) View.GONE else View.VISIBLE
                TransferType.COFFER -> headerView.findViewById<RelativeLayout>(R.id.cofferLayout).visibility = if (anotherAccount == TransferType.COFFER || hasCustomerFlag) View.GONE else View.VISIBLE
                TransferType.CONTRACT -> headerView.findViewById<RelativeLayout>(R.id.contractLayout).visibility = if (anotherAccount == TransferType.CONTRACT) View.GONE else View.VISIBLE
                TransferType.MIXIN -> headerView.findViewById<RelativeLayout>(R.id.mixinLayout).visibility = if (anotherAccount == TransferType.MIXIN || !mixinReady) View.GONE else View.VISIBLE
                // Unlike the other rows, margin stays visible even when the other side is also
                // margin, because two different margin pairs can still be chosen; the same pair is
                // filtered out when the list expands.
                TransferType.MARGIN -> headerView.findViewById<RelativeLayout>(R.id.marginLayout).visibility = if (hasCustomerFlag) View.GONE else View.VISIBLE
                else -> {}
            }
        }

        // Runs after the loop and overrides whatever visibility the loop gave the mixin row.
        if (anotherAccount != TransferType.FUND) { // the mixin account is only offered when the other side is the fund account
            headerView.findViewById<RelativeLayout>(R.id.mixinLayout).visibility = View.GONE
        }

        // Only the contract row passes true, which makes setAmountText subtract the bonus balance
        // from the available amount.
        setAmountText(assetSymbol, headerView.findViewById(R.id.fundAmountTv), accountAmount.fund, false)
        setAmountText(assetSymbol, headerView.findViewById(R.id.xnAmountTv), accountAmount.spot, false)
        setAmountText(assetSymbol, headerView.findViewById(R.id.otcAmountTv), accountAmount.otc, false)
        setAmountText(assetSymbol, headerView.findViewById(R.id.cofferAmountTv), accountAmount.coffer, false)
        setAmountText(assetSymbol, headerView.findViewById(R.id.contractAmountTv), accountAmount.contract, true)

        // The mixin balance is a string parsed to BigDecimal and cut down to the asset scale,
        // falling back to 8 places. For example, "0.123456789" with no binding scale becomes
        // 0.12345678 and then prints as "0.12345678". A missing mixin account gives zero.
        val mixinAmount = accountAmount.mixin?.run {
            val scale = bindingAsset?.asset?.scale ?: 8
            BigDecimal(balance).setScale(scale, BigDecimal.ROUND_DOWN).stripTrailingZeros()
        } ?: BigDecimal.ZERO
        headerView.findViewById<TextView>(R.id.mixinAmountTv).text = getString(R.string.str_active) + ":  " + mixinAmount.toPlainString() + " " + assetSymbol
        // The text is set first and then hidden when the amount is not positive, the same rule
        // setAmountText applies to the other rows.
        if (mixinAmount <= BigDecimal.ZERO) {
            headerView.findViewById<TextView>(R.id.mixinAmountTv).visibility = View.GONE
        }

        // init header checked
        when (selectedAccount) {
            TransferType.FUND -> {
                headerView.findViewById<RelativeLayout>(R.id.fundLayout).apply {
                    setBackgroundColor(
                        AppUtils.resolveThemeColor(
                            this@AccountSelectorActivity,
                            R.attr.b1_above_auxiliary_bg
                        )
                    )
                    findViewById<View>(R.id.fundLayoutChecked).visibility =
                        View.VISIBLE
                }

            }
            TransferType.XN -> {
                headerView.findViewById<RelativeLayout>(R.id.xnLayout).apply {
                    setBackgroundColor(
                        AppUtils.resolveThemeColor(
                            this@AccountSelectorActivity,
                            R.attr.b1_above_auxiliary_bg
                        )
                    )
                    findViewById<View>(R.id.xnLayoutChecked).visibility = View.VISIBLE
                }

            }
            TransferType.OTC -> {
                headerView.findViewById<RelativeLayout>(R.id.otcLayout).apply {
                    setBackgroundColor(
                        AppUtils.resolveThemeColor(
                            this@AccountSelectorActivity,
                            R.attr.b1_above_auxiliary_bg
                        )
                    )
                    findViewById<View>(R.id.otcLayoutChecked).visibility = View.VISIBLE
                }

            }
            TransferType.COFFER -> {
                headerView.findViewById<RelativeLayout>(R.id.cofferLayout).apply {
                    setBackgroundColor(
                        AppUtils.resolveThemeColor(
                            this@AccountSelectorActivity,
                            R.attr.b1_above_auxiliary_bg
                        )
                    )
                    findViewById<View>(R.id.cofferLayoutChecked).visibility =
                        View.VISIBLE
                }

            }
            TransferType.CONTRACT -> {
                headerView.findViewById<RelativeLayout>(R.id.contractLayout).apply {
                    setBackgroundColor(
                        AppUtils.resolveThemeColor(
                            this@AccountSelectorActivity,
                            R.attr.b1_above_auxiliary_bg
                        )
                    )
                    findViewById<View>(R.id.contractLayoutChecked).visibility =
                        View.VISIBLE
                }

            }
            TransferType.MIXIN -> {
                headerView.findViewById<RelativeLayout>(R.id.mixinLayout).apply {
                    setBackgroundColor(
                        AppUtils.resolveThemeColor(
                            this@AccountSelectorActivity,
                            R.attr.b1_above_auxiliary_bg
                        )
                    )
                    findViewById<View>(R.id.mixinLayoutChecked).visibility = View.VISIBLE
                }

            }
            // A selected margin pair is not marked in the header; its base and quote names were
            // passed to the adapter instead.
            TransferType.MARGIN -> {
            }
            else -> {}
        }
        // Each row returns its type straight away; the listeners are attached here so that the
        // maintenance checks below can replace them with null.
        headerView.findViewById<RelativeLayout>(R.id.fundLayout).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("is_from", isFrom).putExtra("type", TransferType.FUND))
            finish()
        }
        headerView.findViewById<RelativeLayout>(R.id.xnLayout).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("is_from", isFrom).putExtra("type", TransferType.XN))
            finish()
        }
        headerView.findViewById<RelativeLayout>(R.id.otcLayout).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("is_from", isFrom).putExtra("type", TransferType.OTC))
            finish()
        }
        headerView.findViewById<RelativeLayout>(R.id.cofferLayout).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("is_from", isFrom).putExtra("type", TransferType.COFFER))
            finish()
        }
        headerView.findViewById<RelativeLayout>(R.id.contractLayout).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("is_from", isFrom).putExtra("type", TransferType.CONTRACT))
            finish()
        }
        headerView.findViewById<RelativeLayout>(R.id.mixinLayout).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("is_from", isFrom).putExtra("type", TransferType.MIXIN))
            finish()
        }
        headerView.findViewById<RelativeLayout>(R.id.marginLayout).setOnClickListener {
            // Clicks that arrive before the margin pairs have loaded, or after a failed or skipped
            // load, do nothing.
            if (marginAccountList == null) {
                return@setOnClickListener
            }

            // The arrow's tag stores the expand state. Only a tag equal to "hide" expands the
            // list, and any other tag value collapses it.
            if ((headerView.findViewById<ImageView>(R.id.marginArrowIv)).tag == "hide") {
                // Keeps pairs where the asset is either the base or the quote. For example, with
                // asset "BTC", a BTC/USDT pair and an ETH/BTC pair both stay, while ETH/USDT is
                // dropped.
                var balances = marginAccountList!!.filter { it.base.assetSymbol == assetSymbol || it.quote.assetSymbol == assetSymbol }
                if (anotherAccount == TransferType.MARGIN) {
                    // When the other side is also margin, only its exact base/quote pair is
                    // removed, so the same pair cannot be both source and target.
                    balances = balances.filterNot { it.base.assetSymbol == anotherBaseName && it.quote.assetSymbol == anotherQuoteName }
                }
                // An empty match still expands and sets an empty list; the message only tells the
                // user why nothing appears.
                if (balances.isEmpty()) {
                    showSuccessMessageRes(R.string.str_transfer_asset_not_match_margin, 1)
                }
                adapter.setNewData(balances)

                (headerView.findViewById<ImageView>(R.id.marginArrowIv)).tag = "show"
                (headerView.findViewById<ImageView>(R.id.marginArrowIv)).rotation = 180F
            } else {
                adapter.setNewData(null)
                (headerView.findViewById<ImageView>(R.id.marginArrowIv)).tag = "hide"
                (headerView.findViewById<ImageView>(R.id.marginArrowIv)).rotation = 0F
            }
        }
        // Maintenance greys the row's name, shows its status layout, hides its arrow and removes
        // its click listener. This has to run after the listeners above are set, or they would
        // overwrite the null.
        if (ModuleStatusMonitor.instance.isUnderMaintenance("xn")) {
            headerView.findViewById<DittoTextView>(R.id.xnNameTv).isEnabled = false
            headerView.findViewById<TextView>(R.id.xnHintTv).visibility = View.GONE
            headerView.findViewById<LinearLayout>(R.id.xnStatusLayout).visibility = View.VISIBLE
            headerView.findViewById<ImageView>(R.id.xnArrowIv).visibility = View.INVISIBLE
            headerView.findViewById<RelativeLayout>(R.id.xnLayout).setOnClickListener(null)
        }
        if (ModuleStatusMonitor.instance.isUnderMaintenance("otc")) {
            headerView.findViewById<DittoTextView>(R.id.otcNameTv).isEnabled = false
            headerView.findViewById<TextView>(R.id.otcHintTv).visibility = View.GONE
            headerView.findViewById<LinearLayout>(R.id.otcStatusLayout).visibility = View.VISIBLE
            headerView.findViewById<ImageView>(R.id.otcArrowIv).visibility = View.INVISIBLE
            headerView.findViewById<RelativeLayout>(R.id.otcLayout).setOnClickListener(null)
        }
        // Unlike the other maintenance blocks, the margin block has no hint view to hide.
        if (ModuleStatusMonitor.instance.isUnderMaintenance("mg")) {
            headerView.findViewById<DittoTextView>(R.id.marginNameTv).isEnabled = false
            headerView.findViewById<LinearLayout>(R.id.marginStatusLayout).visibility = View.VISIBLE
            headerView.findViewById<ImageView>(R.id.marginArrowIv).visibility = View.INVISIBLE
            headerView.findViewById<RelativeLayout>(R.id.marginLayout).setOnClickListener(null)
        }
        if (ModuleStatusMonitor.instance.isUnderMaintenance("contract")) {
            headerView.findViewById<DittoTextView>(R.id.contractNameTv).isEnabled = false
            headerView.findViewById<TextView>(R.id.contractHintTv).visibility = View.GONE
            headerView.findViewById<LinearLayout>(R.id.contractStatusLayout).visibility = View.VISIBLE
            headerView.findViewById<ImageView>(R.id.contractArrowIv).visibility = View.INVISIBLE
            headerView.findViewById<RelativeLayout>(R.id.contractLayout).setOnClickListener(null)
        }
        if (ModuleStatusMonitor.instance.isUnderMaintenance("cf")) {
            headerView.findViewById<DittoTextView>(R.id.cofferNameTv).isEnabled = false
            headerView.findViewById<TextView>(R.id.cofferHintTv).visibility = View.GONE
            headerView.findViewById<LinearLayout>(R.id.cofferStatusLayout).visibility = View.VISIBLE
            headerView.findViewById<ImageView>(R.id.cofferArrowIv).visibility = View.INVISIBLE
            headerView.findViewById<RelativeLayout>(R.id.cofferLayout).setOnClickListener(null)
        }
        // The header is added only after all its rows are configured; list items below it are the
        // margin pairs.
        adapter.addHeaderView(headerView)
        // The cast assumes every list item is a MarketBalance, which holds because only margin
        // balances are ever passed to setNewData here.
        adapter.setOnItemClickListener { _, _, position ->
            setResult(Activity.RESULT_OK, Intent().putExtra("is_from", isFrom).putExtra("type", TransferType.MARGIN).putExtra("margin", (adapter.data[position] as MarketBalance)))
            finish()
        }

        // Customer-flag sessions never load margin pairs, which, together with the hidden margin
        // row, keeps the margin choice out of reach.
        if (!AccountSessionManager.getInstance().hasCustomerFlag()) {
            loadMarginAccounts()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Turns an account's available balance into the "active" line for one header row, and hides
     * the line when the amount is zero, negative or missing.
     */
    private fun setAmountText(assetSymbol: String, amountView: TextView, account: Account?, contract: Boolean) {
        val amount = if (contract) {
            (account as AvailableBalance?)?.run {
                val availableAmount = BigDecimal(available)
                val bonusAmount = BigDecimal(bonusBalance)
                val availableContractAmount = availableAmount.subtract(bonusAmount)
                // Rounds down so the shown amount never exceeds what can actually be moved; the
                // asset scale must be present or the !! fails.
                availableContractAmount.setScale(asset.scale!!, BigDecimal.ROUND_DOWN).stripTrailingZeros()
            } ?: BigDecimal.ZERO
        } else {
            account?.run {
                // A null availableBalance or a null account both fall through to zero, which hides
                // the line below.
                availableBalance?.setScale(asset.scale!!, BigDecimal.ROUND_DOWN)?.stripTrailingZeros()
            } ?: BigDecimal.ZERO
        }
        amountView.text = getString(R.string.str_active) + ":  " + amount.toPlainString() + " " + assetSymbol
        if (amount <= BigDecimal.ZERO) {
            amountView.visibility = View.GONE
        }
    }

    /**
     * Fetches all margin market balances off the main thread, behind a loading dialog, and stores
     * them for the margin row's expand handler.
     */
    private fun loadMarginAccounts() {
        val loadingDialog = LoadingDialog(this).apply { setCanceledOnTouchOutside(false) }
        // The work is registered through addDisposable so it is held with the activity's other
        // subscriptions.
        addDisposable(Observable.create<Any> { emitter ->
            val assets = JaltanoApi.getInstance().getMarginMarketBalances(null)
            // Skips the emission if the subscriber disposed while the request was running, for
            // example after the dialog was cancelled. An exception thrown by the request reaches
            // the error callback through Observable.create.
            if (!emitter.isDisposed()) {
                emitter.onNext(assets)
            }
        }.firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog.show()
                // Cancelling the dialog disposes the request, and doFinally then dismisses the
                // dialog on success, error or dispose alike.
                loadingDialog.setOnCancelListener { if (!disposable.isDisposed()) disposable.dispose() }
            }
            .doFinally { loadingDialog.dismiss() }
            .subscribe({
                // After this runs, the margin row click can expand the list.
                marginAccountList = it as List<MarketBalance>
            }, {
                // Token expiry is handled first; the generic error toast appears only when that
                // handler returns false.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(
                    it,
                    this@AccountSelectorActivity,
                    ""
                )
            }))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * This override and the three after it wrap the super lifecycle calls with begin and end
     * monitoring calls.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }
}
