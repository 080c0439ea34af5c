/*
 * Shows the user's margin accounts as a list under a summary header with total balance, net worth
 * and loan totals in BTC and fiat, plus search and hide-small-balance filters. The header carries
 * the filter controls, and a floating toolbar copy of them appears once the header scrolls away;
 * both copies write into the shared `searchKey` and `hideZero` fields and are mirrored into Hawk.
 * The list starts with ten placeholder rows. On resume, or on pull-to-refresh, `loadAccounts`
 * fetches the summary off the main thread, stores the raw list in `accounts` and calls
 * `applyFilter`. Local broadcasts and `refresh` switch between the maintenance prompt and the
 * list, and `AssetHideEvent` masks or reveals every amount.
 */
package com.jaltano.ui.wallet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.orhanobut.hawk.Hawk
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.account.event.AssetHideEvent
import com.jaltano.activity.AbsActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.app.setPriceText
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LoanOverview
import com.jaltano.model.MarginAccount
import com.jaltano.ui.loan.LoanAccountDetailActivity
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.util.inflateFromView
import com.jaltano.util.localizeLanguage
import com.jaltano.view.EditTextPlushView
import com.jaltano.view.bubble.BubbleBuilder
import com.jaltano.view.bubble.BubbleLayout
import io.reactivex.disposables.Disposable
import io.reactivex.Single
import java.math.BigDecimal
import java.util.ArrayList
import one.big.R
import org.greenrobot.eventbus.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textResource

class MarginAccountListFragment : AbsFragment(), Refreshable {

    /**
     * Inner class so it can call the fragment's prompt methods directly; both of those do nothing
     * unless `loaded` is true, so a broadcast that arrives between `onPause` and the next
     * `onResume` changes nothing.
     */
    inner class MarginModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                "action_margin_status" -> {
                    showLoginPrompt()
                }
                "action_margin_status_off" -> {
                    hideLoginPrompt()
                }
            }
        }

    }

    /**
     * Bound to the RecyclerView in `setupRecyclerView`; its header view sits at adapter position
     * 0, which is why list updates start at position 1.
     */
    private lateinit var adapter: MarginAccountListAdapter

    /**
     * The inflated summary header, assigned in `setupRecyclerView`; `onActivityCreated` looks up
     * its controls only after that call, so the two setup calls must stay before that code.
     */
    private lateinit var headerView: View
    private lateinit var marginReceiver: MarginModuleReceiver

    private var loadDisposable: Disposable? = null
    private var pendingDisposable: Disposable? = null
    /**
     * Last unfiltered result from the server; it stays null until the first load succeeds, and
     * `applyFilter` does nothing while it is null.
     */
    private var accounts: List<MarginAccount>? = null
    private var searchKey = ""
    private var hideZero = false

    /**
     * Set in `onResume` and cleared in `onPause`, so a load is started once per resume; it also
     * gates the prompt methods and `refresh`.
     */
    private var loaded = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The receiver is registered here and unregistered in `onDestroyView`, so it lives as long
        // as the fragment's view.
        marginReceiver = MarginModuleReceiver()
        val intentFilter = IntentFilter().also {
            it.addAction("action_margin_status")
            it.addAction("action_margin_status_off")
        }
        LocalBroadcastManager.getInstance(activity!!)
                .registerReceiver(marginReceiver, intentFilter)
        setupRefreshLayout()
        setupRecyclerView()
        // Resets the stored filter state each time the view is created; `onResume` reads these
        // keys back, so saved filters last only through pause and resume of this view.
        Hawk.put("walletSearchKey", "")
        Hawk.put("hideZeroCheck", false)

        headerView.findViewById<EditTextPlushView>(R.id.search_text).setShowClearIcon(true)
        headerView.findViewById<EditTextPlushView>(R.id.search_text).setTextChangeListener(object : EditTextPlushView.TextChangeListener() {
            override fun onAfterTextChanged(editable: Editable) {
                searchKey = editable.toString()
                // Copies the header's text into the floating toolbar's search box so both copies
                // show the same query.
                requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<EditTextPlushView>(R.id.search_text).setText(searchKey)
                applyFilter()
                Hawk.put("walletSearchKey", searchKey)
            }

        })

        // Tapping the floating search box scrolls back to the top and moves focus to the header's
        // field, so typing always happens in the header copy.
        requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<View>(R.id.floatEditClickView)
                .setOnClickListener {
                    requireView().findViewById<RecyclerView>(ViewIds.recyclerView).scrollToPosition(0)
                    headerView.findViewById<EditTextPlushView>(R.id.search_text).requestFocus()
                    AppUtils.showActivityKeyboard(activity)
                }
        // the header and the floating toolbar carry the same filter controls, kept in sync
        headerView.findViewById<View>(R.id.hide_zero_container).setOnClickListener {
            // Both checkboxes are toggled together. Each toggle fires that box's own change
            // listener, so `hideZero` is written twice with the same value.
            headerView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
            requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout)
                    .findViewById<CheckBox>(R.id.iv_hide_zero_check_box)
                    .toggle()
        }
        requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<View>(R.id.hide_zero_container).setOnClickListener {
            headerView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
            requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout)
                    .findViewById<CheckBox>(R.id.iv_hide_zero_check_box)
                    .toggle()
        }

        headerView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box)
                .setOnCheckedChangeListener { _, isChecked ->
                    hideZero = isChecked
                    // Filters only when this copy is on screen, so one toggle of both boxes
                    // filters once, through whichever toolbar is visible.
                    if (headerView.visibility == View.VISIBLE) {
                        applyFilter()
                    }
                    Hawk.put("hideZeroCheck", hideZero)
                }

        requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<CheckBox>(R.id.iv_hide_zero_check_box).setOnCheckedChangeListener { _, isChecked ->
            hideZero = isChecked
            if (requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout).visibility == View.VISIBLE) {
                applyFilter()
            }
            Hawk.put("hideZeroCheck", hideZero)
        }

        val tipsIv = headerView.findViewById<ImageView>(R.id.iv_assets_tips)
        tipsIv.setOnClickListener {
            showTipBubble(it)
        }
        tipsIv.setImageDrawable(AppUtils.themedDrawable(activity,
                R.drawable.ic_wallet_tips,
                tipsIv.resources.getColor(R.color.gray_C7D2DC_light),
                tipsIv.resources.getColor(R.color.gray_41515F_dark)))

        val floatTipV = requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<ImageView>(R.id.iv_assets_tips)
        floatTipV.setOnClickListener {
            showTipBubble(it)
        }
        floatTipV.setImageDrawable(AppUtils.themedDrawable(activity,
                R.drawable.ic_wallet_tips,
                floatTipV.resources.getColor(R.color.gray_C7D2DC_light),
                floatTipV.resources.getColor(R.color.gray_41515F_dark)))

        // Applies the current hide-amounts setting at once so the header never shows real values
        // before the first event arrives.
        val hideAssets = WalletFragment.hideAsset()
        applyHideAssets(hideAssets)
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) {
            loaded = true
            // Under maintenance the prompt is shown instead of loading. Otherwise the load is
            // posted to the refresh layout so it runs after the view has been laid out.
            if (ModuleStatusMonitor.instance.isUnderMaintenance("")) {
                showLoginPrompt()
            } else {
                requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).post { loadAccounts() }
            }
        }
        // Restores the saved filters. `setChecked` fires the checkbox listener only when the state
        // actually changes, and that listener filters and saves again.
        headerView.findViewById<EditTextPlushView>(R.id.search_text).setText(Hawk.get("walletSearchKey", "") as String)
        headerView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box)
                .setChecked(Hawk.get("hideZeroCheck", false) as Boolean)
    }

    override fun onPause() {
        // Cancels an in-flight load so its callbacks cannot touch the view while the fragment is
        // paused.
        loadDisposable?.dispose()
        pendingDisposable?.dispose()
        super.onPause()
        // Cleared after disposal so the next `onResume` starts a fresh load.
        loaded = false
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(marginReceiver)
        super.onDestroyView()
    }

    private fun setupRefreshLayout() {
        val refreshLayout = requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
        refreshLayout.setHeaderView(LayoutInflater.from(activity)
                .inflate(R.layout.view_swipe_refresh, null, false))
        refreshLayout.setTargetScrollWithLayout(true)
        // Switches between the pull animation and the refreshing animation and starts a reload
        // when the user releases the pull.
        refreshLayout.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                requireView().findViewById<LottieAnimationView>(ViewIds.refreshingAnimView).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(ViewIds.refreshingIv).visibility = View.VISIBLE
                requireView().findViewById<LottieAnimationView>(ViewIds.pullAnimView).visibility = View.GONE
                loadAccounts()
            }

            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    // Maps pull distance to an animation frame: 100 px gives frame 10 and 50 px
                    // gives frame 0, while anything under 50 px gives a negative frame.
                    requireView().findViewById<LottieAnimationView>(ViewIds.pullAnimView).frame = distance / 5 - 10
                }
            }

            // Fires when the pull state changes; it brings back the pull animation and hides the
            // refreshing visuals.
            override fun onPullEnable(enabled: Boolean) {
                requireView().findViewById<LottieAnimationView>(ViewIds.refreshingAnimView).visibility = View.GONE
                requireView().findViewById<ImageView>(ViewIds.refreshingIv).visibility = View.GONE
                requireView().findViewById<LottieAnimationView>(ViewIds.pullAnimView).visibility = View.VISIBLE
            }
        })
    }

    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // Item animations are turned off, so the range notifications in `applyFilter` redraw the
        // list without animating.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Reused on every scroll event so no new Rect is allocated each time.
            private val visibleRect = Rect()
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                headerView.getLocalVisibleRect(visibleRect)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Any first visible position past 0 means the header (position 0) has left the
                // screen, so the floating toolbar is shown and the keyboard closes.
                if (layoutManager.findFirstVisibleItemPosition() > 0) {
                    requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout).visibility = View.VISIBLE
                    AppUtils.hideKeyboard(activity)
                } else {
                    // With the header still partly visible, `visibleRect.top` is how many pixels
                    // are cut off at its top. For example, with a 600 px header and a 100 px tools
                    // container, a cut-off above 500 px shows the floating toolbar.
                    if (visibleRect.top > headerView.height - headerView.findViewById<View>(R.id.toolsContainer).height) {
                        requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout).visibility = View.VISIBLE
                        AppUtils.hideKeyboard(activity)
                    } else {
                        requireView().findViewById<FrameLayout>(ViewIds.floatToolsLayout).visibility = View.GONE
                    }
                }
            }
        })
        adapter = MarginAccountListAdapter().also {
            it.bindToRecyclerView(requireView().findViewById<RecyclerView>(ViewIds.recyclerView))
        }
        val marginHeaderView = layoutInflater.inflate(R.layout.view_wallet_asset_header, null, false)
        marginHeaderView.findViewById<TextView>(R.id.totalBTCTitle).textResource =
                R.string.str_margin_total_btc
        marginHeaderView.findViewById<View>(R.id.dividerView).visibility = View.VISIBLE
        marginHeaderView.findViewById<View>(R.id.marginLayout).visibility = View.VISIBLE
        WalletFragment.bindHideAssetToggle(marginHeaderView.findViewById<View>(R.id.hideLayout),
                marginHeaderView.findViewById<CheckBox>(R.id.hideCb))
        // A transparent 10dp-wide divider shown between children only adds spacing between the
        // header's action buttons.
        marginHeaderView.findViewById<LinearLayout>(R.id.buttonsLayout).let {
            it.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            val dividerDrawable = ShapeDrawable(RectShape()).apply {
                paint.color = Color.TRANSPARENT
                intrinsicWidth = dpToPx(10)
                intrinsicHeight = dpToPx(1)
            }
            it.dividerDrawable = dividerDrawable
            it.findViewById<View>(R.id.tradeView).let { tradeContainer ->
                tradeContainer.visibility = View.VISIBLE
                tradeContainer.setOnClickListener {
                    // Opens the margin trading page; the trade and transfer buttons are made
                    // visible here because the same header layout is shared with other wallet
                    // lists.
                    ActivityNavigator.openMarginPage(activity, null, true)
                }
                it.findViewById<TextView>(R.id.tradeTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                                AppUtils.tintDrawable(
                                        context,
                                        R.drawable.ic_asset_detail_trade,
                                        AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                        true
                                ),
                                null,
                                null,
                                null
                        )
            }

            it.findViewById<View>(R.id.transferView).let { transferContainer ->
                transferContainer.visibility = View.VISIBLE
                transferContainer.setOnClickListener {
                    TransferHelper.instance.openTransfer(activity as AbsActivity,
                            TransferType.MARGIN, "")
                }
                it.findViewById<TextView>(R.id.transferTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                                AppUtils.tintDrawable(
                                        context,
                                        R.drawable.ic_asset_detail_transfer,
                                        AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                        true
                                ),
                                null,
                                null,
                                null
                        )
            }
        }

        headerView = marginHeaderView
        adapter.addHeaderView(headerView)
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.getPlaceholder()) return@setOnItemClickListener
            // `position` is used directly as an index into `adapter.data` when building the detail
            // screen's argument.
            val margin = adapter.data[position]
            AnkoInternals.internalStartActivity(requireActivity(), LoanAccountDetailActivity::class.java,
                    arrayOf("margin_account" to margin))
        }
        // init list with placeholder data
        adapter.setNewData(ArrayList<MarginAccount>(10).also { list ->
            repeat(10) { list.add(MarginAccount()) }
        })
    }

    private fun applyFilter() {
        val data = accounts ?: return
        // Sorted by estimated BTC value, largest first, before filtering, so the filtered list
        // keeps that order.
        val list = data.sortedByDescending { BigDecimal(it.estimatedBtc) }
        val filteredList = ArrayList<MarginAccount>()
        list.forEach {
            val matchKey = if (searchKey.isBlank()) {
                true
            } else {
                // Search is a case-insensitive substring match on the base asset symbol; a blank
                // key matches every account.
                it.base.asset.symbol.contains(searchKey, ignoreCase = true)
            }
            // Hide-zero drops accounts worth less than 0.0001 BTC. For example, 0.00009 is hidden
            // and 0.0001 is kept; the tip bubble shows the same threshold.
            val showZero = !hideZero || it.estimatedBtc.toBigDecimal() >= "0.0001".toBigDecimal()
            if (matchKey && showZero) {
                filteredList.add(it)
            }
        }

        val oldSize = adapter.data.size
        if (oldSize > 0) {
            adapter.data.clear()
            // Removal starts at position 1 because the header sits at position 0. For example, ten
            // placeholders clear positions 1 to 10.
            adapter.notifyItemRangeRemoved(1, oldSize)
        }
        adapter.setPlaceholder(false)
        adapter.data.addAll(filteredList)
        // Notified only after placeholder mode is off, so the inserted rows bind as real accounts.
        adapter.notifyItemRangeInserted(1, filteredList.size)
    }

    private fun loadAccounts() {
        // Starts a load only when none is in flight, so repeated pulls or broadcasts do not
        // overlap requests.
        if (loadDisposable == null || loadDisposable!!.isDisposed()) {
            loadDisposable = Single.create<LoanOverview> { emitter ->
                val overview = JaltanoApi.getInstance().marginSummaryAccounts
                if (!emitter.isDisposed()) emitter.onSuccess(overview)
            }.toObservable().subscribeOn(
                        Schedulers.io()
                    ).observeOn(
                            AndroidSchedulers.mainThread()
                    ).doFinally {
                        // Runs after success or error alike, so the refresh spinner always stops.
                        requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setRefreshing(false)
                    }.subscribe({
                        accounts = it.accounts
                        applyFilter()
                        // Every BTC figure is cut to 8 decimals with ROUND_DOWN. For example,
                        // 1.234567899 becomes 1.23456789, never rounded up.
                        val totalBtcVal = BigDecimal(it.summary.totalBalance).setScale(
                                8,
                                BigDecimal.ROUND_DOWN).toPlainString()
                        headerView.findViewById<TextView>(R.id.totalBTCTv).text =
                                totalBtcVal
                        setAmountText(headerView.findViewById(R.id.totalFiatTv),
                                totalBtcVal)

                        // Net worth is total balance minus total loan, computed before truncation.
                        // For example, 1.234567899 minus 0.5 gives 0.734567899, shown as
                        // 0.73456789.
                        val marginNetWorthBTC = BigDecimal(it.summary.totalBalance)
                                .subtract(BigDecimal(it.summary.totalLoan))
                                .setScale(8, BigDecimal.ROUND_DOWN).toPlainString()
                        headerView.findViewById<TextView>(R.id.marginNetWorthBTCTv).text = marginNetWorthBTC
                        setAmountText(headerView.findViewById(R.id.marginNetWorthFiatTv), marginNetWorthBTC)

                        val loanTotalBTC = BigDecimal(it.summary.totalLoan).setScale(8, BigDecimal.ROUND_DOWN).toPlainString()
                        headerView.findViewById<TextView>(R.id.loanTotalBTCTv).text = loanTotalBTC
                        setAmountText(headerView.findViewById(R.id.loanTotalFiatTv), loanTotalBTC)
                    }, {
                        // Token-expiry errors are left to `TokenExpiryHandler`; any other error is
                        // shown as a toast.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, activity, "")
                        }
                    })
        }
    }

    private fun setAmountText(view: TextView, amount: String) {
        // Converts the BTC amount string into fiat using cached prices without a refresh; a null
        // result means no price is available, so a default text is shown.
        val fiat = FiatPriceManager.convertAmount("", amount, reserveZero = false, refreshPrice = false)
        if (fiat == null) {
            view.textResource = R.string.str_default_text
        } else {
            setPriceText(view, fiat)
        }
    }

    /**
     * Receives hide-amount changes posted on the event bus; it takes effect only if this fragment
     * is registered with the bus.
     */
    @Subscribe
    fun onAssetHideEvent(event: AssetHideEvent) {
        applyHideAssets(event.enabled)
    }

    private fun applyHideAssets(hideAssets: Boolean) {
        // Skips the update when the fragment is not attached to an activity.
        if (activity == null) {
            return
        }
        WalletFragment.updateEyeIcon((headerView.findViewById<View>(R.id.hideCb) as CheckBox),
                hideAssets)

        // Each amount has a masked partner view; hiding shows the masked one and hides the real
        // one, for the total, net worth, loan and profit rows.
        headerView.findViewById<View>(R.id.totalBTCTv).visibility = if (hideAssets) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalBTCHideTv).visibility = if (hideAssets) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.totalFiatTv).visibility = if (hideAssets) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalFiatHideTv).visibility = if (hideAssets) View.VISIBLE else View.GONE

        headerView.findViewById<View>(R.id.marginNetWorthBTCTv).visibility = if (hideAssets) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.marginNetWorthBTCHideTv).visibility = if (hideAssets) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.marginNetWorthFiatTv).visibility = if (hideAssets) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.marginNetWorthFiatHideTv).visibility = if (hideAssets) View.VISIBLE else View.GONE

        headerView.findViewById<View>(R.id.loanTotalBTCTv).visibility = if (hideAssets) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.loanTotalBTCHideTv).visibility = if (hideAssets) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.loanTotalFiatTv).visibility = if (hideAssets) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.loanTotalFiatHideTv).visibility = if (hideAssets) View.VISIBLE else View.GONE

        headerView.findViewById<View>(R.id.marginTotalProfitTv).visibility = if (hideAssets) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.marginTotalProfitHideTv).visibility = if (hideAssets) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.marginTotalProfitFiatTv).visibility = if (hideAssets) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.marginTotalProfitFiatHideTv).visibility = if (hideAssets) View.VISIBLE else View.GONE
        // Passes the same flag to the adapter so the list rows mask their amounts too.
        adapter.setAmountsHidden(hideAssets)
    }

    override fun refresh() {
        // Maintenance is checked first, so the prompt wins even when the fragment is not loaded,
        // although `showLoginPrompt` itself only acts when `loaded` is true.
        if (ModuleStatusMonitor.instance.isUnderMaintenance("")) {
            showLoginPrompt()
        } else if (loaded && activity != null) {
            // Hiding the prompt also posts a load, so this path can ask for two loads; the
            // in-flight guard in `loadAccounts` lets only one run.
            hideLoginPrompt()
            loadAccounts()
        }
    }

    private fun showTipBubble(view: View) {
        val builder = BubbleBuilder(context)
        val tipView = inflateFromView(view, R.layout.view_wallet_tip)

        // The minimum shown in the tip matches the 0.0001 BTC cutoff in `applyFilter`.
        tipView.findViewById<TextView>(ViewIds.tipTv).text = getString(
                R.string.str_min_assets, "0.0001")
        // The bubble hangs below the tapped icon, offset by 12dp and kept on screen.
        builder.setBubbleLayout(tipView as BubbleLayout)
                .setAdjustToScreen(true)
                .setTransparentBackground()
                .setTouchThrough(false, true)
                .setOffset(dpToPx(12))
                .setPosition(BubbleBuilder.ArrowPosition.BOTTOM)
                .setAnchorView(view)
                .show()
    }

    fun showLoginPrompt() {
        // Only acts while `loaded` is true; the button opens the localized upgrade path from the
        // app settings cache.
        if (loaded) {
            requireView().findViewById<View>(ViewIds.marginPromptLayout).visibility = View.VISIBLE
            requireView().findViewById<DittoTextView>(ViewIds.marginPromptBtn).setOnClickListener {
                ActivityNavigator.openWebUrl(activity, AppSettingsCache.instance
                                          .upgradePath.localizeLanguage())
            }
        }
    }

    fun hideLoginPrompt() {
        if (loaded) {
            requireView().findViewById<View>(ViewIds.marginPromptLayout).visibility = View.GONE
            // Posted so the reload runs on the next UI loop pass, once the prompt has been hidden.
            requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).post { loadAccounts() }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_wallet_asset_list
    }
}
