/*
 * Shows the user's Mixin account balances as a list under a header that holds the totals, a search
 * box and a checkbox for hiding small balances, with a floating copy of those tools that appears
 * once the header's tools row scrolls away. loadData runs two background requests. The asset list
 * is kept in mListData and passed through applyFilter into the adapter, and the summary fills the
 * header totals. The search key and checkbox state are written to Hawk, reset when the views are
 * set up and read back on each resume. onPause disposes both requests and clears dataRequested, so
 * the next resume loads again.
 */
package com.jaltano.ui.wallet

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.orhanobut.hawk.Hawk
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.account.event.AssetHideEvent
import com.jaltano.activity.AbsActivity
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.BindingAssetBalance
import com.jaltano.model.BtcBalance
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.util.formatTruncated
import com.jaltano.util.inflateFromView
import com.jaltano.view.EditTextPlushView
import com.jaltano.view.bubble.BubbleBuilder
import com.jaltano.view.bubble.BubbleLayout
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import one.big.R
import org.greenrobot.eventbus.Subscribe
import java.math.BigDecimal
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * Implements Refreshable, but refresh() only reloads between a resume and the following pause
 * while the fragment is attached.
 */
class MixinAccountListFragment : AbsFragment(), Refreshable {
    private lateinit var mAdapter: MixinAccountAdapter
    private var loadAssetsDisposable: Disposable? = null
    private var loadSummaryDisposable: Disposable? = null
    private lateinit var mHeaderView: View
    /**
     * Last full list from the server, unfiltered. It stays null until the first successful load,
     * and applyFilter does nothing while it is null.
     */
    private var mListData: List<BindingAssetBalance>? = null

    /**
     * Holds the value of whichever of the two hide-small-balances checkboxes changed last.
     */
    private var hideZero: Boolean = false
    /**
     * Set on the first resume that starts a load and cleared on pause. It limits automatic loading
     * to once per resume and gates refresh().
     */
    private var dataRequested = false
    private var searchKey = ""

    /**
     * Setup runs here rather than in a constructor because every step looks views up through
     * view!!, which must already exist.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initHeaderAndListeners()
        com.jaltano.ui.wallet.WalletAccountTipController(this)
    }

    override fun onResume() {
        super.onResume()
        if (!dataRequested) {
            dataRequested = true
            // Posting to the refresh layout's queue defers loadData until after the current
            // main-thread work, so the views it touches are laid out.
            view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).post {
                loadData()
            }
        }
        (mHeaderView.findViewById<EditTextPlushView>(R.id.search_text)).setText(Hawk.get("walletSearchKey", "") as String)
        val hideZeroCheck = mHeaderView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box)
        // A change in isChecked fires the header checkbox listener, which updates hideZero and,
        // while the header is visible, filters again.
        hideZeroCheck.isChecked = Hawk.get("hideZeroCheck", false) as Boolean
    }

    override fun onPause() {
        // Disposing stops the callbacks from touching views after the pause. It also leaves both
        // disposables disposed, so the next loadData starts fresh requests.
        loadAssetsDisposable?.dispose()
        loadSummaryDisposable?.dispose()
        super.onPause()
        dataRequested = false
    }

    /**
     * setupRecyclerView must run before anything below, because it is what assigns the lateinit
     * mHeaderView.
     */
    private fun initHeaderAndListeners() {
        setupSwipeRefresh()
        setupRecyclerView()

        // Each new view setup starts with an empty search and hide-small-balances turned off,
        // whatever an earlier instance stored.
        Hawk.put("walletSearchKey", "")
        Hawk.put("hideZeroCheck", false)
        (mHeaderView.findViewById<EditTextPlushView>(R.id.search_text)).setShowClearIcon(true)
        (mHeaderView.findViewById<EditTextPlushView>(R.id.search_text)).setTextChangeListener(object : EditTextPlushView.TextChangeListener() {
            override fun onAfterTextChanged(editable: Editable) {
                // The header box drives filtering. Its text is copied into the floating bar's box
                // so both show the same key.
                searchKey = editable.toString()
                view!!.findViewById<FrameLayout>(R.id.floatToolsLayout)
                        .findViewById<EditTextPlushView>(R.id.search_text).setText(searchKey)
                applyFilter()
                Hawk.put("walletSearchKey", searchKey)
            }
        })

        view!!.findViewById<FrameLayout>(R.id.floatToolsLayout)
                .findViewById<View>(R.id.floatEditClickView).setOnClickListener {
                    // scroll back to the header so its search box can take the focus
                    view!!.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                    mHeaderView.findViewById<EditTextPlushView>(R.id.search_text).requestFocus()
                    AppUtils.showActivityKeyboard(activity)
                }

        // A click on either container toggles both checkboxes so they stay in step. Each
        // checkbox's own listener then sets hideZero.
        mHeaderView.findViewById<View>(R.id.hide_zero_container).setOnClickListener {
            mHeaderView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
            view!!.findViewById<FrameLayout>(R.id.floatToolsLayout)
                    .findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
        }
        view!!.findViewById<FrameLayout>(R.id.floatToolsLayout)
                .findViewById<View>(R.id.hide_zero_container).setOnClickListener {
                    mHeaderView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
                    view!!.findViewById<FrameLayout>(R.id.floatToolsLayout)
                        .findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
                }
        mHeaderView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box).setOnCheckedChangeListener { _, b ->
            hideZero = b
            // Only the listener whose bar is on screen filters. For example, with the header
            // visible the float listener sees its bar GONE and skips, so the list is rebuilt once
            // per click.
            if (mHeaderView.visibility == View.VISIBLE) {
                applyFilter()
            }
            Hawk.put("hideZeroCheck", hideZero)
        }
        view!!.findViewById<FrameLayout>(R.id.floatToolsLayout)
            .findViewById<CheckBox>(R.id.iv_hide_zero_check_box).setOnCheckedChangeListener { _, b ->
                hideZero = b
                if (view!!.findViewById<FrameLayout>(R.id.floatToolsLayout).visibility == View.VISIBLE) {
                    applyFilter()
                }
                Hawk.put("hideZeroCheck", hideZero)
            }

        // The tip icon is set up the same way in the header and in the floating bar.
        mHeaderView.findViewById<ImageView>(R.id.iv_assets_tips).apply {
            setOnClickListener { v -> showAssetTip(v) }
            setImageDrawable(AppUtils.themedDrawable(activity, R.drawable.ic_wallet_tips, resources.getColor(R.color.gray_C7D2DC_light), resources.getColor(R.color.gray_41515F_dark)))
        }
        view!!.findViewById<FrameLayout>(R.id.floatToolsLayout)
            .findViewById<ImageView>(R.id.iv_assets_tips).apply {
                setOnClickListener { v -> showAssetTip(v) }
                setImageDrawable(AppUtils.themedDrawable(activity, R.drawable.ic_wallet_tips, resources.getColor(R.color.gray_C7D2DC_light), resources.getColor(R.color.gray_41515F_dark)))
            }
        // Starts the totals in the current hidden or shown state.
        val hideAsset = WalletFragment.hideAsset()
        updateHideZeroState(hideAsset)
    }

    private fun setupSwipeRefresh() {
        view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setHeaderView(LayoutInflater.from(activity).inflate(R.layout.view_swipe_refresh, null, false))
            setTargetScrollWithLayout(true)
            setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                override fun onRefresh() {
                    // Swaps the pull animation for the refreshing animation and icon while the
                    // load runs. onPullEnable swaps them back.
                    view!!.findViewById<LottieAnimationView>(R.id.refreshAnimView).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.refreshIv).visibility = View.VISIBLE
                    view!!.findViewById<LottieAnimationView>(R.id.pullAnimView).visibility = View.GONE
                    loadData()
                }

                override fun onPullDistance(offset: Int) {
                    // Negative offsets are ignored. Otherwise the frame is offset/5 - 10, for
                    // example 100 px gives frame 10 and 50 px gives frame 0.
                    if (offset < 0) {
                        return
                    }
                    view!!.findViewById<LottieAnimationView>(R.id.pullAnimView).setFrame(offset / 5 - 10)
                }

                override fun onPullEnable(success: Boolean) {
                    view!!.findViewById<LottieAnimationView>(R.id.refreshAnimView).visibility = View.GONE
                    view!!.findViewById<ImageView>(R.id.refreshIv).visibility = View.GONE
                    view!!.findViewById<LottieAnimationView>(R.id.pullAnimView).visibility = View.VISIBLE
                }
            })
        }
    }

    private fun setupRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
            // With no animator, the range removals and insertions in applyFilter redraw at once.
            itemAnimator = null
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                private val rect = android.graphics.Rect()
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Fills rect with the header's visible part in its own coordinates. rect.top
                    // grows as the header slides up past the top of the list.
                    mHeaderView.getLocalVisibleRect(rect)
                    val lm = recyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
                    // show the floating tools bar once the header's tools row scrolls out of sight
                    when {
                        // Any first visible position past the header means the header is fully
                        // gone.
                        lm.findFirstVisibleItemPosition() > 0 -> {
                            view!!.findViewById<FrameLayout>(R.id.floatToolsLayout).visibility = View.VISIBLE
                            AppUtils.hideKeyboard(activity)
                        }
                        // Otherwise the bar shows once less than the tools row's height is left on
                        // screen. For example, a 300 px header with an 80 px tools row switches
                        // when rect.top passes 220.
                        rect.top > mHeaderView.height -
                                mHeaderView.findViewById<View>(R.id.toolsContainer).height -> {
                            view!!.findViewById<FrameLayout>(R.id.floatToolsLayout).visibility = View.VISIBLE
                            AppUtils.hideKeyboard(activity)
                        }
                        else -> view!!.findViewById<FrameLayout>(R.id.floatToolsLayout).visibility = View.GONE
                    }
                }
            })
        }
        // The header is inflated inside the adapter setup and added as its header view, which
        // shifts list rows by one position.
        mAdapter = MixinAccountAdapter().apply {
            bindToRecyclerView(view!!.findViewById<RecyclerView>(R.id.recyclerView))
            mHeaderView = layoutInflater.inflate(R.layout.view_wallet_asset_header, null, false).apply {
                findViewById<TextView>(R.id.totalBTCTitle).setText(R.string.account_mixin_total_btc)
                findViewById<View>(R.id.mixinLogoIv).visibility = View.VISIBLE
                WalletFragment.bindHideAssetToggle(findViewById<View>(R.id.hideLayout), findViewById<CheckBox>(R.id.hideCb))
                findViewById<LinearLayout>(R.id.buttonsLayout).apply {
                    showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                    // A transparent divider 10 dp wide acts as spacing between the buttons.
                    dividerDrawable = ShapeDrawable(RectShape()).apply {
                        paint.color = Color.TRANSPARENT
                        intrinsicWidth = 10.dpToPx()
                        intrinsicHeight = 1.dpToPx()
                    }
                    findViewById<View>(R.id.transferView).apply {
                        visibility = View.VISIBLE
                        setOnClickListener {
                            TransferHelper.instance.openTransfer(activity as AbsActivity, TransferType.MIXIN, "")
                        }
                    }
                    findViewById<TextView>(R.id.transferTv)
                            .setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(requireContext(), R.drawable.ic_asset_detail_transfer, AppUtils.resolveThemeColor(requireContext(), R.attr.b1_blue), true), null, null, null)
                }
            }.also { addHeaderView(it) }
            setOnItemClickListener { _, _, position ->
                if (isPlaceholder()) return@setOnItemClickListener
                val item = (data[position] as BindingAssetBalance).takeIf { it.bindingAsset != null }
                item?.also { ActivityNavigator.openMixinAssetDetail(activity as AbsActivity, it) } ?: showSnackbarRes(R.string.mixin_transfer_not_support, 1)
            }
            // placeholder rows until the real list arrives
            setNewData(ArrayList<Any?>(10).apply {
                for (i in 0 until 10) {
                    add(BindingAssetBalance())
                }
            })
        }
    }

    @Subscribe
    fun onAssetHideEvent(event: AssetHideEvent) {
        updateHideZeroState(event.enabled)
    }

    /**
     * Swaps both totals for their hidden variants, updates the eye icon and passes the state to
     * the adapter rows. It returns early when detached, since the views may not be usable then.
     */
    private fun updateHideZeroState(hidden: Boolean) {
        if (activity == null) return
        WalletFragment.updateEyeIcon(mHeaderView.findViewById<View>(R.id.hideCb) as CheckBox, hidden)
        mHeaderView.findViewById<View>(R.id.totalBTCTv).visibility = if (hidden) View.GONE else View.VISIBLE
        mHeaderView.findViewById<View>(R.id.totalBTCHideTv).visibility = if (hidden) View.VISIBLE else View.GONE
        mHeaderView.findViewById<View>(R.id.totalFiatTv).visibility = if (hidden) View.GONE else View.VISIBLE
        mHeaderView.findViewById<View>(R.id.totalFiatHideTv).visibility = if (hidden) View.VISIBLE else View.GONE
        mAdapter.setHidden(hidden)
    }

    override fun refresh() {
        if (dataRequested && activity != null) {
            loadData()
        }
    }

    private fun showAssetTip(v: View) {
        val bubble = BubbleBuilder(context)
        val contentView = v.inflateFromView(R.layout.view_wallet_tip) as BubbleLayout
        // Uses the same 0.0001 threshold that applyFilter applies to estimatedBtc when hiding
        // small balances.
        contentView.findViewById<TextView>(R.id.tipTv).text = getString(R.string.str_min_assets, "0.0001")
        bubble.setBubbleLayout(contentView)
                .setAdjustToScreen(true)
                .setTransparentBackground()
                .setTouchThrough(false, true)
                .setOffset(12.dpToPx())
                .setPosition(BubbleBuilder.ArrowPosition.BOTTOM)
                .setAnchorView(v).show()
    }

    /**
     * Rebuilds the visible rows from mListData: sorts by estimatedBtc, highest first, with null
     * counted as -1, then keeps rows whose symbol contains the search key (ignoring case) and
     * drops rows under 0.0001 when hideZero is on. For example, "0.5", null and "0.00005" sort as
     * 0.5, 0.00005 and -1, and with hideZero only 0.5 remains.
     */
    private fun applyFilter() {
        val safeData = mListData ?: return
        val filtered = safeData.sortedByDescending { BigDecimal(it.estimatedBtc ?: "-1") }
                .filter {
                    // A blank key, spaces included, matches every row.
                    val searchAvailable = if (searchKey.isBlank()) true else it.mixinAsset.symbol.contains(searchKey, true)
                    val hidden = if (hideZero) (BigDecimal(it.estimatedBtc
                            ?: "-1") < BigDecimal("0.0001")) else false
                    searchAvailable && !hidden
                }

        // item positions are offset by one for the header view
        val itemCount = mAdapter.data.size
        // Rows are removed and inserted at position 1 because position 0 is the header. Notifying
        // ranges instead of using setNewData leaves the header in place.
        if (itemCount > 0) {
            mAdapter.data.clear()
            mAdapter.notifyItemRangeRemoved(1, itemCount)
        }
        // Clearing the placeholder flag here marks the rows as real, so item taps work again.
        mAdapter.setPlaceholder(false)
        mAdapter.data.addAll(filtered)
        // An empty result inserts nothing, which leaves only the header.
        mAdapter.notifyItemRangeInserted(1, filtered.size)
    }

    /**
     * Each request starts only when its disposable is null or disposed, so a second call while one
     * is in flight starts nothing new for that request.
     */
    private fun loadData() {
        if (loadAssetsDisposable?.isDisposed() != false) {
            loadAssetsDisposable = Single.create(SingleOnSubscribe<List<BindingAssetBalance>> { emitter ->
                        val result = JaltanoApi.getInstance().mixinAccounts
                        // The blocking API call runs on the io scheduler. The check keeps a
                        // disposed subscriber from receiving the result.
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(result)
                        }
                    }).toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        // doFinally stops the refresh spinner after success, error or disposal
                        // alike.
                        view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
                    }
                    .subscribe(Consumer<List<BindingAssetBalance>> {
                        mListData = it
                        applyFilter()
                    }, Consumer<Throwable> { throwable ->
                        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
                            // For this error code the header totals return to their default text
                            // and the list returns to ten placeholder rows, which blocks taps.
                            if (throwable is HttpStatusException && throwable.errorCode == 40352) {
                                mHeaderView.findViewById<TextView>(R.id.totalBTCTv).setText(R.string.str_default_text)
                                mHeaderView.findViewById<TextView>(R.id.totalFiatTv).setText(R.string.str_default_text)
                                mAdapter.setPlaceholder(true)
                                mAdapter.setNewData(ArrayList<Any?>(10).apply {
                                    for (i in 0 until 10) {
                                        add(BindingAssetBalance())
                                    }
                                })
                            }
                            // Errors are reported only when the parent wallet fragment is visible
                            // and resumed and its pager is on the MIXIN tab, so other tabs show no
                            // messages from this list.
                            if (requireParentFragment().isVisible() && requireParentFragment().isResumed()) {
                                (parentFragment as WalletFragment).apply {
                                    if (this.tabs[view!!.findViewById<ViewPager>(R.id.wallet_view_pager).currentItem].second == WalletFragment.TabType.MIXIN) {
                                        // handleMixinError gets a callback that moves the pager to
                                        // tab 0. If it returns false, a generic error toast is
                                        // shown.
                                        if (!handleMixinError(this@MixinAccountListFragment.activity as AbsActivity, throwable, {
                                                    view!!.findViewById<ViewPager>(R.id.wallet_view_pager).currentItem = 0
                                                })) {
                                            ErrorToaster.showError(throwable, this@MixinAccountListFragment.activity, "")
                                        }
                                    }
                                }
                            }
                        }
                    })
        }
        // The summary request has no doFinally, so only the list request stops the spinner.
        if (loadSummaryDisposable?.isDisposed() != false) {
            loadSummaryDisposable = Single.create(SingleOnSubscribe<BtcBalance> { emitter ->
                        val result = JaltanoApi.getInstance().mixinAccountsSummary
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(result)
                        }
                    }).toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<BtcBalance> { summary ->
                        val original = summary.totalBtc.formatTruncated(8, false)
                        // The BTC total is truncated to 8 decimals before display, and that same
                        // string is the input to the fiat conversion.
                        mHeaderView.findViewById<TextView>(R.id.totalBTCTv).text = original
                        val converted = FiatPriceManager.convertAmount("", original, reserveZero = false, refreshPrice = false)
                        // A null conversion result shows the default text instead of a price.
                        if (converted == null) {
                            mHeaderView.findViewById<TextView>(R.id.totalFiatTv).setText(R.string.str_default_text)
                        } else {
                            setPriceText(mHeaderView.findViewById(R.id.totalFiatTv), converted)
                        }
                    }, Consumer<Throwable> { throwable ->
                        TokenExpiryHandler.handleTokenExpiry(throwable)
                    })
        }
    }

    /**
     * Gives the base fragment the layout holding the refresh layout, the list and the floating
     * tools bar used throughout.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_wallet_asset_list
    }
}
