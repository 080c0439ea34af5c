/*
 * Shows one loan, received as a serialized "loan_order" extra, as header figures and a paged list
 * of its adjustments. onCreate fills the header, wires the pull-to-refresh layout and the adapter,
 * and then posts the first load. refreshFirstPage asks for 25 items with no page token and
 * replaces the list, and doFetch asks with the saved token and appends. Both share the loading
 * flag, so only one request runs at a time, and they share hasMore and mPageToken, which gate
 * further pages. Each request turns the callback API into an Observable through fetchAction and
 * delivers results on the main thread. Its subscription is handed to addDisposable.
 */
package com.jaltano.ui.loan

import android.graphics.Paint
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
import com.jaltano.app.AppTheme
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LoanAdjustment
import com.jaltano.model.Loan
import com.jaltano.model.PageResult
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.view.DiyFontTextView
import com.jaltano.view.EmptyView
import com.jaltano.view.OrderLoadMoreView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import one.big.R

class LoanDetailActivity : BaseActivity() {
    private lateinit var mLoanOrderId: String
    private lateinit var mAdapter: LoanRepaymentAdapter
    private var loading = false
    /**
     * hasMore becomes true only after a non-blank token has been stored. Because of this,
     * mPageToken is always set before loadNextPage lets doFetch read it.
     */
    private var hasMore = false
    private lateinit var mPageToken: String
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_detail)
        findViewById<ImageView>(ViewIds.backIv).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        findViewById<ImageView>(ViewIds.backIv).setOnClickListener { finish() }
        // A missing or wrong extra makes this cast throw, so callers must always pass a Loan under
        // "loan_order".
        val loanOrder = intent.getSerializableExtra("loan_order") as Loan
        mLoanOrderId = loanOrder.id
        findViewById<ImageView>(ViewIds.clearedIv).visibility = if (loanOrder.status == Loan.LoanStatus.Cleared) View.VISIBLE else View.GONE
        findViewById<TextView>(ViewIds.amountLabelTv).text = getString(if (loanOrder.status == Loan.LoanStatus.Cleared) R.string.str_loan_repay_all_amount else R.string.str_loan_use_amount) + " (${loanOrder.assetSymbol})"
        // A cleared loan shows amount plus interest: "100" and "5" give 105. Any other loan shows
        // amount minus repaidAmount: "100" and "40" give 60. The strings must be valid decimals,
        // or BigDecimal throws.
        findViewById<DiyFontTextView>(ViewIds.displayAmountTv).text = (if (loanOrder.status == Loan.LoanStatus.Cleared) BigDecimal(loanOrder.amount).add(BigDecimal(loanOrder.interest)) else BigDecimal(loanOrder.amount).subtract(BigDecimal(loanOrder.repaidAmount))).toPlainString()
        findViewById<DiyFontTextView>(ViewIds.loanAmountTv).text = loanOrder.amount
        renderLoanOrder(loanOrder)
        findViewById<DiyFontTextView>(ViewIds.interestTv).text = loanOrder.interest

        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setHeaderView(layoutInflater.inflate(R.layout.view_swipe_refresh, null, false))
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setTargetScrollWithLayout(true)
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                // Refreshing swaps the pull animation for the refreshing animation and icon.
                // onPullEnable swaps them back.
                findViewById<LottieAnimationView>(ViewIds.refreshingAnim).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.refreshingIv).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(ViewIds.pullAnim).visibility = View.GONE
                refreshFirstPage()
            }

            override fun onPullDistance(headerPart: Int) {
                // This maps the pull distance to an animation frame with integer division. A value
                // of 100 gives frame 10, and 30 gives -4.
                if (headerPart >= 0) findViewById<LottieAnimationView>(ViewIds.pullAnim).setFrame(headerPart / 5 - 10)
            }

            override fun onPullEnable(isScroll: Boolean) {
                findViewById<LottieAnimationView>(ViewIds.refreshingAnim).visibility = View.GONE
                findViewById<ImageView>(ViewIds.refreshingIv).visibility = View.GONE
                findViewById<LottieAnimationView>(ViewIds.pullAnim).visibility = View.VISIBLE
            }
        })
        val adapter = LoanRepaymentAdapter()
        adapter.bindToRecyclerView(findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            val padding = 8.dpToPx()
            setPadding(padding, padding, padding, padding)
            layoutManager = LinearLayoutManager(this@LoanDetailActivity)
        })
        // The empty view uses the purple icon only in the light theme. Its button reruns the
        // first-page load.
        adapter.emptyView = EmptyView.Builder(this).apply {
            if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) setIconId(R.drawable.ic_empty_purple) else setIconId(R.drawable.ic_empty)
            setMessage(getString(R.string.str_have_no_data))
            setButtonClickListener { retryFirstPage() }
        }.build()
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(OrderLoadMoreView())
        adapter.setOnLoadMoreListener({ loadNextPageFromLoadMore() }, findViewById<RecyclerView>(ViewIds.loadMoreRecyclerView))
        mAdapter = adapter
        // Posting defers the first load until onCreate has returned, so the spinner is set on a
        // laid-out view.
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).post { refreshOnPost() }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun refreshOnPost() {
        refreshFirstPage()
    }

    private fun refreshFirstPage() {
        // This drops a refresh while any request is in flight. doFetch also disables the layout,
        // so a pull cannot start during a next-page load.
        if (loading) return
        fetchAction<PageResult<List<LoanAdjustment>>> { emitter ->
            JaltanoApi.getInstance().getLoanOrderAdjustments(mLoanOrderId, 25, null, object : ResultCallback<PageResult<List<LoanAdjustment>>> {
                override fun onSuccess(data: PageResult<List<LoanAdjustment>>) {
                    // The isDisposed checks stop a late callback from emitting after the screen
                    // has disposed the stream. An onError after disposal would go to RxJava's
                    // global error handler.
                    if (!emitter.isDisposed) emitter.onNext(data)
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed) emitter.onError(e)
                }
            })
        }.hide().observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
            loading = true
            // A pull gesture has already turned the spinner on, so only the initial and retry
            // loads set it here.
            if (findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) return@doOnSubscribe
            findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = true
        }.doFinally {
            // This runs when the stream errors or is disposed. It clears the flag and the spinner.
            loading = false
            findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
        }.subscribe({ page ->
            mAdapter.setNewData(page.data)
            mPageToken = page.pageToken
            hasMore = !mPageToken.isNullOrBlank()
            // With no further token, the footer is ended, and passing true hides it.
            if (!hasMore) mAdapter.loadMoreEnd(true)
        }, { throwable ->
            if (TokenExpiryHandler.handleTokenExpiry(throwable)) return@subscribe
            ErrorToaster.showError(throwable, this, "")
        }).apply {
            addDisposable(this)
        }
    }

    private fun retryFirstPage() {
        refreshFirstPage()
    }

    /**
     * This wraps a callback-style call into a cold Observable. The action runs once for each
     * subscription, and it decides when to call onNext or onError.
     */
    private fun <T> fetchAction(action: (emitter: ObservableEmitter<T>) -> Unit): Observable<T> =
            Observable.create<T> {
                action(it)
            }

    private fun loadNextPageFromLoadMore() {
        loadNextPage()
    }

    private fun loadNextPage() {
        // Next pages load only when no request is running and the last response carried a
        // non-blank token.
        if (!loading && hasMore) doFetch()
    }

    private fun doFetch() {
        fetchAction<PageResult<List<LoanAdjustment>>> { emitter ->
            JaltanoApi.getInstance().getLoanOrderAdjustments(mLoanOrderId, 25, mPageToken, object : ResultCallback<PageResult<List<LoanAdjustment>>> {
                override fun onSuccess(data: PageResult<List<LoanAdjustment>>) {
                    if (!emitter.isDisposed) emitter.onNext(data)
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed) emitter.onError(e)
                }
            })
        }.hide().observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
            loading = true
            // The swipe layout is disabled while appending, so a pull refresh cannot replace the
            // list mid-load. doFinally turns it back on.
            findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = false
        }.doFinally {
            loading = false
            findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = true
        }.subscribe({ page ->
            mAdapter.addData(page.data)
            mPageToken = page.pageToken
            hasMore = !mPageToken.isNullOrBlank()
            // loadMoreComplete lets the adapter ask for another page when the user scrolls, and
            // loadMoreEnd stops further requests.
            if (!hasMore) mAdapter.loadMoreEnd() else mAdapter.loadMoreComplete()
        }, { throwable ->
            mAdapter.loadMoreFail()
            if (TokenExpiryHandler.handleTokenExpiry(throwable)) return@subscribe
            ErrorToaster.showError(throwable, this, "")
        }).apply { addDisposable(this) }
    }

    private fun renderLoanOrder(loanOrder: Loan) {
        // The strike-through flag is set every time, but it is only visible when the original rate
        // is shown.
        findViewById<DiyFontTextView>(ViewIds.originalRateTv).paintFlags = findViewById<DiyFontTextView>(ViewIds.originalRateTv).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // The rate is shown as a percentage. An interestRate of "0.0005" gives 0.05 before
        // formatTruncatedDecimal(2), and a discount of "0.8" lowers that to 0.04 in
        // afterDisplayRate.
        val beforeDisplayRate = "${BigDecimal(loanOrder.interestRate)
                .times(BigDecimal("100")).formatTruncatedDecimal(2)}%"
        val afterDisplayRate = "${BigDecimal(loanOrder.interestRate)
                .times(BigDecimal(loanOrder.discount)).times(BigDecimal("100")).formatTruncatedDecimal(2)}%"
        // This is a string comparison, so only exactly "1" hides the original rate. A value such
        // as "1.00" shows both rates, and they are equal.
        if (loanOrder.discount == "1") {
            findViewById<DiyFontTextView>(ViewIds.originalRateTv).visibility = View.GONE
            findViewById<DiyFontTextView>(ViewIds.rateTv).text = beforeDisplayRate
        } else {
            findViewById<DiyFontTextView>(ViewIds.originalRateTv).visibility = View.VISIBLE
            findViewById<DiyFontTextView>(ViewIds.originalRateTv).text = beforeDisplayRate
            findViewById<DiyFontTextView>(ViewIds.rateTv).text = afterDisplayRate
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

    companion object
}
