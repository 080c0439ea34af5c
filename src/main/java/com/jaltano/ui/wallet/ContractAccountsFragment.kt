/*
 * Shows the contract account balances in a list headed by a summary of total, available, position
 * value and unrealized PnL, each with a fiat equivalent. The list starts with ten blank
 * placeholder rows, and each resume replaces them by fetching the account overview on an IO
 * thread; the summary fills the header and the accounts fill the rows, sorted by estimated BTC.
 * The `initialized` flag is set on resume and cleared on pause, and it gates the refresh, the
 * fetch and the upgrade panel. A local broadcast receiver and the maintenance check switch between
 * the upgrade panel and the normal list. The hide toggle swaps each header amount with its masked
 * twin and passes the same flag to the adapter.
 */
package com.jaltano.ui.wallet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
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
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoApi
import com.jaltano.account.event.AssetHideEvent
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.app.setPriceText
import com.jaltano.activity.AbsActivity
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AccountBalance
import com.jaltano.model.AccountsOverview
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.util.formatTruncated
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.localizeLanguage

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Comparator

import one.big.R

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.textResource
class ContractAccountsFragment : AbsFragment(), Refreshable {
    private lateinit var adapter: ContractAccountAdapter
    private lateinit var headerView: View
    /**
     * Latest accounts from the server; `populateAccounts` does nothing while it is null, so it
     * stays null until the first successful fetch.
     */
    private var accountList: List<AccountBalance>? = null
    /**
     * Holds the running fetch, so a second `fetchAccounts` call is ignored until this one is
     * disposed or finished.
     */
    private var fetchDisposable: Disposable? = null
    private var pendingDisposable: Disposable? = null
    override fun getLayoutId(): Int {
        return R.layout.fragment_wallet_asset_list
    }

    /**
     * True from the first resume until the next pause; `showContractSection`,
     * `hideContractSection` and `refresh` do nothing while it is false.
     */
    private var initialized = false

    override fun onResume() {
        super.onResume()
        // The flag is cleared in `onPause`, so every return to the foreground runs this block
        // again and reloads the data.
        if (!initialized) {
            initialized = true
            // `initialized` is set first because `showContractSection` returns early without it.
            // While the contract module is under maintenance, only the upgrade panel is shown and
            // no fetch is started.
            if (ModuleStatusMonitor.instance.isUnderMaintenance("contract")) {
                showContractSection()
            } else {
                // Posting to the refresh layout runs the fetch after the current view pass rather
                // than inside `onResume`.
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.refreshLayout).post {
                    fetchAccounts()
                }
            }
        }
    }

    override fun onPause() {
        // Stops any in-flight request, so its callbacks cannot touch the view after the fragment
        // leaves the foreground.
        fetchDisposable?.dispose()
        pendingDisposable?.dispose()
        super.onPause()
        initialized = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registered here and unregistered in `onDestroyView`, so the receiver lives exactly as
        // long as the view.
        contractModuleReceiver = ContractModuleReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("action_contract_status")
        intentFilter.addAction("action_contract_status_off")
        LocalBroadcastManager.getInstance(activity!!)
            .registerReceiver(contractModuleReceiver, intentFilter)
        requireView().findViewById<FrameLayout>(R.id.frameLayout).visibility = View.GONE
        setupRefreshLayout()
        setupRecyclerView()
        // This must follow `setupRecyclerView`, because `setAssetsHidden` reads the lateinit
        // `headerView` and `adapter` that it creates.
        setAssetsHidden(WalletFragment.hideAsset())
    }

    private fun setupRefreshLayout() {
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.refreshLayout)
            .setHeaderView(LayoutInflater.from(activity).inflate(R.layout.view_swipe_refresh, null, false))
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.refreshLayout).setTargetScrollWithLayout(true)
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.refreshLayout).setOnPullRefreshListener(object :
            SuperSwipeRefreshLayout.OnPullRefreshListener {
            // A finished pull switches from the pull-tracking animation to the loading animation
            // and image, then reloads the data.
            override fun onRefresh() {
                requireView().findViewById<LottieAnimationView>(R.id.refreshAnimView).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.refreshImg).visibility = View.VISIBLE
                requireView().findViewById<LottieAnimationView>(R.id.refreshNormalAnimView).visibility = View.GONE
                fetchAccounts()
            }

            override fun onPullDistance(distance: Int) {
                // The animation frame is tied to the pull length: distance 100 gives frame 100 / 5
                // - 10 = 10, and distance 20 gives frame -6.
                if (distance < 0) return
                requireView().findViewById<LottieAnimationView>(R.id.refreshNormalAnimView)
                    .setFrame(distance / 5 - 10)
            }

            // Any change in pull state resets the views to the pull-tracking animation, undoing
            // what `onRefresh` showed.
            override fun onPullEnable(enable: Boolean) {
                requireView().findViewById<LottieAnimationView>(R.id.refreshAnimView).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.refreshImg).visibility = View.GONE
                requireView().findViewById<LottieAnimationView>(R.id.refreshNormalAnimView).visibility = View.VISIBLE
            }
        })
    }

    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // With no item animator, replacing the placeholder rows with real data happens without
        // item animations.
        recyclerView.itemAnimator = null
        adapter = ContractAccountAdapter()
        adapter.bindToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        // The header is adapter position 0, which is why `populateAccounts` offsets its change
        // notifications by one.
        headerView = layoutInflater.inflate(R.layout.view_wallet_asset_header, null, false)
        headerView.findViewById<TextView>(R.id.totalBTCTitle)
            .textResource = R.string.account_contract_total_btc
        headerView.findViewById<View>(R.id.toolsContainer).visibility = View.GONE
        headerView.findViewById<View>(R.id.contractDivider).visibility = View.VISIBLE
        headerView.findViewById<View>(R.id.dividerView).visibility = View.VISIBLE
        headerView.findViewById<View>(R.id.contractLayout).visibility = View.VISIBLE
        headerView.findViewById<TextView>(R.id.contractAvailableTitleTv).text =
            getString(R.string.contract_available_balance) + ""
        headerView.findViewById<TextView>(R.id.contractUnPNLTitleTv).text =
            getString(R.string.contract_unrealized_pnl) + ""
        WalletFragment.bindHideAssetToggle(
            headerView.findViewById<View>(R.id.hideLayout),
            headerView.findViewById<CheckBox>(R.id.hideCb)
        )
        // A transparent 10dp-wide divider shown only between children acts as spacing between the
        // trade and transfer buttons.
        val buttonsLayout = headerView.findViewById<LinearLayout>(R.id.buttonsLayout)
        buttonsLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val shapeDrawable = ShapeDrawable(RectShape())
        shapeDrawable.paint.color = Color.TRANSPARENT
        shapeDrawable.intrinsicWidth = dpToPx(10)
        shapeDrawable.intrinsicHeight = dpToPx(1)
        buttonsLayout.dividerDrawable = shapeDrawable
        val tradeView = buttonsLayout.findViewById<View>(R.id.tradeView)
        tradeView.visibility = View.VISIBLE
        tradeView.setOnClickListener() {
            ActivityNavigator.openContractPage(activity, null, true)
        }
        val tradeTv = buttonsLayout.findViewById<TextView>(R.id.tradeTv)
        val tradeDrawable = AppUtils.tintDrawable(
            context,
            R.drawable.ic_asset_detail_trade,
            AppUtils.resolveThemeColor(context, R.attr.b1_blue),
            true
        )
        tradeTv.setCompoundDrawablesWithIntrinsicBounds(tradeDrawable, null, null, null)
        //划转合约账户
        val transferView = buttonsLayout.findViewById<View>(R.id.transferView)
        transferView.visibility = View.VISIBLE
        transferView.setOnClickListener() {
            TransferHelper.openTransfer(
                activity as AbsActivity,
                TransferType.CONTRACT,
                ""
            )
        }
        val transferTv = buttonsLayout.findViewById<TextView>(R.id.transferTv)
        val transferDrawable = AppUtils.tintDrawable(
            context,
            R.drawable.ic_asset_detail_transfer,
            AppUtils.resolveThemeColor(context, R.attr.b1_blue),
            true
        )
        transferTv.setCompoundDrawablesWithIntrinsicBounds(transferDrawable, null, null, null)
        adapter.addHeaderView(headerView)
        // Child clicks on a row open a tip dialog showing the bonus balance, formatted to the
        // asset's scale. This only happens for accounts whose asset symbol matches the compared
        // value.
        adapter.setOnItemChildClickListener { _, _, position ->
            val account = adapter.getItem(position)
            if (account != null && account.asset.symbol == "") {
                DialogUtils.showTipsDialog(
                    activity,
                    getString(
                        R.string.contract_bonus_tip_title,
                        account.bonusBalance.formatTruncated(account.asset.scale),
                        account.asset.symbol
                    ),
                    getString(R.string.contract_bonus_tip_message), null
                )
            }
        }
        // Tapping a row opens the detail page for that account. A null item is ignored.
        adapter.setOnItemClickListener { _, _, position ->
            val account = adapter.getItem(position)
            if (account != null) {
                ActivityNavigator.openContractAssetDetail(activity as AbsActivity, account)
            }
        }
        // Placeholder rows shown until the first load completes
        val items: ArrayList<AccountBalance> = ArrayList(10)
        for (i in 0..9) {
            items.add(AccountBalance())
        }
        adapter.setNewData(items)
    }

    /**
     * EventBus delivery of the hide toggle from elsewhere, routed through the same visibility swap
     * used at setup.
     */
    @Subscribe
    fun onAssetHideEvent(event: AssetHideEvent) {
        setAssetsHidden(event.enabled)
    }

    private fun setAssetsHidden(hidden: Boolean) {
        // Returns early when the fragment is detached, so an event that arrives then changes
        // nothing.
        if (activity == null) return
        // Each header amount has a masked twin view; `hidden` shows the twin and hides the real
        // value, and `false` reverses it.
        WalletFragment.updateEyeIcon(headerView.findViewById<CheckBox>(R.id.hideCb), hidden)
        headerView.findViewById<View>(R.id.totalBTCTv).visibility = if (hidden) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalBTCHideTv).visibility = if (hidden) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.totalFiatTv).visibility = if (hidden) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalFiatHideTv).visibility = if (hidden) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.contractAvailableTv).visibility = if (hidden) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.contractAvailableHideTv).visibility =
            if (hidden) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.contractAvailableFiatTv).visibility =
            if (hidden) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.contractAvailableFiatHideTv).visibility =
            if (hidden) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.contractPositionValueTv).visibility =
            if (hidden) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.contractPositionValueHideTv).visibility =
            if (hidden) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.contractPositionValueFiatTv).visibility =
            if (hidden) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.contractPositionValueFiatHideTv).visibility =
            if (hidden) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.contractUnPNLTv).visibility = if (hidden) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.contractUnPNLHideTv).visibility =
            if (hidden) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.contractUnPNLFiatTv).visibility =
            if (hidden) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.contractUnPNLFiatHideTv).visibility =
            if (hidden) View.VISIBLE else View.GONE
        // Rows follow the same flag, so list values and header values stay masked together.
        adapter.setHideValues(hidden)
    }

    override fun refresh() {
        // Under maintenance this behaves like the initial resume and shows the upgrade panel
        // without fetching.
        if (ModuleStatusMonitor.instance.isUnderMaintenance("contract")) {
            showContractSection()
        } else {
            // Before the first resume, or once detached, nothing happens. `hideContractSection`
            // also posts a fetch, but the in-flight guard in `fetchAccounts` drops the duplicate
            // while the first is running.
            if (initialized && activity != null) {
                hideContractSection()
                fetchAccounts()
            }
        }
    }

    private fun populateAccounts() {
        val accountBalances = accountList ?: return
        // Sorted by estimated BTC, largest first; accounts with no estimate go last.
        val list = accountBalances.sortedWith(BalanceComparator())
        val currentSize = adapter.data.size
        // Removed and inserted ranges start at 1 because position 0 is the header. On the first
        // load, `currentSize` counts the ten placeholders.
        if (currentSize > 0) {
            adapter.data.clear()
            adapter.notifyItemRangeRemoved(1, currentSize)
        }
        adapter.setShowPlaceholder(false)
        adapter.data.addAll(list)
        adapter.notifyItemRangeInserted(1, list.size)
    }

    private fun fetchAccounts() {
        // Ignores the call while an earlier request is still running, so pull-to-refresh, resume
        // and broadcasts cannot stack requests.
        if (fetchDisposable != null && !fetchDisposable!!.isDisposed) return
        // The API call blocks, so it runs on the IO scheduler. The result is emitted only if the
        // subscriber is still attached, and `firstElement` ends the stream after that single
        // value.
        fetchDisposable = Observable.create(ObservableOnSubscribe<AccountsOverview> {
            val resp = JaltanoApi.getInstance().contractSummaryAccounts
            if (!it.isDisposed) it.onNext(resp)
        })
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action {
                // The refresh spinner stops on success, on error and on disposal.
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.refreshLayout).setRefreshing(false)
            })
            .subscribe({
                accountList = it.accounts
                populateAccounts()
                // All BTC figures are truncated to 8 decimals, and the truncated text is also what
                // gets converted to fiat.
                val totalBTC = it.summary.totalBalance.formatTruncated(8)
                headerView.findViewById<TextView>(R.id.totalBTCTv).text = totalBTC
                setAmountText(headerView.findViewById<TextView>(R.id.totalFiatTv), totalBTC)
                // Available is total minus locked, for example 1.5 - 0.2 = 1.3 BTC.
                val availableAmount = BigDecimal(it.summary.totalBalance)
                    .subtract(BigDecimal(it.summary.totalLockedBalance))
                val availableBTC = availableAmount.formatTruncatedDecimal(8)
                headerView.findViewById<TextView>(R.id.contractAvailableTv).text = availableBTC
                setAmountText(headerView.findViewById<TextView>(R.id.contractAvailableFiatTv), availableBTC)
                val positionValue = it.summary.totalPositionValue.formatTruncated(8)
                headerView.findViewById<TextView>(R.id.contractPositionValueTv).text = positionValue
                setAmountText(headerView.findViewById<TextView>(R.id.contractPositionValueFiatTv), positionValue)
                val profit = it.summary.totalUnrealizedPnl.formatTruncated(8)
                headerView.findViewById<TextView>(R.id.contractUnPNLTv).text = profit
                // Fiat for the PnL uses the absolute value, so a PnL of -0.25 converts 0.25. The
                // sign appears only in the BTC text.
                setAmountText(
                    headerView.findViewById<TextView>(R.id.contractUnPNLFiatTv),
                    BigDecimal(profit).abs().toPlainString()
                )
            }, {
                // An expired-token error is left to `TokenExpiryHandler`; any other error is shown
                // as a toast.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, activity, "")
            })
    }

    private fun setAmountText(view: TextView, amountStr: String) {
        // Conversion uses the current cached price and does not request a price refresh. A null
        // result shows the default placeholder text instead of an amount.
        val value = FiatPriceManager.convertAmount("", amountStr, reserveZero = false, refreshPrice = false)
        if (value != null) {
            setPriceText(view, value)
        } else {
            view.textResource = R.string.str_default_text
        }
    }

    /**
     * Arguments are swapped (o2 before o1) to sort in descending order. For o1 = 0.5 and o2 = 2,
     * `compare` gives 2 compared with 0.5, which is positive, so 2 comes first. A null estimate
     * counts as -1, placing it below any estimate of zero or more.
     */
    class BalanceComparator : Comparator<AccountBalance> {
        override fun compare(o1: AccountBalance, o2: AccountBalance): Int {
            val a = o2.estimatedBtc?.let { BigDecimal(it) } ?: BigDecimal("-1")
            val b = o1.estimatedBtc?.let { BigDecimal(it) } ?: BigDecimal("-1")
            return a.compareTo(b)
        }
    }

    private lateinit var contractModuleReceiver: ContractModuleReceiver

    inner class ContractModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without an action are ignored. The status action shows the upgrade panel,
            // and the off action hides it and reloads.
            val action = intent?.action ?: return
            when (action) {
                "action_contract_status" -> showContractSection()
                "action_contract_status_off" -> hideContractSection()
            }
        }
    }

    override fun onDestroyView() {
        // Pairs with the registration in `onActivityCreated`. It uses `activity!!`, so it assumes
        // the fragment is still attached here.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(contractModuleReceiver)
        super.onDestroyView()
    }

    /**
     * Shows the upgrade panel over the list; its button opens the upgrade page, localized to the
     * app language.
     */
    fun showContractSection() {
        if (!initialized) return
        requireView().findViewById<View>(R.id.contractUpgradeLayout).visibility = View.VISIBLE
        requireView().findViewById<DittoTextView>(R.id.tvUpdate).setOnClickListener {
            ActivityNavigator.openWebUrl(
                activity,
                AppSettingsCache.instance.upgradePath.localizeLanguage()
            )
        }
    }

    fun hideContractSection() {
        if (!initialized) return
        requireView().findViewById<View>(R.id.contractUpgradeLayout).visibility = View.GONE
        // Hiding the panel also schedules a reload, so the list refreshes once the module is
        // available again.
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.refreshLayout).post {
            fetchAccounts()
        }
    }
}
