/*
 * Shows one OTC account's balances and a paged, filterable list of its asset records, and links
 * out to transfer, quick-trade and per-record detail screens. The account arrives as JSON in the
 * launching intent, and the screen closes at once if it can't be parsed. Two single-choice dialogs
 * set the time-range and order-type filters, and each choice reloads from the first page.
 * loadFirstPage and loadNextPage share the page token, the loading flag and the pageLoad
 * subscription, so a new first-page load always replaces whatever load was running.
 */
package com.jaltano.ui.asset.otc

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.activity.BaseActivity
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Account
import com.jaltano.model.OTCMarkets
import com.jaltano.model.OtcAssetDetail
import com.jaltano.model.PageResult
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.trade.OTCActivity
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.ui.transfer.TransferType
import com.jaltano.ui.wallet.WalletDateUtil
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.formatStrippedDigits
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.getStringRes
import com.jaltano.util.inflateFromView
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import com.jaltano.util.setImageIfEnabled
import com.jaltano.util.toBigDecimalOrZero
import com.jaltano.util.toObservableOnMain
import com.jaltano.view.EmptyView
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import one.big.R
import org.threeten.bp.Instant
import java.io.Serializable
import java.math.BigDecimal

/**
 * Lifecycle overrides wrap the superclass calls with tracing instrumentation. All network work is
 * tied to the activity through addDisposable.
 */
class OtcAssetDetailActivity : BaseActivity() {

    /**
     * Listed to the user in declaration order. onTimeRangeChanged turns each entry into a start
     * bound taken from WalletDateUtil.
     */
    private enum class TimeRange { ALL, SEVEN, ONR, THREE, SIX }
    /**
     * onOrderTypeChanged maps each entry to the numeric code sent as orderType: 0, 1, 3, 4 and 255
     * in declaration order.
     */
    private enum class OrderTypeFilter { ALLTYPE, TRANSFER, BUYORDER, SELLORDER, OTHER }

    private lateinit var adapter: OtcAssetDetailAdapter
    private lateinit var timeDialog: SingleChoiceDialog<TimeRange>
    private lateinit var otcDialog: SingleChoiceDialog<OrderTypeFilter>
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Parsed from the "asset_pair_json" extra. Later code reads it with !!, which relies on
     * onCreate returning early when it is null.
     */
    private var account: Account? = null
    /**
     * True from subscribe until doFinally of either page load. loadNextPage refuses to start while
     * it is set.
     */
    private var loading = false
    /**
     * Start and end bounds are Instant.toString values, or null for no bound. Both are passed
     * unchanged to fetchLoansAsync.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Numeric filter code. It must be non-null before any load, because both loads read it with
     * !!.
     */
    private var orderType: Int? = null
    /**
     * Only assigned from a page result. loadNextPage reads it only after a first page has set it,
     * because hasMore and loading gate that call.
     */
    private lateinit var mPageToken: String
    /**
     * Set to false when the last page came back with a blank token. It stays true until the first
     * result arrives.
     */
    private var hasMore = true
    /**
     * Holds whichever page load is current, first or next. loadFirstPage disposes it before
     * starting a new one.
     */
    private var pageLoad: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate so that the whole creation is measured.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_asset_detail)

        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }

        // A missing extra or malformed JSON throws here. The exception is swallowed, so account
        // stays null and the check below closes the screen.
        try {
            val json = intent.getStringExtra("asset_pair_json")
            account = NBSGsonInstrumentation.fromJson(Gson(), json, Account::class.java)
        } catch (e: Exception) {
        }

        // The creation-end instrumentation call still runs on this early exit, matching the normal
        // path.
        if (account == null) {
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        // Set before initViews because initViews queues loadFirstPage, which needs a non-null
        // code. 0 matches the dialog's default "all" label.
        orderType = 0
        initViews()
        initListeners()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        // The pull header is inflated into the refresh layout itself. The three views toggled
        // below live in that header.
        findViewById<SuperSwipeRefreshLayout>(one.big.R.id.swipe_refresh).setHeaderView(inflateFromView(findViewById<SuperSwipeRefreshLayout>(one.big.R.id.swipe_refresh), R.layout.view_swipe_refresh))
        findViewById<SuperSwipeRefreshLayout>(one.big.R.id.swipe_refresh).setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                findViewById<LottieAnimationView>(one.big.R.id.refreshing_header).visibility = View.VISIBLE
                findViewById<ImageView>(one.big.R.id.header_view).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(one.big.R.id.animation_view).visibility = View.GONE
                loadFirstPage()
            }

            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    // Maps pull distance to an animation frame. For example, distance 50 gives 50
                    // / 5 - 10 = 0, 100 gives frame 10, and 25 gives -5.
                    findViewById<LottieAnimationView>(one.big.R.id.animation_view).frame = distance / 5 - 10
                }
            }

            // Swaps the header back from the refreshing views to the pull animation, whatever the
            // value of isRefreshing.
            override fun onPullEnable(isRefreshing: Boolean) {
                findViewById<LottieAnimationView>(one.big.R.id.refreshing_header).visibility = View.GONE
                findViewById<ImageView>(one.big.R.id.header_view).visibility = View.GONE
                findViewById<LottieAnimationView>(one.big.R.id.animation_view).visibility = View.VISIBLE
            }
        })
        findViewById<ImageView>(one.big.R.id.back).setImageIfEnabled(R.drawable.ic_back_arrow_left_white)
        // The fiat key from FiatPriceManager is shown in brackets after the label. For example,
        // with key "USD" the text is "<label> (USD)".
        findViewById<TextView>(one.big.R.id.tv_estimate_tit).text = getStringRes(R.string.equivalent_str) + " " + "(" + FiatPriceManager.requestKey + ")"
        val account = account!!
        findViewById<ImageView>(one.big.R.id.ivAsset).loadCoinIcon(pickByTheme(account.asset.logo.defaultLogo, account.asset.logo.whiteLogo))
        findViewById<TextView>(one.big.R.id.tv_coin_name_bottom).text = account.asset.symbol + " " + getString(R.string.asset_detail)
        // Available amount is balance minus lockedBalance, truncated to the asset's scale. For
        // example, balance "10.5", locked "2.25" and scale 2 show 8.25.
        findViewById<TextView>(one.big.R.id.estimation_tv).text = (account.balance.toBigDecimalOrZero()
            .subtract(account.lockedBalance.toBigDecimalOrZero()))
            .formatTruncatedDecimal(account.asset.scale)
        findViewById<TextView>(one.big.R.id.mortgage_quantity_tv).text = (account.lockedBalance)
            .formatStrippedDigits(account.asset.scale)
        val estimatedBtc = account.estimatedBtc
        var estimatedValue: BigDecimal? = null

        if (estimatedBtc != null) {
            // BTC valuation converted to fiat without forcing a price refresh. A null estimate or
            // a null conversion both fall back to the default placeholder text.
            estimatedValue = FiatPriceManager.convertAmount("BTC", estimatedBtc, reserveZero = false, refreshPrice = false)
            if (estimatedValue != null){
                setPriceText(findViewById<TextView>(one.big.R.id.tvConvert), estimatedValue, false)
            }
            if (estimatedValue == null) {
                findViewById<TextView>(one.big.R.id.tvConvert).text = getString(R.string.str_default_text)
            }
        }else{
            findViewById<TextView>(one.big.R.id.tvConvert).text = getString(R.string.str_default_text)
        }

        // The label lambda supplies each entry's display text. The selection callback updates the
        // filter and triggers a reload.
        timeDialog = SingleChoiceDialog<TimeRange>(
            this,
            arrayOf(
                TimeRange.ALL, TimeRange.SEVEN, TimeRange.ONR,
                TimeRange.THREE, TimeRange.SIX
            ),
            { item ->
                when (item) {
                    TimeRange.ALL -> getString(R.string.bc_all)
                    TimeRange.SEVEN -> getString(R.string.bc_a_week)
                    TimeRange.ONR -> getString(R.string.bc_one_month)
                    TimeRange.THREE -> getString(R.string.bc_three_months)
                    TimeRange.SIX -> getString(R.string.bc_six_months)
                }
            },
            { onTimeRangeChanged(it) })
        // Same pattern as timeDialog, but selections go to onOrderTypeChanged.
        otcDialog = SingleChoiceDialog<OrderTypeFilter>(
            this,
            arrayOf(
                OrderTypeFilter.ALLTYPE, OrderTypeFilter.TRANSFER,
                OrderTypeFilter.BUYORDER, OrderTypeFilter.SELLORDER,
                OrderTypeFilter.OTHER
            ),
            { item ->
                when (item) {
                    OrderTypeFilter.ALLTYPE -> getString(R.string.bc_all)
                    OrderTypeFilter.TRANSFER -> getString(R.string.otc_transfer)
                    OrderTypeFilter.BUYORDER -> getString(R.string.asset_detail_buy_order)
                    OrderTypeFilter.SELLORDER -> getString(R.string.asset_detail_sell_order)
                    OrderTypeFilter.OTHER -> getString(R.string.account_customer_service_other)
                }
            },
            { onOrderTypeChanged(it) })
        // Scrolling to the end calls loadNextPage, and the empty view's button retries
        // loadFirstPage.
        adapter = OtcAssetDetailAdapter().apply {
            bindToRecyclerView(findViewById<RecyclerView>(one.big.R.id.mortgage_rv))
            disableLoadMoreIfNotFullPage()
            setLoadMoreView(TransferLoadMoreView())
            setOnLoadMoreListener({ loadNextPage() }, findViewById<RecyclerView>(one.big.R.id.mortgage_rv))
            setEmptyView(EmptyView.Builder(this@OtcAssetDetailActivity).apply {
                setIconId(R.drawable.ic_empty)
                setMessage(getString(R.string.str_have_no_data))
                setButtonClickListener { loadFirstPage() }
            }.build())
        }
        findViewById<RecyclerView>(one.big.R.id.mortgage_rv).layoutManager = LinearLayoutManager(this)
        // The initial load is posted to the refresh layout's queue, so it runs after this setup
        // and after the listeners below are attached.
        findViewById<SuperSwipeRefreshLayout>(one.big.R.id.swipe_refresh).post { loadFirstPage() }
        // Each list item is cast to OtcAssetDetail and opened in its information screen.
        adapter.setOnItemClickListener { _, _, position ->
            ActivityNavigator.openOtcAssetInformation(this,adapter.data[position] as OtcAssetDetail)
        }
    }

    private fun initListeners() {
        findViewById<ImageView>(one.big.R.id.back).setOnClickListener { finish() }

        findViewById<RelativeLayout>(one.big.R.id.select_rl).setOnClickListener {
            timeDialog.show()
        }

        findViewById<RelativeLayout>(one.big.R.id.select_rl2).setOnClickListener {
            otcDialog.show()
        }
        // Opens an OTC-type transfer for this asset's symbol, marked as coming from the wallet.
        findViewById<FrameLayout>(one.big.R.id.transfer_fl).setOnClickListener {
            val coinUrl = account!!.asset.symbol
            TransferHelper.openTransfer(
                this,
                TransferType.OTC,
                coinUrl,
                "",
                whereFrom = "wallet"
            )
        }

        findViewById<FrameLayout>(one.big.R.id.mortgage_fl).setOnClickListener {
            openQuickTrade()
        }
    }


    /**
     * Runs the market-list request inside Single.create and emits only if the subscriber has not
     * disposed. It shows a loading dialog for the whole call.
     */
    private fun openQuickTrade() {
        val fetchObservable = Single.create<List<OTCMarkets>> { emitter ->
            val result = JaltanoApi.getInstance().getOtcMarketList(true)
            if (!emitter.isDisposed) {
                emitter.onSuccess(result)
            }
        }
        addDisposable(fetchObservable
            .toObservableOnMain()
            .doOnSubscribe { disposable ->
                loadingDialog.show()
                // Cancelling the loading dialog disposes the request, so no result or error is
                // delivered afterwards.
                loadingDialog.setOnCancelListener {
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            }
            .doOnTerminate { loadingDialog.dismiss() }
            .subscribe({ otcMarketsList ->

                val intent = Intent(this, OTCActivity::class.java)
                    .putExtra("quick_trade", true)
                // The list is cast to Serializable to fit the intent extra. This screen then
                // finishes, so back from OTCActivity does not return here.
                startActivity(intent.putExtra("otcMarkets", otcMarketsList as Serializable))
                finish()
            }, { throwable ->
                if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
                    ErrorToaster.showError(throwable, this, null)
                }
            })
        )
    }

    private fun loadFirstPage() {
        // Any load still running is disposed first, so the list always follows the current filter.
        pageLoad?.dispose()
        // A null page token asks for the first page. The callback results are bridged into the
        // Single and dropped if it was already disposed.
        pageLoad = Single.create<PageResult<List<OtcAssetDetail>>> { emitter ->
            JaltanoApi.getInstance().fetchLoansAsync(account!!.asset.uuid, orderType!!,startTime,endTime,
                null,object :ResultCallback<PageResult<List<OtcAssetDetail>>>{
                    override fun onSuccess(data: PageResult<List<OtcAssetDetail>>) {
                        if (!emitter.isDisposed) emitter.onSuccess(data)
                    }

                    override fun onFailure(e: JaltanoException) {
                        if (!emitter.isDisposed) emitter.onError(e)
                    }
                })
        }
            .toObservableOnMain()
            .doOnSubscribe {
                // The spinner is switched on only when a pull has not already started it. This
                // covers loads from the filter dialogs, the empty-view button and the posted
                // initial load.
                loading = true
                if (!findViewById<SuperSwipeRefreshLayout>(one.big.R.id.swipe_refresh).isRefreshing) {
                    findViewById<SuperSwipeRefreshLayout>(one.big.R.id.swipe_refresh).setRefreshing(true)
                }
            }
            .doFinally {
                // Runs on success, error and dispose. Because the old load is disposed before the
                // new one subscribes, its reset happens before the new load sets loading again.
                loading = false
                findViewById<SuperSwipeRefreshLayout>(one.big.R.id.swipe_refresh).setRefreshing(false)
            }
            .subscribe({
                // Replaces the list rather than appending, so a changed filter never mixes with
                // old rows.
                adapter.setNewData(it.data)
                mPageToken = it.pageToken
                // A blank token means the server has no further pages, so load-more is ended right
                // away.
                hasMore = mPageToken.isNotBlank()
                if (!hasMore) {
                    adapter.loadMoreEnd(true)
                }
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this, "")
                }
            })
        // Registered so the request is also disposed together with the activity's other
        // subscriptions.
        addDisposable(pageLoad!!)
    }

    private fun loadNextPage() {
        // Skips the call while any load runs or after the last page, so the same token is never
        // requested twice at once.
        if (loading || !hasMore) return
        pageLoad = Single.create<PageResult<List<OtcAssetDetail>>> { emitter ->
            JaltanoApi.getInstance().fetchLoansAsync(account!!.asset.uuid,
                orderType!!,startTime,endTime,
                mPageToken,object : ResultCallback<PageResult<List<OtcAssetDetail>>> {
                    override fun onSuccess(data: PageResult<List<OtcAssetDetail>>) {
                        if (!emitter.isDisposed) emitter.onSuccess(data)
                    }

                    override fun onFailure(e: JaltanoException) {
                        if (!emitter.isDisposed) emitter.onError(e)
                    }
                })
        }
            .toObservableOnMain()
            .doOnSubscribe {
                loading = true
                // Pull-to-refresh is disabled while a page loads and re-enabled in doFinally,
                // whatever the outcome.
                findViewById<SuperSwipeRefreshLayout>(one.big.R.id.swipe_refresh).isEnabled = false
            }
            .doFinally {
                loading = false
                findViewById<SuperSwipeRefreshLayout>(one.big.R.id.swipe_refresh).isEnabled = true
            }
            .subscribe({
                // Appends to the existing rows. The next token then decides between ending and
                // completing load-more.
                adapter.addData(it.data)
                mPageToken = it.pageToken
                hasMore = mPageToken.isNotBlank()
                if (!hasMore) {
                    adapter.loadMoreEnd()
                } else {
                    adapter.loadMoreComplete()
                }
            }, {
                // Marks the load-more footer as failed. mPageToken is unchanged, so the next
                // attempt asks for the same page.
                adapter.loadMoreFail()
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this, "")
                }
            })
        addDisposable(pageLoad!!)
    }

    /**
     * endTime is set to now for every choice, and ALL then clears both bounds. Other choices keep
     * now as the end and take their start from WalletDateUtil, for example weekAgoMillis for
     * SEVEN.
     */
    private fun onTimeRangeChanged(it: TimeRange) {
        val endLD = Instant.ofEpochMilli(System.currentTimeMillis())
        endTime = endLD.toString()
        when (it) {
            TimeRange.ALL -> {
                findViewById<TextView>(one.big.R.id.select_tv).text = getString(R.string.bc_all)
                startTime = null
                endTime = null
                loadFirstPage()
            }
            TimeRange.SEVEN -> {
                findViewById<TextView>(one.big.R.id.select_tv).text = getString(R.string.bc_a_week)
                var startLD = Instant.ofEpochMilli(WalletDateUtil.weekAgoMillis())
                startTime = startLD.toString()
                loadFirstPage()
            }
            TimeRange.ONR -> {
                findViewById<TextView>(one.big.R.id.select_tv).text = getString(R.string.bc_one_month)
                WalletDateUtil.monthAgoText()
                var startLD = Instant.ofEpochMilli(WalletDateUtil.monthAgoMillis())
                startTime = startLD.toString()
                loadFirstPage()
            }
            TimeRange.THREE -> {
                findViewById<TextView>(one.big.R.id.select_tv).text = getString(R.string.bc_three_months)
                var startLD = Instant.ofEpochMilli(WalletDateUtil.threeMonthsAgoMillis())
                startTime = startLD.toString()
                loadFirstPage()
            }
            TimeRange.SIX -> {
                findViewById<TextView>(one.big.R.id.select_tv).text = getString(R.string.bc_six_months)
                WalletDateUtil.halfYearAgoText()
                var startLD = Instant.ofEpochMilli(WalletDateUtil.halfYearAgoMillis())
                startTime = startLD.toString()
                loadFirstPage()

            }
        }
    }

    /**
     * Only ALLTYPE clears the date bounds. The other choices keep the current time range and
     * change just the code, then reload from the first page.
     */
    private fun onOrderTypeChanged(it: OrderTypeFilter) {
        when (it) {
        //0 是全部类型
            OrderTypeFilter.ALLTYPE -> {
                findViewById<TextView>(one.big.R.id.select_tv2).text = getString(R.string.bc_all)
                // Choosing all types also clears the date bounds below, and the time label is reset
                // to match.
                findViewById<TextView>(one.big.R.id.select_tv).text = getString(R.string.bc_all)
                orderType = 0
                //重置时间选择
                startTime = null
                endTime = null
                loadFirstPage()
            }

        //1 是划转
            OrderTypeFilter.TRANSFER -> {
                findViewById<TextView>(one.big.R.id.select_tv2).text = getString(R.string.otc_transfer)
                orderType = 1
                loadFirstPage()
            }

        //买入订单 3
            OrderTypeFilter.BUYORDER -> {
                findViewById<TextView>(one.big.R.id.select_tv2).text = getString(R.string.asset_detail_buy_order)
                orderType = 3
                loadFirstPage()

            }

        //卖出订单 4
            OrderTypeFilter.SELLORDER -> {
                findViewById<TextView>(one.big.R.id.select_tv2).text = getString(R.string.asset_detail_sell_order)
                orderType = 4
                loadFirstPage()

            }

        //其他 255
            OrderTypeFilter.OTHER -> {
                findViewById<TextView>(one.big.R.id.select_tv2).text = getString(R.string.account_customer_service_other)
                orderType = 255
                loadFirstPage()

            }
        }
    }

    /**
     * Delegates unchanged to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * This and the following lifecycle overrides only add instrumentation calls around the
     * superclass call.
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
