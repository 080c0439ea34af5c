/*
 * Shows one contract account's balances and a paged list of its ledger records. The account is
 * read from a JSON intent extra, and the screen finishes at once when that extra cannot be parsed.
 * Two single-choice dialogs set the record-type and time-range filters, and each choice reloads
 * the list through loadFirstPage. Scrolling to the end calls loadNextPage with the page token from
 * the last response. Both loaders wrap the callback API in an RxJava Single, deliver on the main
 * thread and share the loading flag, so only one request runs at a time.
 */
package com.jaltano.ui.asset.contract

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.Symbol
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AccountBalance
import com.jaltano.model.ContractAssetDetail
import com.jaltano.model.PageResult
import com.jaltano.symbol.SymbolCache
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.ui.transfer.TransferType
import com.jaltano.ui.wallet.WalletDateUtil
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.formatAmount
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import com.jaltano.view.EmptyView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_contract_asset_detail.*
import one.big.R
import org.threeten.bp.Instant
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class ContractAssetDetailActivity : BaseActivity() {
    /**
     * Supplies the label the symbol picker shows for each entry: the symbol's own symbol string.
     */
    private object SymbolNameSelector : (Symbol) -> String {
        override fun invoke(symbol: Symbol): String = symbol.symbol
    }

    /**
     * Time windows offered by the time dialog. Each one maps to a start time in applyTimeRange,
     * and ALL clears both bounds.
     */
    private enum class TimeRange {
        ALL,
        SEVEN,
        ONR,
        THREE,
        SIX,


    }

    /**
     * Record filters for the list. Every value except ALLTYPE is sent to the server as a string
     * equal to its own name in applyRecordType.
     */
    enum class RecordType {
        ALLTYPE,//全部类型
        REALIZED_PNL, //已实现盈亏
        TRADING_FEE, //手续费
        FUNDING_FEE, //资金费用
        TRANSFER, //划转
        AFFILIATE_PAYOUT, //推荐收益
        COMMISSION_PAYOUT, //返佣收益
    }

    private lateinit var adapter: ContractAssetDetailAdapter
    /**
     * True while either loader has a request in flight. It is set on subscribe and cleared in
     * doFinally, and both loaders return early while it is set.
     */
    private var loading = false
    /**
     * Query bounds as ISO-8601 instants from Instant.toString(); null sends no bound for that
     * side.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Cursor for the next page, taken from the latest successful response and set to an empty
     * string when the response carries none.
     */
    private lateinit var pageToken: String
    /**
     * Server name of the chosen record type, or null to request all types.
     */
    private var recordType: String? = null
    private lateinit var timeDialog: SingleChoiceDialog<TimeRange>
    private lateinit var contractDialog: SingleChoiceDialog<RecordType>
    /**
     * Stays null when the extra is absent or unparseable, and onCreate then finishes before any
     * view or request is set up.
     */
    private var account: AccountBalance? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contract_asset_detail)

        try {
            // Gson throws on malformed JSON; the catch swallows it, so that case also leaves
            // account null and reaches the finish below.
            account = Gson().fromJson(intent.getStringExtra("asset_pair_json"), AccountBalance::class.java)
        } catch (t: Exception) {
        }
        
        // Finishing before initViews means no view is set up and no request is made; every later
        // account!! relies on this early return.
        if (account == null) {
            finish()
            return
        }

        initViews()
    }




    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    private fun initViews() {
        // Pull-to-refresh: the spread animation follows the pull, and releasing it swaps in the
        // refreshing animation and reloads the first page.
        swipe_refresh_layout.setHeaderView(LayoutInflater.from(this).inflate(R.layout.view_swipe_refresh, null, false))
        swipe_refresh_layout.setTargetScrollWithLayout(true)
        swipe_refresh_layout.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onPullEnable(z: Boolean) {
                refresh_lottie.visibility = View.GONE
                swipeRefreshImageView.visibility = View.GONE

                refresh_spread_lottie.visibility = View.VISIBLE
            }

            override fun onRefresh() {
                refresh_lottie.visibility = View.VISIBLE
                swipeRefreshImageView.visibility = View.VISIBLE

                refresh_spread_lottie.visibility = View.GONE
                loadFirstPage()
            }

            override fun onPullDistance(i: Int) {
                if (i >= 0) {
                    // Maps pull distance to an animation frame. For example, 100 gives frame 10
                    // and 30 gives frame -4; negative distances are ignored.
                    refresh_spread_lottie.frame = i / 5 - 10
                }
            }
        })

        close_iv.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))

        ivAsset.loadCoinIcon(pickByTheme(account!!.asset.logo.defaultLogo, account!!.asset.logo.whiteLogo))
        title_tv.text = "${account!!.asset!!.symbol} ${getString(R.string.asset_detail)}"

        val defaultString = getString(R.string.str_default_text)
        // Each balance field shows its value, or the shared placeholder text through
        // AccountActions.getStringOrDefault.
        asset_margin_tv.text = AccountActions.getStringOrDefault(account!!.positionMargin, defaultString)
        asset_order_margin_tv.text = AccountActions.getStringOrDefault(account!!.orderMargin, defaultString)
        asset_unearned_pnl_tv.text = AccountActions.getStringOrDefault(account!!.unrealizedPnl, defaultString)
        asset_margin_balance_tv.text = AccountActions.getStringOrDefault(account!!.marginBalance, defaultString)
        asset_balance_tv.text = AccountActions.getStringOrDefault(account!!.balance, defaultString)
        available_balance_iv.text = AccountActions.getStringOrDefault(account!!.available, defaultString)
        // The bonus tip is only offered for USDT-settled accounts
        bonus_icon_iv.visibility = if (account!!.asset.symbol == "USDT") {
            // The listener is attached inside the visibility expression, so bonus_iv gets one only
            // for USDT. The tip shows bonusBalance formatted to the asset's scale.
            bonus_iv.setOnClickListener {
                val amount = account!!.bonusBalance.formatAmount(account!!.asset.scale)
                DialogUtils.showTipsDialog(this, getString(R.string.contract_bonus_tip_title, amount, account!!.asset.symbol), getString(R.string.contract_bonus_tip_message),null)
            }
            View.VISIBLE
        } else View.GONE

        // Lists the time ranges in this order, labels each from its string resource and hands the
        // chosen one to applyTimeRange.
        timeDialog = SingleChoiceDialog(
            this, arrayOf(
            TimeRange.ALL,
            TimeRange.SEVEN,
            TimeRange.ONR,
            TimeRange.THREE,
            TimeRange.SIX,

            ), renderItemAction = {
                val resId = when (it) {
                    TimeRange.ALL -> R.string.bc_all
                    TimeRange.SEVEN -> R.string.bc_a_week
                    TimeRange.ONR -> R.string.bc_one_month
                    TimeRange.THREE -> R.string.bc_three_months
                    TimeRange.SIX -> R.string.bc_six_months

                }

                getString(resId)
            }, itemClickListener = {
                applyTimeRange(it)
            })
        // Same pattern for record types, with the choice passed to applyRecordType.
        // COMMISSION_PAYOUT is labelled with asset_detail_trading_fee, while TRADING_FEE uses
        // asset_detail_trade_fee.
        contractDialog = SingleChoiceDialog(
            this, arrayOf(
            RecordType.ALLTYPE,
            RecordType.REALIZED_PNL,
            RecordType.TRADING_FEE,
            RecordType.FUNDING_FEE,
            RecordType.TRANSFER,
            RecordType.AFFILIATE_PAYOUT,
            RecordType.COMMISSION_PAYOUT,

            ), renderItemAction = {
                val resId = when (it) {
                    RecordType.ALLTYPE -> R.string.bc_all
                    RecordType.REALIZED_PNL -> R.string.bc_profits
                    RecordType.TRADING_FEE -> R.string.asset_detail_trade_fee
                    RecordType.FUNDING_FEE -> R.string.asset_detail_funding
                    RecordType.TRANSFER -> R.string.otc_transfer
                    RecordType.AFFILIATE_PAYOUT -> R.string.asset_detail_referral
                    RecordType.COMMISSION_PAYOUT -> R.string.asset_detail_trading_fee

                }

                getString(resId)
            }, itemClickListener = {
                    applyRecordType(it)
            })

        // The adapter is bound to the recycler view before load-more is configured. Reaching the
        // end of the list then calls loadNextPage on that view.
        adapter = ContractAssetDetailAdapter()
        adapter.bindToRecyclerView(recycler_view)
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(TransferLoadMoreView())
        adapter.setOnLoadMoreListener(this::loadNextPage, recycler_view)

        // Shown when the list has no rows; its button retries the first page.
        val emptyView = with(EmptyView.Builder(this)) {
            setIconId(R.drawable.ic_empty)
            setMessage(getString(R.string.str_have_no_data))
            setButtonClickListener {
                loadFirstPage()
            }

            build()
        }
        adapter.emptyView = emptyView

        recycler_view.layoutManager = LinearLayoutManager(this)

        close_iv.setOnClickListener(this::closeOnClick)

        record_type_layout.setOnClickListener(this::showRecordTypeDialog)
        time_type_layout.setOnClickListener(this::showTimeDialog)
        // Posting puts the first load on the view's message queue, so it runs after onCreate has
        // returned.
        swipe_refresh_layout.post(this::refreshOnPost)

        made_transfer_layout.setOnClickListener(this::openTransfer)
        made_trade_layout.setOnClickListener(this::openSymbolPicker)
        // Tapping a row opens the information screen for that record, casting the adapter item to
        // ContractAssetDetail.
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            ActivityNavigator.openContractAssetInformation(this, adapter.data[position] as ContractAssetDetail)
        }
    }



    /**
     * Fetches up to 20 records from the start (null page token) with the current filters and
     * replaces the whole list. The call is ignored while another request is loading.
     */
    private fun loadFirstPage() {
        if (loading) {
            return
        }

        // Single.create adapts the callback API. Results that arrive after the subscription is
        // disposed are dropped rather than emitted.
        addDisposable(Single.create<PageResult<List<ContractAssetDetail>>> { emitter ->
            JaltanoApi.getInstance().getContractAccountHistories(
                account!!.asset.symbol,
                null,
                20,
                recordType,
                startTime,
                endTime, null,
                object : ResultCallback<PageResult<List<ContractAssetDetail>>> {
                    override fun onSuccess(data: PageResult<List<ContractAssetDetail>>) {
                        if (emitter.isDisposed()) {
                            return
                        }

                        emitter.onSuccess(data)
                    }

                    override fun onFailure(e: JaltanoException) {
                        if (emitter.isDisposed()) {
                            return
                        }

                        emitter.onError(e)
                    }
                })
        }
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> {
                // Turns on the spinner for loads not started by a pull, such as a filter change or
                // the first posted load.
                loading = true
                if (!swipe_refresh_layout.isRefreshing)
                    swipe_refresh_layout.isRefreshing = true

            })
            .doFinally {
                // Runs after success, error or disposal, so the flag and the spinner are reset on
                // every path.
                loading = false
                swipe_refresh_layout.isRefreshing = false
            }
            .subscribe(Consumer<PageResult<List<ContractAssetDetail>>> {
                adapter.setNewData(it.data)

                // A missing or blank token marks the last page. For example, a null token becomes
                // "", hasMore turns false, and loadMoreEnd(true) ends load-more without showing
                // the end footer.
                pageToken = it.pageToken ?: ""
                hasMore = !pageToken.isBlank()

                if (!hasMore) {
                    adapter.loadMoreEnd(true)
                }
            }, Consumer { t: Throwable ->
                if (!TokenExpiryHandler.handleTokenExpiry(t)) {
                    ErrorToaster.showError(t, this, "")
                }

            }))
    }

    /**
     * Sets endTime to now and startTime to the start of the chosen window, then reloads the first
     * page. For SEVEN, startTime is weekAgoMillis as an ISO instant. For ALL both bounds are
     * nulled, overwriting the endTime just assigned.
     */
    private fun applyTimeRange(it: TimeRange) {
        // Instant.toString yields ISO-8601 UTC text ending in Z, which is the form passed to the
        // query.
        endTime = Instant.ofEpochMilli(System.currentTimeMillis()).toString()

        when (it) {
            TimeRange.ALL -> {
                time_type_tv.text = getString(R.string.bc_all)
                startTime = null
                endTime = null
            }
            TimeRange.SEVEN -> {
                time_type_tv.text = getString(R.string.bc_a_week)
                val timestamp = WalletDateUtil.weekAgoMillis()
                startTime = Instant.ofEpochMilli(timestamp).toString()
            }
            TimeRange.ONR -> {
                time_type_tv.text = getString(R.string.bc_one_month)
                WalletDateUtil.monthAgoText()
                val timestamp = WalletDateUtil.monthAgoMillis()
                startTime = Instant.ofEpochMilli(timestamp).toString()
            }
            TimeRange.THREE -> {
                time_type_tv.text = getString(R.string.bc_three_months)
                val timestamp = WalletDateUtil.threeMonthsAgoMillis()
                startTime = Instant.ofEpochMilli(timestamp).toString()
            }
            TimeRange.SIX -> {
                time_type_tv.text = getString(R.string.bc_six_months)
                WalletDateUtil.halfYearAgoText()
                val timestamp = WalletDateUtil.halfYearAgoMillis()
                startTime = Instant.ofEpochMilli(timestamp).toString()
            }
           
        }
        loadFirstPage()
    }

    /**
     * Requests the next 20 records after pageToken with the same filters and appends them to the
     * list.
     */
    private fun loadNextPage() {
        // hasMore stays false after a short response until loadFirstPage finds a page token
        // again.
        if (loading || !hasMore) {
            return
        }

        addDisposable(Single.create<PageResult<List<ContractAssetDetail>>> { emitter ->
            JaltanoApi.getInstance().getContractAccountHistories(
                account!!.asset.symbol,
                null,
                20,
                recordType,
                startTime,
                endTime,
                pageToken,

            object : ResultCallback<PageResult<List<ContractAssetDetail>>> {
                override fun onSuccess(data: PageResult<List<ContractAssetDetail>>) {
                    if (emitter.isDisposed()) {
                        return
                    }

                    emitter.onSuccess(data)
                }

                override fun onFailure(e: JaltanoException) {
                    if (emitter.isDisposed()) {
                        return
                    }

                    emitter.onError(e)
                }
            })
        }
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> {
                loading = true
                // Pull-to-refresh is disabled during an append, so the user cannot start a
                // first-page reload partway through it.
                swipe_refresh_layout.isEnabled = false
            })
            .doFinally {
                loading = false
                swipe_refresh_layout.isEnabled = true
            }
            .subscribe(Consumer<PageResult<List<ContractAssetDetail>>> {
                adapter.addData(it.data)

                pageToken = it.pageToken ?: ""
                hasMore = !pageToken.isBlank()

                // With a token, the footer goes back to idle for the next scroll; without one, it
                // shows the end of the list.
                if (!hasMore) {
                    adapter.loadMoreEnd()
                } else {
                    adapter.loadMoreComplete()
                }
            }, Consumer { t: Throwable ->
                adapter.loadMoreFail()
                if (!TokenExpiryHandler.handleTokenExpiry(t)) {
                    ErrorToaster.showError(t, this, "")
                }
            }))
    }

    /**
     * Whether the last response carried a next-page token. It starts true and is recomputed after
     * every successful load.
     */
    private var hasMore = true

    /**
     * Sets the label and server filter string for the chosen type, then reloads the first page.
     * ALLTYPE also clears both time bounds and resets the time label, so choosing it removes every
     * filter.
     */
    private fun applyRecordType(type: RecordType) {
        when (type) {
            RecordType.ALLTYPE -> {
                record_type_tv.text = getString(R.string.bc_all)
                time_type_tv.text = getString(R.string.bc_all)
                startTime = null
                endTime = null
                recordType = null
            }
            RecordType.REALIZED_PNL -> {
                record_type_tv.text = getString(R.string.bc_profits)
                recordType = "REALIZED_PNL"
            }
            RecordType.TRADING_FEE -> {
                record_type_tv.text = getString(R.string.asset_detail_trade_fee)
                recordType = "TRADING_FEE"
            }
            RecordType.FUNDING_FEE -> {
                record_type_tv.text = getString(R.string.asset_detail_funding)
                recordType = "FUNDING_FEE"
            }
            RecordType.TRANSFER -> {
                record_type_tv.text = getString(R.string.otc_transfer)
                recordType = "TRANSFER"
            }
            RecordType.AFFILIATE_PAYOUT -> {
                record_type_tv.text = getString(R.string.asset_detail_referral)
                recordType = "AFFILIATE_PAYOUT"
            }
            RecordType.COMMISSION_PAYOUT -> {
                record_type_tv.text = getString(R.string.asset_detail_trading_fee)
                recordType = "COMMISSION_PAYOUT"
            }
        }

        loadFirstPage()
    }

    override fun onRestart() {

        super.onRestart()
    }

    override fun onResume() {

        super.onResume()
    }

    override fun onStart() {

        super.onStart()
    }

    override fun onStop() {

        super.onStop()
    }


    /**
     * Target of the post in initViews; it only triggers the first load.
     */
    private fun refreshOnPost() {
        loadFirstPage()
    }

    /**
     * Opens the transfer flow between TransferType.CONTRACT and TransferType.FUND for this
     * account's asset symbol.
     */
    private fun openTransfer(v: View?) {
        TransferHelper.openTransfer(
            this,
            TransferType.CONTRACT,
            account!!.asset.symbol,
            "",
            TransferType.FUND,
            null,
            "wallet",
            false
        )
    }

    /**
     * Offers the enabled symbols in SymbolCache that settle in this account's asset. Picking one
     * opens its contract page and finishes this screen; when none match, no dialog is shown.
     */
    private fun openSymbolPicker(v: View?) {
        val items = SymbolCache.symbolMap.values
            .filter {
                it.settleCurrency == account!!.asset.symbol && it.enable
            }

        if (items.isNotEmpty()) {
            SingleChoiceDialog(this, items.toTypedArray(), SymbolNameSelector, {
                ActivityNavigator.openContractPage(this, it, true)
                finish()
            }).show()
        }
    }

    /**
     * Both filter dialogs are built once in initViews and reused on every click.
     */
    private fun showRecordTypeDialog(v: View) {
        contractDialog.show()
    }

    private fun showTimeDialog(v: View) {
        timeDialog.show()
    }

    private fun closeOnClick(v: View) {
        finish()
    }
}
