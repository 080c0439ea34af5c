/*
 * Shows one coffer account's balances and a paged, filterable list of its transaction history.
 * onCreate reads the account from the intent as JSON, then initViews fills the header, builds the
 * two filter dialogs and the list adapter, and initListeners wires the buttons. Picking a time
 * range or a transaction type updates startDate, endDate and transactionType, then calls
 * loadFirstPage, which replaces the list. Scrolling to the end calls loadNextPage, which appends
 * rows using the page token from the previous load. Both loaders share the loading flag, the
 * pageRequest handle and the token, so a next-page load never starts while another load runs, and
 * a first-page load cancels whichever one is running.
 */
package com.jaltano.ui.asset.coffer

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.activity.BaseActivity
import com.jaltano.app.DomainHolder
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Account
import com.jaltano.model.CofferAssetDetail
import com.jaltano.model.PageResult
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.ui.transfer.TransferType
import com.jaltano.ui.wallet.WalletDateUtil
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.formatStrippedDigits
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.hide
import com.jaltano.util.inflateFromView
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import com.jaltano.util.show
import com.jaltano.util.subtractDecimal
import com.jaltano.util.toObservableOnMain
import com.jaltano.view.EmptyView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_coffer_asset_detail.*
import one.big.R

class CofferAssetDetailActivity : BaseActivity() {
    /**
     * Options for the time filter. values() is passed to timeDialog, so the declaration order is
     * the order the rows appear in the dialog.
     */
    private enum class TimeRange {
        ALL,  SEVEN, ONR, THREE, SIX
    }
    /**
     * Options for the transaction type filter. Their declaration order is the dialog's row order,
     * and onTypeSelected maps each one to the type string sent to the API.
     */
    private enum class CofferFilterType{
        ALLTYPE,TRANSFER, PROFITS, BREAK, PAY, REDEEM, BORROW, FEE
    }
    private lateinit var account: Account
    private lateinit var adapter:CofferAssetDetailAdapter
    /**
     * True until a load returns a blank page token. loadNextPage does nothing while it is false.
     */
    private var hasNextPage = true
    /**
     * Token from the most recent page result, passed back to the API to fetch the next page. It is
     * set only after a load succeeds.
     */
    private lateinit var mPageToken: String
    /**
     * Set in doOnSubscribe and cleared in doFinally by both loaders. It lets loadFirstPage cancel
     * a running request and makes loadNextPage skip.
     */
    private var loading = false
    /**
     * Handle of the latest request from either loader, so loadFirstPage can dispose it.
     */
    private var pageRequest: Disposable? = null
    /**
     * Date bounds as ISO-8601 instant text from Instant.toString. Null means no bound on that
     * side.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * Type string sent to the history API, or null to request all types.
     */
    private var transactionType:String? = null
    private lateinit var timeDialog: SingleChoiceDialog<TimeRange>
    private lateinit var cofferDialog: SingleChoiceDialog<CofferFilterType>
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coffer_asset_detail)

        // If the JSON cannot be parsed, the screen shows a retry toast, closes and returns early,
        // so initViews never reads the uninitialised account. The instrumentation end call is
        // still made on that path, so the create trace is closed either way.
        try {
            account = Gson().fromJson(intent.getStringExtraOrEmpty("asset_pair_json"), Account::class.java)
        } catch (ex: Exception) {
            Toast.makeText(this, R.string.common_try_again, Toast.LENGTH_SHORT).show()
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }

        initViews()
        initListeners()
        NBSAppInstrumentation.activityCreateEndIns()
    }
    private fun initViews() {
        swipe_refresh.apply {
            setHeaderView(inflateFromView(swipe_refresh ,R.layout.view_swipe_refresh))
            setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                override fun onRefresh() {
                    animation_refreshing.show()
                    iv_after.show()
                    animation_view.hide()
                    loadFirstPage()
                }

                // Turns the pull distance into an animation frame. For example, a pull of 100
                // gives frame 100 / 5 − 10 = 10.
                override fun onPullDistance(distance: Int) {
                    // Maps the pull distance onto the animation frames
                    if (distance >= 0) {
                        animation_view.frame = distance / 5 - 10
                    }
                }


                // Called when the pull is released or reset: it hides the refreshing animation and
                // shows the pull animation again.
                override fun onPullEnable(reset: Boolean) {
                    animation_refreshing.hide()
                    iv_after.hide()
                    animation_view.show()
                }
            })
        }

        // The loan entry and its divider stay hidden unless the launching intent sets canBorrow to
        // true.
        if (intent.getBooleanExtra("canBorrow", false)){
            tvLoan.show()
            _loanSplit.show()
        }
        catCurrencyText.text = "${getString(R.string.equivalent_str)} (${FiatPriceManager.requestKey})"

        ivAsset.loadCoinIcon(pickByTheme(account.asset.logo.defaultLogo, account.asset.logo.whiteLogo))
        catTitleText.text = "${account.asset.symbol} ${getString(R.string.asset_detail)}"
        // The available balance is the total minus the locked part. For example, a balance of 10.5
        // with 2.5 locked shows 8, formatted to the asset's scale.
        catBalanceText.text = account.balance.subtractDecimal(account.lockedBalance).formatStrippedDigits(account.asset.scale)
        catLockedText.text = account.lockedBalance.formatStrippedDigits(account.asset.scale)

        val estimatedBtc = account.estimatedBtc

        // The fiat equivalent falls back to the default text when the account has no BTC estimate,
        // or when the BTC-to-fiat conversion for the current key returns null.
        if (estimatedBtc == null) {
            tvConvert.setText(R.string.str_default_text)
        } else {
            val price = FiatPriceManager.convertAmount("BTC", estimatedBtc, FiatPriceManager.requestKey, false, false)

            if (price == null) {
                tvConvert.setText(R.string.str_default_text)
            } else {
                setPriceText(tvConvert, price, false)
            }
        }

        // Each dialog turns an enum value into its label. A click passes the chosen value to the
        // matching handler, and that handler relabels the button and reloads.
        timeDialog = SingleChoiceDialog(this, TimeRange.values(),
            renderItemAction = {
                when (it) {
                    TimeRange.ALL -> {
                        getString(R.string.bc_all)
                    }
                    TimeRange.SEVEN -> {
                        getString(R.string.bc_a_week)
                    }
                    TimeRange.ONR -> {
                        getString(R.string.bc_one_month)
                    }
                    TimeRange.THREE -> {
                        getString(R.string.bc_three_months)
                    }
                    TimeRange.SIX -> {
                        getString(R.string.bc_six_months)
                    }
                }
            },
            itemClickListener = { onTimeRangeSelected(it) }
        )
        cofferDialog = SingleChoiceDialog(this,CofferFilterType.values(),
            renderItemAction ={
                when (it) {
                    CofferFilterType.ALLTYPE ->{
                        getString(R.string.bc_all)
                    }
                    CofferFilterType.TRANSFER ->{
                        getString(R.string.otc_transfer)
                    }
                    CofferFilterType.PROFITS ->{
                        getString(R.string.bc_profits)
                    }
                    CofferFilterType.BREAK ->{
                        getString(R.string.asset_detail_default)
                    }
                    CofferFilterType.PAY ->{
                        getString(R.string.asset_detail_expense)
                    }
                    CofferFilterType.REDEEM ->{
                        getString(R.string.asset_detail_redemption)
                    }
                    CofferFilterType.BORROW ->{
                        getString(R.string.asset_detail_loan)
                    }
                    CofferFilterType.FEE ->{
                        getString(R.string.str_exit_fee)
                    }
                }
            },
            itemClickListener = { onTypeSelected(it)}
        )


        // The adapter formats amounts with the asset's scale. Its load-more listener is the only
        // caller of loadNextPage.
        adapter = CofferAssetDetailAdapter(account.asset.scale).apply {
            bindToRecyclerView(rvRecord)
            disableLoadMoreIfNotFullPage()
            setLoadMoreView(TransferLoadMoreView())
            setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { loadNextPage() }, rvRecord)
        }

        val emptyView = EmptyView.Builder(this).apply {
            setIconId(R.drawable.ic_empty)
            setMessage(getString(R.string.str_have_no_data))
            // The empty view's button retries by loading the first page again.
            setButtonClickListener {
                loadFirstPage()
            }
        }.build()

        adapter.apply {
            setEmptyView(emptyView)
        }
        rvRecord.layoutManager = LinearLayoutManager(this)
        // Posting to the refresh layout runs the first fetch after onCreate has finished, once the
        // view is attached, so doOnSubscribe can switch its refreshing indicator on.
        swipe_refresh.post {
            loadFirstPage()
        }
        // Opens the details of the tapped row, passing the asset scale along so amounts keep the
        // same precision.
        adapter.setOnItemClickListener { _, _, i ->
            val detail = adapter.data[i]
            ActivityNavigator.openCofferAssetInformation(this,detail,account.asset.scale)
        }
    }

    private fun initListeners(){
        catBackButton.setOnClickListener {
            finish()
        }
        catTimeButton.setOnClickListener {
            timeDialog.show()
        }
        catTransactionTypeButton.setOnClickListener {
            cofferDialog.show()
        }
        catCofferButton.setOnClickListener {
            // Starts a transfer of this asset from the coffer account to the fund account.
            TransferHelper.openTransfer(this, TransferType.COFFER,account.asset.symbol,"",TransferType.FUND,null,"wallet")
        }
        tvLoan.setOnClickListener {
            // The address is built when the user clicks, from DomainHolder's current host and the
            // asset symbol, so a host change takes effect without recreating the screen.
            val url = "https://${DomainHolder.currentHost}/coffer/b2c?coin=${account.asset.symbol}"

            ActivityNavigator.openWebUrl(this, url)
        }
        catCoffer.setOnClickListener {
            val url = "https://${DomainHolder.currentHost}/coffer"

            ActivityNavigator.openWebUrl(this, url)
        }
    }
    private fun loadFirstPage() {
        // Only one request runs at a time. A call made while a load is in flight cancels it and
        // fetches again.
        if (loading) {
            pageRequest?.dispose()
        }

        // Wraps the callback API in an Observable. Callbacks that arrive after the request was
        // disposed are dropped, so a cancelled load never emits.
        val observable = Observable.create<PageResult<List<CofferAssetDetail>>> { emitter ->
            val jaltanoApi = JaltanoApi.getInstance()

            // The first-page request sends a null page token together with the current date and
            // type filters.
            jaltanoApi.getCofferAccountHistories(account.asset.uuid, startDate, endDate, transactionType,null, object : ResultCallback<PageResult<List<CofferAssetDetail>>> {
                override fun onSuccess(data: PageResult<List<CofferAssetDetail>>) {
                    if (!emitter.isDisposed) {
                        emitter.onNext(data)
                    }
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            })
        }

        // The callback emits once and never completes, so firstOrError is needed to finish the
        // stream after the first result. Without it, doFinally would not run and loading would
        // stay true.
        addDisposable(observable
            .firstOrError().toObservableOnMain()
            .doOnSubscribe {
                loading = true

                // When the load came from a pull, the layout is already refreshing. Otherwise,
                // such as after a filter change or the first load, the indicator is switched on
                // here.
                if (!swipe_refresh.isRefreshing()){
                    swipe_refresh.setRefreshing(true)
                }
            }
            .doFinally {
                loading = false

                swipe_refresh.setRefreshing(false)
            }
            .subscribe({ result ->
                adapter.setNewData(result.data)
                mPageToken = result.pageToken
                hasNextPage = mPageToken.isNotBlank()

                if (!hasNextPage) {
                    adapter.loadMoreEnd(true)
                }
            }, {
                // Token-expiry errors are left to TokenExpiryHandler, and any other failure is
                // shown as a toast.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it,this@CofferAssetDetailActivity, "")
                }
            }).also { pageRequest = it })
    }

    private fun loadNextPage() {
        // Skips while any load is running or after the last page. This keeps two appends from
        // racing and keeps an append from mixing with a first-page reload.
        if (loading || !hasNextPage) {
            return
        }

        val observable = Observable.create<PageResult<List<CofferAssetDetail>>> { emitter ->
            val jaltanoApi = JaltanoApi.getInstance()
            // Same request as the first page, except it passes the stored page token so the server
            // returns the following page.
            jaltanoApi.getCofferAccountHistories(account.asset.uuid, startDate, endDate,transactionType, mPageToken, object : ResultCallback<PageResult<List<CofferAssetDetail>>> {
                override fun onSuccess(data: PageResult<List<CofferAssetDetail>>) {
                    if (!emitter.isDisposed) {
                        emitter.onNext(data)
                    }
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            })
        }

        addDisposable(observable
            .firstOrError().toObservableOnMain()
            .doOnSubscribe {
                loading = true

                // Pull-to-refresh is turned off while a page is being appended and turned back on
                // in doFinally, on success, failure or disposal.
                swipe_refresh.setEnabled(false)
            }
            .doFinally {
                loading = false

                swipe_refresh.setEnabled(true)
            }
            .subscribe({ result ->
                adapter.addData(result.data)
                mPageToken = result.pageToken
                hasNextPage = mPageToken.isNotBlank()

                if (!hasNextPage) {
                    adapter.loadMoreEnd()
                } else {
                    adapter.loadMoreComplete()
                }
            }, {
                // Marks the load-more footer as failed, so the page can be requested again, before
                // reporting the error.
                adapter.loadMoreFail()
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it,this@CofferAssetDetailActivity, "")
                }
            }).also { pageRequest = it })
    }

    /**
     * Each range sets startDate to its earlier point in time, and endDate is set to now as instant
     * text. ALL clears both bounds, so the request has no date limit. Every branch reloads from
     * the first page using the current type filter.
     */
    private fun onTimeRangeSelected(timeRange: TimeRange) {
        endDate = org.threeten.bp.Instant.ofEpochMilli(System.currentTimeMillis()).toString()
        when (timeRange) {
            TimeRange.ALL -> {
                catTimeButton.text = getString(R.string.bc_all)
                startDate = null
                endDate = null
                loadFirstPage()
            }
            TimeRange.SEVEN ->{
                catTimeButton.text = getString(R.string.bc_a_week)
                startDate = org.threeten.bp.Instant.ofEpochMilli(WalletDateUtil.weekAgoMillis()).toString()
                loadFirstPage()
            }
            TimeRange.ONR ->{
                catTimeButton.text = getString(R.string.bc_one_month)
                WalletDateUtil.monthAgoText()
                startDate = org.threeten.bp.Instant.ofEpochMilli(WalletDateUtil.monthAgoMillis()).toString()
                loadFirstPage()
            }
            TimeRange.THREE ->{
                catTimeButton.text = getString(R.string.bc_three_months)
                startDate = org.threeten.bp.Instant.ofEpochMilli(WalletDateUtil.threeMonthsAgoMillis()).toString()
                loadFirstPage()
            }
            TimeRange.SIX ->{
                catTimeButton.text = getString(R.string.bc_six_months)
                WalletDateUtil.halfYearAgoText()
                startDate = org.threeten.bp.Instant.ofEpochMilli(WalletDateUtil.halfYearAgoMillis()).toString()
                loadFirstPage()
            }
        }
    }
    /**
     * ALLTYPE clears the date bounds as well as the type filter and relabels both buttons. The
     * other options change only transactionType and keep the chosen date range. Every branch
     * reloads from the first page.
     */
    private fun onTypeSelected(type: CofferFilterType){
        when (type) {
            CofferFilterType.ALLTYPE -> {
                catTransactionTypeButton.text = getString(R.string.bc_all)
                catTimeButton.text = getString(R.string.bc_all)
                startDate = null
                endDate = null
                transactionType =null
                loadFirstPage()
            }
            CofferFilterType.TRANSFER -> {
                catTransactionTypeButton.text = getString(R.string.otc_transfer)
                transactionType = "TRANSFER"
                loadFirstPage()
            }
            CofferFilterType.PROFITS -> {
                catTransactionTypeButton.text = getString(R.string.bc_profits)
                transactionType = "PROFIT"
                loadFirstPage()
            }
            CofferFilterType.BREAK -> {
                catTransactionTypeButton.text = getString(R.string.asset_detail_default)
                transactionType = "DAMAGES"
                loadFirstPage()
            }
            CofferFilterType.PAY -> {
                catTransactionTypeButton.text = getString(R.string.asset_detail_expense)
                transactionType = "PAYMENT"
                loadFirstPage()
            }
            CofferFilterType.REDEEM -> {
                catTransactionTypeButton.text = getString(R.string.asset_detail_redemption)
                transactionType = "REDEMPTION"
                loadFirstPage()
            }
            CofferFilterType.BORROW -> {
                catTransactionTypeButton.text = getString(R.string.asset_detail_loan)
                transactionType = "DEBIT"
                loadFirstPage()
            }
            CofferFilterType.FEE ->{
                catTransactionTypeButton.text = getString(R.string.str_exit_fee)
                transactionType= "FEE"
                loadFirstPage()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override calls the superclass between the tracing instrumentation calls, so
     * the instrumentation records when each phase starts and ends.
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
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
