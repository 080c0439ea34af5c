/*
 * Shows the open contract orders for one symbol in a paged, pull-to-refresh list, and lets the
 * user open an order's detail, cancel one order or cancel all of them. onActivityCreated reads the
 * symbol argument, and initViews wires the refresh header, the adapter and the list listeners,
 * then starts the first load. loadFirstPage and loadNextPage share the loading and hasMore flags
 * to keep page requests from overlapping and to stop paging once a short page arrives. Every
 * request wraps a blocking API call in a Single, runs it on the io scheduler, handles the result
 * on the main thread and registers it through addDisposable. Successful cancels reload the first
 * page.
 */
package com.jaltano.ui.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.jaltano.app.AppTheme
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.basefex.BaseFexApiException
import com.jaltano.basefex.OrdersOpening
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.util.showError
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.view.EmptyView
import com.jaltano.view.OrderLoadMoreView

import io.reactivex.Single

import java.io.Serializable

import one.big.R

/**
 * Also serves as the empty view's reset listener, so resetLoading restarts from the first page.
 */
class ContractPresentEntrustFragment : AbsFragment(), EmptyView.ResetLoadingListener {

    private lateinit var adapter: ContractPresentEntrustAdapter

    private lateinit var loadingDialog: LoadingDialog
    /**
     * Taken from the "symbol" argument and passed to every list request and to cancel-all; it
     * stays null if the argument has no such key.
     */
    private var symbol: String? = null
    /**
     * Set in doOnSubscribe and cleared in doFinally of both page loads, so a page load started
     * while another is in flight returns at once.
     */
    private var loading = false
    /**
     * True while the last page came back full (30 items). A final page of exactly 30 therefore
     * costs one more request, which returns fewer items and ends paging.
     */
    private var hasMore = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadingDialog = LoadingDialog(activity)
        loadingDialog.setCanceledOnTouchOutside(false)

        // Throws if the fragment was created without an arguments bundle.
        symbol = arguments!!.getString("symbol")

        view!!.findViewById<TextView>(ViewIds.cancelAll).setOnClickListener { showCancelAllDialog(it) }
        initViews()
    }

    private fun initViews() {
        view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setHeaderView(LayoutInflater.from(activity).inflate(R.layout.view_swipe_refresh, null, false))
        view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setTargetScrollWithLayout(true)
        view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                // A started refresh swaps the pull animation for the refreshing animation and
                // image.
                view!!.findViewById<LottieAnimationView>(ViewIds.refreshingAnim).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(ViewIds.refreshImage).visibility = View.VISIBLE
                view!!.findViewById<LottieAnimationView>(ViewIds.pullAnim).visibility = View.GONE
                loadFirstPage()
            }
            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    // Maps pull distance to an animation frame: 50 gives frame 0, 100 gives frame
                    // 10, and distances under 50 give negative frames.
                    view!!.findViewById<LottieAnimationView>(ViewIds.pullAnim).setFrame(distance / 5 - 10)
                }
            }

            // The enable flag is ignored, and the pull animation is restored either way.
            override fun onPullEnable(enable: Boolean) {
                view!!.findViewById<LottieAnimationView>(ViewIds.refreshingAnim).visibility = View.GONE
                view!!.findViewById<ImageView>(ViewIds.refreshImage).visibility = View.GONE
                view!!.findViewById<LottieAnimationView>(ViewIds.pullAnim).visibility = View.VISIBLE
            }

        })

        adapter = ContractPresentEntrustAdapter()
        adapter.bindToRecyclerView(view!!.findViewById(ViewIds.recyclerView))

        val emptyViewBuilder = EmptyView.Builder(activity)
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            emptyViewBuilder.setIconId(R.drawable.ic_empty_purple)
        } else {
            emptyViewBuilder.setIconId(R.drawable.ic_empty)
        }
        emptyViewBuilder.setMessage(getString(R.string.str_have_no_data))
        emptyViewBuilder.setButtonClickListener {
            loadFirstPage()
        }
        adapter.setEmptyView(emptyViewBuilder.build())
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(activity)
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(OrderLoadMoreView())
        // Scrolling to the footer calls loadNextPage, which applies its own loading and hasMore
        // guards.
        adapter.setOnLoadMoreListener({
            loadNextPage()
        }, view!!.findViewById(ViewIds.recyclerView))

        adapter.setOnItemChildClickListener { adapter, view, i ->
            when (view.id) {
                R.id.cancel_tv -> {
                    CommonDialog.Builder(activity)
                            .setCustomViewRes(R.layout.view_cancel_order)
                            .setCancelButton(getString(R.string.str_no), null)
                            .setConfirmButton(getString(R.string.str_yes)) {
                                // The position is looked up in the fragment's adapter data when
                                // the user confirms, not when the dialog opens.
                                cancelOrder(this.adapter.data[i].id)
                            }.build().show()
                }
            }

        }

        // The tapped order's id is passed on, and showOrderDetail fetches the full record before
        // opening anything.
        adapter.setOnItemClickListener { adapter, view, i ->
            showOrderDetail(this.adapter.data[i].id)
        }

        // Pull-to-refresh is only enabled while the list is scrolled to its top.
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView).addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val swipLayout =
                        view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh)
                val layoutManager =
                        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView).layoutManager as LinearLayoutManager
                // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible,
                // such as with an empty list, so "<= 0" keeps refresh enabled in that case too.
                swipLayout.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() <= 0)
            }
        })


        // The first load is skipped while the contract module is under maintenance. Posting it
        // defers the call until the refresh layout has been laid out.
        if (!ModuleStatusMonitor.instance.isUnderMaintenance("contract")) {
            view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).post { loadFirstPage() }
        }

    }

    /**
     * Triggered from the empty view, and behaves like a pull refresh.
     */
    override fun resetLoading() {
        loadFirstPage()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume. If the load posted from initViews is still running, the loading
        // flag makes whichever call comes second return early.
        if (!ModuleStatusMonitor.instance.isUnderMaintenance("contract")) {
            loadFirstPage()
        }
    }

    private fun loadFirstPage() {
        // Dropping the call here also covers a refresh that arrives during a next-page load.
        if (loading) {
            return
        }
        // A failure thrown by getOrdersOpening inside Single.create reaches the error callback.
        // The isDisposed check keeps a disposed request from delivering a result.
        addDisposable(Single.create<List<OrdersOpening>> {
            val response = JaltanoConfig.getBaseFexApi().getOrdersOpening(symbol = symbol, limit = 30)
            if (!it.isDisposed) {
                it.onSuccess(response)
            }


        }.toObservable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSubscribe {
                    // doOnSubscribe sits below subscribeOn, so it runs on the subscribing main
                    // thread before the request starts. That sets loading synchronously before
                    // this method returns.
                    loading = true
                    // A pull refresh is already showing its spinner, and only a programmatic load
                    // needs to switch it on.
                    if (!view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing()) {
                        view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setRefreshing(true)
                    }
                }
                .doFinally { view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setRefreshing(false); loading = false; view!!.findViewById<TextView>(ViewIds.orderCount).text = getString(R.string.order_contract_count, adapter.data.size); if (adapter.data.size > 0) {view!!.findViewById<RelativeLayout>(ViewIds.headerLayout).visibility = View.VISIBLE} else {view!!.findViewById<RelativeLayout>(ViewIds.headerLayout).visibility = View.GONE} }
                .subscribe({ it ->
                    adapter.setNewData(it)
                    // The page size of 30 matches the limit sent. For example, 30 results keep
                    // hasMore true, while 12 results set it false and end load-more.
                    hasMore = it.size >= 30
                    if (!hasMore) {
                        adapter.loadMoreEnd(true)
                    }
                }, {
                    // Token expiry is handled first, and only other failures show the generic
                    // error.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        it.showError(activity, null)
                    }
                }))
    }

    private fun loadNextPage() {
        var id: String
        // The id of the last loaded order is the cursor for the next page request.
        id = adapter.data[adapter.data.size - 1].id
        if (loading || !hasMore) {
            return
        }
        addDisposable(Single.create<List<OrdersOpening>> {
            val response =
                    JaltanoConfig.getBaseFexApi().getOrdersOpening(symbol = symbol, id = id, limit = 30)
            if (!it.isDisposed) {
                it.onSuccess(response)
            }

        }.toObservable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSubscribe {
                    loading = true
                    // Pull-to-refresh stays disabled while a next page loads, and doFinally turns
                    // it back on.
                    view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).isEnabled = false
                }
                .doFinally { view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).isEnabled = true;loading = false;view!!.findViewById<TextView>(ViewIds.orderCount).text = getString(R.string.order_contract_count, adapter.data.size)}
                .subscribe({ it ->
                    adapter.addData(it)
                    // Uses the same full-page test as loadFirstPage, applied to the appended page.
                    hasMore = it.size >= 30
                    if (!hasMore) {
                        adapter.loadMoreEnd()
                    } else {
                        // Marks this load-more as finished so the footer can trigger the next one.
                        adapter.loadMoreComplete()
                    }
                }, {
                    // Puts the footer into its failed state before the error is reported.
                    adapter.loadMoreFail()
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        it.showError(activity, null)
                    }
                }))
    }

    private fun showOrderDetail(id: String) {
        // Fetches the full order record so the detail screen receives it ready-made.
        addDisposable(Single.create<OrdersOpening> {
            val response = JaltanoConfig.getBaseFexApi().getOrderDetail(id)
            if (!it.isDisposed) {
                it.onSuccess(response)
            }
        }.toObservable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSubscribe {
                    // The loading dialog blocks the screen until doFinally dismisses it on
                    // success, error or disposal.
                    loadingDialog.show()
                    // Outside touches cannot cancel this dialog (set in onActivityCreated). This
                    // listener is reached through other ways of cancelling, such as the back key.
                    loadingDialog.setOnCancelListener { _ ->
                        if (!it.isDisposed) {
                            // Disposing stops delivery of the result, and the isDisposed check in
                            // the emitter then skips onSuccess.
                            it.dispose()
                        }
                    }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ it ->
                    val intent = Intent(activity, TreatyOrderDetailActivity::class.java)
                    intent.putExtra("id", id)
                    // The fetched order travels to the detail activity as a Serializable extra,
                    // alongside its id.
                    intent.putExtra("orderDetail", it as Serializable)
                    startActivity(intent)
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        it.showError(activity, null)
                    }
                }))
    }

    private fun cancelOrder(id: String) {
        addDisposable(Single.create<Any> {
            // The delete call's return value is unused. A placeholder string is emitted because an
            // RxJava 2 Single cannot emit null.
            JaltanoConfig.getBaseFexApi().deleteOrder(id)
            if (!it.isDisposed) {
                it.onSuccess("success")
            }
        }.toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Same cancellable loading-dialog pattern as showOrderDetail.
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener { _ ->
                        if (!it.isDisposed) {
                            it.dispose()
                        }
                    }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ it ->
                    showSnackbarRes(R.string.str_order_cancel_succeed, 0)
                    // Reloading from the first page removes the cancelled order from the list and
                    // updates the count.
                    loadFirstPage()
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        // An order the server reports as already closed gets its own message
                        // instead of the generic cancel failure.
                        if (it is BaseFexApiException && it.anomaly == "anomaly.order/closed") {
                            showSnackbarRes(R.string.contract_order_has_closed, 1)
                        } else {
                            it.showError(activity, getString(R.string.str_order_cancel_failure))
                        }
                    }
                }))
    }

    private fun cancelAllOrders() {
        addDisposable(Single.create<Any> {
            // Cancels by symbol, which is null when the fragment was given no symbol.
            JaltanoConfig.getBaseFexApi().deleteAllOrders(symbol)
            if (!it.isDisposed) {
                it.onSuccess("success")
            }
        }.toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener { _ ->
                        if (!it.isDisposed) {
                            it.dispose()
                        }
                    }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ it ->
                    showSnackbarRes(R.string.str_order_cancel_succeed, 0)
                    // The list is reloaded from the first page after a successful cancel-all.
                    loadFirstPage()
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        it.showError(activity, getString(R.string.str_order_cancel_failure))
                    }
                }))
    }

    /**
     * Cancel-all runs only after the user confirms in this dialog.
     */
    private fun showCancelAllDialog(view: View) {
        CommonDialog.Builder(activity)
                .setCustomViewRes(R.layout.view_cancel_all_order)
                .setCancelButton(getString(R.string.str_no), null)
                .setConfirmButton(getString(R.string.str_yes)) { cancelAllOrders() }.build().show()
    }

    /**
     * The layout that supplies every view id this fragment looks up.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_contract_present_entrust
    }

    companion object
}
