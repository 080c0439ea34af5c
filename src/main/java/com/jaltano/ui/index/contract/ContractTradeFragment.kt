/*
 * Runs the contract trading screen: it wires the order form, order book and order list together
 * and, while the fragment is resumed and visible, holds BFWS subscriptions for the current
 * instrument and, when a token exists, for cash, positions, executions and orders. Each stream
 * writes into fragment fields and the child views, and order updates for the current symbol become
 * snackbars. subscribeData and unsubscribeData are paired through the mResumed flag, so resume,
 * pause and visibility callbacks can call them repeatedly without double subscriptions. setSymbol
 * tears down, swaps the symbol and resubscribes, and a local broadcast receiver switches between
 * the trading views and a maintenance overlay.
 */
package com.jaltano.ui.index.contract

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoLinearLayout
import com.danielstudio.lib.ditto.DittoTextView
import com.orhanobut.hawk.Hawk
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.AbsActivity
import com.jaltano.app.DomainHolder
import com.jaltano.app.AppHolder
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Cash
import com.jaltano.basefex.Estimation
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.OrdersOpening
import com.jaltano.basefex.OrdersOpeningConditional
import com.jaltano.basefex.Position
import com.jaltano.basefex.Profit
import com.jaltano.basefex.Symbol
import com.jaltano.basefex.Trade
import com.jaltano.symbol.SymbolCache
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.JaltanoConfig.getBaseFexApi
import com.jaltano.manager.TokenExpiryHandler.handleTokenExpiry
import com.jaltano.ui.ComplianceDialog
import com.jaltano.ui.DashTextView
import com.jaltano.ui.account.fetchUserInfo
import com.jaltano.ui.account.isLoginSecured
import com.jaltano.ui.flutter.JaltanoFlutterActivity
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.TimeUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.formatNumber
import com.jaltano.util.formatOrderSize
import com.jaltano.util.formatPrecision
import com.jaltano.util.formatVolume
import com.jaltano.util.getAttrColor
import com.jaltano.util.getRiseFallColor
import com.jaltano.util.getScreenWidth
import com.jaltano.util.hide
import com.jaltano.util.inflateLayout
import com.jaltano.util.ioMain
import com.jaltano.util.ioMainSingle
import com.jaltano.util.isDarkTheme
import com.jaltano.util.isRedUp
import com.jaltano.util.localizeLanguage
import com.jaltano.util.setWindowAlpha
import com.jaltano.util.show
import com.jaltano.util.showError
import com.jaltano.util.toBigDecimalOrZero
import com.jaltano.util.toPercentString
import com.jaltano.util.trimZeros
import com.jaltano.view.DiyFontTextView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import one.big.R
import org.jetbrains.anko.startActivity
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class ContractTradeFragment : AbsFragment() {

    companion object {
        /**
         * Loads the margin estimation for symbol after fetchUserInfo and opens
         * ContractMarginDialog with it. When position is null, the position account is fetched
         * inside the Single and the first position whose symbol matches is used. If none matches,
         * the Single fails with a RuntimeException, which goes to handleTokenExpiry and then, if
         * not handled there, to showError.
         */
        fun showEstimation(activity: AbsActivity, symbol: Symbol, position: Position?) {
            activity.fetchUserInfo {
                val loadingDialog = LoadingDialog(activity)
                loadingDialog.setCanceledOnTouchOutside(false)
                // Mutable copy so the Single body can fill in a looked-up position and the success
                // callback can read the resolved value through p!!.
                var p = position
                // Both API calls run synchronously inside the Single body, so an exception from
                // either becomes the Single's error rather than escaping.
                val loadTask = Single.create<Estimation> { emitter ->
                    if (p == null) {
                        p = getBaseFexApi().getPositionAccount()
                            .flatMap { it.positions }
                            .find { it.symbol == symbol.symbol }
                    }
                    if (p == null) throw RuntimeException()
                    val estimation = getBaseFexApi()
                        .getEstimation(symbol.symbol, p!!.isCross, p!!.leverage)
                    // Skips emitting when the subscriber has already been disposed, for example
                    // after the loading dialog was cancelled.
                    if (!emitter.isDisposed) emitter.onSuccess(estimation)
                }
                activity.addDisposable(
                    loadTask.ioMainSingle()
                        .doOnSubscribe { disposable ->
                            loadingDialog.show()
                            // Cancelling the loading dialog disposes the request; doFinally then
                            // still runs and dismisses the dialog, so the dialog closes on
                            // success, error and cancel alike.
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed) disposable.dispose()
                            }
                        }
                        .doFinally { loadingDialog.dismiss() }
                        .subscribe({ estimation ->
                            ContractMarginDialog(activity, estimation, p!!, symbol).show()
                        }) { throwable ->
                            if (!handleTokenExpiry(throwable)) showError(throwable, activity, null)
                        }
                )
            }
        }
    }

    /**
     * 当前合约
     */
    private lateinit var mSymbol: Symbol

    /**
     * 合约快照
     */
    private var mInstrument: Instrument? = null

    /**
     * 当前持仓
     */
    private var mPosition: Position? = null

    /**
     * 当前用户的 Profit
     */
    private var mProfit: Profit? = null

    /**
     * Subscription handles are assigned in subscribeData and unsubscribed in unsubscribeData. The
     * cash, positions, executions and orders handles are only assigned when a token exists, and
     * none is nulled after unsubscribing.
     */
    private var mInstrumentSubscription: BFWSSubscription? = null
    private var mCashSubscription: BFWSSubscription? = null
    private var mPositionsSubscription: BFWSSubscription? = null
    private var mExecutionsSubscription: BFWSSubscription? = null
    private var mOrdersSubscription: BFWSSubscription? = null

    /**
     * Ticks the funding countdown once a second; startFundingCountdown replaces it and
     * stopCountdown disposes it.
     */
    private var countdownDisposable: Disposable? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_contract_trade
    }

    /**
     * Order matters here: mSymbol is restored before setupViews and updateTitle, because both read
     * it and setupViews copies it into each child view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new receiver is registered on each view creation and unregistered in onDestroyView, so
        // registrations stay one per view.
        contractModuleReceiver = ContractModuleReceiver()
        val filter = IntentFilter()
        filter.addAction("action_contract_status")
        filter.addAction("action_contract_status_off")
        localBroadcastManager.registerReceiver(contractModuleReceiver, filter)
        // Restores the symbol that setSymbol last saved, even one saved while the fragment was
        // detached. SymbolCache.defaultSymbol is used when nothing was saved.
        mSymbol = Hawk.get("contract_trade_last_symbol_key_v2", SymbolCache.defaultSymbol)
        // The red dot stays hidden once the prize page has been opened, because that click stores
        // the flag read here.
        requireView().findViewById<ImageView>(R.id.hot_dot).visibility =
            if (Hawk.get("is_hide_contract_red_point", false)) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.instrumentView).setOnClickListener {
            // Choosing another symbol opens a fresh contract page with the form's current buy or
            // sell side instead of calling setSymbol; choosing the same symbol does nothing.
            ContractMarketSelector(parentAct as AbsActivity, mSymbol.symbol) { instrument ->
                if (instrument.symbol != mSymbol.symbol) {
                    ActivityNavigator.openContractPage(
                        parentAct,
                        SymbolCache.getSymbolOrDefault(instrument.symbol),
                        requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).isBuy
                    )
                }
            }.show()
        }
        requireView().findViewById<ImageView>(R.id.btn_help).setOnClickListener {
            showTradeRulesPopup()
        }
        requireView().findViewById<ImageView>(R.id.detailView).setOnClickListener {
            mInstrument?.let { ActivityNavigator.openContractMarketDetail(parentAct as AbsActivity, it) }
        }
        // The prize entry is only shown in the light theme.
        requireView().findViewById<RelativeLayout>(R.id.leftView).visibility =
            if (isDarkTheme()) View.GONE else View.VISIBLE
        requireView()
            .findViewById<RelativeLayout>(R.id.leftView)
            .setOnClickListener {
                ActivityNavigator.openWebUrl(parentAct, "https://${DomainHolder.currentHost}/contract/prize")
                Hawk.put("is_hide_contract_red_point", true)
                requireView().findViewById<ImageView>(R.id.hot_dot).visibility = View.GONE
            }
        // A GradientDrawable is installed here because pushInstrument casts this background to
        // GradientDrawable to recolor it.
        requireView().findViewById<DiyFontTextView>(R.id.changePercent).background = GradientDrawable().also {
            it.cornerRadius = dpToPx(3).toFloat()
        }
        requireView().findViewById<DittoLinearLayout>(R.id.infoLayout).apply {
            // The info block and the order form both take 51.2% of the screen width, e.g. 1080 px
            // × 0.512 = 552.96, truncated to 552 px.
            layoutParams.width = (getScreenWidth() * 0.512).toInt()
            setOnClickListener {
                // Only users that pass isLoginSecured get the estimation; mPosition may still be
                // the placeholder pushed by subscribeData, and it is null after unsubscribeData.
                if (isLoginSecured(parentAct)) {
                    showEstimation(parentAct as AbsActivity, mSymbol, mPosition)
                }
            }
        }
        requireView().findViewById<DashTextView>(R.id.instrumentInfoTextView)
            .setOnClickListener {
                mInstrument?.let { FundingRateDialog(parentAct as AbsActivity, it).show() }
            }
        setupViews()
        updateTitle()
    }

    /**
     * Shows the current symbol in the title and refreshes the order list; runs at view creation
     * and after every symbol change.
     */
    private fun updateTitle() {
        requireView().findViewById<TextView>(R.id.instrumentView).text =
            getString(R.string.contract_market_title, mSymbol.symbol)
        requireView().findViewById<ContractOrderListView>(R.id.tradeList).refreshAll()
    }

    /**
     * Gives each child the activity, mSymbol and callbacks; the order book's callbacks feed prices
     * into the order form, so the two stay linked through this fragment.
     */
    private fun setupViews() {
        // create order
        requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).apply {
            activity = parentAct as AbsActivity
            layoutParams.width = (getScreenWidth() * 0.512).toInt()
            mSymbol = this@ContractTradeFragment.mSymbol
            // Applies a needReuserBefore value that setSymbol stored while the fragment was not
            // added, then clears it so it is applied only once.
            pendingEnabled?.let { setSeekBarDriven(it); pendingEnabled = null }
        }

        // order book
        requireView().findViewById<ContractTradeOrderBookView>(R.id.orderBook).apply {
            mSymbol = this@ContractTradeFragment.mSymbol
            // Tapping a book row or the ticker overwrites the form's price with the tapped price.
            orderBookClickListener = { price, _ ->
                requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).setPriceValue(price)
            }
            tickerClickListener = {
                requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).setPriceValue(it)
            }
            // The latest prices seed the form's initial price for the side it is set to: buy uses
            // buyPrice, sell uses sellPrice. A null price for that side leaves the form untouched.
            latestPriceListener = { buyPrice, sellPrice ->
                if (requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).isBuy && buyPrice != null) {
                    requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).setInitialPrice(buyPrice)
                } else if (!requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).isBuy && sellPrice != null) {
                    requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).setInitialPrice(sellPrice)
                }
            }
        }

        // order list view
        requireView().findViewById<ContractOrderListView>(R.id.tradeList).apply {
            activity = parentAct as AbsActivity
            mSymbol = this@ContractTradeFragment.mSymbol
            mScrollView = requireView().findViewById<ScrollView>(R.id.scrollView)
        }
    }

    /**
     * 上一次处理的下次资金费率时间
     */
    private var lastFundingTime = 0L

    /**
     * 是否已订阅数据
     */
    private var mResumed = false

    /**
     * Fragment 未添加时暂存，初始化视图时再应用
     */
    private var pendingEnabled: Boolean? = null

    /**
     * Always stores the symbol under the key onViewCreated reads. When not added, only
     * needReuserBefore is kept in pendingEnabled and the symbol is picked up from storage later.
     * Otherwise it unsubscribes, copies the symbol into the fragment and its children, retitles,
     * then subscribes for the new symbol.
     */
    fun setSymbol(symbol: Symbol, needReuserBefore: Boolean) {
        Hawk.put("contract_trade_last_symbol_key_v2", symbol)
        if (!isAdded) {
            pendingEnabled = needReuserBefore
            return
        }
        // Must run before the subscribe at the end: it clears mResumed, without which
        // subscribeData would return early and the old streams would stay open.
        unsubscribeData()
        mSymbol = symbol
        requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).apply {
            mSymbol = this@ContractTradeFragment.mSymbol
            setSeekBarDriven(needReuserBefore)
        }
        requireView().findViewById<ContractTradeOrderBookView>(R.id.orderBook).mSymbol = symbol
        requireView().findViewById<ContractOrderListView>(R.id.tradeList).mSymbol = symbol

        updateTitle()
        subscribeData()
    }

    /**
     * After a pause, streams restart only if the fragment is visible; a hidden fragment waits for
     * dispatchVisible.
     */
    override fun onResume() {
        super.onResume()
        if (isVisible) {
            subscribeData()
        }
    }

    /**
     * Visibility changes start and stop the streams the same way resume and pause do; the mResumed
     * guard makes overlapping calls harmless.
     */
    override fun dispatchVisible() {
        super.dispatchVisible()
        subscribeData()
    }

    override fun dispatchInvisible() {
        super.dispatchInvisible()
        unsubscribeData()
    }

    override fun onPause() {
        super.onPause()
        unsubscribeData()
    }

    /**
     * While the contract module is under maintenance, shows the overlay instead. Otherwise runs
     * once until unsubscribeData clears mResumed: it resets the ticker and form, starts the book,
     * pushes a placeholder position, opens the account streams when a token exists, opens the
     * instrument stream and may show the compliance dialog.
     */
    private fun subscribeData() {
        // Checked before mResumed, so a suspended module still shows the overlay when already
        // subscribed; showContractEntry unsubscribes first.
        if (ModuleStatusMonitor.isUnderMaintenance("contract")) {
            showContractEntry()
            return
        }
        if (mResumed) return
        mResumed = true
        // 清空之前的数据
        requireView().findViewById<View>(R.id.tickerPlaceHolder).show()
        requireView().findViewById<View>(R.id.changePercent).hide()
        requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).resetInputs()
        requireView().findViewById<ContractTradeOrderBookView>(R.id.orderBook).start()
        requireView().findViewById<ContractOrderListView>(R.id.tradeList).refreshAll()
        // Placeholder position built from mSymbol.symbol, mSymbol.riskLimit and fixed values, so
        // the leverage labels and child views have a position before any positions update; users
        // without a token only ever get this one.
        pushPosition(
            Position(
                "", "", mSymbol.symbol, "", true, "", "", "", "0", "", "", "", "", "", "", "", "", "", "",
                mSymbol.riskLimit, "", "10", "", "", "", "", "", "", ""
            )
        )
        if (AccountSessionManager.getInstance().hasToken()) {
            mCashSubscription = BFWS.getInstance(AppHolder.app).cash(
                mSymbol.settleCurrency,
                object : BFWSDataListener<Cash, Cash> {
                    // Snapshot and update share one path, so the first snapshot fills the
                    // available balance the same way later updates do.
                    override fun snapshot(snapshot: Cash) {
                        update(snapshot)
                    }

                    override fun update(update: Cash) {
                        requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).mAvailableBalance =
                            update.available
                        requireView().findViewById<ContractOrderListView>(R.id.tradeList).mAvailableBalance =
                            update.available
                    }
                })
            mPositionsSubscription =
                BFWS.getInstance(AppHolder.app).positions(object : BFWSDataListener<List<Position>, List<Position>> {
                    override fun snapshot(snapshot: List<Position>) {
                        update(snapshot)
                    }

                    override fun update(update: List<Position>) {
                        // Only the current symbol's position is pushed; when the list lacks it,
                        // the previous position stays. The order list still receives the whole
                        // list.
                        update.find { it.symbol == mSymbol.symbol }?.let { pushPosition(it) }
                        requireView().findViewById<ContractOrderListView>(R.id.tradeList).updatePositions(update)
                    }
                })
            mExecutionsSubscription =
                BFWS.getInstance(AppHolder.app).executions(object : BFWSDataListener<List<Trade>, List<Trade>> {
                    // Execution snapshots are ignored; an update refreshes the order list only
                    // when at least one trade is for the current symbol.
                    override fun snapshot(snapshot: List<Trade>) {
                    }

                    override fun update(update: List<Trade>) {
                        update.find { it.symbol == mSymbol.symbol }?.let {
                            requireView().findViewById<ContractOrderListView>(R.id.tradeList).refreshAll()
                        }
                    }
                })
            mOrdersSubscription =
                BFWS.getInstance(AppHolder.app).orders(object : BFWSDataListener<List<OrdersOpening>, List<OrdersOpening>> {
                    // Order snapshots are ignored, so existing open orders never produce
                    // snackbars; only updates do.
                    override fun snapshot(snapshot: List<OrdersOpening>) {
                    }

                    override fun update(update: List<OrdersOpening>) {
                        update.find { it.symbol == mSymbol.symbol }?.let {
                            requireView().findViewById<ContractOrderListView>(R.id.tradeList).refreshAll()
                        }
                        // Orders for other symbols are dropped, and pushOrders only looks at the
                        // first one left.
                        val list = update.filter { it.symbol == mSymbol.symbol }
                        pushOrders(list)
                    }
                })
        }
        mInstrumentSubscription = BFWS.getInstance(AppHolder.app).instrument(
            mSymbol.symbol,
            object : BFWSDataListener<Instrument, Instrument> {
                override fun snapshot(snapshot: Instrument) {
                    update(snapshot)
                }

                override fun update(update: Instrument) {
                    pushInstrument(update)
                }
            })
        // Runs on every successful subscribe, so ComplianceDialog.show is called again after each
        // resume while the login is not secured.
        showContractGuide()
    }

    private fun showContractGuide() {
        // Only logged-in users whose login fails isLoginSecured are sent to the compliance dialog.
        if (AccountSessionManager.getInstance().hasToken() && !isLoginSecured(parentAct)) {
            ComplianceDialog.show(
                (parentAct as AbsActivity),
                ComplianceDialog.ComplianceType.CONTRACT,
                false
            )
        }
    }

    /**
     * Does nothing unless subscribed. Closes all five streams, saves the form's inputs, stops the
     * book, resets the list and clears the cached instrument, position and profit, so the next
     * subscribeData starts empty. The funding countdown is left running here; only onDestroyView,
     * a new funding time or reaching zero stops it.
     */
    private fun unsubscribeData() {
        if (!mResumed) return
        mResumed = false
        mOrdersSubscription?.unsubscribe()
        mExecutionsSubscription?.unsubscribe()
        mPositionsSubscription?.unsubscribe()
        mCashSubscription?.unsubscribe()
        mInstrumentSubscription?.unsubscribe()
        requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).saveInputCache()
        requireView().findViewById<ContractTradeOrderBookView>(R.id.orderBook).stop()
        requireView().findViewById<ContractOrderListView>(R.id.tradeList).reset()
        mInstrument = null
        mPosition = null
        mProfit = null
    }

    /**
     * Ignores instruments whose symbol differs from mSymbol.
     */
    private fun pushInstrument(instrument: Instrument) {
        if (instrument.symbol != mSymbol.symbol) return
        mInstrument = instrument
        requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).mInstrument = instrument
        requireView().findViewById<ContractOrderListView>(R.id.tradeList).mInstrument = instrument
        requireView().findViewById<View>(R.id.tickerPlaceHolder).hide()
        // A zero or unparsable change counts as a rise.
        val isRise = instrument.last24hPriceChange.toBigDecimalOrZero().signum() >= 0
        requireView().findViewById<DiyFontTextView>(R.id.changePercent).apply {
            show()
            val drawable = background as GradientDrawable
            // The badge is green when isRise differs from isRedUp: with red-up enabled a rise
            // gives isRise != isRedUp = false, so it gets the red background.
            drawable.setColor(
                getAttrColor(context, if (isRise != isRedUp()) R.attr.b1_green_bg else R.attr.b1_red_bg)
            )
            background = drawable
            setTextColor(getRiseFallColor(isRise))
            text = instrument.last24hPriceChange.toPercentString(showSign = true)
        }
        requireView().findViewById<TextView>(R.id.markPriceView).text =
            instrument.markPrice.formatPrecision(mSymbol.pricePrecision, false)
        requireView().findViewById<TextView>(R.id.fundingRateView).text =
            instrument.fundingRate.toPercentString(4)
        // nextFundingTime is read as epoch milliseconds, compared with System.currentTimeMillis;
        // an unparsable value leaves the countdown as it is.
        instrument.nextFundingTime.toLongOrNull()?.let { startFundingCountdown(it) }
    }

    /**
     * Restarts only when the funding time changes, so repeated updates with the same time don't
     * reset the timer. A past time is recorded but starts nothing and leaves any running countdown
     * alone. Each tick shows parts 1 to 3 of TimeUtils.splitDuration joined by colons, then takes
     * 1000 ms off diff.
     */
    private fun startFundingCountdown(fundingTime: Long) {
        if (fundingTime == lastFundingTime) return
        lastFundingTime = fundingTime
        var diff = fundingTime - System.currentTimeMillis()
        if (diff < 0L) return
        stopCountdown()
        // The first tick fires at once. E.g. diff 2500 shows 2500, then 1500, then 500, after
        // which diff is -500 and the countdown stops.
        countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS).ioMain().subscribe {
            val parts = TimeUtils.splitDuration(diff)
            requireView().findViewById<TextView>(R.id.fundingCountdownView).text =
                parts[1] + ":" + parts[2] + ":" + parts[3]
            diff -= 1000
            if (diff <= 0L) {
                stopCountdown()
            }
        }
    }

    /**
     * Can be called with nothing running; it then only nulls the field.
     */
    private fun stopCountdown() {
        countdownDisposable?.dispose()
        countdownDisposable = null
    }

    /**
     * Stores the position, shows its leverage after trimZeros with an "X" suffix and the cross or
     * step margin title, and gives the position to the form and the list.
     */
    private fun pushPosition(position: Position) {
        mPosition = position
        requireView().findViewById<TextView>(R.id.leverageTv).text = position.leverage.trimZeros() + "X"
        requireView().findViewById<TextView>(R.id.leverageTitleTv).setText(
            if (position.isCross) R.string.contract_trade_margin_all else R.string.contract_trade_margin_step
        )
        requireView().findViewById<ContractCreateOrderView>(R.id.orderCreateView).mPosition = position
        requireView().findViewById<ContractOrderListView>(R.id.tradeList).mPosition = position
    }

    /**
     * Turns the first matching order into a message. REJECTED gets an alert snackbar, CANCELED and
     * FILLED a normal one, and each returns. NEW and UNTRIGGERED fall through to the creation
     * message below; other statuses and an empty list show nothing.
     */
    private fun pushOrders(list: List<OrdersOpening>) {
        if (list.isEmpty()) return
        val order = list.first()
        when (order.status) {
            "NEW", "UNTRIGGERED" -> {
            }
            "REJECTED" -> {
                val title = parentAct.getString(R.string.contract_order_push_rejected, mSymbol.symbol)
                // Market orders are described by formatOrderSize; limit orders by price, quote
                // currency and size passed through formatVolume at the order price.
                var msg = if (order.type == "MARKET") {
                    parentAct.getString(
                        if (order.side == "BUY") R.string.contract_order_push_rejected_buy_market
                        else R.string.contract_order_push_rejected_sell_market,
                        order.formatOrderSize(mSymbol)
                    )
                } else {
                    parentAct.getString(
                        if (order.side == "BUY") R.string.contract_order_push_rejected_buy_limit
                        else R.string.contract_order_push_rejected_sell_limit,
                        order.price.formatNumber(),
                        mSymbol.quoteCurrency,
                        order.size.formatNumber().formatVolume(mSymbol, price = order.price)
                    )
                }
                // A conditional order gets its trigger text appended; this applies in each branch.
                order.conditional?.let { msg = appendTriggerInfo(msg, it) }
                showAlertSnackbar("$title: $msg", 1)
                return
            }
            "CANCELED" -> {
                val title = parentAct.getString(R.string.contract_order_push_cancel, mSymbol.symbol)
                var msg = if (order.type == "MARKET") {
                    parentAct.getString(
                        if (order.side == "BUY") R.string.contract_order_push_cancel_buy_market
                        else R.string.contract_order_push_cancel_sell_market,
                        order.formatOrderSize(mSymbol)
                    )
                } else {
                    parentAct.getString(
                        if (order.side == "BUY") R.string.contract_order_push_cancel_buy_limit
                        else R.string.contract_order_push_cancel_sell_limit,
                        order.price.formatNumber(),
                        mSymbol.quoteCurrency,
                        order.size.formatNumber().formatVolume(mSymbol, price = order.price)
                    )
                }
                order.conditional?.let { msg = appendTriggerInfo(msg, it) }
                showSnackbar("$title: $msg", 0)
                return
            }
            "FILLED" -> {
                val title = parentAct.getString(R.string.contract_order_push_executed, mSymbol.symbol)
                var msg = if (order.type == "MARKET") {
                    parentAct.getString(
                        if (order.side == "BUY") R.string.contract_order_create_success_buy_market
                        else R.string.contract_order_create_success_sell_market,
                        order.formatOrderSize(mSymbol)
                    )
                } else {
                    parentAct.getString(
                        if (order.side == "BUY") R.string.contract_order_create_success_buy_limit
                        else R.string.contract_order_create_success_sell_limit,
                        order.price.formatNumber(),
                        mSymbol.quoteCurrency,
                        order.size.formatNumber().formatVolume(mSymbol, price = order.price)
                    )
                }
                order.conditional?.let { msg = appendTriggerInfo(msg, it) }
                showSnackbar("$title: $msg", 0)
                return
            }
            else -> return
        }
        // 带序号的新订单和平仓单不提示
        if (order.status == "NEW" && order.meta != null && order.meta!!.seqNo != null) return
        // Closing orders in the NEW state are silent too, along with NEW orders carrying a seqNo.
        if (order.status == "NEW" && order.closePosition) return
        // A NEW conditional order with a trigger price above zero gets the triggered title. An
        // UNTRIGGERED order, or one whose trigger price is zero or unparsable, gets the created
        // title; e.g. price "0" gives the created title.
        val title = if (order.status == "NEW" && order.conditional != null &&
            order.conditional!!.price.toBigDecimalOrZero() > BigDecimal.ZERO
        ) {
            getString(R.string.contract_order_push_triggered, mSymbol.symbol)
        } else {
            getString(R.string.contract_order_create_success, mSymbol.symbol)
        }
        var msg = if (order.type == "MARKET") {
            parentAct.getString(
                if (order.side == "BUY") R.string.contract_order_create_success_buy_market
                else R.string.contract_order_create_success_sell_market,
                order.formatOrderSize(mSymbol)
            )
        } else {
            // Unlike the status branches above, this limit message formats the size with
            // formatOrderSize, not formatVolume.
            parentAct.getString(
                if (order.side == "BUY") R.string.contract_order_create_success_buy_limit
                else R.string.contract_order_create_success_sell_limit,
                order.price.formatNumber(),
                mSymbol.quoteCurrency,
                order.formatOrderSize(mSymbol)
            )
        }
        order.conditional?.let { msg = appendTriggerInfo(msg, it) }
        showSnackbar("$title: $msg", 0)
    }

    /**
     * Builds the price type, the reach text, the trigger price and the quote currency into one
     * string, then fills the template with msg and that string. Only MARK_PRICE, MARKET_PRICE and
     * INDEX_PRICE are mapped; any other priceType throws a RuntimeException out of pushOrders.
     */
    private fun appendTriggerInfo(msg: String, condition: OrdersOpeningConditional): String {
        val priceTypeText = when (condition.priceType) {
            "MARK_PRICE" -> R.string.contract_mark_price
            "MARKET_PRICE" -> R.string.contract_market_price_str
            "INDEX_PRICE" -> R.string.contract_index_price
            else -> throw RuntimeException()
        }.let { getString(it) }
        val triggerMsg = priceTypeText + getString(R.string.contract_order_push_trigger_reach) +
            condition.price.formatNumber() + ' ' + mSymbol.quoteCurrency
        return parentAct.getString(R.string.contract_order_push_trigger_msg_template, msg, triggerMsg)
    }

    /**
     * 合约交易规则弹窗
     */
    private fun showTradeRulesPopup() {
        // Wrap-content popup anchored under the help button with two entries, calculator and order
        // confirmation; each entry navigates and then dismisses the popup.
        val popupWindow = PopupWindow(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val popupView = parentAct.inflateLayout(R.layout.view_xn_trade_rules_popupwindow)
        popupView.findViewById<DittoTextView>(R.id.tradeRulesTv).apply {
            setText(R.string.str_calculator)
            setOnClickListener {
                JaltanoFlutterActivity.openCalculator(parentAct as AbsActivity, mSymbol.symbol)
                popupWindow.dismiss()
            }
        }
        popupView.findViewById<DittoTextView>(R.id.spotTutorialTv).apply {
            setText(R.string.str_order_confirm)
            setOnClickListener {
                requireActivity().startActivity<OrderConfirmActivity>()
                popupWindow.dismiss()
            }
        }
        popupWindow.apply {
            contentView = popupView
            // Focusable and outside-touchable, so a tap outside or back also dismisses the popup.
            isFocusable = true
            isOutsideTouchable = true
        }
        // 背景变暗，关闭时恢复
        parentAct.setWindowAlpha(0.6f)
        // Runs on every dismissal path, including both item clicks, so the window alpha lowered to
        // 0.6 always returns to 1.0.
        popupWindow.setOnDismissListener {
            parentAct.setWindowAlpha(1.0f)
        }
        popupWindow.showAsDropDown(requireView().findViewById(R.id.btn_help), 0, 0)
    }

    /**
     * Maps the two local broadcasts to showing or hiding the maintenance overlay; any other action
     * or a null intent is ignored.
     */
    inner class ContractModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_contract_status" -> showContractEntry()
                "action_contract_status_off" -> hideContractEntry()
            }
        }
    }

    private lateinit var contractModuleReceiver: ContractModuleReceiver

    /**
     * Stops the countdown and resets lastFundingTime so a recreated view starts a countdown even
     * for the same funding time, and unregisters the receiver from onViewCreated before super
     * runs.
     */
    override fun onDestroyView() {
        stopCountdown()
        lastFundingTime = 0L
        localBroadcastManager.unregisterReceiver(contractModuleReceiver)
        super.onDestroyView()
    }

    /**
     * Ignored while not visible. Unsubscribes before showing the overlay so no streams run behind
     * it; the help text opens the contract protocol URL after localizeLanguage.
     */
    fun showContractEntry() {
        if (!isVisible) return
        unsubscribeData()
        requireView().findViewById<View>(R.id.contractEntranceView).visibility = View.VISIBLE
        requireView().findViewById<DittoTextView>(R.id.helpTextView).setOnClickListener {
            ActivityNavigator.openWebUrl(activity, AppSettingsCache.contractProtocolUrl.localizeLanguage())
        }
    }

    /**
     * Does nothing while the fragment is not visible. It hides the overlay and then resubscribes,
     * and subscribeData shows the overlay again if the module is still suspended.
     */
    fun hideContractEntry() {
        if (!isVisible) return
        requireView().findViewById<View>(R.id.contractEntranceView).visibility = View.GONE
        subscribeData()
    }

}
