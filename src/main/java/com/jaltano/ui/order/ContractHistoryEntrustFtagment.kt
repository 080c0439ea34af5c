/*
 * Shows a paged list of one symbol's finished contract orders, with pull-to-refresh, endless
 * scrolling, a status checkbox filter and a tap-through to order detail. Every list load goes
 * through refreshOrders (first page) or loadMoreOrders (next page after the last shown id). Each
 * runs one API call on the io scheduler and delivers the result on the main thread. The shared
 * loading flag keeps these two loads from overlapping. refreshPending holds a reload asked for
 * mid-load until the running load's finally step. Item taps fetch full order detail behind a
 * loading dialog before opening the detail screen.
 */
package com.jaltano.ui.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.AppTheme
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.basefex.OrdersOpening
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.JaltanoConfig
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.localizeLanguage
import com.jaltano.view.EmptyView
import com.jaltano.view.OrderLoadMoreView
import com.jaltano.manager.TokenExpiryHandler
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_contract_history_entrust.*
import kotlinx.android.synthetic.main.view_swipe_refresh.*
import one.big.R
import java.io.Serializable

class ContractHistoryEntrustFtagment : AbsFragment(), EmptyView.ResetLoadingListener {

    companion object {
    }

    /**
     * True from a list load's subscribe callback until its finally step; refreshOrders and
     * loadMoreOrders both return early while it is set.
     */
    private var loading = false
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var adapter: ContractHistoryEntrustAdapter
    private var symbol: String? = null
    /**
     * Comma-separated statuses sent to getOrders; the checkbox switches it between this wider set
     * and "REJECTED,FILLED".
     */
    private var statusFilter: String? = "CANCELED,PARTIALLY_CANCELED,REJECTED,FILLED"
    /**
     * Set from the size of the last page fetched: a full page of 30 means more may exist.
     */
    private var hasMore = true
    /**
     * Records a filter change made while a load was running, so that load's finally step reloads
     * the first page once.
     */
    private var refreshPending = false

    override fun getLayoutId(): Int {
        return R.layout.fragment_contract_history_entrust
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingDialog = LoadingDialog(activity).apply {
            setCanceledOnTouchOutside(false)
        }
        // Requires an arguments bundle; the "symbol" entry itself may be absent, leaving symbol
        // null for the API calls.
        val args = arguments!!
        symbol = args.getString("symbol")

        setupViews()
    }

    private fun setupViews() {
        swipe.apply {
            setHeaderView(LayoutInflater.from(activity).inflate(R.layout.view_swipe_refresh, null, false))
            setTargetScrollWithLayout(true)

            setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {

                override fun onRefresh() {
                    progress.visibility = View.VISIBLE
                    refresh.visibility = View.VISIBLE
                    arrow.visibility = View.GONE

                    this@ContractHistoryEntrustFtagment.onPullRefresh()
                }

                override fun onPullDistance(distance: Int) {
                    if (distance >= 0) {
                        // Maps pull distance to an arrow frame: 100 px gives frame 10, and 0 px
                        // gives frame -10.
                        arrow.setFrame((distance / 5) - 10)
                    }
                }

                // Restores the idle header (arrow shown, spinner hidden) that onRefresh swapped
                // out.
                override fun onPullEnable(enable: Boolean) {
                    progress.visibility = View.GONE
                    refresh.visibility = View.GONE
                    arrow.visibility = View.VISIBLE
                }
            })
        }

        adapter = ContractHistoryEntrustAdapter().apply {
            bindToRecyclerView(recycler)

            setEmptyView(EmptyView.Builder(activity)
                    .apply {
                        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                            setIconId(R.drawable.ic_empty_purple)
                        } else {
                            setIconId(R.drawable.ic_empty)
                        }
                        setMessage(this@ContractHistoryEntrustFtagment.getString(R.string.str_have_no_data))
                        setButtonClickListener {
                            this@ContractHistoryEntrustFtagment.onEmptyRetry()
                        }
                    }.build())
        }

        recycler.layoutManager = LinearLayoutManager(activity)
        adapter.apply {
            // Set up before any data exists; onFirstPageLoaded later ends load-more itself when
            // the first page is short.
            disableLoadMoreIfNotFullPage()
            setLoadMoreView(OrderLoadMoreView())
            setOnLoadMoreListener({ this@ContractHistoryEntrustFtagment.onLoadMoreRequested() }, recycler)

            this.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position -> this@ContractHistoryEntrustFtagment.onItemChildClick(adapter, view, position) }
            this.onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position -> this@ContractHistoryEntrustFtagment.onItemClick(adapter, view, position) }
        }

        // The first load is skipped when the "contract" module reports maintenance; the posted
        // call runs after the layout pass, so swipe is attached when its spinner is set.
        if (!ModuleStatusMonitor.instance.isUnderMaintenance("contract")) {
            swipe.post { this.refreshDeferred() }
        }

        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            status_filter.setButtonDrawable(R.drawable.ic_selector_purple_checkbox)
        }
        status_filter.setOnCheckedChangeListener { buttonView, isChecked ->
            this@ContractHistoryEntrustFtagment.onStatusFilterChanged(buttonView, isChecked)
        }

        recycler.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Pull-to-refresh works only while the list is at its top; position -1 (an empty
                // list) also counts as top.
                swipe.isEnabled = (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() <= 0
            }
        })
    }

    private fun onPullRefresh() {
        refreshOrders()
    }

    private fun onEmptyRetry() {
        refreshOrders()
    }

    private fun onLoadMoreRequested() {
        loadMoreOrders()
    }

    private fun refreshDeferred() {
        refreshOrders()
    }

    private fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        when (view.id) {
            R.id.restrictionLayout -> onRestrictionLayoutClicked(position)
        }
    }

    private fun onRestrictionLayoutClicked(position: Int) {

        // Only ADL orders react to the restriction area; other types ignore the tap.
        if (this.adapter.data[position].type == "ADL") {
            // Builds a help-article address on the domain held in AppSettingsCache, then
            // localizeLanguage adapts it before it opens in a web view.
            val url = "https://" + AppSettingsCache.instance.zendeskDomain + "/hc/zh-cn/articles/900000315503"
            ActivityNavigator.openWebUrl(activity, url.localizeLanguage())
        }
    }

    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The row holds only summary fields, so the id is used to fetch full detail before the
        // detail screen opens.
        loadOrderDetail(this.adapter.data[position].id)
    }

    /**
     * Each toggle reloads from the first page with the new filter. A toggle made while another
     * load is running reloads once that load finishes.
     */
    private fun onStatusFilterChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // refreshOrders below returns at once while loading, so this flag is what makes the new
        // filter take effect after the running load ends.
        if (loading) refreshPending = true
        if (isChecked) {
            statusFilter = "CANCELED,PARTIALLY_CANCELED,REJECTED,FILLED"
            refreshOrders()
            if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                status_filter.setButtonDrawable(R.drawable.ic_selector_purple_checkbox)
            } else {
                status_filter.setButtonDrawable(R.drawable.ic_selector_blue_checkbox)
            }
        } else {
            statusFilter = "REJECTED,FILLED"
            refreshOrders()
            if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                status_filter.setButtonDrawable(R.drawable.ic_unselected_checkbox_light)
            } else {
                status_filter.setButtonDrawable(R.drawable.ic_unselected_checkbox)
            }
        }
    }

    /**
     * Called by the EmptyView reset hook; it behaves like a pull-to-refresh.
     */
    override fun resetLoading() {
        refreshOrders()
    }

    private fun refreshOrders() {
        // Drops the call while any load runs; refreshPending is the only way such a request is
        // replayed.
        if (loading) {
            return
        }
        addDisposable(Observable.create<Array<Any?>> { emitter -> fetchFirstPage(emitter) }
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { onFirstPageSubscribed(it) }
                .doFinally { onFirstPageFinally() }
                .subscribe(
                        { result -> onFirstPageLoaded(result) },
                        { throwable -> onFirstPageError(throwable) }
                ))
    }

    /**
     * Blocking call on the io thread; the second array slot is always null. Not emitting after
     * disposal keeps a cancelled load from reaching the UI.
     */
    private fun fetchFirstPage(emitter: ObservableEmitter<Array<Any?>>) {
        val result = arrayOf<Any?>(
                JaltanoConfig.getBaseFexApi().getOrders(symbol, null, statusFilter, 30),
                null
        )
        if (!emitter.isDisposed) {
            emitter.onNext(result)
        }
    }

    private fun onFirstPageSubscribed(disposable: Disposable) {
        // Runs synchronously inside subscribe, before the io work is scheduled, so a second
        // refreshOrders made right after sees loading already true.
        loading = true
        if (!swipe.isRefreshing) {
            swipe.setRefreshing(true)
        }
    }

    private fun onFirstPageFinally() {
        // Runs after success or error, so the count and the action bar always reflect the adapter
        // contents after the attempt.
        swipe.setRefreshing(false)
        loading = false
        // The count is of loaded rows, not a server total: two full pages show 60.
        order_count.text = getString(R.string.order_contract_from_single_number, adapter.data.size)
        if (adapter.data.size > 0) {
            rl_action.visibility = View.VISIBLE
        } else {
            rl_action.visibility = View.GONE
        }
        // Clearing the flag before refreshOrders matters: refreshOrders's subscribe callback sets
        // loading again, and a flag left set would loop reloads.
        if (refreshPending) {
            refreshPending = false
            refreshOrders()
        }
    }

    private fun onFirstPageLoaded(result: Array<Any?>) {
        @Suppress("UNCHECKED_CAST")
        adapter.setNewData(result[0] as List<OrdersOpening>)
        // Pages are 30 rows: 30 rows keeps load-more on, while 12 rows marks the end and the
        // footer is hidden (loadMoreEnd with true).
        hasMore = (result[0] as List<OrdersOpening>).size >= 30
        if (!hasMore) {
            adapter.loadMoreEnd(true)
        }
    }

    private fun onFirstPageError(throwable: Throwable) {
        // A token-expiry error is handled by TokenExpiryHandler; only other errors are toasted.
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            ErrorToaster.showError(throwable, activity, null)
        }
    }

    private fun loadMoreOrders() {
        // The last shown order's id is the cursor for the next page, so the next request starts
        // after it.
        val lastId = adapter.data.get(adapter.data.size  - 1).id
        if (loading || !hasMore) {
            return
        }
        addDisposable(Observable.create<Array<Any?>> { emitter -> fetchNextPage(lastId, emitter) }
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { onNextPageSubscribed(it) }
                .doFinally { onNextPageFinally() }
                .subscribe(
                        { result -> onNextPageLoaded(result) },
                        { throwable -> onNextPageError(throwable) }
                ))

    }

    /**
     * Same request as fetchFirstPage plus the lastId cursor, and it still uses the current
     * statusFilter.
     */
    private fun fetchNextPage(lastId: String, emitter: ObservableEmitter<Array<Any?>>) {
        val result = arrayOf<Any?>(
                JaltanoConfig.getBaseFexApi().getOrders(symbol, lastId, statusFilter, 30),
                null
        )
        if (!emitter.isDisposed) {
            emitter.onNext(result)
        }
    }

    private fun onNextPageSubscribed(disposable: Disposable) {
        loading = true
        // Turning off pull-to-refresh stops a refresh gesture from replacing the list while rows
        // are being appended.
        swipe.isEnabled = false
    }

    private fun onNextPageFinally() {
        // Re-enables pull even if the list is scrolled down; the scroll listener disables it again
        // on the next scroll.
        swipe.isEnabled = true
        loading = false
        order_count.text = getString(R.string.order_contract_from_single_number, adapter.data.size)
        if (refreshPending) {
            refreshPending = false
            refreshOrders()
        }
    }

    private fun onNextPageLoaded(result: Array<Any?>) {
        @Suppress("UNCHECKED_CAST")
        adapter.addData(result[0] as List<OrdersOpening>)
        // Unlike the first page, an ending page here keeps the "no more" footer visible
        // (loadMoreEnd without true).
        hasMore = (result[0] as List<OrdersOpening>).size >= 30
        if (!hasMore) {
            adapter.loadMoreEnd()
        } else {
            adapter.loadMoreComplete()
        }
        rl_action.visibility = View.VISIBLE
    }

    private fun onNextPageError(throwable: Throwable) {
        // Lets the adapter's load-more footer offer a retry, which calls onLoadMoreRequested
        // again.
        adapter.loadMoreFail()
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            ErrorToaster.showError(throwable, activity, null)
        }
    }

    /**
     * Not guarded by loading; each tap starts its own request behind the modal dialog.
     */
    private fun loadOrderDetail(id: String) {
        addDisposable(Observable.create<OrdersOpening> { emitter -> fetchOrderDetail(id, emitter) }
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { onDetailSubscribed(it) }
                .doFinally { onDetailFinally() }
                .subscribe(
                        { result -> openOrderDetail(id, result)},
                        { throwable -> onDetailError(throwable) }
                ))
    }

    private fun fetchOrderDetail(id: String, emitter: ObservableEmitter<OrdersOpening>) {
        val result = JaltanoConfig.getBaseFexApi().getOrderDetail(id)
        if (!emitter.isDisposed) {
            emitter.onNext(result)
        }
    }

    private fun onDetailSubscribed(disposable: Disposable) {

        loadingDialog.show()
        // Cancelling the dialog disposes this request, so no detail screen opens; touching outside
        // does not cancel it.
        loadingDialog.setOnCancelListener {
            if (!disposable.isDisposed) disposable.dispose()
        }
    }

    private fun onDetailFinally() {
        // Runs on success, error or disposal, so the dialog never stays open after the request
        // ends.
        loadingDialog.dismiss()
    }

    private fun openOrderDetail(id: String, result: OrdersOpening) {
        startActivity(Intent(
                activity,
                TreatyOrderDetailActivity::class.java
        ).apply {
            this.putExtra("id", id)
            // Requires the returned OrdersOpening to be Serializable, because the cast throws
            // otherwise; the detail screen gets both the id and the full order.
            this.putExtra(
                    "orderDetail",
                    result as Serializable
            )
        })
    }

    private fun onDetailError(throwable: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            ErrorToaster.showError(throwable, activity, null)
        }
    }
}
