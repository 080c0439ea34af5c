/*
 * A picker screen that loads the wallet's assets and returns the chosen symbol and uuid to the
 * caller as RESULT_OK, then finishes. The "type" extra selects mode 0 or 1. Each mode remembers
 * its own selected index, symbol and "all" flag in companion state that outlives the activity
 * instance, and this state is used to pre-highlight a row and to label the "all" row. Loading runs
 * getAssets on an io thread and delivers the result on the main thread, guarded by isLoading. A
 * load starts after the first layout post, on pull-to-refresh and on empty-view retry.
 */
package com.jaltano.ui.wallet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.WalletAsset
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.getStringRes
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.themedIcon
import com.jaltano.view.EmptyView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R

class AssetsTypeActivity  : BaseActivity() {
    /**
     * Companion fields are static, shared by all instances, and kept between launches. Other code
     * can preset them through the setters before starting the screen. An index of -1 highlights no
     * row.
     */
    companion object {
        //当前选择的币种Index
        private var selectedAssetIndex = -1
        private var selectedPositionIndex = -1
        //当前选择的币种名称
        private var selectedAssetSymbol = getStringRes(R.string.bc_all)
        private var selectedPositionSymbol = getStringRes(R.string.bc_all)
        //当前是否选择全部
        private var isAllAssets = true
        private var isAllPositions = true

        fun setSelectedAssetIndex(selectedAssetIndex: Int) {
            AssetsTypeActivity.selectedAssetIndex = selectedAssetIndex
        }
        fun setSelectedPositionIndex(selectedPositionIndex: Int) {
            AssetsTypeActivity.selectedPositionIndex = selectedPositionIndex
        }

        fun setAllAssets(allAssets: Boolean) {
            isAllAssets = allAssets
        }
        fun setAllPositions(allPositions: Boolean) {
            isAllPositions = allPositions
        }

        //当前选择的币种名称
        fun setSelectedAssetSymbol(selectedAssetSymbol: String) {
            AssetsTypeActivity.selectedAssetSymbol = selectedAssetSymbol
        }
        fun setSelectedPositionSymbol(selectedPositionSymbol: String) {
            AssetsTypeActivity.selectedPositionSymbol = selectedPositionSymbol
        }
    }
    /**
     * Any value other than 0 or 1 makes every mode-specific branch a no-op. In that case a row
     * click returns only the uuid, with no "assets" extra.
     */
    private var assetType: Int = -3
    /**
     * Set in doOnSubscribe and cleared in doFinally, so a fetch requested while another is running
     * is dropped.
     */
    private var isLoading = false       //是否正在加载中...
    private lateinit var assetsAdapter: AssetsTypeAdapter
    /**
     * Assigned only when a row is clicked, just before it is put into the result.
     */
    private lateinit var selectedUuid: String
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        com.networkbench.agent.impl.instrumentation.NBSTraceEngine.startTracing(javaClass.getName())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assets_type)
        initViews()
        initListeners()
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        assetType = intent.getIntExtra("type", -3)
        findViewById<ImageView>(R.id.backIv).setImageDrawable(themedIcon(this@AssetsTypeActivity, R.drawable.ic_back_arrow_left_white))
        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setHeaderView(LayoutInflater.from(this).inflate(R.layout.view_swipe_refresh, null, false))
        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setTargetScrollWithLayout(true)
        // Switches between the pull animation while dragging and the loading indicators once a
        // refresh starts. The refresh then reloads the list.
        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onPullEnable(refreshing: Boolean) {
                findViewById<LottieAnimationView>(R.id.refreshLoadingAnim).visibility = View.GONE
                findViewById<ImageView>(R.id.refreshLoadingIv).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.pullAnim).visibility = View.VISIBLE
            }

            override fun onRefresh() {
                findViewById<LottieAnimationView>(R.id.refreshLoadingAnim).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.refreshLoadingIv).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.pullAnim).visibility = View.GONE
                reloadAssets()
            }

            override fun onPullDistance(progress: Int) {
                if (progress >= 0) {
                    // Maps pull distance to an animation frame, for example progress 100 gives
                    // frame 10 and progress 40 gives frame -2.
                    findViewById<LottieAnimationView>(R.id.pullAnim).frame = progress / 5 - 10
                }
            }
        })

        // Attaches the adapter to the RecyclerView and switches off load-more when the list does
        // not fill the page.
        val adapter = AssetsTypeAdapter().also {
            it.bindToRecyclerView(findViewById<RecyclerView>(R.id.assetsRecyclerView))
            it.disableLoadMoreIfNotFullPage()
            it.setLoadMoreView(TransferLoadMoreView())
        }

        val emptyBuilder = EmptyView.Builder(this)
        if ((AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT)) {
            emptyBuilder.setIconId(R.drawable.ic_empty_purple)
        } else {
            emptyBuilder.setIconId(R.drawable.ic_empty)
        }

        emptyBuilder.setMessage(getString(R.string.str_have_no_data))
        emptyBuilder.setButtonClickListener { onEmptyRetry() }
        adapter.setEmptyView(emptyBuilder.build())
        findViewById<RecyclerView>(R.id.assetsRecyclerView).layoutManager = LinearLayoutManager(this@AssetsTypeActivity)
        // Pre-highlights the row remembered for the current mode. Other modes keep the adapter
        // default of -1.
        when(assetType) {
            0 ->{
                adapter.setSelectedPosition(selectedAssetIndex)
            }
            1 ->{
                adapter.setSelectedPosition(selectedPositionIndex)
            }
        }
        adapter.setOnItemClickListener { bqa, _, position -> onAssetClicked(adapter, bqa, position) }
        assetsAdapter = adapter
        // The "all" row is highlighted and labelled with bc_all while "all" is the current choice.
        // Otherwise it shows the remembered symbol on the plain background.
        when(assetType) {
            0 -> {
                if (isAllAssets) { //ALL资产
                    findViewById<TextView>(R.id.allAssetsTv).text = getString(R.string.bc_all)
                    findViewById<LinearLayout>(R.id.allAssetsLayout).setBackgroundColor(resolveThemeColor(this, R.attr.b1_above_auxiliary_bg))
                } else {
                    findViewById<TextView>(R.id.allAssetsTv).text = selectedAssetSymbol
                    findViewById<LinearLayout>(R.id.allAssetsLayout).setBackgroundColor(resolveThemeColor(this, R.attr.b1_background))
                }
            }
            1 -> {
                if (isAllPositions) { //ALL仓位
                    findViewById<TextView>(R.id.allAssetsTv).text = getString(R.string.bc_all)
                    findViewById<LinearLayout>(R.id.allAssetsLayout).setBackgroundColor(resolveThemeColor(this, R.attr.b1_above_auxiliary_bg))
                } else {
                    findViewById<TextView>(R.id.allAssetsTv).text = selectedPositionSymbol
                    findViewById<LinearLayout>(R.id.allAssetsLayout).setBackgroundColor(resolveThemeColor(this, R.attr.b1_background))
                }
            }
        }


        // Posting the first load runs it in a later main-thread message rather than inside
        // onCreate.
        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).post { reloadAssets() }
    }

    private fun reloadAssets() {
        fetchAssets()
    }

    private fun onEmptyRetry() {
        fetchAssets()
    }

    /**
     * Stores the clicked position and symbol in the current mode's companion state, so the next
     * launch pre-highlights them. It then returns the symbol under "assets" and the uuid under
     * "uuid". The position is used directly as an index into assetsAdapter.data.
     */
    private fun onAssetClicked(adapter: AssetsTypeAdapter,bqa: BaseQuickAdapter<*, *>, position: Int) {
        val intent = Intent()
        when(assetType){
            0 ->{
                isAllAssets = false
                selectedAssetIndex = position
                adapter.setSelectedPosition(position)
                selectedAssetSymbol = (assetsAdapter.data[position] as WalletAsset).getSymbol()
                intent.putExtra("assets",selectedAssetSymbol)
            }
            1 ->{
                isAllPositions = false
                selectedPositionIndex= position
                adapter.setSelectedPosition(position)
                selectedPositionSymbol = (assetsAdapter.data[position] as WalletAsset).getSymbol()
                intent.putExtra("assets",selectedPositionSymbol)
            }
        }

        // A specific asset was chosen, so the "all" row loses its highlight.
        findViewById<LinearLayout>(R.id.allAssetsLayout).setBackgroundColor(resolveThemeColor(this, R.attr.b1_background))
        selectedUuid = (assetsAdapter.data[position] as WalletAsset).getUuid()
        adapter.notifyDataSetChanged()
        intent.putExtra("uuid",selectedUuid)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    @SuppressLint("CheckResult")
    private fun fetchAssets() {
        // A refresh requested while loading does nothing more. The running request's doFinally
        // stops the spinner.
        if (isLoading) return

        // Emits the list from the blocking getAssets call once, with no onComplete, and
        // firstElement completes after that one item. An exception thrown inside create is routed
        // to onError and so to handleLoadError.
        addDisposable(Observable.create<List<WalletAsset>> { emitter ->
            val assets = JaltanoApi.getInstance().getAssets()
            // The emission is skipped if the subscription was already disposed.
            if (!emitter.isDisposed) {
                emitter.onNext(assets)
            }
        }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable -> run {
                    // Runs at subscribe time on the calling main thread. It turns on the spinner
                    // only when one is not already shown, for example after a pull.
                    isLoading = true
                    if (!findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing()) {
                        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(true)
                    }
                }}
                .doFinally { run {
                    // Runs after success, error or disposal, so the spinner and the guard are
                    // always reset.
                    findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
                    isLoading = false
                }}
                .subscribe(::showAssets, ::handleLoadError))
    }

    /**
     * Shows the "all" row and its divider once data has arrived, then replaces the adapter's whole
     * list.
     */
    private fun showAssets(assets: List<WalletAsset>) {
        findViewById<TextView>(R.id.allAssetsTv).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.allAssetsLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.allAssetsDivider).visibility = View.VISIBLE

        assetsAdapter.setNewData(assets)
    }

    /**
     * A token-expiry error is given to TokenExpiryHandler first. The error toast appears only when
     * that handler returns false.
     */
    protected fun handleLoadError(err: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(err)) {
            ErrorToaster.showError(err, this, null)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initListeners() {
        findViewById<ImageView>(R.id.backIv).setOnClickListener { finish() }
        // Resets the current mode to "all": the index becomes -1 and the symbol becomes bc_all. It
        // then returns that label with an empty uuid.
        findViewById<LinearLayout>(R.id.allAssetsLayout).setOnClickListener {
            findViewById<LinearLayout>(R.id.allAssetsLayout).setBackgroundColor(resolveThemeColor(this, R.attr.b1_above_auxiliary_bg))

            val intent = Intent()
            when(assetType){
                0 ->{
                    isAllAssets = true
                    selectedAssetSymbol = getString(R.string.bc_all)
                    selectedAssetIndex = -1
                    intent.putExtra("assets",selectedAssetSymbol)
                }
                1 ->{
                    isAllPositions = true
                    selectedPositionSymbol = getString(R.string.bc_all)
                    selectedPositionIndex= -1
                    intent.putExtra("assets",selectedPositionSymbol)
                }
            }
            assetsAdapter.setSelectedPosition(-1)
            assetsAdapter.notifyDataSetChanged()
            intent.putExtra("uuid", "")
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
    }

    /**
     * Only delegates to the base class, so key handling is unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The instrumentation begin and end calls wrap super so the lifecycle step is timed.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * The instrumentation start and stop notices mark the activity's visible period for the
     * monitor.
     */
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
