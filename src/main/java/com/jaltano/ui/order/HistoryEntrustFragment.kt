/*
 * Shows a user's past orders in a paged list with pull-to-refresh, and a checkbox switches the
 * list between closed and filled orders. initViews sets up the refresh layout, the adapter with
 * its empty view and load-more callback, the checkbox and a scroll listener. It must run before
 * any load, because both loads use the adapter field that it sets. loadFirstPage replaces the list
 * starting from an empty cursor, and loadNextPage appends rows using the cursor that the last page
 * returned. Both loads share the loading, reloadPending, nextCursor and hasMore fields, so only
 * one request runs at a time and a reload asked for during a load runs once that load ends.
 */
package com.jaltano.ui.order

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.app.AppTheme
import com.jaltano.app.ModuleStatusMonitor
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
import one.big.R

/**
 * Implements EmptyView.ResetLoadingListener, and its resetLoading restarts the list from the first
 * page.
 */
class HistoryEntrustFragment : AbsFragment(), EmptyView.ResetLoadingListener {

    /**
     * Read from the "uuId" argument in initViews and passed to the adapter and to every order
     * request.
     */
    private var uuid: String? = null
    /**
     * Status sent with each request. It starts as CLOSED, which matches a checked box, and in this
     * class only the checkbox listener changes it, after which it reloads.
     */
    var orderStatus = Order.OrderState.CLOSED
    /**
     * True from subscription until the doFinally of either load; while it is set, loadNextPage
     * returns early and loadFirstPage defers.
     */
    private var loading = false
    /**
     * Set when loadFirstPage is called during a load. The doFinally of whichever load is running
     * clears it and starts one first-page load, so several such calls collapse into a single
     * reload.
     */
    private var reloadPending = false
    /**
     * Page token from the last successful response; null or empty means no further page exists.
     */
    private var nextCursor: String? = null
    private lateinit var adapter: OrderHistoryListAdapter
    /**
     * Called after every first-page load ends, on success or failure, with true when the adapter
     * holds no orders.
     */
    var onDataLoaded: ((bNoData: Boolean) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_history_entrust
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        // The first load runs only when neither "xn" nor "mg" is under maintenance. Otherwise the
        // list stays empty until a refresh, the checkbox or the empty view's button starts a load.
        if (!ModuleStatusMonitor.instance.isUnderMaintenance("xn") && !ModuleStatusMonitor.instance.isUnderMaintenance("mg")
        ) loadFirstPage()
    }

    /**
     * Starts true so that the first load-more is allowed; each successful page then sets it from
     * whether a cursor came back.
     */
    private var hasMore = true
    private fun initViews() {
        // Throws if the fragment was created without arguments.
        uuid = arguments!!.getString("uuId")
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setHeaderView(
                LayoutInflater.from(requireActivity())
                    .inflate(R.layout.view_swipe_refresh, null, false)
            )
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setTargetScrollWithLayout(true)

        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                override fun onRefresh() {
                    // Swaps the pull animation for the refreshing animation and image while the
                    // reload runs; onPullEnable swaps them back.
                    requireView().findViewById<LottieAnimationView>(R.id.refreshingAnimation).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.refreshingImage).visibility =
                        View.VISIBLE
                    requireView().findViewById<LottieAnimationView>(R.id.pullAnimation).visibility =
                        View.GONE
                    loadFirstPage()
                }

                override fun onPullDistance(distance: Int) {
                    if (distance >= 0)
                        // Maps pull distance to an animation frame: a distance of 150 gives frame
                        // 20, and distances under 50 give a negative frame.
                        requireView().findViewById<LottieAnimationView>(R.id.pullAnimation).frame =
                            distance / 5 - 10
                }

                override fun onPullEnable(enable: Boolean) {
                    requireView().findViewById<LottieAnimationView>(R.id.refreshingAnimation).visibility =
                        View.GONE
                    requireView().findViewById<ImageView>(R.id.refreshingImage).visibility =
                        View.GONE
                    requireView().findViewById<LottieAnimationView>(R.id.pullAnimation).visibility =
                        View.VISIBLE
                }
            })
        // This local shadows the field and is copied into it below. The loads read the field, so
        // it must be set before loadFirstPage runs.
        val adapter = OrderHistoryListAdapter(uuid).apply {
            bindToRecyclerView(requireView().findViewById(R.id.orderRecyclerView))
            setEmptyView(
                EmptyView.Builder(requireActivity())
                    .apply {
                        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                            setIconId(R.drawable.ic_empty_purple)
                        } else {
                            setIconId(R.drawable.ic_empty)
                        }
                        setMessage(getString(R.string.str_have_no_data))
                        setButtonClickListener { loadFirstPage() }
                    }
                    .build()
            )
            requireView().findViewById<RecyclerView>(R.id.orderRecyclerView).layoutManager =
                LinearLayoutManager(requireActivity())
            disableLoadMoreIfNotFullPage()
            setLoadMoreView(OrderLoadMoreView())
            // Reaching the end of the list calls loadNextPage, which ignores the call while a load
            // runs or when no page is left.
            setOnLoadMoreListener(
                { loadNextPage() },
                requireView().findViewById(R.id.orderRecyclerView)
            )
        }
        this.adapter = adapter
        // In the light theme the initially checked box gets the purple drawable; in the dark theme
        // it keeps the layout's drawable until the box is toggled.
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            requireView().findViewById<CheckBox>(R.id.statusCheckBox)
                .setButtonDrawable(R.drawable.ic_selector_purple_checkbox)
        }

        // Checked lists closed orders, unchecked lists filled orders
        requireView().findViewById<CheckBox>(R.id.statusCheckBox)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    // Each toggle reloads from the first page with the new status, then picks a
                    // drawable based on the theme and the check state.
                    orderStatus = Order.OrderState.CLOSED
                    loadFirstPage()
                    if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                        requireView().findViewById<CheckBox>(R.id.statusCheckBox)
                            .setButtonDrawable(R.drawable.ic_selector_purple_checkbox)
                    } else {
                        requireView().findViewById<CheckBox>(R.id.statusCheckBox)
                            .setButtonDrawable(R.drawable.ic_selector_blue_checkbox)
                    }
                } else {
                    orderStatus = Order.OrderState.FILLED
                    loadFirstPage()
                    if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                        requireView().findViewById<CheckBox>(R.id.statusCheckBox)
                            .setButtonDrawable(R.drawable.ic_unselected_checkbox_light)
                    } else {
                        requireView().findViewById<CheckBox>(R.id.statusCheckBox)
                            .setButtonDrawable(R.drawable.ic_unselected_checkbox)
                    }
                }
            }
        // Pull-to-refresh is only enabled while the list is at its top
        requireView().findViewById<RecyclerView>(R.id.orderRecyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // findFirstVisibleItemPosition returns -1 for an empty list, so refresh stays
                    // enabled when there are no rows as well as at row 0.
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        .isEnabled = (requireView().findViewById<RecyclerView>(R.id.orderRecyclerView)
                        .layoutManager as LinearLayoutManager)
                        .findFirstVisibleItemPosition() <= 0
                }
            })
    }

    override fun resetLoading() {
        loadFirstPage()
    }

    fun loadFirstPage() {
        // A call made while a load is in flight is deferred and runs once that load finishes.
        if (loading) {
            reloadPending = true
            return
        }
        // Wraps the callback API in an Observable and requests 20 orders with an empty cursor. The
        // isDisposed checks skip delivery once the subscription is gone. The emitter never
        // completes, so firstElement turns the first result into a Maybe that ends, which lets
        // doFinally run.
        addDisposable(Observable.create<PageResult<List<Order>>> { emitter ->
            JaltanoApi.getInstance().fetchOrdersAsync(
                uuid,
                20,
                orderStatus,
                null,
                null,
                "",
                object : ResultCallback<PageResult<List<Order>>> {
                    override fun onSuccess(result: PageResult<List<Order>>) {
                        if (!emitter.isDisposed) {
                            emitter.onNext(result)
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
                // Set at subscription, before the request returns, so any call arriving in the
                // meantime sees the load as running.
                loading = true
                if (!requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        .isRefreshing = true
                }
            }
            .doFinally {
                // Runs after success or error. On error the adapter still holds the previous list,
                // so onDataLoaded and the header reflect that list.
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .isRefreshing = false
                loading = false
                onDataLoaded?.invoke(adapter.data.isEmpty())
                // Runs after the success branch, which always shows the header, and hides it again
                // when the new page came back empty.
                if (adapter.data.isEmpty()) {
                    requireView().findViewById<RelativeLayout>(R.id.listHeaderLayout).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.listHeaderLayout).visibility =
                        View.VISIBLE
                }
                // The deferred reload starts only after loading has been cleared, so it is not
                // deferred a second time.
                if (reloadPending) {
                    reloadPending = false
                    loadFirstPage()
                }
            }
            .subscribe({
                nextCursor = it.pageToken
                // Replaces the whole list, discarding any pages appended earlier.
                adapter.setNewData(it.data)
                hasMore = !TextUtils.isEmpty(nextCursor)
                if (!hasMore) {
                    // Passes true here, unlike the no-argument call in loadNextPage, for a first
                    // page that is also the last one.
                    adapter.loadMoreEnd(true)
                }
                requireView().findViewById<RelativeLayout>(R.id.listHeaderLayout).visibility =
                    View.VISIBLE
            }, {
                // Token expiry is left to TokenExpiryHandler; any other error is shown through
                // ErrorToaster.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, requireActivity(), null)
                }
            }))
    }

    private fun loadNextPage() {
        // Unlike loadFirstPage, a call made during a load is dropped rather than deferred.
        if (loading || !hasMore) return
        // Same request as loadFirstPage but with nextCursor, which is non-empty here because
        // hasMore was true.
        addDisposable(Observable.create<PageResult<List<Order>>> { emitter ->
            JaltanoApi.getInstance().fetchOrdersAsync(
                uuid,
                20,
                orderStatus,
                null,
                null,
                nextCursor,
                object : ResultCallback<PageResult<List<Order>>> {
                    override fun onSuccess(result: PageResult<List<Order>>) {
                        if (!emitter.isDisposed) {
                            emitter.onNext(result)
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
                loading = true
                // Pull-to-refresh is turned off while a page is appended and turned back on in
                // doFinally.
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                    false
            }
            .doFinally {
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                    true
                loading = false
                // A first-page load requested while this page was loading runs now.
                if (reloadPending) {
                    reloadPending = false
                    loadFirstPage()
                }
            }
            .subscribe({
                nextCursor = it.pageToken
                // Appends the page, keeping the rows already shown.
                adapter.addData(it.data)
                hasMore = !TextUtils.isEmpty(nextCursor)
                // For example, a null or empty pageToken sets hasMore to false and ends load-more,
                // while any other token keeps load-more open for the next scroll.
                if (!hasMore) {
                    adapter.loadMoreEnd()
                } else {
                    adapter.loadMoreComplete()
                }
            }, {
                // Marks load-more as failed. hasMore and nextCursor keep their values, so the next
                // attempt repeats the same cursor.
                adapter.loadMoreFail()
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, requireActivity(), null)
                }
            }))
    }

    companion object
}
