/*
 * Shows a paged list of loan adjustments for one market, whose id is read from the market_uuid
 * argument, with pull-to-refresh and load-more. The first page is loaded once after setup, and
 * again on a pull or when the empty view's button is tapped; later pages load when the adapter
 * asks for more. Each request wraps the callback API in an RxJava Single, delivers its result on
 * the main thread and is handed to addDisposable. The loading flag is set when a request is
 * subscribed and cleared in doFinally, so requests do not overlap. pageToken and hasMore carry the
 * paging cursor from one response to the next.
 */
package com.jaltano.ui.loan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import one.big.R.id as ViewIds
import com.jaltano.ResultCallback
import com.jaltano.app.AppTheme
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LoanAdjustment
import com.jaltano.model.PageResult
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.view.EmptyView
import com.jaltano.view.OrderLoadMoreView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import one.big.R

class LoanRepaymentFragment : AbsFragment() {
    /**
     * Assigned at the end of onActivityCreated from a local of the same name; the page handlers
     * use this field.
     */
    private lateinit var adapter: LoanRepaymentAdapter
    private lateinit var marketUuid: String
    /**
     * First assigned in onFirstPageLoaded; loadMore reads it only after hasMore has turned true,
     * which happens only after this field is set.
     */
    private lateinit var pageToken: String
    /**
     * True from a request's subscription until its doFinally runs; both load methods return early
     * while it is set.
     */
    private var loading: Boolean = false
    /**
     * Starts false, so load-more requests are ignored until a page arrives with a non-blank token.
     */
    private var hasMore: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.view_common_list
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The !! throws when the fragment was built without a market_uuid argument, as newInstance
        // supplies.
        marketUuid = getArguments()?.getString("market_uuid")!!

        getView()!!.let {
            it.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setHeaderView(LayoutInflater.from(requireActivity()).inflate(R.layout.view_swipe_refresh, null, false))
            it.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setTargetScrollWithLayout(true)
            it.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                override fun onRefresh() {
                    // Once a refresh starts, the refresh animation and image replace the pull
                    // animation shown during the drag.
                    getView()!!.findViewById<LottieAnimationView>(ViewIds.refreshAnimation).visibility = View.VISIBLE
                    getView()!!.findViewById<ImageView>(ViewIds.refreshImage).visibility = View.VISIBLE
                    getView()!!.findViewById<LottieAnimationView>(ViewIds.pullAnimation).visibility = View.GONE
                    refreshFirstPage()
                }

                override fun onPullDistance(downY: Int) {
                    if (downY >= 0) {
                        // Five pixels of pull per animation frame, offset by ten: downY 50 gives
                        // frame 0 and downY 100 gives frame 10.
                        getView()!!.findViewById<LottieAnimationView>(ViewIds.pullAnimation).frame = downY / 5 - 10
                    }
                }

                override fun onPullEnable(enable: Boolean) {
                    // Whatever the enable value, this switches back to the pull animation and
                    // hides the refresh views.
                    getView()!!.findViewById<LottieAnimationView>(ViewIds.refreshAnimation).visibility = View.GONE
                    getView()!!.findViewById<ImageView>(ViewIds.refreshImage).visibility = View.GONE
                    getView()!!.findViewById<LottieAnimationView>(ViewIds.pullAnimation).visibility = View.VISIBLE
                }
            })
        }

        val adapter: LoanRepaymentAdapter = LoanRepaymentAdapter()
        val recyclerView: RecyclerView = getView()!!.findViewById(ViewIds.recyclerView)
        // Eight dp of padding on every side of the list.
        val padding = 8.dpToPx()
        recyclerView.setPadding(padding, padding, padding, padding)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        adapter.bindToRecyclerView(recyclerView)

        // The empty view's icon follows the current light or dark theme, and its button repeats
        // the first-page load.
        adapter.setEmptyView(EmptyView.Builder(requireActivity()).apply {
            if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                setIconId(R.drawable.ic_empty_purple)
            } else {
                setIconId(R.drawable.ic_empty)
            }
            setMessage(getString(R.string.str_have_no_data))
            setButtonClickListener {
                retryFirstPage()
            }
        }.build())
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(OrderLoadMoreView())
        // The adapter's load-more requests go to loadNextPage.
        adapter.setOnLoadMoreListener(
                { loadNextPage() },
                getView()!!.findViewById(ViewIds.loadMoreRecyclerView))
        this.adapter = adapter

        // Posting runs the first load later on the main thread, after this setup has finished.
        getView()!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).post {
            startInitialLoad()
        }
    }

    /**
     * Refresh, retry and initial load all use loadFirstPage; the adapter's load-more uses
     * loadMore.
     */
    private fun refreshFirstPage() {
        loadFirstPage()
    }

    private fun retryFirstPage() {
        loadFirstPage()
    }

    private fun loadNextPage() {
        loadMore()
    }

    private fun startInitialLoad() {
        loadFirstPage()
    }

    /**
     * Asks for 25 items with no page token and replaces the list on success; it does nothing while
     * any request is running.
     */
    private fun loadFirstPage() {
        if (loading) {
            return
        }
        addDisposable(Single.create(SingleOnSubscribe<PageResult<MutableList<LoanAdjustment>>> { emitter ->
            JaltanoApi.getInstance().getLoanAdjustments(marketUuid, 25, null, object : ResultCallback<PageResult<MutableList<LoanAdjustment>>> {
                override fun onSuccess(data: PageResult<MutableList<LoanAdjustment>>) {
                    // A result that arrives after the subscription is disposed is dropped instead
                    // of being emitted.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(data)
                    }
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e)
                    }
                }

            })
        }).toObservable().observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(Consumer<Disposable> {
            // Marks loading and shows the spinner as soon as the request is subscribed.
            showRefreshing(it)
        }).doFinally({
            // doFinally runs on success, on error and on disposal, so loading and the spinner are
            // always cleared.
            hideRefreshing()
        }).subscribe(Consumer<PageResult<MutableList<LoanAdjustment>>> {
            onFirstPageLoaded(it)
        }, Consumer<Throwable> {
            onFirstPageError(it)
        }))
    }

    /**
     * Asks for the next 25 items with the stored cursor; it does nothing while loading or once a
     * page came back without a token.
     */
    private fun loadMore() {
        if (loading || !hasMore) {
            return
        }
        addDisposable(Single.create(SingleOnSubscribe<PageResult<MutableList<LoanAdjustment>>> { emitter ->
            JaltanoApi.getInstance().getLoanAdjustments(marketUuid, 25, pageToken, object : ResultCallback<PageResult<MutableList<LoanAdjustment>>> {
                override fun onSuccess(data: PageResult<MutableList<LoanAdjustment>>) {
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(data)
                    }
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e)
                    }
                }

            })
        }).toObservable().observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(Consumer<Disposable> {
            // Pull-to-refresh stays disabled while a next page is fetched, so a refresh cannot
            // start during load-more.
            onNextPageSubscribed(it)
        }).doFinally({
            // Re-enables pull-to-refresh and clears loading after success, error or disposal.
            enableRefresh()
        }).subscribe(Consumer<PageResult<MutableList<LoanAdjustment>>> {
            onNextPageLoaded(it)
        }, Consumer<Throwable> {
            onNextPageError(it)
        }))

    }

    private fun showRefreshing(disposable: Disposable) {
        loading = true
        // Sets refreshing only when a pull has not already set it.
        if (!getView()!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
            getView()!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = true
        }
    }

    private fun hideRefreshing() {
        loading = false
        getView()!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
    }

    private fun onNextPageSubscribed(disposable: Disposable) {
        loading = true
        getView()!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = false
    }

    private fun enableRefresh() {
        loading = false
        getView()!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = true
    }

    private fun onFirstPageLoaded(pageResult: PageResult<MutableList<LoanAdjustment>>) {
        // Replaces all current items; the cast widens the list to the adapter's item type.
        adapter.setNewData(pageResult.data as MutableList<Any>)
        pageToken = pageResult.pageToken
        // A blank token marks the last page, so no further load-more is allowed.
        hasMore = pageToken.isNotBlank()
        if (!hasMore) {
            // With no second page, load-more ends right away; this call passes true, while the
            // next-page path uses the default.
            adapter.loadMoreEnd(true)
        }
    }

    private fun onNextPageLoaded(pageResult: PageResult<MutableList<LoanAdjustment>>) {
        adapter.addData(pageResult.data)
        pageToken = pageResult.pageToken
        hasMore = pageToken.isNotBlank()
        if (!hasMore) {
            // Either ends load-more for good or tells the adapter this load is finished so that it
            // can ask for the next page.
            adapter.loadMoreEnd()
        } else {
            adapter.loadMoreComplete()
        }
    }

    private fun onFirstPageError(throwable: Throwable) {
        // The error is shown by ErrorToaster only when handleTokenExpiry returns false.
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            ErrorToaster.showError(throwable, requireActivity(), "")
        }
    }

    private fun onNextPageError(throwable: Throwable) {
        // Puts the load-more footer into its failed state before the error is reported.
        adapter.loadMoreFail()
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            ErrorToaster.showError(throwable, requireActivity(), "")
        }
    }


    companion object {

        /**
         * Supplies the market_uuid argument that onActivityCreated requires.
         */
        fun newInstance(marketUuid: String): LoanRepaymentFragment {
            val fragment = LoanRepaymentFragment()
            val args = Bundle()
            args.putString("market_uuid", marketUuid)
            fragment.setArguments(args)
            return fragment
        }
    }
}
