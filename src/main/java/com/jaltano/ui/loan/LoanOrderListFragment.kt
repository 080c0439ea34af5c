/*
 * Shows a paged list of loan orders for the market uuid passed in the arguments, with
 * pull-to-refresh and load-more. onActivityCreated wires the refresh header, adapter, empty view
 * and item clicks, then posts the first load. loadFirstPage replaces the list starting from a null
 * page token. loadNextPage appends using the token from the last response. Both loaders share the
 * loading and hasMore flags and mPageToken. Each request wraps the callback API in a Single,
 * observes on the main thread and is registered with addDisposable. Errors are offered to
 * TokenExpiryHandler first and are toasted only when it does not handle them.
 */
package com.jaltano.ui.loan

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import one.big.R.id as ViewIds
import com.jaltano.app.AppTheme
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Loan
import com.jaltano.model.PageResult
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.view.EmptyView
import com.jaltano.view.OrderLoadMoreView
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import one.big.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable

/**
 * Loan order list fragment
 */
class LoanOrderListFragment : AbsFragment() {
    private lateinit var mAdapter: LoanOrderAdapter
    private lateinit var marketUuid: String

    /**
     * Set in doOnSubscribe and cleared in doFinally. Both loaders return early while it is true,
     * so a refresh and a load-more never overlap.
     */
    private var loading = false
    /**
     * Recomputed from the page token after each successful load. loadNextPage does nothing while
     * it is false.
     */
    private var hasMore = false

    /**
     * Assigned only in a success callback, together with hasMore. loadNextPage reads it only when
     * hasMore is true, so it is never read before assignment.
     */
    private lateinit var mPageToken: String

    override fun getLayoutId() = R.layout.view_common_list

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // newInstance stores this argument. The !! throws if the fragment was created without it.
        marketUuid = getArguments()?.getString(ARG_MARKET_UUID)!!

        getView()?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!
            .setHeaderView(LayoutInflater.from(requireActivity()).inflate(R.layout.view_swipe_refresh, null, false))
        getView()?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.setTargetScrollWithLayout(true)
        getView()?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                getView()?.findViewById<LottieAnimationView>(ViewIds.refreshingAnimView)!!.visibility = View.VISIBLE
                getView()?.findViewById<ImageView>(ViewIds.refreshIcon)!!.visibility = View.VISIBLE
                getView()?.findViewById<LottieAnimationView>(ViewIds.pullAnimView)!!.visibility = View.GONE

                loadFirstPage()
            }

            override fun onPullDistance(percent: Int) {
                if (percent < 0) {
                    return
                }
                // Integer division maps the pull percent to a frame. For example, 100 gives
                // 100/5-10 = 10, and 40 gives -2. Negative percents returned above.
                getView()?.findViewById<LottieAnimationView>(ViewIds.pullAnimView)!!.frame = (percent / 5 - 10)
            }

            // canRefresh is ignored. The refreshing views are always hidden and the pull animation
            // is shown again.
            override fun onPullEnable(canRefresh: Boolean) {
                getView()?.findViewById<LottieAnimationView>(ViewIds.refreshingAnimView)!!.visibility = View.GONE
                getView()?.findViewById<ImageView>(ViewIds.refreshIcon)!!.visibility = View.GONE
                getView()?.findViewById<LottieAnimationView>(ViewIds.pullAnimView)!!.visibility = View.VISIBLE
            }
        })

        val adapter = LoanOrderAdapter()
        val contentList: RecyclerView = getView()?.findViewById(ViewIds.recyclerView)!!
        // 8dp padding on every side, combined with clipToPadding false below, lets rows scroll
        // through the padding area instead of being clipped at it.
        contentList.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
        contentList.layoutManager = LinearLayoutManager(requireActivity())

        contentList.clipToPadding = false
        adapter.bindToRecyclerView(contentList)

        val builder = EmptyView.Builder(requireActivity() as Activity)
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            builder.setIconId(R.drawable.ic_empty_purple)
        } else {
            builder.setIconId(R.drawable.ic_empty)
        }
        builder.setMessage(getString(R.string.str_have_no_data))
        builder.setButtonClickListener { loadFirstPage() }
        adapter.emptyView = builder.build()
        adapter.disableLoadMoreIfNotFullPage()

        adapter.setLoadMoreView(OrderLoadMoreView())
        // The second view is looked up with a safe call, so null is passed if the layout lacks
        // that id.
        adapter.setOnLoadMoreListener({ loadNextPage() }, getView()?.findViewById<RecyclerView>(ViewIds.loadMoreRecyclerView))

        // The listener reads mAdapter only when clicked, which is after the assignment below. The
        // whole Loan is passed to LoanDetailActivity as the "loan_order" extra.
        adapter.setOnItemClickListener { _, _, position ->
            org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(
                requireActivity(),
                LoanDetailActivity::class.java,
                arrayOf<Pair<String, Any?>>("loan_order" to mAdapter.getItem(position))
            )
        }
        // Must be set before the posted first load, because both loaders use mAdapter.
        mAdapter = adapter

        // Posting defers the first request until the view's message queue reaches it, after
        // onActivityCreated has returned.
        getView()?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.post { loadFirstPage() }
    }

    private fun loadFirstPage() {
        if (loading) {
            return
        }

        // The emitter is fed only while not disposed. In RxJava 2, an onError after disposal would
        // go to the global error handler instead.
        addDisposable(Single.create(SingleOnSubscribe<PageResult<List<Loan>>> {
            // Requests 25 records. The null token asks for the start of the list.
            JaltanoApi.getInstance().fetchLoanRecordsAsync(marketUuid, null, 25, null, object : ResultCallback<PageResult<List<Loan>>> {
                override fun onSuccess(data: PageResult<List<Loan>>) {
                    if (!it.isDisposed()) it.onSuccess(data)
                }

                override fun onFailure(e: JaltanoException) {
                    if (!it.isDisposed()) it.onError(e)
                }
            })
        })
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> {
                loading = true
                // A pull-triggered refresh already shows the indicator, so it is only switched on
                // for refreshes started in code or from the empty view button.
                if (!getView()?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isRefreshing) {
                    getView()?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isRefreshing = true
                }
            }).doFinally({
                loading = false
                getView()?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isRefreshing = false
            }).subscribe(Consumer<PageResult<List<Loan>>> {
                mAdapter.setNewData(it.data)
                mPageToken = it.pageToken
                // A blank or empty token marks the last page. Passing true to loadMoreEnd hides
                // the end footer when the first page is also the last.
                hasMore = mPageToken.isNotBlank()
                if (!hasMore) {
                    mAdapter.loadMoreEnd(true)
                }
            }, Consumer<Throwable> {
                // The error is toasted only when handleTokenExpiry returns false.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, requireActivity() as Activity, "")
                }
            }))
    }

    private fun loadNextPage() {
        if (loading || !hasMore) {
            return
        }

        addDisposable(Single.create(SingleOnSubscribe<PageResult<List<Loan>>> {
            // Sends the token saved from the previous response, so each call continues after the
            // last page received.
            JaltanoApi.getInstance().fetchLoanRecordsAsync(marketUuid, null, 25, mPageToken, object : ResultCallback<PageResult<List<Loan>>> {
                override fun onSuccess(data: PageResult<List<Loan>>) {
                    if (!it.isDisposed()) it.onSuccess(data)
                }

                override fun onFailure(e: JaltanoException) {
                    if (!it.isDisposed()) it.onError(e)
                }
            })
        })
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> {
                loading = true
                // Pull-to-refresh is disabled while appending, so setNewData cannot replace the
                // list while a later page is still arriving.
                getView()?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isEnabled = false
            }).doFinally({
                loading = false
                getView()?.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isEnabled = true
            }).subscribe(Consumer<PageResult<List<Loan>>> {
                mAdapter.addData(it.data)
                mPageToken = it.pageToken
                hasMore = mPageToken.isNotBlank()
                if (!hasMore) {
                    // The last page shows the end state. Otherwise loadMoreComplete re-arms the
                    // load-more trigger for the next scroll.
                    mAdapter.loadMoreEnd()
                } else {
                    mAdapter.loadMoreComplete()
                }
            }, Consumer<Throwable> {
                // mPageToken is left unchanged on failure, so a retry from the failed footer
                // requests the same page again.
                mAdapter.loadMoreFail()
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, requireActivity() as Activity, "")
                }
            }))
    }

    companion object {
        private const val ARG_MARKET_UUID = "market_uuid"

        /**
         * The uuid is kept in the fragment's arguments rather than a field, so it is restored when
         * the framework recreates the fragment.
         */
        fun newInstance(marketUuid: String): LoanOrderListFragment {
            val instance = LoanOrderListFragment()
            val args = Bundle()
            args.putString(ARG_MARKET_UUID, marketUuid)
            instance.setArguments(args)
            return instance
        }
    }
}
