/*
 * Displays one margin account taken from the launching intent: a list header shows its liquidation
 * price, risk rate and base and quote balances, and below it sits a paged list of the market's
 * loan records in accrual status. onCreate builds the views and binds the intent's account at
 * once. Each onResume and each pull-to-refresh reloads the first page of records and re-fetches
 * the account on an io thread. Scrolling to the end loads later pages using the token from the
 * previous page. The loading flag lets only one page load run at a time, and hasMore plus
 * pageToken keep a later page from loading before a first page has succeeded.
 */
package com.jaltano.ui.loan

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Loan
import com.jaltano.model.MarginAccount
import com.jaltano.model.PageResult
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.util.formatPercentage
import com.jaltano.util.formatTruncated
import com.jaltano.util.inflateFromView
import com.jaltano.util.dpToPxFloat
import com.jaltano.view.DrawableTextView
import com.jaltano.view.OrderLoadMoreView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.jetbrains.anko.startActivity
import java.math.BigDecimal

class LoanAccountDetailActivity : BaseActivity() {
    companion object {

    }

    /**
     * Holds the account from the intent and is never reassigned, so marketUuid and the asset
     * fields used for navigation and queries always come from the intent; refreshed copies only
     * reach the header.
     */
    private lateinit var account: MarginAccount
    private lateinit var adapter: LoadAccountDetailAdapter
    /**
     * Set only when a page arrives; it is read only after hasMore became true, which happens in
     * the same step, so it is initialized before any next-page request.
     */
    private lateinit var pageToken: String
    /**
     * True from subscription until doFinally of either page load; loadFirstPage and loadNextPage
     * both return early while it is set.
     */
    private var loading: Boolean = false
    /**
     * Starts false, which also blocks loadNextPage until the first page reports a non-blank token.
     */
    private var hasMore: Boolean = false
    /**
     * Kept so refreshAccount can dispose the previous account fetch before starting a new one.
     */
    private var accountRefreshDisposable: Disposable? = null
    private lateinit var headerView: View
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)   // 开始进行统计
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_account_detail)

        // The launching intent must carry a MarginAccount under this key; a missing extra makes
        // the cast to a non-null type throw.
        account = intent.getSerializableExtra("margin_account") as MarginAccount
        findViewById<ImageView>(ViewIds.backIv).setOnClickListener { onBackClick(it) }
        // Title is the base and quote asset symbols joined by a slash.
        findViewById<TextView>(ViewIds.titleTv).text = "${account.base.asset.symbol}/${account.quote.asset.symbol}"
        findViewById<ImageView>(ViewIds.historyIv).setOnClickListener { onHistoryDetailClick(it) }
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setHeaderView(
            inflateFromView(
                findViewById(ViewIds.swipeRefreshLayout),
                R.layout.view_swipe_refresh
            )
        )
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setTargetScrollWithLayout(true)
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
            .setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                // Switches to the refreshing visuals, then reloads both the record list and the
                // header; if a page load is already running, loadFirstPage returns without
                // starting another.
                override fun onRefresh() {
                    //正在下拉刷新
                    findViewById<LottieAnimationView>(ViewIds.refreshingLottie).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.refreshingIv).visibility = View.VISIBLE
                    findViewById<LottieAnimationView>(ViewIds.pullingLottie).visibility = View.GONE
                    loadFirstPage()
                    refreshAccount()
                }

                override fun onPullDistance(distance: Int) {
                    //下拉中改变样式
                    if (distance >= 0) {
                        // Frame follows pull distance with integer division, e.g. 100 px gives
                        // frame 10 and 47 px gives 9 - 10 = -1.
                        findViewById<LottieAnimationView>(ViewIds.pullingLottie).setFrame(distance / 5 - 10)
                    }
                }

                // Restores the pulling visuals regardless of isRefresh.
                override fun onPullEnable(isRefresh: Boolean) {
                    //是否正在刷新
                    findViewById<LottieAnimationView>(ViewIds.refreshingLottie).visibility = View.GONE
                    findViewById<ImageView>(ViewIds.refreshingIv).visibility = View.GONE
                    findViewById<LottieAnimationView>(ViewIds.pullingLottie).visibility = View.VISIBLE
                }


            })
        // This local adapter is fully configured before being stored in the field.
        val adapter = LoadAccountDetailAdapter()
        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@LoanAccountDetailActivity)

            adapter.bindToRecyclerView(this)
        }
        //添加头布局

        headerView = inflateFromView(findViewById(ViewIds.recyclerView),R.layout.view_loan_account_detail_header)
        // Background for the first header block: theme color b1_background with all four corners
        // rounded by 6 dp.
        headerView.findViewById<View>(R.id.firstLayout).apply {
            val drawable = GradientDrawable()
            drawable.setColor(
                ColorStateList.valueOf(
                    AppUtils.resolveThemeColor(
                        this@LoanAccountDetailActivity,
                        R.attr.b1_background
                    )
                )
            )
            drawable.cornerRadius = dpToPxFloat(6)
            background = drawable

        }
        headerView.findViewById<View>(R.id.secondLayout).apply {
            val drawable = GradientDrawable()
            drawable.setColor(
                ColorStateList.valueOf(
                    AppUtils.resolveThemeColor(
                        this@LoanAccountDetailActivity,
                        R.attr.b1_background
                    )
                )
            )
            // Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
            // the top corners are rounded and the bottom edge stays square.
            drawable.cornerRadii = floatArrayOf(
                dpToPx(6).toFloat(),
                dpToPx(6).toFloat(),
                dpToPx(6).toFloat(),
                dpToPx(6).toFloat(),
                0F, 0F, 0F, 0F
            )
            background = drawable
        }
        headerView.findViewById<View>(R.id.loanOrderRecord).setOnClickListener{
            onOrderRecordClick(it)
        }
        // Adding the header to the adapter makes it scroll with the records; emptyLayout, toggled
        // in onHistoryLoaded, lives inside this header.
        adapter.addHeaderView(headerView)

        adapter.apply {
            disableLoadMoreIfNotFullPage()
            setLoadMoreView(OrderLoadMoreView())
            // Reaching the list end calls onLoadMore, which goes to loadNextPage and its loading
            // and hasMore checks.
            setOnLoadMoreListener({ onLoadMore() }, findViewById<RecyclerView>(ViewIds.recyclerView))

        }
        this.adapter = adapter
        // Shows the intent's values right away; refreshAccount replaces them once the network
        // reply arrives.
        bindAccount(account)
        findViewById<DrawableTextView>(ViewIds.transferTv).setOnClickListener {
            onTransferClick(it)
        }
        findViewById<DrawableTextView>(ViewIds.loanTv).setOnClickListener {
            onLoanClick(it)
        }
        findViewById<DrawableTextView>(ViewIds.paybackTv).setOnClickListener {
            onPaybackClick(it)
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onHistoryDetailClick(view: View) {
        startActivity<LoanHistoryDetailActivity>("margin_account" to account)
    }

    private fun onOrderRecordClick(view: View) {
        startActivity<LoanHistoryActivity>("market_uuid" to account.marketUuid)
    }

    private fun onLoadMore() {
        loadNextPage()
    }

    /**
     * Both buttons pass the same market and base and quote assets; only the operation differs
     * between loan and payback.
     */
    private fun showLoanDialog(operation: LoanOperation) {
        ActivityNavigator.openLoanOrPayback(
            this,
            account.marketUuid,
            account.base.asset.uuid,
            account.base.asset.symbol,
            account.quote.asset.uuid,
            account.quote.asset.symbol,
            operation
        )
    }

    /**
     * Opens a margin transfer for the base asset symbol, labelled with the account's name.
     */
    private fun onTransferClick(view: View) {
        TransferHelper.openTransfer(
            this,
            TransferType.MARGIN,
            assetSymbol = account.base.asset.symbol,
            assetName = account.name,
            whereFrom = "wallet"
        )
    }

    private fun onLoanClick(view: View) {
        showLoanDialog(LoanOperation.LOAN)
    }

    private fun onPaybackClick(view: View) {
        showLoanDialog(LoanOperation.PAYBACK)
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)  // 开始进行统计
        super.onResume()
        // Posting defers the first-page load to a later main-thread message, so it runs after
        // onResume returns.
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).post {
            onResumeLoad()
        }

        // Runs on every resume, so header values are re-fetched whenever the screen returns to the
        // foreground.
        refreshAccount()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    private fun onResumeLoad() {
        loadFirstPage()
    }

    // 绑定账户信息
    private fun bindAccount(account: MarginAccount) {
        // 强制头布局数据刷新

        headerView.findViewById<TextView>(R.id.liquidationTv).text = if (BigDecimal(account.liquidationPrice) <= BigDecimal.ZERO) {
            "-"
        } else {
            account.liquidationPrice.formatTruncated(account.quote.asset.scale)
        }
        headerView.findViewById<TextView>(R.id.liquidationUnitTv).text = account.quote.asset.symbol
        // Risk rate is shown as a percentage through formatPercentage.
        headerView.findViewById<TextView>(R.id.riskRateTv).text =
            account.riskRate.formatPercentage()
        headerView.findViewById<TextView>(R.id.baseTypeTv).text = account.base.asset.symbol
        headerView.findViewById<TextView>(R.id.quoteTypeTv).text = account.quote.asset.symbol
        // Base amounts are formatted with base.asset.scale, quote amounts with quote.asset.scale.
        headerView.findViewById<TextView>(R.id.baseAllTv).text =
            account.base.balance.formatTruncated(account.base.asset.scale)
        headerView.findViewById<TextView>(R.id.baseFrozenTv).text =
            account.base.lockedBalance.formatTruncated(account.base.asset.scale)
        headerView.findViewById<TextView>(R.id.baseBorrowedTv).text =
            account.base.loanBalance.formatTruncated(account.base.asset.scale)
        headerView.findViewById<TextView>(R.id.baseInterestTv).text =
            account.base.interest.formatTruncated(account.base.asset.scale)
        headerView.findViewById<TextView>(R.id.quoteAllTv).text =
            account.quote.balance.formatTruncated(account.quote.asset.scale)
        headerView.findViewById<TextView>(R.id.quoteFrozenTv).text =
            account.quote.lockedBalance.formatTruncated(account.quote.asset.scale)
        headerView.findViewById<TextView>(R.id.quoteBorrowedTv).text =
            account.quote.loanBalance.formatTruncated(account.quote.asset.scale)
        headerView.findViewById<TextView>(R.id.quoteInterestTv).text =
            account.quote.interest.formatTruncated(account.quote.asset.scale)
    }

    // 根据持仓币种查询部分信息

    private fun refreshAccount() {
        // dispose old subscription
        accountRefreshDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        // subscribeOn(io) runs the blocking fetch off the main thread; observeOn brings the result
        // back to bind views.
        val disposable = Observable.create<MarginAccount> { e -> fetchAccount(e) }
            .share()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAccountFetched(it) }, { reportError(it) })
        accountRefreshDisposable = disposable
        addDisposable(disposable)

    }

    private fun fetchAccount(e: ObservableEmitter<MarginAccount>) {
        // Uses the first account of the list returned for this market.
        val marginAccount = JaltanoApi.getInstance().getMarginAccounts(account.marketUuid).accounts[0]
        if (!e.isDisposed) {
            e.onNext(marginAccount)
        }
    }

    private fun onAccountFetched(marginAccount: MarginAccount) {
        bindAccount(marginAccount)
    }

    /**
     * Account refresh failures go only to the token-expiry handler and its result is ignored, so
     * the header keeps its previous values.
     */
    private fun reportError(e: Throwable) {
        TokenExpiryHandler.handleTokenExpiry(e) // do not toast
    }


    private fun loadFirstPage() {
        if (loading) {
            return
        }

        // firstElement takes the single callback result and ends the chain, so doFinally clears
        // the refreshing state on success, error or disposal.
        addDisposable(
            Observable.create<PageResult<List<Loan>>> { e -> this.fetchHistory(e) }
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { this.showRefreshing(it) }
                .doFinally { hideRefreshing() }
                .subscribe({ result -> this.onHistoryLoaded(result) }, { e -> onHistoryError(e) })
        )


    }

    private fun fetchHistory(e: ObservableEmitter<PageResult<List<Loan>>>) {
        JaltanoApi.getInstance().fetchLoanRecordsAsync(
            account.marketUuid,
            Loan.LoanStatus.Accrual, 25, null,
            object : ResultCallback<PageResult<List<Loan>>> {
                override fun onSuccess(data: PageResult<List<Loan>>) {
                    if (!e.isDisposed) {
                        e.onNext(data)
                    }
                }

                override fun onFailure(exception: JaltanoException) {
                    if (!e.isDisposed) {
                        e.onError(exception)
                    }
                }
            })
    }

    /**
     * isRefreshing is set only when not already on, because a user pull has already started the
     * indicator.
     */
    private fun showRefreshing(d: Disposable) {
        this.loading = true
        if (!findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
            findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = true
        }
    }

    private fun hideRefreshing() {
        this.loading = false
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
    }

    private fun onHistoryLoaded(result: PageResult<List<Loan>>) {
        // The empty-state view in the header shows only when the first page has no records.
        headerView.findViewById<View>(R.id.emptyLayout).visibility = if (result.data.size == 0) View.VISIBLE else View.GONE

        this.adapter.setNewData(result.data)
        this.pageToken = result.pageToken
        // A blank token means no further pages, e.g. an empty string or whitespace makes hasMore
        // false.
        this.hasMore = !pageToken.isBlank()
        if (!this.hasMore) {
            // Passes true here, unlike the no-argument loadMoreEnd in onMoreLoaded, so a one-page
            // result is ended differently from a later last page.
            this.adapter.loadMoreEnd(true)
        }
    }

    private fun onHistoryError(e: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            ErrorToaster.showError(e, this, "")
        }
    }

    // 加载更多
    private fun loadNextPage() {
        // Skips while any page load runs or when the last page said there is nothing more.
        if (this.loading || !this.hasMore) {
            return
        }
        this.addDisposable(
            Observable.create<PageResult<List<Loan>>> { e -> fetchMoreHistory(e) }
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disableRefresh(it) }
                .doFinally { enableRefresh() }
                .subscribe({ result -> onMoreLoaded(result) }, { onMoreError(it) })
        )

    }

    private fun fetchMoreHistory(e: ObservableEmitter<PageResult<List<Loan>>>) {
        JaltanoApi.getInstance().fetchLoanRecordsAsync(
            account.marketUuid,
            Loan.LoanStatus.Accrual, 25, this.pageToken,
            object : ResultCallback<PageResult<List<Loan>>> {
                override fun onSuccess(data: PageResult<List<Loan>>) {
                    if (!e.isDisposed) {
                        e.onNext(data)
                    }
                }

                override fun onFailure(exception: JaltanoException) {
                    if (!e.isDisposed) {
                        e.onError(exception)
                    }
                }
            }
        )


    }

    /**
     * Pull-to-refresh is disabled while a next page loads, so a first-page reload cannot replace
     * the data mid-append.
     */
    private fun disableRefresh(d: Disposable) {
        this.loading = true
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = false
    }

    private fun enableRefresh() {
        this.loading = false
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = true
    }

    private fun onMoreLoaded(result: PageResult<List<Loan>>) {
        this.adapter.addData(result.data)
        this.pageToken = result.pageToken
        this.hasMore = !pageToken.isBlank()
        if (!this.hasMore) {
            // A blank token ends loading; otherwise loadMoreComplete lets the next scroll trigger
            // another page.
            this.adapter.loadMoreEnd()
        } else {
            this.adapter.loadMoreComplete()
        }
    }

    /**
     * As with the first page, an error is shown only when the token-expiry handler did not take
     * it.
     */
    private fun onMoreError(e: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            ErrorToaster.showError(e, this, "")
        }
    }

    /**
     * Delegates unchanged to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)  // 开始进行统计
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        // The start is reported to the monitor before the base onStart, and activityStartEndIns
        // marks its end.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name) //开始进行统计
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Reports the stop before the base onStop runs.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

}
