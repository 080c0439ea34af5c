/*
 * Shows a paged list of investment records, filtered by asset and status, and opens the detail
 * screen for a tapped record. Pull-to-refresh, the empty view's button, the status dialog and a
 * result from the asset picker all reload page one, while scrolling to the end fetches the next
 * page of 25. Each request runs on the io scheduler and is delivered on the main thread. One
 * isLoading flag is shared by the two list loads and the detail fetch, so a call made while any of
 * them is in flight is dropped. The chosen asset uuid and status filter persist between requests
 * and are sent with every page.
 */
package com.jaltano.ui.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.InvestmentResponse
import com.jaltano.model.InvestmentsData
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.view.EmptyView
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import one.big.R
import java.io.Serializable
import io.reactivex.disposables.Disposable

class InvestmentRecordActivity : BaseActivity() {

    companion object {
        // Status sent with the list request; empty means all statuses
        private var statusFilter: String = ""
            private set
    }

    /**
     * Built in initViews and shown from the status row's click listener, so initViews must run
     * before bindClicks lets the user open it.
     */
    private lateinit var modeDialog: SingleChoiceDialog<StatusFilter>
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Empty until an asset is picked, and sent unchanged with every list request.
     */
    private var assetsUuid = ""
    /**
     * Last page that loaded successfully; loadNextPage requests one past it.
     */
    private var currentPage = 1
    /**
     * False once a page returns fewer than 25 items; it gates loadNextPage.
     */
    private var hasMore = true
    /**
     * Shared guard for loadFirstPage, loadNextPage and openInvestDetail; it is set in
     * doOnSubscribe, which runs when subscribe is called, and cleared in doFinally.
     */
    private var isLoading = false
    private lateinit var adapter: InvestmentRecordAdapter

    /**
     * The name of each value except ALL is sent as the status filter, so renaming a constant
     * changes what the server receives.
     */
    private enum class StatusFilter {
        ALL, ACTIVATED, SETTLED, COMPLETED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        // Clears the filter left over in the companion by an earlier instance.
        statusFilter = ""
        setContentView(R.layout.activity_investment_record)
        loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        initViews()
        bindClicks()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).apply {
            setHeaderView(LayoutInflater.from(this@InvestmentRecordActivity).inflate(R.layout.view_swipe_refresh, null, false))
            setTargetScrollWithLayout(true)
            setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                override fun onRefresh() {
                    // During a refresh the looping animation and image replace the pull animation;
                    // onPullEnable swaps them back.
                    this@InvestmentRecordActivity.findViewById<LottieAnimationView>(ViewIds.refreshingAnimation).visibility = View.VISIBLE
                    this@InvestmentRecordActivity.findViewById<ImageView>(ViewIds.refreshingImage).visibility = View.VISIBLE
                    this@InvestmentRecordActivity.findViewById<LottieAnimationView>(ViewIds.pullAnimation).visibility = View.GONE
                    loadFirstPage()
                }

                override fun onPullDistance(progress: Int) {
                    // Map the pull distance onto the animation's frames
                    if (progress >= 0) {
                        // Pull progress 50 gives frame 0 and 100 gives frame 10; values below 50
                        // give negative frames.
                        this@InvestmentRecordActivity.findViewById<LottieAnimationView>(ViewIds.pullAnimation).frame = progress / 5 - 10
                    }
                }

                override fun onPullEnable(isDown: Boolean) {
                    this@InvestmentRecordActivity.findViewById<LottieAnimationView>(ViewIds.refreshingAnimation).visibility = View.GONE
                    this@InvestmentRecordActivity.findViewById<ImageView>(ViewIds.refreshingImage).visibility = View.GONE
                    this@InvestmentRecordActivity.findViewById<LottieAnimationView>(ViewIds.pullAnimation).visibility = View.VISIBLE
                }
            })
        }

        // Wires the adapter to the list: reaching the end calls loadNextPage, and the empty view's
        // button reloads page one.
        adapter = InvestmentRecordAdapter().apply {
            bindToRecyclerView(findViewById(ViewIds.recyclerView))
            disableLoadMoreIfNotFullPage()
            setLoadMoreView(TransferLoadMoreView())
            setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
                loadNextPage()
            }, findViewById<RecyclerView>(ViewIds.recyclerView))
            val emptyViewBuilder = EmptyView.Builder(this@InvestmentRecordActivity)
            // The empty icon follows the app theme at the time the view is built.
            emptyViewBuilder.setIconId(if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.drawable.ic_empty_purple else R.drawable.ic_empty)
            emptyViewBuilder.setMessage(getString(R.string.str_have_no_data))
            emptyViewBuilder.setButtonClickListener { loadFirstPage() }
            setEmptyView(emptyViewBuilder.build())
        }

        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this)
        // position indexes adapter.data, which holds InvestmentItem objects from setNewData and
        // addData.
        adapter.setOnItemClickListener { _, _, position ->
            openInvestDetail((adapter.data[position] as InvestmentsData.InvestmentItem).id)
        }

        // Posted to the layout's queue, so the first load starts after the current pass of the
        // main thread rather than during onCreate.
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).post { loadFirstPage() }

        // The label function maps each choice to the same strings that applyStatusFilter writes
        // into the status row.
        modeDialog = SingleChoiceDialog(
            this,
            arrayOf(StatusFilter.ALL, StatusFilter.ACTIVATED, StatusFilter.SETTLED, StatusFilter.COMPLETED),
            { status ->
                when (status) {
                    StatusFilter.ALL -> getString(R.string.bc_all)
                    StatusFilter.ACTIVATED -> getString(R.string.bc_ongoing)
                    StatusFilter.SETTLED -> getString(R.string.bc_settling)
                    StatusFilter.COMPLETED -> getString(R.string.bc_completed)
                }
            },
            { selectedMode -> applyStatusFilter(selectedMode) }
        )
    }

    /**
     * Updates the row text and the shared filter, then reloads page one; for example SETTLED
     * stores "SETTLED" and ALL stores an empty string.
     */
    private fun applyStatusFilter(mode: StatusFilter) {
        statusFilter = when (mode) {
            StatusFilter.ALL -> {
                findViewById<TextView>(ViewIds.statusText).text = getString(R.string.bc_all)
                ""
            }
            StatusFilter.ACTIVATED -> {
                findViewById<TextView>(ViewIds.statusText).text = getString(R.string.bc_ongoing)
                StatusFilter.ACTIVATED.toString()
            }
            StatusFilter.SETTLED -> {
                findViewById<TextView>(ViewIds.statusText).text = getString(R.string.bc_settling)
                StatusFilter.SETTLED.toString()
            }
            StatusFilter.COMPLETED -> {
                findViewById<TextView>(ViewIds.statusText).text = getString(R.string.bc_completed)
                StatusFilter.COMPLETED.toString()
            }
        }
        // The reload is dropped if any request is already running, so the filter can change
        // without the list being refreshed.
        loadFirstPage()
    }

    /**
     * Fetches the full record for id and, on success, starts InvestDetailActivity with the id and
     * the response as extras.
     */
    private fun openInvestDetail(id: Int) {
        if (!isLoading) {
            addDisposable(Observable.create(ObservableOnSubscribe<InvestmentResponse> { e ->
                val r = JaltanoApi.getInstance().getInvestment(id)
                if (!e.isDisposed()) {
                    e.onNext(r)
                }
            }).firstOrError().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { b ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes the request, and doFinally then
                    // resets the dialog and the flag.
                    loadingDialog.setOnCancelListener { if (!b.isDisposed()) b.dispose() }
                    isLoading = true
                })
                .doFinally(Action { loadingDialog.dismiss(); isLoading = false })
                .subscribe(Consumer<InvestmentResponse> { res ->
                    val intent = Intent(this@InvestmentRecordActivity, InvestDetailActivity::class.java)
                    intent.putExtra("id", id)
                    intent.putExtra("investDetail", res as Serializable)
                    startActivity(intent)
                }, Consumer<Throwable> { t ->
                    if (!TokenExpiryHandler.handleTokenExpiry(t)) {
                        ErrorToaster.showError(t, this@InvestmentRecordActivity, null)
                    }
                })
            )
        }
    }

    /**
     * Always asks for page 1 with 25 items and replaces the list; currentPage resets only on
     * success.
     */
    private fun loadFirstPage() {
        if (!isLoading) {
            addDisposable(Observable.create(ObservableOnSubscribe<InvestmentsData> { e ->
                val r = JaltanoApi.getInstance().getInvestments(assetsUuid, statusFilter, 1, 25)
                if (!e.isDisposed()) {
                    e.onNext(r)
                }
            }).firstOrError().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { b ->
                    isLoading = true
                    // The refresh indicator is turned on only if it is not already spinning, for
                    // loads started outside a pull.
                    if (!findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing())
                        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setRefreshing(true)
                })
                .doFinally(Action {
                    findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setRefreshing(false)
                    isLoading = false
                })
                .subscribe(Consumer<InvestmentsData> { r ->
                    currentPage = 1
                    adapter.setNewData(r.investments as List<Any?>)
                    // A full page of 25 items means more may follow; 24 or fewer ends paging, and
                    // loadMoreEnd(true) hides the footer.
                    hasMore = r.investments.size >= 25
                    if (!hasMore) adapter.loadMoreEnd(true)
                }, Consumer<Throwable> { t ->
                    if (!TokenExpiryHandler.handleTokenExpiry(t)) {
                        ErrorToaster.showError(t, this@InvestmentRecordActivity, null)
                    }
                })
            )
        }
    }

    /**
     * Requests currentPage + 1 and advances currentPage only on success, so after a failure the
     * same page is requested again.
     */
    private fun loadNextPage() {
        if (!isLoading && hasMore) {
            addDisposable(Observable.create(ObservableOnSubscribe<InvestmentsData> { e ->
                val r = JaltanoApi.getInstance().getInvestments(assetsUuid, statusFilter, currentPage + 1, 25)
                if (!e.isDisposed()) {
                    e.onNext(r)
                }
            }).firstOrError().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { b ->
                    isLoading = true
                    // Pull-to-refresh is disabled while a next page loads, so a page-one reload
                    // cannot replace the list mid-append.
                    findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = false
                })
                .doFinally(Action {
                    findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = true
                    isLoading = false
                })
                .subscribe(Consumer<InvestmentsData> { r ->
                    currentPage++
                    if (r.investments.size < 25) { adapter.loadMoreEnd(); hasMore = false }
                    else { adapter.loadMoreComplete(); hasMore = true }
                    // loadMoreEnd or loadMoreComplete is called before the new items are appended.
                    adapter.addData(r.investments)
                }, Consumer<Throwable> { t ->
                    adapter.loadMoreFail()
                    if (!TokenExpiryHandler.handleTokenExpiry(t)) {
                        ErrorToaster.showError(t, this@InvestmentRecordActivity, null)
                    }
                })
            )
        }
    }

    private fun bindClicks() {
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { finish() }
        findViewById<RelativeLayout>(ViewIds.assetsTypeLayout).setOnClickListener {
            val intent = Intent(this, AssetsTypeActivity::class.java)
            intent.putExtra("type", 1)
            // Request code 1 is the one onActivityResult checks for the picked asset.
            startActivityForResult(intent, 1)
        }
        findViewById<RelativeLayout>(ViewIds.statusLayout).setOnClickListener { modeDialog.show() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data is ignored, even if it is RESULT_OK.
        data ?: return
        when {
            requestCode == 1 && resultCode == Activity.RESULT_OK -> {
                // Missing extras become empty strings; an empty uuid is then sent on the next
                // request.
                assetsUuid = data.getStringExtraOrEmpty("uuid")
                findViewById<TextView>(ViewIds.assetsTypeText).text = data.getStringExtraOrEmpty("assets")
                loadFirstPage()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets AssetsTypeActivity's stored selection to index -1, the all label and the
        // all-positions flag.
        AssetsTypeActivity.setSelectedPositionIndex(-1)
        AssetsTypeActivity.setSelectedPositionSymbol(getString(R.string.bc_all))
        AssetsTypeActivity.setAllPositions(true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        // Each lifecycle override wraps the super call in begin and end calls to the tracing
        // agent.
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
}
