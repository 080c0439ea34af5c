/*
 * Shows a paged list of OTC orders for one order status, fetched 25 at a time from the OTC API on
 * an IO thread and bound through OTCOrdersAdapter. loadFirstPage replaces the list on every
 * resume, pull-to-refresh and empty-view button tap, and loadNextPage appends when the adapter
 * asks for more. Both loaders share loading, page and hasMore: loading blocks overlapping
 * requests, page counts the pages shown, and hasMore stops paging after a short page. The fragment
 * must be built through newInstance so its status argument exists.
 */
package com.jaltano.ui.trade

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltano.JaltanoConfig
import com.jaltano.activity.AbsActivity
import com.jaltano.app.AppTheme
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCOrder
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.util.isSelfOrder
import com.jaltano.util.openOrderDetail
import com.jaltano.util.showError
import com.jaltano.view.EmptyView
import com.jaltano.ui.transfer.TransferLoadMoreView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import one.big.R

class OTCOrdersFragment : AbsFragment() {

    companion object {
        /**
         * The status is stored under "order_status", the key that onActivityCreated reads back
         * with a non-null assertion.
         */
        fun newInstance(status: Constants.OrderStatus) = OTCOrdersFragment().apply {
                arguments = Bundle().apply { putSerializable("order_status", status) }
            }
    }

    private lateinit var orderStatus: Constants.OrderStatus
    private lateinit var adapter: OTCOrdersAdapter
    /**
     * Set when a request subscribes and cleared in doFinally, so only one load of either kind runs
     * at a time.
     */
    private var loading = false
    /**
     * The last page number loaded, which loadFirstPage resets to 1.
     */
    private var page = 1
    private var hasMore = true

    override fun getLayoutId(): Int {
        return R.layout.fragment_otc_orders
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Throws NullPointerException if the fragment was created without arguments, that is, not
        // through newInstance.
        orderStatus = arguments!!.getSerializable("order_status") as Constants.OrderStatus

        adapter = OTCOrdersAdapter(activity)
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.srl)
            .setHeaderView(LayoutInflater.from(activity)
            .inflate(R.layout.view_swipe_refresh, null, false))
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.srl)
            .setTargetScrollWithLayout(true)
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.srl)
            .setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                // Shows the pull views and hides the loading animation before reloading, the
                // reverse of what onPullEnable sets.
                override fun onRefresh() {
                    requireView().findViewById<LottieAnimationView>(R.id.lottieViewPull).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.lottieImgArrowPull).visibility =
                        View.VISIBLE
                    requireView().findViewById<LottieAnimationView>(R.id.lottieViewPullLoading).visibility =
                        View.GONE
                    loadFirstPage()
                }

                override fun onPullDistance(yDistance: Int) {
                    // Maps the pull distance to an animation frame, so 200 px gives frame 30 and
                    // pulls under 50 px give negative frames.
                    if (yDistance >= 0) {
                        requireView().findViewById<LottieAnimationView>(R.id.lottieViewPullLoading)
                            .frame = yDistance / 5 - 10
                    }
                }

                override fun onPullEnable(finalDistance: Boolean) {
                    requireView().findViewById<LottieAnimationView>(R.id.lottieViewPull).visibility =
                        View.GONE
                    requireView().findViewById<ImageView>(R.id.lottieImgArrowPull).visibility =
                        View.GONE
                    requireView().findViewById<LottieAnimationView>(R.id.lottieViewPullLoading).visibility =
                        View.VISIBLE
                }
            })

        requireView().findViewById<RecyclerView>(R.id.orders).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.orders)
            .addItemDecoration(BottomSpaceDecoration())
        adapter.bindToRecyclerView(requireView().findViewById<RecyclerView>(R.id.orders))
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(TransferLoadMoreView())
        adapter.setOnLoadMoreListener(
            BaseQuickAdapter.RequestLoadMoreListener { loadNextPage() },
            requireView().findViewById<RecyclerView>(R.id.orders))
        adapter.setEmptyView(EmptyView.Builder(activity).apply {
            setIconId(if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.drawable.ic_empty_purple else R.drawable.ic_empty)
            setMessage(getString(R.string.str_have_no_data))
            setButtonClickListener { loadFirstPage() }
        }.build())

        // The host activity must be an AbsActivity, and the clicked row's order number and
        // isSelfOrder flag are passed to openOrderDetail.
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            (activity as AbsActivity).openOrderDetail((adapter.data[position] as IOTCOrder).orderNumber,
                (adapter.data[position] as IOTCOrder).isSelfOrder)
        }
    }

    override fun onResume() {
        super.onResume()

        // Posting to the refresh layout defers the reload to the view's message queue, and it
        // refetches from page 1 on every resume.
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.srl).post { loadFirstPage() }
    }

    private fun loadFirstPage() {
        // A reload requested while any load is running is dropped, not queued.
        if (loading) return

        // create emits the single fetched list, and firstElement turns the stream into a Maybe
        // that ends after that item; an exception thrown by getOrders reaches the error callback.
        addDisposable(Observable.create<List<IOTCOrder>> { emitter ->
            val orders = JaltanoConfig.getOtcApi().getOrders(1, 25, orderStatus)
            if (!emitter.isDisposed) emitter.onNext(orders.list)
        }.firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // doOnSubscribe runs on the thread that calls subscribe, here the main thread, so
                // the flag and spinner are set before the IO work begins.
                loading = true
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.srl).apply {
                    if (!isRefreshing()) {
                        setRefreshing(true)
                    }
                }
            }
            .doFinally {
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.srl).setRefreshing(false)
                loading = false
            }
            .subscribe(
                {
                    page = 1
                    adapter.setNewData(it)
                    // A full page may mean more data exists: a reply of 25 items keeps paging on,
                    // while 12 items set hasMore to false and end load-more.
                    hasMore = (it.size >= 25).also { moreData ->
                        if (!moreData) adapter.loadMoreEnd(true)
                    }
                },
                {
                    // When the handler treats the error as a token expiry, no error message is
                    // shown.
                    if (TokenExpiryHandler.handleTokenExpiry(it)) return@subscribe
                    it.showError(activity, "")
                })
        )
    }

    private fun loadNextPage() {
        if (loading || !hasMore) return

        addDisposable(Observable.create<List<IOTCOrder>> { emitter ->
            val orders = JaltanoConfig.getOtcApi().getOrders(page + 1, 25, orderStatus)
            if (!emitter.isDisposed) emitter.onNext(orders.list)
        }.firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loading = true
                // Pull-to-refresh is turned off while a page is appended, so a reload cannot
                // replace the data mid-append, and doFinally turns it back on.
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.srl).isEnabled = false
            }
            .doFinally {
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.srl).isEnabled = true
                loading = false
            }
            .subscribe(
                {
                    // page advances only on success, and after a failure a retry asks for the same
                    // page again.
                    ++page
                    // A reply of 25 items calls loadMoreComplete, while a shorter one calls
                    // loadMoreEnd and, through hasMore, blocks further calls.
                    hasMore = (it.size >= 25).also { moreData ->
                        if (!moreData) adapter.loadMoreEnd()
                        else adapter.loadMoreComplete()
                    }
                    adapter.addData(it)
                },
                {
                    // Called before the token check, so the footer leaves its loading state even
                    // when no error is shown.
                    adapter.loadMoreFail()
                    if (TokenExpiryHandler.handleTokenExpiry(it)) return@subscribe
                    it.showError(activity, "")
                })
        )
    }

    /**
     * Adds 8 dp below every row, the last one included.
     */
    private class BottomSpaceDecoration : RecyclerView.ItemDecoration() {
        private val spacing = 8.dpToPx()

        override fun getItemOffsets(outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State) {
            outRect.bottom = spacing
        }
    }
}
