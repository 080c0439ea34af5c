/*
 * Loads pages of Trade records for the symbol taken from the arguments and shows them in a
 * RecyclerView with pull-to-refresh and load-more paging. Every reload path ends in loadFirstPage,
 * which replaces the list: pull-to-refresh, the empty view's button, resetLoading and the posted
 * initial load. Reaching the end of the list calls loadNextPage, which appends the page after the
 * last row's id. Both loaders share the loading flag, so one request runs at a time, and they
 * share hasMore, which is set from whether the last page came back full. getTrades runs on an IO
 * thread and results are handled on the main thread.
 */
package com.jaltano.ui.order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltano.JaltanoConfig
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.AppTheme
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.basefex.Trade
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.localizeLanguage
import com.jaltano.view.EmptyView
import com.jaltano.view.OrderLoadMoreView
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import kotlinx.android.synthetic.main.fragment_contract_transaction_history.*
import kotlinx.android.synthetic.main.view_swipe_refresh.*
import one.big.R
import java.io.Serializable

class ContractTransactionHistoryFragment : AbsFragment(), EmptyView.ResetLoadingListener {
    private lateinit var adapter: ContractTransactionHistoryAdapter
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Set when a request is subscribed and cleared in doFinally. Both loaders return early while
     * it is true, so a pull-to-refresh during a next-page request is ignored, and the reverse.
     */
    private var loading = false
    /**
     * True when the last page held at least PAGE_SIZE trades. For example, a page of 30 keeps
     * paging and a page of 12 ends it. Each successful first-page load sets it again.
     */
    private var hasMore = true
    private var symbol: String? = null

    companion object {
        /**
         * Page size sent to getTrades and the threshold that decides hasMore.
         */
        const val PAGE_SIZE = 30
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        loadingDialog = LoadingDialog(requireContext()).apply { setCanceledOnTouchOutside(false) }
        // Throws if arguments is null; a missing "symbol" key leaves symbol null, and it is passed
        // to getTrades as is.
        symbol = arguments!!.getString("symbol")
        initViews()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_contract_transaction_history
    }

    private fun initViews() {
        swipeRefreshLayout.setHeaderView(LayoutInflater.from(requireContext()).inflate(R.layout.view_swipe_refresh, null, false))
        swipeRefreshLayout.setTargetScrollWithLayout(true)
        swipeRefreshLayout.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                viewLaySwipeAnimation.visibility = View.VISIBLE
                iv_loading_anim.visibility = View.VISIBLE
                ivLogo.visibility = View.GONE
                refreshFirstPage()
            }

            override fun onPullDistance(progress: Int) {
                if (progress >= 0) {
                    // Maps pull progress to a logo animation frame. For example, 25 gives -5, 50
                    // gives 0 and 100 gives 10.
                    ivLogo.frame = (progress / 5 - 10)
                }
            }

            // Restores the static logo and hides the loading animation whatever the enable value
            // is.
            override fun onPullEnable(enable: Boolean) {
                viewLaySwipeAnimation.visibility = View.GONE
                iv_loading_anim.visibility = View.GONE
                ivLogo.visibility = View.VISIBLE
            }

        })

        // Initialize adapter.
        adapter = ContractTransactionHistoryAdapter().apply {
            this@apply.bindToRecyclerView(recyclerView)
            val behaviourEmptyView = EmptyView.Builder(requireActivity() as Activity)
            if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                behaviourEmptyView.setIconId(R.drawable.ic_empty_purple)
            } else {
                behaviourEmptyView.setIconId(R.drawable.ic_empty)
            }
            behaviourEmptyView.setMessage(getString(R.string.str_have_no_data))
            // The empty view's button reloads the first page, the same as pull-to-refresh.
            behaviourEmptyView.setButtonClickListener { loadFirstPage() }
            this.emptyView = behaviourEmptyView.build()
        }
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(OrderLoadMoreView())
        // The adapter calls loadNextPage when it needs more rows and shows OrderLoadMoreView while
        // waiting.
        adapter.setOnLoadMoreListener(this@ContractTransactionHistoryFragment::loadNextPage, recyclerView)
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.status) {
                // Only rows whose side starts with "ADL_" react to a tap on the status view. They
                // open a help-center article URL built from the cached domain and passed through
                // localizeLanguage.
                if (adapter.data[position].side.startsWith("ADL_")) {
                    val url = "https://${AppSettingsCache.zendeskDomain}/hc/zh-cn/articles/900000315503"
                    ActivityNavigator.openWebUrl(requireActivity() as Activity, url.localizeLanguage())
                }
            }
        }
        adapter.setOnItemClickListener { _, view, position ->
            val intent = Intent(requireContext(), TransactionTreatyOrderDetailActivity::class.java)
            // The tapped Trade is handed whole to the detail activity under the "tradeData" extra.
            intent.putExtra("tradeData", adapter.data[position] as Serializable)
            startActivity(intent)
        }

        // Load the first page once the layout has been posted.
        if (!ModuleStatusMonitor.isUnderMaintenance("contract")) {
            // While the contract module is under maintenance no automatic load happens.
            // Pull-to-refresh and the empty view's button can still call loadFirstPage.
            swipeRefreshLayout.post { this.scheduleRefresh() }
        }

        // Only allow pull-to-refresh while the list is scrolled to the top.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = this@ContractTransactionHistoryFragment.recyclerView.layoutManager as LinearLayoutManager
                // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
                // for example in an empty list. Refresh therefore stays enabled in that case as
                // well as at row 0.
                this@ContractTransactionHistoryFragment.swipeRefreshLayout.isEnabled = layoutManager.findFirstCompletelyVisibleItemPosition() <= 0
            }
        })
    }

    /**
     * Called through EmptyView.ResetLoadingListener and reloads like the other entry points.
     */
    override fun resetLoading() {
        loadFirstPage()
    }

    private fun scheduleRefresh() {
        loadFirstPage()
    }

    private fun refreshFirstPage() {
        loadFirstPage()
    }

    private fun loadFirstPage() {
        if (loading) {
            return
        }

        // getTrades blocks, so it runs inside Single.create on the IO scheduler through
        // subscribeOn. observeOn moves the result to the main thread before the adapter is
        // touched. The isDisposed check drops a result that arrives after the subscription was
        // disposed.
        addDisposable(Single.create(SingleOnSubscribe<List<Trade>> { emitter ->
            val trades = JaltanoConfig.getBaseFexApi().getTrades(symbol, "TRADING", null, null, PAGE_SIZE)
            if (!emitter.isDisposed) {
                emitter.onSuccess(trades)
            }
        }).toObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSubscribe(Consumer<Disposable> {
                    // doOnSubscribe sits below subscribeOn, so it runs on the subscribing thread.
                    // That is the main thread here, so it can set the refresh indicator directly.
                    loading = true
                    if (!swipeRefreshLayout.isRefreshing) {
                        swipeRefreshLayout.isRefreshing = true
                    }
                })
                .doFinally { ->
                    swipeRefreshLayout.isRefreshing = false
                    loading = false
                }.subscribe(Consumer<List<Trade>> { trades ->
                    adapter.setNewData(trades)
                    // setNewData replaces all rows. A page shorter than 30 means there is nothing
                    // after it, so loadMoreEnd is called with true, unlike the default form used
                    // by loadNextPage.
                    hasMore = trades.size >= PAGE_SIZE
                    if (!hasMore) {
                        adapter.loadMoreEnd(true)
                    }
                }, Consumer<Throwable> {
                    // Errors are first offered to TokenExpiryHandler, and the toast is shown only
                    // when it returns false.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, requireActivity() as Activity, null)
                    }
                }))
    }

    private fun loadNextPage() {
        // The last row's id becomes the before argument of getTrades, which selects the page that
        // follows the rows already shown.
        val before = adapter.data[adapter.data.size - 1].id!!

        if (loading || !hasMore) {
            return
        }

        addDisposable(Single.create(SingleOnSubscribe<List<Trade>> { emitter ->
            val trades = JaltanoConfig.getBaseFexApi().getTrades(symbol, "TRADING", null, before, PAGE_SIZE)
            if (!emitter.isDisposed) {
                emitter.onSuccess(trades)
            }
        }).toObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSubscribe(Consumer<Disposable> {
                    loading = true
                    // Pull-to-refresh is disabled while a next page loads. doFinally re-enables it
                    // whether the request succeeds or fails.
                    swipeRefreshLayout.isEnabled = false
                })
                .doFinally { ->
                    swipeRefreshLayout.isEnabled = true
                    loading = false
                }.subscribe(Consumer<List<Trade>> { trades ->
                    adapter.addData(trades)
                    // addData appends rows. loadMoreComplete lets the adapter request another
                    // page, while loadMoreEnd stops further requests.
                    hasMore = trades.size >= PAGE_SIZE
                    if (!hasMore) {
                        adapter.loadMoreEnd()
                    } else {
                        adapter.loadMoreComplete()
                    }
                }, Consumer<Throwable> {
                    // loadMoreFail marks the footer as failed before the error is reported, and
                    // hasMore keeps its previous value.
                    adapter.loadMoreFail()
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, requireActivity() as Activity, null)
                    }
                }))
    }
}
