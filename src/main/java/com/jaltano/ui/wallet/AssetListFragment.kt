/*
 * Shows one wallet account type (spot, OTC, coffer or fund) as a list of per-asset balances under
 * a header with totals, action buttons, a search box and a hide-small-balances check box. The type
 * comes in through the fragment arguments and picks which valuation request runs, which header
 * texts and buttons appear and which module-status broadcasts are handled. Account data flows from
 * loadAccountSummary into listData, and filterAdapterData then sorts and filters it into the
 * adapter. The header and a floating copy of its tools row stay in step: clicks toggle both check
 * boxes, and the search text and check state are kept in Hawk for onResume to restore. Loading
 * waits for the first onResume, and status broadcasts and refresh() switch between a maintenance
 * banner and a fresh load.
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
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.account.event.AssetHideEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.AbsActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.DomainHolder
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.app.setPriceText
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.ValuatedAccount
import com.jaltano.model.AccountsResponse
import com.jaltano.model.Asset
import com.jaltano.model.OTCMarkets
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.ui.flutter.JaltanoFlutterActivity
import com.jaltano.ui.index.LiquidityRecordActivity
import com.jaltano.ui.trade.OTCActivity
import com.jaltano.ui.trade.OTCOrdersActivity
import com.jaltano.ui.trade.OTCTradeFragment
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.color
import com.jaltano.util.dpToPx
import com.jaltano.util.formatTruncated
import com.jaltano.util.hide
import com.jaltano.util.inflateFromView
import com.jaltano.util.ioToMain
import com.jaltano.util.ioToMainSingle
import com.jaltano.util.isCustomerWithdrawOnly
import com.jaltano.util.show
import com.jaltano.util.toWebUrl
import com.jaltano.view.EditTextPlushView
import com.jaltano.view.bubble.BubbleBuilder
import com.jaltano.view.bubble.BubbleLayout
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import one.big.R
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.support.v4.startActivity
import java.io.Serializable
import java.math.BigDecimal

/**
 * Implements Refreshable, so refresh() can be called from outside as well as from the first
 * onResume; it does nothing until that first resume has set initialized.
 */
class AssetListFragment : AbsFragment(), Refreshable {

    /**
     * Set in onViewCreated from the "type" argument, which newInstance always puts in; it is read
     * by almost every method, so it must be set before initListeners runs.
     */
    lateinit var type: Asset.Type

    private lateinit var adapter: AssetBalanceAdapter

    /**
     * Handle of the running valuation request; loadAccountSummary uses it to tell whether a
     * request is still in flight and skips a new one if so.
     */
    private var valuationDisposable: Disposable? = null

    private var accountsDisposable: Disposable? = null

    private var summaryDisposable: Disposable? = null

    /**
     * The inflated list header, assigned inside setupRecyclerView; any use before that call throws
     * because the property is lateinit.
     */
    private lateinit var headerView: View

    /**
     * Latest unfiltered accounts from the server; it stays uninitialized until the first
     * successful response, which filterAdapterData checks for.
     */
    private lateinit var listData: List<ValuatedAccount>

    private var hideZero: Boolean = false

    /**
     * Becomes true on the first onResume and false again in onDestroyView, so each new view
     * triggers exactly one automatic load; showStatusBanner and hideStatusBanner also do nothing
     * while it is false.
     */
    private var initialized = false

    /**
     * Holds asset uuids from debitAssets, not symbols; it is filled only for the COFFER type and
     * is read when an item is clicked.
     */
    private var cofferSymbols: List<String>? = null
    private var searchKey: String = ""
    /**
     * Recorded when a list item is clicked.
     */
    private var selectedSymbol: String = ""

    /**
     * One receiver per module type; only the one matching type is registered, in onViewCreated,
     * and unregistered again in onDestroyView.
     */
    private val spotReceiver: SpotModuleReceiver = SpotModuleReceiver()
    private val otcReceiver: OTCModuleReceiver = OTCModuleReceiver()
    private val cofferReceiver: CofferModuleReceiver = CofferModuleReceiver()



    override fun getLayoutId(): Int {
        return R.layout.fragment_wallet_asset_list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! means the fragment must be created with arguments holding a "type" value, as
        // newInstance does.
        val assetType = arguments!!.getSerializable("type") as Asset.Type
        type = assetType

        // initListeners builds the list and header, so it has to run before anything that touches
        // headerView or the adapter.
        initListeners()

        // The controller is built only for FUND and COFFER, and the fragment keeps no reference to
        // it.
        if (type == Asset.Type.FUND || type == Asset.Type.COFFER) {
            WalletAccountTipController(this)
        }

        // Each type listens for its own pair of local broadcasts: the first action of a pair shows
        // the maintenance banner and the "_off" action hides it and reloads. FUND registers
        // nothing.
        when (type) {
            Asset.Type.SPOT -> {
                val spotIntentFilter = IntentFilter()
                spotIntentFilter.addAction("action_xn_status")
                spotIntentFilter.addAction("action_xn_status_off")
                LocalBroadcastManager.getInstance(activity!!).registerReceiver(spotReceiver, spotIntentFilter)
            }
            Asset.Type.OTC -> {
                val otcIntentFilter = IntentFilter()
                otcIntentFilter.addAction("action_otc_status")
                otcIntentFilter.addAction("action_otc_status_off")
                LocalBroadcastManager.getInstance(activity!!).registerReceiver(otcReceiver, otcIntentFilter)
            }
            Asset.Type.COFFER -> {
                val cfIntentFilter = IntentFilter()
                cfIntentFilter.addAction("action_cf_status")
                cfIntentFilter.addAction("action_cf_status_off")
                LocalBroadcastManager.getInstance(activity!!).registerReceiver(cofferReceiver, cfIntentFilter)
            }
            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()

        // The first load is deferred to the first resume rather than done in onViewCreated; later
        // resumes only restore the search and check-box state.
        if (!initialized) {
            initialized = true
            refresh()
        }

        // Setting the text and check state fires the listeners from initListeners, which re-filter
        // the list and write the same values back to Hawk. initListeners resets both keys when the
        // view is created, so only values from the same view's lifetime are restored, for example
        // after coming back from a detail screen.
        headerView.findViewById<EditTextPlushView>(R.id.search_text).setText(Hawk.get("walletSearchKey", "") as String?)
        headerView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box).isChecked =
            Hawk.get("hideZeroCheck", false) as Boolean
    }

    override fun onDestroyView() {
        // Disposing the request first keeps its doFinally and success handlers, which use view!!
        // and headerView, from running against a destroyed view.
        valuationDisposable?.dispose()
        accountsDisposable?.dispose()
        summaryDisposable?.dispose()
        // Mirrors the registration in onViewCreated, so each type removes only the receiver it
        // added.
        when (type) {
            Asset.Type.SPOT -> LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(spotReceiver)
            Asset.Type.OTC -> LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(otcReceiver)
            Asset.Type.COFFER -> LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(cofferReceiver)
            Asset.Type.FUND -> {}
        }

        super.onDestroyView()

        // Reset after the view is gone, so the next view created for this fragment loads again on
        // its first resume.
        initialized = false
    }

    private fun initListeners() {
        // Pull-to-refresh goes straight to loadAccountSummary, so unlike refresh() it does not
        // check for maintenance first.
        view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.refreshLayout)
            .setOnRefreshListener {
                loadAccountSummary()
            }

        // Must come before the headerView lookups below, because setupRecyclerView is what
        // inflates and assigns headerView.
        setupRecyclerView()

        // Resets the stored search and check state for the new view before any text or check
        // listener is attached, so these writes trigger no filtering.
        Hawk.put("walletSearchKey", "")
        Hawk.put("hideZeroCheck", false)

        headerView.findViewById<EditTextPlushView>(R.id.search_text).setShowClearIcon(true)
        // Only the header search box has a text listener. Each edit copies the text into the
        // floating search box, re-filters the list and stores the key, so typing in either box
        // ends up here.
        headerView.findViewById<EditTextPlushView>(R.id.search_text).setTextChangeListener(object : EditTextPlushView.TextChangeListener() {
            override fun onAfterTextChanged(editable: Editable) {
                searchKey = editable.toString()
                view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<EditTextPlushView>(R.id.search_text).setText(searchKey)
                filterAdapterData()
                Hawk.put("walletSearchKey", searchKey)
            }
        })

        // The floating search area does not take input itself: a tap scrolls back to the top so
        // the header is visible, focuses the header search box and opens the keyboard.
        view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<View>(R.id.floatEditClickView).setOnClickListener {
            view!!.findViewById<RecyclerView>(ViewIds.recyclerView).scrollToPosition(0)
            headerView.findViewById<EditTextPlushView>(R.id.search_text).requestFocus()
            AppUtils.showActivityKeyboard(activity)
        }

        // Tapping either hide-zero container toggles both check boxes, which keeps the header and
        // floating copies showing the same state.
        headerView.findViewById<View>(R.id.hide_zero_container).setOnClickListener {
            headerView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
            view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
        }

        view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<View>(R.id.hide_zero_container).setOnClickListener {
            headerView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
            view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<CheckBox>(R.id.iv_hide_zero_check_box).toggle()
        }

        // Both check boxes are toggled together; only the visible one refreshes the list
        headerView.findViewById<CheckBox>(R.id.iv_hide_zero_check_box).setOnCheckedChangeListener { _, isChecked ->
            hideZero = isChecked
            // Both listeners fire on every toggle, so this visibility check makes sure the list is
            // filtered only once per click.
            if (headerView.visibility == View.VISIBLE) {
                filterAdapterData()
            }
            Hawk.put("hideZeroCheck", hideZero)
        }

        // Same logic for the floating copy, which only filters while the floating tools are on
        // screen.
        view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<CheckBox>(R.id.iv_hide_zero_check_box).setOnCheckedChangeListener { _, isChecked ->
            hideZero = isChecked
            if (view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).visibility == View.VISIBLE) {
                filterAdapterData()
            }
            Hawk.put("hideZeroCheck", hideZero)
        }

        // Both info icons open the same bubble about the minimum balance and get the same themed
        // drawable: one colour in the light theme, one in the dark.
        headerView.findViewById<ImageView>(R.id.iv_assets_tips).apply {
            setOnClickListener { showMinAssetsTip(it) }
            setImageDrawable(
                AppUtils.themedDrawable(
                    activity,
                    R.drawable.ic_wallet_tips,
                    color(R.color.gray_C7D2DC_light),
                    color(R.color.gray_41515F_dark)
                )
            )
        }

        view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).findViewById<ImageView>(R.id.iv_assets_tips).apply {
            setOnClickListener { showMinAssetsTip(it) }
            setImageDrawable(
                AppUtils.themedDrawable(
                    activity,
                    R.drawable.ic_wallet_tips,
                    color(R.color.gray_C7D2DC_light),
                    color(R.color.gray_41515F_dark)
                )
            )
        }

        // Applies the current hide-amounts setting once at creation; later changes arrive through
        // onAssetHideEvent.
        applyHideState(WalletFragment.hideAsset())
    }

    private fun setupRecyclerView() {
        val rv = view!!.findViewById<RecyclerView>(ViewIds.recyclerView)
        rv.layoutManager = LinearLayoutManager(rv.context)
        // With no item animator, the removal and insertion that filterAdapterData reports to the
        // adapter show up at once, without animation.
        rv.itemAnimator = null
        // Decides whether the floating copy of the tools row is shown. It appears once the header
        // has scrolled away completely, or once the header's visible part starts below the point
        // where its tools row begins, and it hides again when the header's tools row is fully in
        // view.
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private val b: Rect = Rect()

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fills b with the part of the header still visible in its own coordinates, so
                // b.top grows as the header scrolls off the top.
                headerView.getLocalVisibleRect(b)
                if ((recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0) {
                    view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).visibility =
                        View.VISIBLE
                    AppUtils.hideKeyboard(activity)
                } else if (b.top > headerView.height - headerView.findViewById<View>(R.id.toolsContainer).height) {
                    view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).visibility =
                        View.VISIBLE
                    AppUtils.hideKeyboard(activity)
                } else {
                    view!!.findViewById<FrameLayout>(ViewIds.floatToolsLayout).visibility =
                        View.GONE
                }
            }
        })

        // Builds the adapter, inflates the header for the current type, wires header and item
        // clicks and fills the list with placeholders until real data arrives.
        adapter = AssetBalanceAdapter().apply {
            bindToRecyclerView(view!!.findViewById<RecyclerView>(ViewIds.recyclerView))

            // This local headerView shadows the property until it is assigned to it below. The
            // type switch decides the title string and which optional header sections are shown.
            val headerView = view!!.findViewById<View>(ViewIds.recyclerView)
                .inflateFromView(R.layout.view_wallet_asset_header)

            when (type) {
                Asset.Type.SPOT -> {
                    headerView.findViewById<TextView>(R.id.totalBTCTitle).setText(R.string.account_spot_total_btc)
                    headerView.findViewById<View>(R.id.oneChangeTv).show()
                    headerView.findViewById<View>(R.id.liquidity_layout).show()
                    headerView.findViewById<View>(R.id.liq_detail).setOnClickListener {
                        startActivity<LiquidityRecordActivity>()
                    }
                }
                Asset.Type.OTC -> {
                    headerView.findViewById<TextView>(R.id.totalBTCTitle).setText(R.string.account_otc_total_btc)
                    headerView.findViewById<View>(R.id.oneChangeTv).hide()
                }
                Asset.Type.COFFER -> {
                    headerView.findViewById<TextView>(R.id.totalBTCTitle).setText(R.string.account_coffer_total_btc)
                    headerView.findViewById<View>(R.id.dividerView).show()
                    headerView.findViewById<View>(R.id.cofferProfitLayout).show()
                    headerView.findViewById<View>(R.id.oneChangeTv).hide()
                }
                Asset.Type.FUND -> {
                    headerView.findViewById<TextView>(R.id.totalBTCTitle).setText(R.string.total_asset_in_btc)
                    headerView.findViewById<View>(R.id.oneChangeTv).show()
                }
            }

            WalletFragment.bindHideAssetToggle(
                    headerView.findViewById(R.id.hideLayout),
                    headerView.findViewById<CheckBox>(R.id.hideCb)
                )
            setupHeaderButtons(headerView)
            // Assigned before addHeaderView and before the later code in initListeners and
            // applyHideState, all of which read the property.
            this@AssetListFragment.headerView = headerView
            addHeaderView(headerView)

            // The exchange-asset link from oneChangeTv opens the exchange asset screen through
            // JaltanoFlutterActivity with this value.
            var oneExchangeAccountValue = ""
            headerView.findViewById<View>(R.id.oneChangeTv).setOnClickListener {
                if (type == Asset.Type.FUND) {
                    oneExchangeAccountValue = ""
                } else if (type == Asset.Type.SPOT) {
                    oneExchangeAccountValue = ""
                }
                JaltanoFlutterActivity.openExchangeAsset(
                    activity as AbsActivity,
                    oneExchangeAccountValue
                )
            }

            // Clicks on placeholder rows are ignored; otherwise the clicked account opens the
            // detail screen for the current type.
            setOnItemClickListener { _, _, position ->
                if (isPlaceholder())
                    return@setOnItemClickListener

                val asset = data[position] as ValuatedAccount
                this@AssetListFragment.selectedSymbol = asset.asset.symbol

                when (type) {
                    Asset.Type.SPOT -> {
                        ActivityNavigator.openSpotAssetDetail(activity, asset)
                    }
                    Asset.Type.OTC -> {
                        ActivityNavigator.openOtcAssetDetail(activity, asset)
                    }
                    // For coffer assets, the detail screen is also told whether the asset's uuid
                    // appears in cofferSymbols; if that list has not loaded yet, false is passed.
                    Asset.Type.COFFER -> {
                        ActivityNavigator.openCofferAssetDetail(
                            activity, asset,
                            cofferSymbols?.contains(asset.asset.uuid) ?: false
                        )
                    }
                    Asset.Type.FUND -> {
                        ActivityNavigator.openFundAssetDetail(activity, asset)
                    }
                }
            }

            // Ten empty ValuatedAccount rows act as placeholders until the first response.
            // isPlaceholder() blocks clicks on them, and filterAdapterData turns placeholder mode
            // off when it replaces them.
            setNewData(ArrayList<Any?>(10).apply {
                for (i in 0 until 10) {
                    add(ValuatedAccount())
                }
            })
        }
    }

    /**
     * Shows and wires the action buttons in the header for the current type. Each shown button
     * gets a click action and a tinted icon on its label; buttons not named for a type keep the
     * visibility set in the layout.
     */
    private fun setupHeaderButtons(headerView: View) {
        val buttonsLayout = headerView.findViewById<LinearLayout>(R.id.buttonsLayout)
        // A transparent 10dp by 1dp divider drawn only between children works as fixed horizontal
        // spacing between the buttons.
        buttonsLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val dividerDrawable = ShapeDrawable(RectShape())
        dividerDrawable.paint.color = Color.TRANSPARENT
        dividerDrawable.intrinsicWidth = 10.dpToPx()
        dividerDrawable.intrinsicHeight = 1.dpToPx()
        buttonsLayout.dividerDrawable = dividerDrawable

        // FUND shows deposit, withdraw and transfer; SPOT shows trade and transfer; OTC shows
        // orders, trade and transfer; COFFER shows the investment record, profit record and
        // transfer.
        when (type) {
            Asset.Type.FUND -> {
                buttonsLayout.findViewById<View>(R.id.depositView).let { button ->
                    button.visibility =
                        if (AccountSessionManager.getInstance().hasCustomerFlag()) View.GONE else View.VISIBLE
                    // Deposit and withdraw are hidden for accounts with the customer flag; deposit
                    // is also disabled, but still shown, for withdraw-only customers.
                    button.isEnabled = !isCustomerWithdrawOnly()
                    button.setOnClickListener {
                        // Opens the account list with operationType 1 to begin a deposit.
                        startActivity<AccountListActivity>("operationType" to 1)
                    }

                    buttonsLayout.findViewById<TextView>(R.id.depositTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_asset_detail_depsoit,
                                Color.WHITE,
                                true
                            ), null, null, null
                        )
                }
                buttonsLayout.findViewById<View>(R.id.withdrawView).let { button ->
                    button.visibility =
                        if (AccountSessionManager.getInstance().hasCustomerFlag()) View.GONE else View.VISIBLE
                    button.setOnClickListener {
                        // Withdrawal goes through WalletFragment.checkAssetPin instead of opening
                        // a screen directly.
                        WalletFragment.checkAssetPin(activity as AbsActivity)
                    }
                    buttonsLayout.findViewById<TextView>(R.id.withdrawTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_asset_detail_withdraw,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )
                }
                buttonsLayout.findViewById<View>(R.id.transferView).let { button ->
                    button.visibility = View.VISIBLE
                    button.setOnClickListener {
                        TransferHelper.openTransfer(
                            activity as AbsActivity,
                            TransferType.XN,
                            ""
                        )
                    }

                    buttonsLayout.findViewById<TextView>(R.id.transferTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_asset_detail_transfer,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )
                }
            }
            Asset.Type.SPOT -> {
                buttonsLayout.findViewById<View>(R.id.tradeView).let { button ->
                    button.visibility = View.VISIBLE
                    button.setOnClickListener {
                        ActivityNavigator.openMainTradePage(
                            activity,
                            null,
                            true
                        )
                    }

                    buttonsLayout.findViewById<TextView>(R.id.tradeTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_asset_detail_trade,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )
                }
                buttonsLayout.findViewById<View>(R.id.transferView).let { button ->
                    button.visibility = View.VISIBLE
                    button.setOnClickListener {
                        TransferHelper.openTransfer(
                            activity as AbsActivity,
                            TransferType.XN,
                            ""
                        )
                    }

                    buttonsLayout.findViewById<TextView>(R.id.transferTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_asset_detail_transfer,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )
                }
            }
            Asset.Type.OTC -> {
                buttonsLayout.findViewById<View>(R.id.orderView).let { button ->
                    button.visibility = View.VISIBLE
                    button.setOnClickListener {
                        // The orders screen opens only through requireOtcLogin; its returned
                        // disposable is added so the fragment can clean it up.
                        OTCTradeFragment.requireOtcLogin(activity as AbsActivity) {
                            startActivity<OTCOrdersActivity>()
                        }.also {
                            addDisposable(it)
                        }
                    }

                    buttonsLayout.findViewById<TextView>(R.id.orderTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_menu_blue,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )
                }
                // Withdraw-only customers do not get the OTC trade button; for everyone else it
                // fetches the market list before opening the OTC screen.
                buttonsLayout.findViewById<View>(R.id.tradeView).let { button ->
                    button.visibility = if (!isCustomerWithdrawOnly()) View.VISIBLE else View.GONE
                    button.setOnClickListener { loadOtcMarkets() }

                    buttonsLayout.findViewById<TextView>(R.id.tradeTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_asset_detail_trade,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )
                }
                buttonsLayout.findViewById<View>(R.id.transferView).let { button ->
                    button.visibility = View.VISIBLE
                    button.setOnClickListener {
                        TransferHelper.openTransfer(
                            activity as AbsActivity,
                            TransferType.OTC,
                            ""
                        )
                    }

                    buttonsLayout.findViewById<TextView>(R.id.transferTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_asset_detail_transfer,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )
                }
            }
            // Both coffer record buttons open web pages built from the current host in
            // DomainHolder, so they follow any change of host.
            Asset.Type.COFFER -> {
                buttonsLayout.findViewById<View>(R.id.investmentRecordView).let { button ->
                    button.visibility = View.VISIBLE
                    button.setOnClickListener {
                        ActivityNavigator.openWebUrl(
                            activity, "https://${DomainHolder.currentHost}/coffer/" +
                                    "investments?type=pos"
                        )
                    }

                    buttonsLayout.findViewById<TextView>(R.id.investmentRecordTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_deposit_history,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )
                }
                buttonsLayout.findViewById<View>(R.id.profitRecordView).let { button ->
                    button.visibility = View.VISIBLE
                    button.setOnClickListener {
                        ActivityNavigator.openWebUrl(
                            activity, "https://${DomainHolder.currentHost}/coffer/profits"
                        )
                    }

                    buttonsLayout.findViewById<TextView>(R.id.profitRecordTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_circle_arrow_blue,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )

                }
                buttonsLayout.findViewById<View>(R.id.transferView).let { button ->
                    button.visibility = View.VISIBLE
                    button.setOnClickListener {
                        TransferHelper.openTransfer(
                            activity as AbsActivity,
                            TransferType.COFFER,
                            ""
                        )
                    }

                    buttonsLayout.findViewById<TextView>(R.id.transferTv)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.tintDrawable(
                                context,
                                R.drawable.ic_asset_detail_transfer,
                                AppUtils.resolveThemeColor(context, R.attr.b1_blue),
                                true
                            ), null, null, null
                        )
                }
            }
        }
    }

    /**
     * Fetches the OTC market list with a modal loading dialog and opens OTCActivity with the list
     * as an extra. A token-expiry error goes to TokenExpiryHandler first, and any other error is
     * shown as a toast.
     */
    private fun loadOtcMarkets() {
        // Touches outside the dialog do not cancel it, so the only way to cancel is the back key,
        // handled through the cancel listener below.
        val loading = LoadingDialog(activity).apply {
            setCanceledOnTouchOutside(false)
        }
        addDisposable(Single.create<List<OTCMarkets>> { emitter ->
            val result = JaltanoApi.getInstance().getOtcMarketList(true)
            // If the user cancelled while the blocking call ran, the result is dropped instead of
            // being emitted.
            if (!emitter.isDisposed) {
                emitter.onSuccess(result)
            }
        }.ioToMainSingle()
            .doOnSubscribe { d ->
                loading.show()
                // Cancelling the dialog disposes the subscription, so no screen is opened and no
                // error is shown for a load the user gave up on.
                loading.setOnCancelListener {
                    if (!d.isDisposed) {
                        d.dispose()
                    }
                }
            }
            .doFinally {
                // Runs after success, error or disposal, so the dialog never stays on screen.
                loading.dismiss()
            }
            .subscribe({ data ->
                startActivity(Intent(activity, OTCActivity::class.java).putExtra("otcMarkets", data as Serializable))
            }, { e ->
                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    // Errors that TokenExpiryHandler reports as handled are not toasted a second
                    // time.
                    ErrorToaster.showError(e, activity, null)
                }
            }))
    }

    /**
     * Called through EventBus when the hide-amounts setting changes elsewhere in the wallet.
     */
    @Subscribe
    fun onAssetHideEvent(event: AssetHideEvent) {
        applyHideState(event.enabled)
    }

    /**
     * z true masks all header totals by swapping each value view for its hidden twin, and tells
     * the adapter to mask the rows too.
     */
    private fun applyHideState(z: Boolean) {
        // Returns without changes once the fragment is detached, since an event can arrive after
        // that.
        if (activity == null) {
            return
        }
        // Each total has a value view and a hidden twin, and exactly one of each pair is visible.
        WalletFragment.updateEyeIcon(headerView.findViewById(R.id.hideCb), z)
        headerView.findViewById<View>(R.id.totalBTCTv).visibility = if (z) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalBTCHideTv).visibility = if (z) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.totalFiatTv).visibility = if (z) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalFiatHideTv).visibility = if (z) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.totalProfitBTCTv).visibility = if (z) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalProfitBTCHideTv).visibility = if (z) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.totalProfitFiatTv).visibility = if (z) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalProfitFiatHideTv).visibility = if (z) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.totalProfitBorrowingBTCTv).visibility = if (z) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalProfitBorrowingBTCHideTv).visibility = if (z) View.VISIBLE else View.GONE
        headerView.findViewById<View>(R.id.totalProfitBorrowingFiatTv).visibility = if (z) View.GONE else View.VISIBLE
        headerView.findViewById<View>(R.id.totalProfitBorrowingFiatHideTv).visibility = if (z) View.VISIBLE else View.GONE
        adapter.setHidden(z)
    }

    /**
     * Does nothing before the first onResume or once detached. SPOT, OTC and COFFER first check
     * for maintenance and show the banner instead of loading; FUND always loads.
     */
    override fun refresh() {
        if (initialized && activity != null) {
            when (type) {
                Asset.Type.SPOT,
                Asset.Type.OTC,
                Asset.Type.COFFER -> {
                    // hideStatusBanner also posts a load, but the in-flight guard in
                    // loadAccountSummary makes that posted call return early if the direct call's
                    // request is still running.
                    if (ModuleStatusMonitor.isUnderMaintenance("")) {
                        showStatusBanner()
                    } else {
                        hideStatusBanner()
                        loadAccountSummary()
                    }
                }
                else -> {
                    loadAccountSummary()
                }
            }
        }
    }

    companion object {

        /**
         * The only way in this code that the "type" argument is supplied, which onViewCreated
         * relies on.
         */
        fun newInstance(type: Asset.Type) =
            AssetListFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("type", type)
                }
            }
    }

    private fun showMinAssetsTip(view: View) {
        val builder = BubbleBuilder(context)
        val tipView = view.inflateFromView(R.layout.view_wallet_tip).apply {
            // The amount in this tip text is the same 0.0001 threshold that filterAdapterData uses
            // to hide small balances.
            findViewById<TextView>(ViewIds.tipTv).text = getString(R.string.str_min_assets, "0.0001")
        }
        // The bubble is placed below the icon with its arrow at the bottom, 12dp away, kept on
        // screen, and not closed by touches that pass through.
        builder.setBubbleLayout(
            tipView as BubbleLayout
        ).setAdjustToScreen(true)
            .setTransparentBackground()
            .setTouchThrough(false, true)
            .setOffset(12.dpToPx())
            .setPosition(BubbleBuilder.ArrowPosition.BOTTOM)
            .setAnchorView(view)
            .show()
    }

    /**
     * Rebuilds the adapter's rows from listData with the current searchKey and hideZero, largest
     * BTC value first.
     */
    private fun filterAdapterData() {
        // Nothing to filter until the first account list has arrived
        if (!this::listData.isInitialized) {
            return
        }
        // A missing estimatedBtc is sorted as -1, so such assets go to the end and are always
        // hidden when hideZero is on. Example: A at 0.5, B at 0.00005 and C with none, with
        // hideZero on and an empty search, give just A; with hideZero off they give A, B, C. The
        // search is a case-insensitive substring match on the symbol.
        val filtered =
            listData.sortedByDescending { it.estimatedBtc?.toBigDecimal() ?: BigDecimal("-1") }
                .filter { s ->
                    (searchKey.isBlank() || s.asset.symbol.contains(searchKey, ignoreCase = true)) &&
                            !(hideZero && (s.estimatedBtc?.toBigDecimal() ?: BigDecimal("-1")) < "0.0001".toBigDecimal())
                }

        // The header sits at adapter position 1 less than the first data row, which is why the
        // removal and insertion ranges start at 1. Example: replacing the ten placeholders with
        // three rows removes positions 1 to 10 and inserts 1 to 3.
        val oldSize = adapter.getData().size
        if (oldSize > 0) {
            adapter.data.clear()
            adapter.notifyItemRangeRemoved(1, oldSize)
        }

        // Placeholder mode is turned off here, which lets item clicks through from now on.
        adapter.setPlaceholder(false)
        adapter.getData().addAll(filtered)
        adapter.notifyItemRangeInserted(1, filtered.size)
    }

    /**
     * Fetches the valuated accounts for the current type on an IO thread, then fills the list and
     * the header totals on the main thread. For COFFER it also refreshes cofferSymbols in the same
     * background step.
     */
    private fun loadAccountSummary() {
        // A request is still running while the handle is not disposed. Once the Single succeeds or
        // fails, RxJava marks its observer disposed, so the next call can start a new request.
        if (valuationDisposable?.isDisposed == false)
            return

        valuationDisposable =
            Single.create<AccountsResponse> { emitter ->
                val accountsResponse = when (type) {
                    Asset.Type.SPOT -> JaltanoApi.getInstance().getSpotValuatedAccounts()
                    Asset.Type.OTC -> JaltanoApi.getInstance().getOtcValuatedAccounts()
                    Asset.Type.COFFER -> JaltanoApi.getInstance().getCofferValuatedAccounts()
                    Asset.Type.FUND -> JaltanoApi.getInstance().getFundingValuatedAccounts()
                    else -> throw RuntimeException()
                }
                // Written on the background thread before the result is emitted, so cofferSymbols
                // is already set when the success handler runs.
                if (type == Asset.Type.COFFER) {
                    cofferSymbols = JaltanoApi.getInstance().debitAssets
                        .assets.map { it.asset.uuid }
                }
                // If the request was disposed, for example in onDestroyView, the result is
                // dropped.
                if (!emitter.isDisposed) {
                    emitter.onSuccess(accountsResponse)
                }
            }.ioToMainSingle()
                .doFinally {
                    // Stops the pull-to-refresh spinner whether the load succeeded or failed.
                    view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.refreshLayout).isRefreshing = false
                }
                .subscribe({ response ->
                    listData = response.accounts
                    // The list is refreshed before the totals; SPOT, OTC and FUND set only the
                    // total balance, while COFFER also sets total profit and total loan.
                    filterAdapterData()

                    when (type) {
                        Asset.Type.SPOT,
                        Asset.Type.OTC,
                        Asset.Type.FUND -> {
                            setBalanceText(
                                headerView.findViewById(R.id.totalBTCTv),
                                headerView.findViewById(R.id.totalFiatTv),
                                response.summary.totalBalance
                            )
                            // The liquidity row is filled only for SPOT, and only when the server
                            // sends a liquidity amount.
                            if (type == Asset.Type.SPOT && response.summary.totalLiquidityAmount != null) {
                                setBalanceText(
                                    headerView.findViewById(R.id.liq_balance),
                                    headerView.findViewById(R.id.liq_fiat),
                                    response.summary.totalLiquidityAmount
                                )
                            }
                        }
                        Asset.Type.COFFER -> {
                            setBalanceText(
                                headerView.findViewById(R.id.totalBTCTv),
                                headerView.findViewById(R.id.totalFiatTv),
                                response.summary.totalBalance
                            )
                            setBalanceText(
                                headerView.findViewById(R.id.totalProfitBTCTv),
                                headerView.findViewById(R.id.totalProfitFiatTv),
                                response.summary.totalProfit
                            )
                            setBalanceText(
                                headerView.findViewById(R.id.totalProfitBorrowingBTCTv),
                                headerView.findViewById(R.id.totalProfitBorrowingFiatTv),
                                response.summary.totalLoan
                            )
                        }
                    }

                }, { e ->
                    if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                        // As in loadOtcMarkets, a token expiry handled by TokenExpiryHandler gets
                        // no toast.
                        ErrorToaster.showError(e, activity, "")
                    }
                })
    }

    /**
     * Writes a BTC amount into btcTv and its fiat value into fiatTv; if FiatPriceManager returns
     * no conversion, fiatTv shows the default placeholder string.
     */
    private fun setBalanceText(btcTv: TextView, fiatTv: TextView, btcBalance: String) {
        // The 8 is the number of decimals passed to formatTruncated, and the fiat value is
        // computed from this formatted text, not from the raw string.
        val btcAmount = btcBalance.formatTruncated(8, false)
        btcTv.text = btcAmount
        // The fiat text is set only through setPriceText when a value comes back.
        FiatPriceManager.convertAmount("", btcAmount, reserveZero = false)?.let {
            setPriceText(fiatTv, it)
        } ?: fiatTv.setText(R.string.str_default_text)
    }

    /**
     * The receiver is removed here only while the module reports maintenance; otherwise it stays
     * registered until onDestroyView.
     */
    override fun onPause() {
        when (type) {
            Asset.Type.SPOT -> if (ModuleStatusMonitor.isUnderMaintenance("")) LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(spotReceiver)
            Asset.Type.OTC -> if (ModuleStatusMonitor.isUnderMaintenance("")) LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(otcReceiver)
            Asset.Type.COFFER -> if (ModuleStatusMonitor.isUnderMaintenance("")) LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(cofferReceiver)
            Asset.Type.FUND -> {}
        }
        super.onPause()
    }

    /**
     * Shows the maintenance banner and makes its text open the status notice page; it does nothing
     * before the first onResume.
     */
    fun showStatusBanner() {
        if (initialized) {
            view!!.findViewById<View>(ViewIds.moduleStatusLayout).visibility = View.VISIBLE
            // The listener is set again each time the banner is shown, and only the last one is
            // kept.
            view!!.findViewById<DittoTextView>(ViewIds.moduleStatusTv).setOnClickListener {
                ActivityNavigator.openWebUrl(
                    activity,
                    AppSettingsCache.statusNoticeUrl().toWebUrl()
                )
            }
        }
    }

    /**
     * Hides the banner and reloads. The load is posted to the refresh layout so it runs after the
     * current message, for example the broadcast being handled.
     */
    fun hideStatusBanner() {
        if (initialized) {
            view!!.findViewById<View>(ViewIds.moduleStatusLayout).visibility = View.GONE
            view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.refreshLayout).post {
                loadAccountSummary()
            }
        }
    }

    /**
     * Turns the spot pair of status actions into banner show or hide calls on the enclosing
     * fragment.
     */
    inner class SpotModuleReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_xn_status" -> this@AssetListFragment.showStatusBanner()
                "action_xn_status_off" -> this@AssetListFragment.hideStatusBanner()
            }
        }
    }

    /**
     * The same for the OTC actions; any other action is ignored.
     */
    inner class OTCModuleReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_otc_status" -> this@AssetListFragment.showStatusBanner()
                "action_otc_status_off" -> this@AssetListFragment.hideStatusBanner()
            }
        }
    }

    /**
     * The same for the coffer actions; any other action is ignored.
     */
    inner class CofferModuleReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_cf_status" -> this@AssetListFragment.showStatusBanner()
                "action_cf_status_off" -> this@AssetListFragment.hideStatusBanner()
            }
        }
    }
}
