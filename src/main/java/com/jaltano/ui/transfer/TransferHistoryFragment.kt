/*
 * Shows a paged, pull-to-refresh list of one asset's OTC transfers in a RecyclerView. On creation
 * it reads the asset uuid from the arguments. It then attaches a custom swipe header, a load-more
 * footer and an empty view to the adapter, and posts the first load. Refresh, empty-view retry and
 * the initial load all rebuild the list through loadFirstPage, while reaching the footer appends
 * through loadNextPage. Both loaders wrap the callback-style API call in an Rx Single and share
 * the loading flag, so only one request runs at a time. Each stores the returned page token, which
 * decides whether more pages exist.
 */
package com.jaltano.ui.transfer

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.app.AppTheme
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.OtcTransfer
import com.jaltano.model.PageResult
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.view.EmptyView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_transfer_history.*
import kotlinx.android.synthetic.main.view_swipe_refresh.*
import one.big.R

class TransferHistoryFragment : AbsFragment() {

    companion object Factory {
        /**
         * Stores the uuid under the same key that onActivityCreated reads with !!, so a fragment
         * created without this factory throws there.
         */
        fun newInstance(assetUuid: String): TransferHistoryFragment {
            val f = TransferHistoryFragment()
            val args = Bundle()
            args.putString("asset_uuid", assetUuid)
            f.arguments = args
            return f
        }
    }

    private lateinit var assetUuid: String
    private val adapter = TransferHistoryAdapter()
    /**
     * Token for the next page; a null or blank token after a response means the last page has been
     * reached.
     */
    private var nextCursor: String? = ""
    /**
     * True for the whole life of a request from either loader, so a refresh and a load-more never
     * overlap.
     */
    private var loading = false
    private var hasMore = true

    override fun getLayoutId() = R.layout.fragment_transfer_history

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        assetUuid = arguments!!.getString("asset_uuid")!!

        swipeRefresh.run {
            setHeaderView(LayoutInflater.from(requireActivity()).inflate(R.layout.view_swipe_refresh, null, false))
            setTargetScrollWithLayout(true)
            setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                override fun onRefresh() {
                    // Swaps the pull animation for the refreshing icon before the request is
                    // started.
                    headerRefreshing.visibility = View.VISIBLE
                    headerIcon.visibility = View.VISIBLE
                    headerLoading.visibility = View.GONE

                    onRefreshRequested()
                }

                override fun onPullDistance(distance: Int) {
                    if (distance >= 0) {
                        // Maps pull distance to an animation frame: 50px gives frame 0 and 100px
                        // gives frame 10, while pulls shorter than 50px give negative frames.
                        headerLoading.frame = distance / 5 - 10
                    }
                }

                override fun onPullEnable(isRefreshing: Boolean) {
                    // Reverses what onRefresh sets: the pull animation shows and the refreshing
                    // icon hides.
                    headerRefreshing.visibility = View.GONE
                    headerIcon.visibility = View.GONE
                    headerLoading.visibility = View.VISIBLE
                }
            })
        }

        recyclerView.run {
            layoutManager = LinearLayoutManager(requireActivity())
            addItemDecoration(ItemSpacingDecoration())
        }
        adapter.bindToRecyclerView(recyclerView)
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(TransferLoadMoreView())
        // The adapter calls this when the footer comes into view, as long as paging has not been
        // ended.
        adapter.setOnLoadMoreListener(
            { onLoadMoreRequested() },
            recyclerView
        )

        val emptyViewBuilder = EmptyView.Builder(requireActivity())
        if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            emptyViewBuilder.setIconId(R.drawable.ic_empty_purple)
        } else {
            emptyViewBuilder.setIconId(R.drawable.ic_empty)
        }
        emptyViewBuilder.setMessage(getString(R.string.str_have_no_data))
        emptyViewBuilder.setButtonClickListener { onEmptyRetry() }
        adapter.emptyView = emptyViewBuilder.build()

        // Posting runs the first load on the view's queue, after onActivityCreated has returned,
        // not inside it.
        swipeRefresh.post { onInitialLoad() }
    }

    private fun onLoadMoreRequested() = loadNextPage()

    private fun onRefreshRequested() = loadFirstPage()

    private fun onEmptyRetry() = loadFirstPage()

    private fun onInitialLoad() = loadFirstPage()

    private fun loadFirstPage() {
        // Returns silently while any request is running, so a pull made during a load-more is
        // dropped, not queued.
        if (loading) return

        // Adapts the callback API to Rx; the isDisposed checks stop a late callback from emitting
        // into a disposed subscription.
        val call = Observable.create<Any> { emitter ->
            val jaltano = JaltanoApi.getInstance()
            val callback = object : ResultCallback<PageResult<List<OtcTransfer>>> {
                override fun onSuccess(result: PageResult<List<OtcTransfer>>) {
                    if (!emitter.isDisposed) {
                        emitter.onNext(result)
                    }
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            }
            // Requests 25 items; the cursor argument here is a constant, not nextCursor.
            jaltano.fetchOtcHistoryAsync(assetUuid, 25, "", callback)
        }

        // firstOrError turns the emitter, which never completes, into a Single that ends on the
        // first page or on the first error.
        val consumer = call.firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // doOnSubscribe runs before the create block calls the API, so loading is already
                // true when the request is sent.
                loading = true
                val swipeRefresh = swipeRefresh
                if (!swipeRefresh.isRefreshing) {
                    swipeRefresh.isRefreshing = true
                }
            }
            .doFinally {
                // doFinally clears the spinner and the flag alike on success, error or disposal.
                swipeRefresh.isRefreshing = false
                loading = false
            }

        addDisposable(consumer.subscribe({ result ->
            @Suppress("UNCHECKED_CAST")
            val page = result as PageResult<List<OtcTransfer>>
            // setNewData replaces the list, so a refresh drops every page loaded before it.
            adapter.setNewData(page.data)
            this.nextCursor = page.pageToken
            hasMore = !this.nextCursor.isNullOrBlank()
            // Tells the adapter that paging is over, so it stops calling onLoadMoreRequested.
            if (!hasMore) {
                adapter.loadMoreEnd(true)
            }
        }, { throwable ->
            if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
                ErrorToaster.showError(
                    throwable,
                    requireActivity(),
                    null
                )
            }
        }))
    }

    private fun loadNextPage() {
        // Also returns once hasMore is false, since there is then no token to request with.
        if (loading || !hasMore) return

        val call = Observable.create<Any> { emitter ->
            val jaltano = JaltanoApi.getInstance()
            val callback = object : ResultCallback<PageResult<List<OtcTransfer>>> {
                override fun onSuccess(result: PageResult<List<OtcTransfer>>) {
                    if (!emitter.isDisposed) {
                        emitter.onNext(result)
                    }
                }
                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            }
            jaltano.fetchOtcHistoryAsync(assetUuid, 25, nextCursor, callback)
        }

        addDisposable(call.firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loading = true
                // Pull-to-refresh is switched off while appending, so the list cannot be replaced
                // mid-page.
                swipeRefresh.isEnabled = false
            }
            .doFinally {
                swipeRefresh.isEnabled = true
                loading = false
            }
            .subscribe({ result ->
                @Suppress("UNCHECKED_CAST")
                val page = result as PageResult<List<OtcTransfer>>
                // addData appends after the items already shown.
                adapter.addData(page.data)
                this.nextCursor = page.pageToken
                hasMore = !this.nextCursor.isNullOrBlank()
                if (hasMore) {
                    // loadMoreComplete re-arms the footer for the next scroll, and loadMoreEnd
                    // puts it in its end state.
                    adapter.loadMoreComplete()
                } else {
                    adapter.loadMoreEnd()
                }
            }, { throwable ->
                adapter.loadMoreFail()
                // The footer is already marked failed here, and the toast is shown only when the
                // token-expiry handler leaves the error unhandled.
                if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
                    ErrorToaster.showError(
                        throwable,
                        requireActivity(),
                        null
                    )
                }
            }))
    }

    /**
     * Adds 16dp below every item, the last one included, and no other offset.
     */
    class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        private val spacing = dpToPx(16)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.bottom = spacing
        }
    }
}
