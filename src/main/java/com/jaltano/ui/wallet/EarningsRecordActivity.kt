/*
 * Shows a paged list of investment earnings, filtered by asset and by time period. initView sets
 * up the pull-to-refresh header, the adapter and the period dialog, then posts the first load.
 * Pull-to-refresh, the empty-view button, a period pick and an asset pick all reload from page 1
 * through loadFirstPage, while scrolling to the end calls loadNextPage. Each request runs on the
 * io scheduler and is handled on the main thread. The shared loading flag keeps requests from
 * overlapping, and page plus hasMore track paging with 25 rows per page. The asset filter is an
 * instance field, while the period bounds live in the companion.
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
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.InvestmentProfits
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.themedIcon
import com.jaltano.view.EmptyView

import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import one.big.R

/**
 * 收益记录
 */
class EarningsRecordActivity : BaseActivity() {

    /**
     * Holds rows typed as Any? because showFirstPage passes the profit list cast to List<Any?>.
     * Each row is cast back to InvestSummary when it is bound.
     */
    private lateinit var adapter: EarningsRecordAdapter

    /**
     * Set from a request's subscribe until its doFinally. While it is true, both loadFirstPage and
     * loadNextPage return without making a request. So a first-page load and a next-page load
     * never overlap, and a filter change made during a load does not start a new request.
     */
    private var loading = false

    /**
     * Period picker built in initView; the chosen item goes to applyPeriod.
     */
    private lateinit var modeDialog: SingleChoiceDialog<PeriodFilter>

    /**
     * Last page shown, counted from 1. loadNextPage asks for page + 1, and appendPage advances it
     * only after that page arrives, so a failed request leaves it unchanged.
     */
    private var page = 1

    /**
     * Becomes false once a response holds fewer than 25 rows; each successful first-page load sets
     * it again.
     */
    private var hasMore = true

    /**
     * Asset filter sent with every request; it is empty until AssetsTypeActivity returns a choice.
     */
    private var assetsUuid = ""

    /**
     * Because the period bounds sit in the companion, all instances share them, and they keep
     * their values after this activity is destroyed until applyPeriod runs again.
     */
    companion object {

        /**
         * Carries the period end time from WalletDateUtil.nowText(), or empty for the all-time
         * choice.
         */
        private var endDate = ""

        /**
         * Period start time from one of WalletDateUtil's ...AgoText helpers, or empty for the
         * all-time choice.
         */
        private var startDate = ""
    }

    /**
     * Tracing starts before super.onCreate and ends after setup. The layout is set before initView
     * and addListener, which look up its views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earning_record)
        initView()
        addListener()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initView() {

        findViewById<ImageView>(ViewIds.back_iv).setImageDrawable(themedIcon(this, R.drawable.ic_back_arrow_left_white))

        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setHeaderView(LayoutInflater.from(this).inflate(R.layout.view_swipe_refresh, null, false))
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setTargetScrollWithLayout(true)
        // A completed pull swaps the pull animation for the refresh animation and reloads from
        // page 1. onPullEnable swaps them back.
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                findViewById<LottieAnimationView>(ViewIds.refresh_anim).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.refresh_iv).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(ViewIds.pull_anim).visibility = View.GONE
                loadFirstPage()
            }

            // Maps pull distance to an animation frame at one frame per 5 units, offset by 10. A
            // distance of 100 gives frame 10, and a distance of 0 gives frame -10.
            override fun onPullDistance(i: Int) {
                if (i >= 0) {
                    findViewById<LottieAnimationView>(ViewIds.pull_anim).frame = (i / 5) - 10
                }
            }

            override fun onPullEnable(canRefresh: Boolean) {
                findViewById<LottieAnimationView>(ViewIds.refresh_anim).visibility = View.GONE
                findViewById<ImageView>(ViewIds.refresh_iv).visibility = View.GONE
                findViewById<LottieAnimationView>(ViewIds.pull_anim).visibility = View.VISIBLE
            }
        })

        adapter = EarningsRecordAdapter().apply {
            bindToRecyclerView(findViewById<RecyclerView>(ViewIds.recycler_view))
            disableLoadMoreIfNotFullPage()
            setLoadMoreView(TransferLoadMoreView())
            // The load-more listener calls loadNextPage, whose guards decide whether a request
            // is actually made.
            setOnLoadMoreListener({ loadNextPage() }, findViewById<RecyclerView>(ViewIds.recycler_view))

            // The light theme gets the purple empty icon; the empty view's button retries the
            // first-page load.
            emptyView = EmptyView.Builder(this@EarningsRecordActivity).apply {
                if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                    setIconId(R.drawable.ic_empty_purple)
                }else {
                    setIconId(R.drawable.ic_empty)
                }
                setMessage(getString(R.string.str_have_no_data))
                setButtonClickListener { loadFirstPage() }
            }.build()
        }

        findViewById<RecyclerView>(ViewIds.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@EarningsRecordActivity)
        }

        // Posting defers the first load to a later turn of the main thread, after onCreate has
        // returned.
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipe_refresh_layout).post { loadFirstPage() }

        // The dialog receives the five choices in display order, a function that turns each choice
        // into its label, and a callback that hands the pick to applyPeriod.
        modeDialog = SingleChoiceDialog(this, arrayOf(PeriodFilter.ALL, PeriodFilter.SEVEN, PeriodFilter.ONR, PeriodFilter.THREE, PeriodFilter.SIX), {
            when (it) {
                PeriodFilter.ALL -> getString(R.string.bc_all)
                PeriodFilter.SEVEN -> getString(R.string.bc_a_week)
                PeriodFilter.ONR -> getString(R.string.bc_one_month)
                PeriodFilter.THREE -> getString(R.string.bc_three_months)
                PeriodFilter.SIX -> getString(R.string.bc_six_months)
            }
        }, {
            applyPeriod(it)
        })
    }

    /**
     * 选择时间
     */
    private fun applyPeriod(it: PeriodFilter) {
        // endDate is set to now before the branch, so every bounded period ends at the current
        // time, and the ALL branch then clears it. For example, SEVEN sends weekAgoText as the
        // start and nowText as the end, while ALL sends both empty. If a load is already running,
        // the loadFirstPage call at the end makes no request.
        var startTime = ""
        endDate = WalletDateUtil.nowText()
        when (it) {
            PeriodFilter.ALL -> {
                findViewById<TextView>(ViewIds.period_tv).text = getString(R.string.bc_all)
                endDate = ""
            }
            PeriodFilter.SEVEN -> {
                findViewById<TextView>(ViewIds.period_tv).text = getString(R.string.bc_a_week)
                startTime = WalletDateUtil.weekAgoText()
            }
            PeriodFilter.ONR -> {
                findViewById<TextView>(ViewIds.period_tv).text = getString(R.string.bc_one_month)
                startTime = WalletDateUtil.monthAgoText()
            }
            PeriodFilter.THREE -> {
                findViewById<TextView>(ViewIds.period_tv).text = getString(R.string.bc_three_months)
                startTime = WalletDateUtil.threeMonthsAgoText()
            }
            PeriodFilter.SIX -> {
                findViewById<TextView>(ViewIds.period_tv).text = getString(R.string.bc_six_months)
                startTime = WalletDateUtil.halfYearAgoText()
            }
        }
        startDate = startTime
        loadFirstPage()
    }

    /**
     * 加载第一页
     */
    private fun loadFirstPage() {
        // Asks for page 1 with 25 rows, passing endDate before startDate. The emitter checks
        // isDisposed so a result that arrives after disposal is not emitted. The subscription is
        // handed to BaseActivity through addDisposable.
        if (!loading) {
            addDisposable(Single
                    .create(SingleOnSubscribe<InvestmentProfits> {
                        val investmentProfits = JaltanoApi.getInstance().getInvestmentProfits(assetsUuid, endDate, startDate, 1, 25)
                        if (!it.isDisposed()) {
                            it.onSuccess(investmentProfits)
                        }
                    })
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer { showLoading(this@EarningsRecordActivity, it) })
                    .doFinally { hideLoading(this@EarningsRecordActivity) }
                    .subscribe(Consumer { showFirstPage(this@EarningsRecordActivity, it) }, Consumer { handleFirstPageError(this@EarningsRecordActivity, it) })
            )
        }
    }

    /**
     * Marks a load as running and turns on the refresh spinner, unless a pull has already turned
     * it on.
     */
    private fun showLoading(activity: EarningsRecordActivity, it: Disposable) {
        activity.loading = true
        if (!findViewById<SuperSwipeRefreshLayout>(ViewIds.swipe_refresh_layout).isRefreshing()) {
            findViewById<SuperSwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setRefreshing(true)
        }
    }

    /**
     * Runs from doFinally after success, error or disposal, so the spinner and the loading flag
     * are reset on each of those paths.
     */
    private fun hideLoading(activity: EarningsRecordActivity) {
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setRefreshing(false)
        activity.loading = false
    }

    /**
     * Replaces the list and resets page to 1. With 12 rows, loadMoreEnd(true) is called and
     * hasMore becomes false. With exactly 25 rows, hasMore stays true, so the next load-more
     * request may come back with no rows, and appendPage then ends the list.
     */
    private fun showFirstPage(activity: EarningsRecordActivity, it: InvestmentProfits) {
        activity.page = 1
        activity.adapter.setNewData(it.getInvestmentProfits() as List<Any?>)
        val hasMore = if (it.getInvestmentProfits().size < 25) {
            activity.adapter.loadMoreEnd(true)
            false
        } else {
            true
        }
        activity.hasMore = hasMore
    }

    /**
     * When handleTokenExpiry returns true the error is left to it; only otherwise is a toast
     * shown.
     */
    private fun handleFirstPageError(activity: EarningsRecordActivity, it: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
            ErrorToaster.showError(it, activity, null)
        }
    }

    /**
     * 加载下一页
     */
    private fun loadNextPage() {
        // Makes a request only when no load is running and the last page was full, using the
        // current filters and page + 1.
        if (!loading && hasMore) {
            addDisposable(Single.create(SingleOnSubscribe<InvestmentProfits> {
                val investmentProfits = JaltanoApi.getInstance().getInvestmentProfits(assetsUuid, endDate, startDate, page + 1, 25)
                if (!it.isDisposed()) {
                    it.onSuccess(investmentProfits)
                }
            })
                    .toObservable().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer { showLoadingMore(this@EarningsRecordActivity, it) })
                    .doFinally { hideLoadingMore(this@EarningsRecordActivity) }
                    .subscribe(Consumer { appendPage(this@EarningsRecordActivity, it) }, Consumer { handleLoadMoreError(this@EarningsRecordActivity, it) }))
        }
    }

    /**
     * Disables pull-to-refresh while the next page loads so a refresh cannot start over it;
     * hideLoadingMore enables it again.
     */
    private fun showLoadingMore(activity: EarningsRecordActivity, it: Disposable) {
        activity.loading = true
        activity.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipe_refresh_layout).isEnabled = false
    }

    private fun hideLoadingMore(activity: EarningsRecordActivity) {
        activity.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipe_refresh_layout).isEnabled = true
        activity.loading = false
    }

    /**
     * page changes only here, after a page has arrived. From page 1, the request is for page 2,
     * and on success page becomes 2. A 25-row page calls loadMoreComplete so another load can
     * follow, while a shorter one ends the list. The footer state is set before the rows are
     * added.
     */
    private fun appendPage(activity: EarningsRecordActivity, it: InvestmentProfits) {
        activity.page++
        val size = it.getInvestmentProfits().size
        val pageSize = 25
        val hasMore = if (size < pageSize) {
            activity.adapter.loadMoreEnd()
            false
        } else {
            activity.adapter.loadMoreComplete()
            true
        }
        activity.hasMore = hasMore
        activity.adapter.addData(it.getInvestmentProfits())
    }

    /**
     * Marks the load-more footer as failed. page is unchanged, so the next load-more asks for the
     * same page again.
     */
    private fun handleLoadMoreError(activity: EarningsRecordActivity, it: Throwable) {
        activity.adapter.loadMoreFail()
        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
            ErrorToaster.showError(it, activity, null)
        }
    }

    private fun addListener() {
        findViewById<ImageView>(ViewIds.back_iv).setOnClickListener { onBackClick(this@EarningsRecordActivity, it) }
        //资产类型
        findViewById<RelativeLayout>(ViewIds.assets_type_layout).setOnClickListener { onAssetsClick(this@EarningsRecordActivity, it) }
        //时间
        findViewById<RelativeLayout>(ViewIds.period_layout).setOnClickListener { onPeriodClick(this@EarningsRecordActivity, it) }
    }

    private fun onBackClick(activity: EarningsRecordActivity, it: View?) {
        activity.finish()
    }

    /**
     * Starts AssetsTypeActivity with request code 0, the code onActivityResult checks.
     */
    private fun onAssetsClick(activity: EarningsRecordActivity, it: View) {
        val intent = Intent(activity, AssetsTypeActivity::class.java)
        intent.putExtra("type", 0)
        activity.startActivityForResult(intent, 0)
    }

    private fun onPeriodClick(activity: EarningsRecordActivity, it: View) {
        activity.modeDialog.show()
    }

    /**
     * Returns early when no Intent comes back. A RESULT_OK for request 0 sets the asset filter
     * from "uuid", shows the "assets" label and reloads from page 1. The period filter is kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data ?: return
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            assetsUuid = data.getStringExtraOrEmpty("uuid")
            findViewById<TextView>(ViewIds.assets_type_tv).text = data.getStringExtraOrEmpty("assets")
            loadFirstPage()
        }
    }


    /**
     * Resets the selection stored on AssetsTypeActivity to index -1, the all label and the
     * all-assets flag. The period bounds in the companion are not reset here.
     */
    override fun onDestroy() {
        super.onDestroy()
        AssetsTypeActivity.setSelectedAssetIndex(-1)
        AssetsTypeActivity.setSelectedAssetSymbol(getString(R.string.bc_all))
        AssetsTypeActivity.setAllAssets(true)
    }

    /**
     * Adds nothing; key handling stays with the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * These lifecycle overrides only wrap the super call with tracing begin and end hooks.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

    /**
     * ONR is the one-month choice, which applyPeriod maps to monthAgoText.
     */
    private enum class PeriodFilter {
        ALL,
        SEVEN,
        ONR,
        THREE,
        SIX
    }
}
