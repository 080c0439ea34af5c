/*
 * Shows a paged list of orders in state OPENING for the uuid passed in the fragment arguments,
 * with pull-to-refresh, load-more paging, and actions to cancel one order or all of them. loadData
 * fetches the first page with an empty cursor and replaces the list, while loadMore sends the
 * stored pageCursor and appends the result. Both share the isRequesting flag, so only one page
 * fetch runs at a time, and hasMore stops paging once a response carries no page token. Cancel
 * requests run behind a loading dialog whose cancellation disposes the subscription. After each
 * first-page load and each single cancel, emptyListener and the visibility of pre_deal_look follow
 * whether the list is empty.
 */
package com.jaltano.ui.order

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.RequestCallback
import com.jaltano.ResultCallback
import com.jaltano.app.AppTheme
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Order
import com.jaltano.model.PageResult
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.view.EmptyView
import com.jaltano.view.OrderLoadMoreView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_present_entrust.*
import one.big.R

/**
 * Implements EmptyView.ResetLoadingListener, so an empty-view reset reloads the first page through
 * resetLoading.
 */
class PresentEntrustFragment : AbsFragment(), EmptyView.ResetLoadingListener {

    /**
     * Set in doOnSubscribe and cleared in doFinally by both page loads. While it is true, loadData
     * does nothing and loadMore returns, so a refresh and a next-page fetch never overlap. Cancel
     * requests do not touch it.
     */
    private var isRequesting: Boolean = false

    /**
     * Token for the next page, copied from the latest page result. loadData ignores it and sends
     * "", while loadMore sends it unchanged.
     */
    private var pageCursor: String? = null

    private lateinit var adapter: OrderListAdapter

    /**
     * Becomes false when a response has a null or empty page token, and true again when a later
     * response has one. loadMore does nothing while it is false.
     */
    private var hasMore = true

    /**
     * Created in onActivityCreated. It is shown only while a cancel request runs, never during
     * page loads.
     */
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Nothing in this class reassigns it, so every fetch filters by OPENING.
     */
    private var orderStatus: Order.OrderState = Order.OrderState.OPENING

    /**
     * Read from the "uuId" argument in initView. It is handed to the adapter and to every fetch
     * and cancel-all call, and stays null if the argument is missing.
     */
    private var uuid: String? = null

    /**
     * Invoked with true or false for whether the list is empty, after each first-page load
     * finishes and after each successful single cancel.
     */
    var emptyListener: ((Boolean) -> Unit)? = null
        private set

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingDialog = LoadingDialog(requireActivity())
        loadingDialog.setCanceledOnTouchOutside(false)
        initView()
        // The first page loads automatically only when neither the "xn" nor the "mg" module
        // reports maintenance. Otherwise the list stays empty until a pull refresh or the empty
        // view's button calls loadData.
        if (!(ModuleStatusMonitor.instance.isUnderMaintenance("xn") || ModuleStatusMonitor.instance.isUnderMaintenance("mg"))) {
            loadData()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_present_entrust
    }

    private fun initView() {
        // The !! throws if the fragment was created without arguments.
        uuid = arguments!!.getString("uuId")
        pre_swipeRefreshLayout.setHeaderView(LayoutInflater.from(requireActivity()).inflate(R.layout.view_swipe_refresh, null, false))
        pre_swipeRefreshLayout.setTargetScrollWithLayout(true)
        pre_swipeRefreshLayout.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {

            override fun onPullDistance(progress: Int) {
                if(progress >= 0){
                    // Maps pull distance to an animation frame: progress 100 gives frame 10, and
                    // progress 50 gives frame 0. Any progress below 50 gives a negative frame.
                    pre_lottie_down.setFrame(progress / 5 - 10)
                }
            }

            // Swaps the pull animation for the refreshing views, then asks for the first page.
            // loadData skips the request if one is already running.
            override fun onRefresh() {
                pre_lottie.visibility = View.VISIBLE
                pre_swipe_image.visibility= View.VISIBLE
                pre_lottie_down.visibility = View.GONE
                loadData()
            }

            // Whatever isPullValid is, this restores the pull-down animation and hides both
            // refreshing views.
            override fun onPullEnable(isPullValid: Boolean) {
                pre_lottie.visibility = View.GONE
                pre_swipe_image.visibility= View.GONE
                pre_lottie_down.visibility = View.VISIBLE
            }
        })
        // This local adapter is the one the listeners below capture. The field is assigned from it
        // only after setup is complete.
        val adapter = OrderListAdapter(uuid)
        adapter.bindToRecyclerView(pre_entrust_rv)
        val builder = EmptyView.Builder(requireActivity())
        if (AppTheme.instance.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            builder.setIconId(R.drawable.ic_empty_purple)
        } else {
            builder.setIconId(R.drawable.ic_empty)
        }
        builder.setMessage(getString(R.string.str_have_no_data))
        builder.setButtonClickListener { loadData() }
        adapter.emptyView = builder.build()
        pre_entrust_rv.layoutManager = LinearLayoutManager(requireActivity())
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(OrderLoadMoreView())
        // The adapter calls this when the end of the list is reached, and loadMore decides whether
        // a fetch is actually made.
        adapter.setOnLoadMoreListener({ loadMore() }, pre_entrust_rv)
        adapter.setOnItemChildClickListener(BaseQuickAdapter.OnItemChildClickListener { _, view, position ->
            if (view.id == R.id.cancel_tv) {
                // The clicked order's id is captured here; its row is looked up again by that id
                // at confirmation and at removal, as the list may change meanwhile.
                val orderId = (adapter.data[position] as Order).orderId
                CommonDialog.Builder(requireActivity())
                    .setCustomViewRes(R.layout.view_cancel_order)
                    .setCancelButton(getString(R.string.str_no), null)
                    .setConfirmButton(getString(R.string.str_yes)) {
                        // Yields -1 if the order is no longer listed, for example after a refresh,
                        // and then nothing is sent.
                        val current = adapter.data.indexOfFirst { (it as Order).orderId == orderId }
                        if (current >= 0) {
                            cancelOrder(current)
                        }
                    }
                    .build()
                    .show()
            }
        })
        this.adapter = adapter
        // Cancelling all orders needs confirmation in a dialog first.
        lev_orders_manage.setOnClickListener {
            CommonDialog.Builder(requireActivity())
                .setCustomViewRes(R.layout.view_cancel_all_order)
                .setCancelButton(getString(R.string.str_no), null)
                .setConfirmButton(getString(R.string.str_yes)) { cancelAllOrders() }
                .build()
                .show()
        }
        // Pull-to-refresh is only allowed while the list is scrolled to the top
        pre_entrust_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // findFirstVisibleItemPosition returns -1 when no row is shown, so the <= 0 test
                // keeps refresh enabled on an empty list.
                pre_swipeRefreshLayout.setEnabled((pre_entrust_rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() <= 0)
            }
        })
    }

    /**
     * The blocking cancelOrders call runs on an io thread. If it throws, the error path runs;
     * otherwise the single emitted value reaches the success path through firstElement. On success
     * the first page is reloaded rather than rows being removed one by one.
     */
    private fun cancelAllOrders() {
        addDisposable(Observable.create<Any> { emitter ->
            JaltanoApi.getInstance().cancelOrders(uuid)
            if (!emitter.isDisposed) {
                emitter.onNext("success")
            }
        }.firstElement().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog.show()
                // Cancelling the dialog, for example with the back key, disposes the subscription,
                // so no snackbar or reload follows. Touching outside cannot cancel it because of
                // the setting in onActivityCreated.
                loadingDialog.setOnCancelListener {
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            }
            .doFinally { loadingDialog.dismiss() }
            .subscribe({
                showSnackbarRes(R.string.str_order_cancel_succeed, 0)
                loadData()
            }) {
                // When the token-expiry handler consumes the error, no failure message is shown.
                if (TokenExpiryHandler.handleTokenExpiry(it)) {
                    return@subscribe
                }
                ErrorToaster.showError(it, requireActivity(), getString(R.string.str_order_cancel_failure))
            }
        )
    }

    override fun resetLoading() {
        loadData()
    }

    /**
     * The order id is read at once from the given position, which must be valid at call time. The
     * async callback emits once, and observeOn moves the result to the main thread. Because
     * doFinally runs after the success handler, cancelling the last row removes it and then an
     * empty list triggers a fresh first-page load. A failure or disposal with an empty list
     * triggers that load as well.
     */
    private fun cancelOrder(position: Int) {
        val orderId = (adapter.data[position] as Order).orderId
        addDisposable(Observable.create<Any> { emitter ->
            JaltanoApi.getInstance().cancelOrderAsync(orderId, object : RequestCallback {
                override fun onSuccess() {
                    if (!emitter.isDisposed) {
                        emitter.onNext("success")
                    }
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            })
        }.firstElement()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog.show()
                loadingDialog.setOnCancelListener {
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            }
            .doFinally {
                loadingDialog.dismiss()
                // Also runs after an error or a dialog cancel. It reloads only when no rows
                // remain.
                if (adapter.data.isEmpty()) {
                    loadData()
                }
            }
            .subscribe({
                // Removes the row holding the cancelled order, wherever it now sits.
                val index = adapter.data.indexOfFirst { (it as Order).orderId == orderId }
                if (index >= 0) {
                    adapter.remove(index)
                }
                showSnackbarRes(R.string.str_order_cancel_succeed, 0)
                // The listener and pre_deal_look are updated here because this path does not go
                // through loadData's doFinally, unless the list just became empty.
                emptyListener?.invoke(adapter.data.isEmpty())
                if (adapter.data.isEmpty()) {
                    pre_deal_look.visibility = View.GONE
                } else {
                    pre_deal_look.visibility = View.VISIBLE
                }
            }) {
                if (TokenExpiryHandler.handleTokenExpiry(it)) {
                    return@subscribe
                }
                // HTTP status errors with codes 40121 and 40305 each get their own snackbar
                // message. Any other code, and any other error type, gets the generic
                // cancel-failure toast.
                when (it) {
                    is HttpStatusException -> {
                        val errorCode = it.errorCode
                        when (errorCode) {
                            40121 -> showSnackbarRes(R.string.str_order_has_cancelled, 1)
                            40305 -> showSnackbarRes(R.string.str_margin_stop_out, 1)
                            else -> ErrorToaster.showError(it, requireActivity(), getString(R.string.str_order_cancel_failure))
                        }
                    }
                    else -> {
                        ErrorToaster.showError(it, requireActivity(), getString(R.string.str_order_cancel_failure))
                    }
                }
            })
    }

    /**
     * Fetches the first page, 20 orders, with cursor "" and replaces the adapter data with it. The
     * call is silently skipped while any page request is running.
     */
    fun loadData() {
        if (!isRequesting) {
            addDisposable(Observable.create<PageResult<List<Order>>> { emitter ->
                JaltanoApi.getInstance().fetchOrdersAsync(uuid, 20, orderStatus, null, null, "", object : ResultCallback<PageResult<List<Order>>> {
                    override fun onSuccess(data: PageResult<List<Order>>) {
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
            }.firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    isRequesting = true
                    // A pull gesture has already put the layout into refreshing state. Calls from
                    // the initial load, the empty view, or cancel-all switch the indicator on
                    // here.
                    if (!pre_swipeRefreshLayout.isRefreshing) {
                        pre_swipeRefreshLayout.isRefreshing = true
                    }
                }
                .doFinally {
                    pre_swipeRefreshLayout.isRefreshing = false
                    isRequesting = false
                    // doFinally runs on success, failure and disposal alike, so the empty-state
                    // updates below happen even when the fetch fails.
                    emptyListener?.invoke(adapter.data.isEmpty())
                    if (adapter.data.isEmpty()) {
                        pre_deal_look.visibility = View.GONE
                    } else {
                        pre_deal_look.visibility = View.VISIBLE
                    }
                }
                .subscribe({
                    pageCursor = it.pageToken
                    adapter.setNewData(it.data)
                    // A null or empty token marks the last page. loadMoreEnd(true) tells
                    // BaseQuickAdapter to hide the end-of-list footer.
                    hasMore = !TextUtils.isEmpty(pageCursor)
                    if (!hasMore) {
                        adapter.loadMoreEnd(true)
                    }
                    // doFinally runs after this and sets the final visibility. For an empty page
                    // this line shows the view, and doFinally then hides it again.
                    pre_deal_look.visibility = View.VISIBLE
                })
                {
                    if (TokenExpiryHandler.handleTokenExpiry(it)) {
                        return@subscribe
                    }
                    ErrorToaster.showError(it, requireActivity(), null)
                }
            )
        }
    }

    /**
     * Appends the page after pageCursor, again 20 orders. Pull-to-refresh is disabled for the
     * duration so a refresh cannot replace data while the page is pending.
     */
    private fun loadMore() {
        if (isRequesting || !hasMore) {
            return
        }
        addDisposable(Observable.create<PageResult<List<Order>>> { emitter ->
            JaltanoApi.getInstance().fetchOrdersAsync(uuid, 20, orderStatus, null, null, pageCursor, object : ResultCallback<PageResult<List<Order>>> {
                override fun onSuccess(data: PageResult<List<Order>>) {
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
        }.firstElement()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                isRequesting = true
                pre_swipeRefreshLayout.setEnabled(false)
            }
            .doFinally {
                // Re-enabled even when the list is scrolled away from the top. The next scroll
                // event recomputes it through the scroll listener.
                pre_swipeRefreshLayout.setEnabled(true)
                isRequesting = false
            }
            .subscribe({
                pageCursor = it.pageToken
                adapter.addData(it.data)
                hasMore = !TextUtils.isEmpty(pageCursor)
                if (!hasMore) {
                    adapter.loadMoreEnd()
                } else {
                    // Lets the adapter trigger loadMore again when the end is next reached.
                    adapter.loadMoreComplete()
                }
            })
            {
                // Called before the token-expiry check, so the footer shows the failed state even
                // when that handler consumes the error.
                adapter.loadMoreFail()
                if (TokenExpiryHandler.handleTokenExpiry(it)) {
                    return@subscribe
                }
                ErrorToaster.showError(it, requireActivity(), null)
            }
        )
    }

    companion object

}
