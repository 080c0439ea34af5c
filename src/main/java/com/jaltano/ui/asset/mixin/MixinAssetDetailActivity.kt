/*
 * Shows one bound Mixin asset's balance, its fiat estimate and a paged list of its transfers, with
 * pull-to-refresh, load-more, and filters for transfer type and time range. The asset arrives as
 * JSON in the launching intent, and the screen closes at once if that JSON cannot be read. Every
 * load goes through loadFirstPage or loadNextPage. Each wraps the callback-based getMixinTransfers
 * call in an RxJava Single, observes on the main thread and sends start, finish, success and error
 * to companion handlers. Those handlers share the activity's paging state (page, hasMore, loading,
 * pageRequest), and each request reads the filter fields startTime, endTime and transferType when
 * it is built.
 */
package com.jaltano.ui.asset.mixin

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.activity.BaseActivity
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.BindingAssetBalance
import com.jaltano.model.MixinAssetDetail
import com.jaltano.model.PageResult
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.ui.wallet.WalletDateUtil
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.getStringRes
import com.jaltano.util.loadCoinIcon
import com.jaltano.view.DrawableTextView
import com.jaltano.view.EmptyView
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import one.big.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.threeten.bp.Instant

class MixinAssetDetailActivity : BaseActivity() {

    /**
     * Cleared once a page returns fewer than PER_PAGE_COUNT items, and loadNextPage does nothing
     * while it is false. Each first-page success sets it back to true before checking the count.
     */
    private var hasMore = true
    /**
     * True from subscription until doFinally of either request runs. It blocks loadNextPage and
     * makes loadFirstPage dispose the request in flight.
     */
    private var loading = false
    /**
     * Holds whichever request was subscribed last, first page or next page, so that a new
     * first-page load can cancel it.
     */
    private var pageRequest: Disposable? = null
    /**
     * Page number of the last requested next page. loadNextPage raises it before the request,
     * onNextPageError lowers it again, and a first-page success resets it to 1.
     */
    private var page = 1
    /**
     * Filter values passed unchanged to getMixinTransfers, where null leaves that field unset in
     * the request.
     */
    private var transferType: String? = null
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Created in initViews, so any handler touching it must run after onCreate has reached that
     * call.
     */
    private lateinit var adapter: MixinAssetDetailAdapter

    private enum class TransferFilter {ALLTYPE, TRANSFERIN, TRANSFEROUT}
    private enum class TimeRange {ALL, SEVEN, ONR, THREE, SIX}

    /**
     * Both dialogs are built in initViews and are only shown from the filter rows' click handlers.
     */
    private lateinit var mixinDialog: SingleChoiceDialog<TransferFilter>
    private lateinit var timeDialog: SingleChoiceDialog<TimeRange>
    /**
     * Parsed from the intent in onCreate. Later code dereferences it with !!, which relies on
     * onCreate finishing the activity when it is null.
     */
    private var assetPair: BindingAssetBalance? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name);
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mixin_asset_detail)
        // Any parse failure is swallowed, so the null check below handles a missing extra and a
        // malformed one the same way.
        try {
            val assetPairJson = intent.getStringExtra("asset_pair_json")
            val gson = Gson()
            assetPair = gson.fromJson(assetPairJson, BindingAssetBalance::class.java)
        } catch (e: Exception) {
        }
        // The create trace is ended on this early-return path too, so the startTracing call above
        // is followed by activityCreateEndIns on both paths.
        if (assetPair == null) {
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }

        initViews()
        initListeners()

        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        val ctx = this

        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setHeaderView(
            LayoutInflater.from(ctx).inflate(R.layout.view_swipe_refresh, null, false)
        )
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setTargetScrollWithLayout(true)
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh)
            .setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {

                // Swaps the pulling animation for the refreshing views, then reloads page one with
                // the current filters.
                override fun onRefresh() {
                    findViewById<LottieAnimationView>(ViewIds.lottieRefreshing).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.ivRefreshing).visibility = View.VISIBLE
                    findViewById<LottieAnimationView>(ViewIds.lottiePulling).visibility = View.GONE

                    reloadFirstPage(ctx)
                }

                // Maps pull distance to an animation frame by integer division: 100 gives frame
                // 10, 50 gives frame 0 and 30 gives frame -4. Negative distances are ignored.
                override fun onPullDistance(distance: Int) {
                    if (distance >= 0)
                        findViewById<LottieAnimationView>(ViewIds.lottiePulling).setFrame(distance / 5 - 10)
                }

                // Puts the header back to the pulling animation and hides both refreshing views.
                override fun onPullEnable(isRefreshing: Boolean) {
                    findViewById<LottieAnimationView>(ViewIds.lottieRefreshing).visibility = View.GONE
                    findViewById<ImageView>(ViewIds.ivRefreshing).visibility = View.GONE
                    findViewById<LottieAnimationView>(ViewIds.lottiePulling).visibility = View.VISIBLE
                }

            })

        findViewById<ImageView>(ViewIds.ivBack).setImageDrawable(
            AppUtils.themedIcon(ctx, R.drawable.ic_back_arrow_left_white)
        )
        // The title carries FiatPriceManager.requestKey, the same key passed to convertAmount
        // below, so the label names the currency of the converted amount.
        findViewById<TextView>(ViewIds.tvEquivalentTitle).text =
                getStringRes(R.string.equivalent_str) + " (" + FiatPriceManager.requestKey + ")"
        loadCoinIcon(findViewById<ImageView>(ViewIds.ivAsset), assetPair!!.mixinAsset!!.iconUrl)
        findViewById<TextView>(ViewIds.tvAssetTitle).text =
                assetPair!!.mixinAsset!!.symbol + " " + getString(R.string.asset_detail)
        findViewById<TextView>(ViewIds.tvBalance).text =
                assetPair!!.balance

        // The converted line falls back to the default text in two cases: when estimatedBtc is
        // null, or when convertAmount returns null for it.
        assetPair!!.estimatedBtc?.let {
            FiatPriceManager.convertAmount("", it, FiatPriceManager.requestKey, false, false)?.let { convertedBalance ->
                setPriceText(
                    findViewById<TextView>(ViewIds.tvConvert),
                    convertedBalance,
                    false
                )
            } ?: findViewById<TextView>(ViewIds.tvConvert).setText(R.string.str_default_text)
        } ?: findViewById<TextView>(ViewIds.tvConvert).setText(R.string.str_default_text)


        // Each dialog takes its options, a label function and a selection callback. The labels use
        // the same strings the filter rows show after a choice.
        timeDialog = SingleChoiceDialog<TimeRange>(
            ctx,
            arrayOf(
                TimeRange.ALL,
                TimeRange.SEVEN,
                TimeRange.ONR,
                TimeRange.THREE,
                TimeRange.SIX
            ),
            { it ->
                when (it) {
                    TimeRange.ALL -> getString(R.string.bc_all)
                    TimeRange.SEVEN -> getString(R.string.bc_a_week)
                    TimeRange.ONR -> getString(R.string.bc_one_month)
                    TimeRange.THREE -> getString(R.string.bc_three_months)
                    TimeRange.SIX -> getString(R.string.bc_six_months)
                }
            },
            { filter -> onTimeSelected(ctx, filter) }
        )

        mixinDialog = SingleChoiceDialog<TransferFilter>(
            ctx,
            arrayOf(TransferFilter.ALLTYPE, TransferFilter.TRANSFERIN, TransferFilter.TRANSFEROUT),
            { it ->
                when (it) {
                    TransferFilter.ALLTYPE -> getString(R.string.bc_all)
                    TransferFilter.TRANSFERIN -> getString(R.string.asset_detail_in)
                    TransferFilter.TRANSFEROUT -> getString(R.string.asset_detail_out)
                }
            },
            { filter -> onTransferFilterChanged(ctx, filter) }
        )

        // disableLoadMoreIfNotFullPage is called before any data is set. Short first pages later
        // end load-more explicitly in onFirstPageLoaded.
        adapter = MixinAssetDetailAdapter()

        adapter.bindToRecyclerView(findViewById(ViewIds.recyclerView))
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(TransferLoadMoreView())
        // Load-more goes through loadNextPage, which ignores the trigger while a request is
        // running or once no more pages exist.
        adapter.setOnLoadMoreListener(
            { onLoadMore(ctx) },
            findViewById(ViewIds.recyclerView)
        )

        // The empty view's button retries page one with the current filters.
        val emptyViewBuilder = EmptyView.Builder(this)
        emptyViewBuilder.setIconId(R.drawable.ic_empty)
        emptyViewBuilder.setMessage(getString(R.string.str_have_no_data))
        emptyViewBuilder.setButtonClickListener { onEmptyRetry(ctx) }
        adapter.setEmptyView(emptyViewBuilder.build())

        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(ctx)

        // The first load is posted so it runs after the layout is attached. onFirstPageStart then
        // turns the refresh spinner on.
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).post { onRefresh(ctx) }
        // Positions index the adapter data directly. That data holds MixinAssetItem entries set by
        // the page handlers.
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            onItemClick(
                ctx,
                adapter,
                position
            )
        }
    }

    private fun initListeners() {
        val ctx = this

        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener { onBackClick(ctx) }

        findViewById<RelativeLayout>(ViewIds.rlTimeFilter).setOnClickListener { onTimeClick(ctx) }

        findViewById<RelativeLayout>(ViewIds.rlTypeFilter).setOnClickListener { onTypeClick(ctx) }

        findViewById<DrawableTextView>(ViewIds.tvTransfer).setOnClickListener { onTransferClick(ctx) }

    }

    /**
     * Requests page 1 with the current filters, disposing any request already running. Because
     * doFinally also runs on disposal, the old request's finish handler clears loading before the
     * new doOnSubscribe sets it again. The page counter is reset only when this load succeeds, not
     * when it starts.
     */
    private fun loadFirstPage() {
        if (loading) pageRequest?.dispose()
        val ctx = this

        addDisposable(
            Single.create(SingleOnSubscribe<Any> { emitter ->
                JaltanoApi.getInstance().getMixinTransfers(
                    assetPair!!.bindingAsset!!.guid,
                    startTime,
                    endTime,
                    transferType,
                    1,
                    PER_PAGE_COUNT,
                    object : ResultCallback<PageResult<MixinAssetDetail>> {

                        override fun onSuccess(data: PageResult<MixinAssetDetail>) {
                            // The API callback can arrive after the subscription was disposed.
                            // Checking isDisposed keeps the result from being emitted to a
                            // cancelled subscriber.
                            if (!emitter.isDisposed()) {
                                emitter.onSuccess(data)
                            }
                        }

                        override fun onFailure(error: JaltanoException) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(error)
                            }
                        }
                    })
            })
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable: Disposable -> onFirstPageStart(ctx, disposable) }
                .doFinally { onFirstPageFinish(ctx) }
                .subscribe(
                    { data -> onFirstPageLoaded(ctx, data as PageResult<*>) },
                    { error -> onFirstPageError(ctx, error) }).also { pageRequest = it }
        )
    }

    /**
     * Requests the page after the last one. The counter moves first: with page 3 loaded the
     * request asks for 4, and an error moves the counter back to 3 so the next trigger asks for 4
     * again. While this request runs, onNextPageStart disables pull-to-refresh.
     */
    private fun loadNextPage() {
        if (loading || !hasMore) return
        page++
        val ctx = this

        addDisposable(
            Single.create(SingleOnSubscribe<Any> { emitter ->
                JaltanoApi.getInstance().getMixinTransfers(
                    assetPair!!.bindingAsset!!.guid,
                    startTime,
                    endTime,
                    transferType,
                    page,
                    PER_PAGE_COUNT,
                    object : ResultCallback<PageResult<MixinAssetDetail>> {

                        override fun onSuccess(data: PageResult<MixinAssetDetail>) {
                            if (!emitter.isDisposed()) emitter.onSuccess(data)
                        }

                        override fun onFailure(error: JaltanoException) {
                            if (!emitter.isDisposed()) emitter.onError(error)
                        }
                    })
            })
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable: Disposable -> onNextPageStart(ctx, disposable) }
                .doFinally { onNextPageFinish(ctx) }
                .subscribe(
                    { data -> onNextPageLoaded(ctx, data as PageResult<*>) },
                    { error -> onNextPageError(ctx, error) }).also { pageRequest = it }
        )
    }

    /**
     * Sets the type label and transferType, then reloads page one. The all-types choice keeps the
     * current time range. The other two choices also reset the time label to all and clear
     * startTime and endTime.
     */
    private fun applyTransferFilter(filter: TransferFilter) {
        when(filter){
            TransferFilter.ALLTYPE -> {
                findViewById<TextView>(ViewIds.tvTypeFilter).setText(getString(R.string.bc_all))
                transferType = null
                loadFirstPage()
            }
            TransferFilter.TRANSFERIN -> {
                findViewById<TextView>(ViewIds.tvTypeFilter).setText(getString(R.string.asset_detail_in))
                findViewById<TextView>(ViewIds.tvTimeFilter).text = getString(R.string.bc_all)
                startTime = null
                endTime = null
                transferType = "OUT"
                loadFirstPage()
            }
            TransferFilter.TRANSFEROUT -> {
                findViewById<TextView>(ViewIds.tvTypeFilter).setText(getString(R.string.asset_detail_out))
                findViewById<TextView>(ViewIds.tvTimeFilter).text = getString(R.string.bc_all)
                startTime = null
                endTime = null
                transferType = "IN"
                loadFirstPage()
            }
        }
    }

    /**
     * Sets startTime and endTime as ISO-8601 UTC text from Instant.toString, then reloads page
     * one, keeping the transfer type. endTime is set to now before the branch, and only the
     * all-time choice clears it, together with startTime. The other choices take their start
     * instant from WalletDateUtil and keep now as the end.
     */
    private fun applyTimeRange(filter: TimeRange) {
        endTime = Instant.ofEpochMilli(System.currentTimeMillis()).toString()
        when (filter) {
            TimeRange.ALL -> {
                findViewById<TextView>(ViewIds.tvTimeFilter).text = getString(R.string.bc_all)
                startTime = null
                endTime = null
                loadFirstPage()
            }
            TimeRange.SEVEN -> {
                findViewById<TextView>(ViewIds.tvTimeFilter).text = getString(R.string.bc_a_week)
                startTime = Instant.ofEpochMilli(WalletDateUtil.weekAgoMillis()).toString()
                loadFirstPage()
            }
            TimeRange.ONR -> {
                findViewById<TextView>(ViewIds.tvTimeFilter).text = getString(R.string.bc_one_month)
                startTime = Instant.ofEpochMilli(WalletDateUtil.monthAgoMillis()).toString()
                loadFirstPage()
            }
            TimeRange.THREE -> {
                findViewById<TextView>(ViewIds.tvTimeFilter).text = getString(R.string.bc_three_months)
                startTime = Instant.ofEpochMilli(WalletDateUtil.threeMonthsAgoMillis()).toString()
                loadFirstPage()
            }
            TimeRange.SIX -> {
                findViewById<TextView>(ViewIds.tvTimeFilter).text = getString(R.string.bc_six_months)
                WalletDateUtil.halfYearAgoMillis()
                startTime = Instant.ofEpochMilli(WalletDateUtil.halfYearAgoMillis()).toString()
                loadFirstPage()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The lifecycle overrides only surround the superclass calls with the monitoring agent's begin
     * and end hooks.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    companion object {

        // Number of records requested per page
        private const val PER_PAGE_COUNT = 20

        /**
         * Companion handlers take the activity explicitly and reach its private members. They are
         * the targets of the listeners and Rx callbacks wired up in the instance methods.
         */
        private fun reloadFirstPage(ctx: MixinAssetDetailActivity) {
            ctx.loadFirstPage()
        }

        private fun onTransferFilterChanged(ctx: MixinAssetDetailActivity, filter: TransferFilter) {
            ctx.applyTransferFilter(filter)
        }

        private fun onTimeSelected(ctx: MixinAssetDetailActivity, filter: TimeRange) {
            ctx.applyTimeRange(filter)
        }

        private fun onLoadMore(ctx: MixinAssetDetailActivity) {
            ctx.loadNextPage()
        }

        private fun onEmptyRetry(ctx: MixinAssetDetailActivity) {
            ctx.loadFirstPage()
        }

        private fun onRefresh(ctx: MixinAssetDetailActivity) {
            ctx.loadFirstPage()
        }

        /**
         * Opens the information screen for the tapped transfer. The cast assumes the adapter data
         * holds only MixinAssetItem entries.
         */
        private fun onItemClick(
            ctx: MixinAssetDetailActivity,
            adapter: BaseQuickAdapter<*, *>,
            position: Int
        ) {
            ActivityNavigator.openMixinAssetInformation(
                ctx,
                adapter.data[position] as MixinAssetDetail.MixinAssetItem
            )
        }
        private fun onBackClick(ctx: MixinAssetDetailActivity) {
            ctx.finish()
        }

        private fun onTimeClick(ctx: MixinAssetDetailActivity) {
            ctx.timeDialog.show()
        }

        private fun onTypeClick(ctx: MixinAssetDetailActivity) {
            ctx.mixinDialog.show()
        }

        /**
         * Starts a transfer for the asset shown. assetPair is non-null here because onCreate
         * finishes the activity otherwise.
         */
        private fun onTransferClick(ctx: MixinAssetDetailActivity) {
            TransferHelper.startMixinTransfer(ctx, ctx.assetPair!!)
        }

        /**
         * Sets the refresh flag only when the layout is not already refreshing, as it already is
         * after a user pull.
         */
        private fun onFirstPageStart(ctx: MixinAssetDetailActivity, e: Disposable) {
            ctx.loading = true
            if (!ctx.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh)
                    .isRefreshing) ctx.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = true
        }

        /**
         * doFinally runs this on success, error and disposal alike, so the spinner stops and
         * loading is cleared in every case.
         */
        private fun onFirstPageFinish(ctx: MixinAssetDetailActivity) {
            ctx.loading = false
            ctx.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
        }

        /**
         * Replaces the list and restarts paging. A page of 13 items is fewer than PER_PAGE_COUNT,
         * so hasMore becomes false and loadMoreEnd is called with true. A page of exactly 20 items
         * keeps hasMore true, so the next trigger asks for page 2 even if that page turns out
         * empty.
         */
        private fun onFirstPageLoaded(
            ctx: MixinAssetDetailActivity,
            page: PageResult<*>
        ) {
            val dataContainer = page.data as MixinAssetDetail
            // A fresh first page restarts paging
            ctx.page = 1
            ctx.hasMore = true
            ctx.adapter.setNewData(dataContainer.items as List<Any>)
            if (dataContainer.items.size < PER_PAGE_COUNT) ctx.hasMore = false
            if (!ctx.hasMore) {
                ctx.adapter.loadMoreEnd(true)
            }
        }

        /**
         * The error toast is shown only when handleTokenExpiry returns false for this error.
         */
        private fun onFirstPageError(ctx: MixinAssetDetailActivity, e: Throwable) {
            if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(
                e,
                ctx,
                StringBuilder().append("").toString()
            )
        }

        /**
         * Pull-to-refresh stays disabled while a next page loads. onNextPageFinish enables it
         * again after success, error or disposal.
         */
        private fun onNextPageStart(ctx: MixinAssetDetailActivity, e: Disposable) {
            ctx.loading = true
            ctx.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).isEnabled = false
        }

        private fun onNextPageFinish(ctx: MixinAssetDetailActivity) {
            ctx.loading = false
            ctx.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).isEnabled = true
        }

        /**
         * Appends the items after the current list. A short page ends load-more; otherwise
         * loadMoreComplete resets the footer so the next scroll can trigger another load.
         */
        private fun onNextPageLoaded(
            ctx: MixinAssetDetailActivity,
            page: PageResult<*>
        ) {
            val dataContainer = page.data as MixinAssetDetail
            ctx.adapter.addData(dataContainer.items)
            if (dataContainer.items.size < PER_PAGE_COUNT) ctx.hasMore = false
            if (!ctx.hasMore)
                ctx.adapter.loadMoreEnd()
            else ctx.adapter.loadMoreComplete()
        }

        /**
         * Undoes the increment made in loadNextPage and marks the footer failed, so a retry
         * requests the same page number.
         */
        private fun onNextPageError(ctx: MixinAssetDetailActivity, e: Throwable) {
            ctx.page--
            ctx.adapter.loadMoreFail()
            if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(
                e,
                ctx,
                StringBuilder().append("").toString()
            )
        }
    }
}
