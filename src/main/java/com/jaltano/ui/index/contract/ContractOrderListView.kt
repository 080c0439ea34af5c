/*
 * Builds the order area of a contract trading screen as one vertical layout with three top panels:
 * the position card, open orders (split into current, take-profit/stop-loss and history sub-lists)
 * and recent fills. Orders, fills and the ADL ranking are fetched from the BaseFex API on the io
 * scheduler, and results come back on the main thread. Each list shows up to five of its rows and
 * keeps the whole fetched list in its container's tag, so EventBus unit-change events can
 * re-render it without a new request. The host must set activity and mSymbol before tabs are
 * clicked or data loads, because most paths dereference them with !!. The host then drives
 * refreshAll, updatePositions and reset, while PositionPanel renders the position card from the
 * values forwarded by the property setters.
 */
package com.jaltano.ui.index.contract

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoConfig
import com.jaltano.account.event.ContractUnitChangeEvent
import com.jaltano.account.event.ContractRoeChangeEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.AppTheme
import com.jaltano.app.DomainHolder
import com.jaltano.basefex.ADLRanking
import com.jaltano.basefex.BaseFexApiException
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.OrdersOpening
import com.jaltano.basefex.Position
import com.jaltano.basefex.Symbol
import com.jaltano.basefex.Trade
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.ui.account.checkSecurityAndLogin
import com.jaltano.ui.order.AllOrdersActivity
import com.jaltano.ui.order.TransactionTreatyOrderDetailActivity
import com.jaltano.ui.order.TreatyOrderDetailActivity
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.ioToMainSingle
import com.jaltano.util.formatAwayFromZero
import com.jaltano.util.formatContractAmount
import com.jaltano.util.formatDecimal
import com.jaltano.util.formatPriceByCurrency
import com.jaltano.util.formatTruncated
import com.jaltano.util.getFilledText
import com.jaltano.util.getProfitLabelRes
import com.jaltano.util.getSizeText
import com.jaltano.util.getStringRes
import com.jaltano.util.getUnitLabel
import com.jaltano.util.hide
import com.jaltano.util.invisible
import com.jaltano.util.isCustomerWithdrawOnly
import com.jaltano.util.isColorReversed
import com.jaltano.util.isDisplayed
import com.jaltano.util.localizeLanguage
import com.jaltano.util.pickTrendColor
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.show
import com.jaltano.util.toDisplayText
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.view_contract_trade_order_list.view.*
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Takes the standard (context, attrs) constructor pair, so it can be inflated from XML. Every
 * child view is reached through the synthetic accessors of view_contract_trade_order_list, which
 * only exist after init inflates that layout into this view.
 */
class ContractOrderListView(
        context: Context,
        attrs: AttributeSet?
) : LinearLayoutCompat(context, attrs) {

    /**
     * Forwarded to PositionPanel on every write. Assigning null throws at the !!, so callers only
     * ever assign a real symbol. The null initializer writes the backing field directly, so this
     * setter never runs before positionHelper exists.
     */
    var mSymbol: Symbol? = null
        set(value) {
            field = value
            positionHelper.symbol = value!!
        }

    /**
     * Same forwarding rule as mSymbol: a non-null activity is required, and it is also used for
     * string lookups, dialogs and navigation throughout the rows.
     */
    var activity: BaseActivity? = null
        set(value) {
            field = value
            positionHelper.activity = value!!
        }

    var mScrollView: ScrollView? = null

    /**
     * Writing a position first updates the card's visibility from its size and only then hands it
     * to PositionPanel. Writing null, as reset does, leaves the card's current visibility
     * unchanged.
     */
    var mPosition: Position? = null
        set(value) {
            field = value
            updatePositionVisibility()
            positionHelper.position = value
        }

    /**
     * Only forwarded to PositionPanel; nothing else in this view reads it.
     */
    var mInstrument: Instrument? = null
        set(value) {
            field = value
            positionHelper.instrument = value
        }

    /**
     * Starts as null, so the first setTab call from init can never hit the same-tab early return.
     */
    private var mTab: TabType? = null
    /**
     * Acts as an in-flight guard for loadTrades. Once the Single succeeds or fails, RxJava marks
     * the returned observer as disposed, so the next call can start a new request.
     */
    private var tradeDisposable: Disposable? = null
    /**
     * Same in-flight guard role for loadHistoryOrders.
     */
    private var orderDisposable: Disposable? = null
    /**
     * Holds the 10-second ADL polling subscription. Every place that restarts or stops polling
     * disposes it first.
     */
    private var adlDisposable: Disposable? = null
    private val dateFormat = SimpleDateFormat("", Locale.getDefault())
    /**
     * Collects the loadProfitLossOrders subscriptions. That loader has no in-flight guard, so
     * several of its requests can be pending here at once. reset clears them, and the container
     * can still be used afterwards.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Starts at HISTORY so that init's currentTabBtn.callOnClick() gets past the early return in
     * onCurrentTabClick and really switches to CURRENT.
     */
    private var listType: ListType = ListType.HISTORY
    /**
     * Cache of symbol to position size, built up across updatePositions calls. A symbol missing
     * from a later update keeps its old size, and only reset empties the cache.
     */
    private val positionSizes = linkedMapOf<String, BigDecimal>()
    /**
     * Assigned once in init from positionLayout. It receives symbol, activity, position and
     * instrument through the property setters above.
     */
    private val positionHelper: PositionPanel

    /**
     * Blank values are ignored, and so are values set while mSymbol is null; in both cases the
     * field keeps its previous text. Accepted values are stored already formatted for the settle
     * currency, and then the no-assets banner is re-evaluated.
     */
    var mAvailableBalance: String = ""
        set(value) {
            if (value.isNotBlank()) {
                mSymbol?.let {
                    field = value.formatPriceByCurrency(it.settleCurrency)
                    updateNoAssetsView()
                }
            }
        }

    init {
        orientation = VERTICAL
        // Inflates the layout into this view. Every synthetic view reference below depends on this
        // call happening first.
        inflate(
                context,
                R.layout.view_contract_trade_order_list,
                this
        )
        // The position panel is behind a login and security check. Only its callback switches
        // tabs, and activity must already be set by the time of the click.
        positionPanel.setOnClickListener {
            checkSecurityAndLogin(activity!!) { setTab(TabType.POSITION) }
        }
        currentOrderPanel.setOnClickListener {
            setTab(TabType.CURRENT_ORDER)
        }
        transactionHistoryPanel.setOnClickListener {
            setTab(TabType.TRADE_ORDER)
        }
        currentTabBtn.setOnClickListener {
            onCurrentTabClick()
        }
        profitLossTabBtn.setOnClickListener {
            onProfitLossTabClick()
        }
        historyTabBtn.setOnClickListener {
            onHistoryTabClick()
        }
        // Built only after inflation, because it needs the inflated positionLayout.
        positionHelper = PositionPanel(positionLayout)
        // The current and take-profit/stop-loss "show all" links open the same all-orders screen
        // without choosing a tab. The fills and history links below pass an explicit EntrustTab
        // instead.
        currentShowAll.setOnClickListener {
            ActivityNavigator.openAllOrders(activity, null, AllOrdersActivity.OrderType.Contract, mSymbol!!.symbol)
        }
        profitLossShowAll.setOnClickListener {
            ActivityNavigator.openAllOrders(activity, null, AllOrdersActivity.OrderType.Contract, mSymbol!!.symbol)
        }
        tradeShowAll.setOnClickListener {
            ActivityNavigator.openAllOrdersWithState(
                    activity,
                    null,
                    AllOrdersActivity.OrderType.Contract,
                    mSymbol!!.symbol,
                    AllOrdersActivity.EntrustTab.TransactionHistory
            )
        }
        historyShowAll.setOnClickListener {
            ActivityNavigator.openAllOrdersWithState(
                    activity,
                    null,
                    AllOrdersActivity.OrderType.Contract,
                    mSymbol!!.symbol,
                    AllOrdersActivity.EntrustTab.History
            )
        }

        allPositionLayout.setOnClickListener {
            activity!!.startActivity<AllPositionActivity>("symbol_name" to mSymbol!!.symbol)
        }

        // Logged-in users start on the position panel, and others start on open orders. In the
        // logged-out case setTab calls loadHistoryOrders, because listType is still HISTORY, and
        // that call returns at once with no token, so no request is made.
        setTab(if (AccountSessionManager.getInstance().hasToken()) TabType.POSITION else TabType.CURRENT_ORDER)
        // Runs onCurrentTabClick, which moves listType from HISTORY to CURRENT and shows the
        // current list. Its loadProfitLossOrders call returns early because mSymbol is still null
        // during construction.
        currentTabBtn.callOnClick()

        // The deposit button is disabled whenever isCustomerWithdrawOnly() returns true; the
        // transfer button below has no such check.
        settleDeposit.isEnabled = !isCustomerWithdrawOnly()
        settleDeposit.setOnClickListener { openSettleDeposit() }
        transferNotEnough.setOnClickListener { openTransferDialog() }
    }

    /**
     * Each sub-tab handler returns early if its list is already selected, so repeated taps never
     * trigger extra requests. Otherwise it sets the three selection flags and shows exactly one of
     * the three layouts.
     */
    private fun onCurrentTabClick() {
        if (listType == ListType.CURRENT) {
            return
        }
        listType = ListType.CURRENT
        currentTabBtn.isSelected = true
        profitLossTabBtn.isSelected = false
        historyTabBtn.isSelected = false
        currentLayout.show()
        conProfitLossLayout.hide()
        historyLayout.hide()
        // One request fills both the current and the take-profit/stop-loss lists, so the current
        // and profit/loss sub-tabs share this loader.
        loadProfitLossOrders()
    }

    private fun onProfitLossTabClick() {
        if (listType == ListType.PROFIT_LOSS) {
            return
        }
        listType = ListType.PROFIT_LOSS
        currentTabBtn.isSelected = false
        profitLossTabBtn.isSelected = true
        historyTabBtn.isSelected = false
        currentLayout.hide()
        conProfitLossLayout.show()
        historyLayout.hide()
        loadProfitLossOrders()
    }

    private fun onHistoryTabClick() {
        if (listType == ListType.HISTORY) {
            return
        }
        listType = ListType.HISTORY
        currentTabBtn.isSelected = false
        profitLossTabBtn.isSelected = false
        historyTabBtn.isSelected = true
        currentLayout.hide()
        conProfitLossLayout.hide()
        historyLayout.show()
        // History has its own request, guarded by orderDisposable.
        loadHistoryOrders()
    }

    // Opens the deposit page of the trading pair whose currency matches the settle currency
    private fun openSettleDeposit() {
        // Does nothing if the market list is unavailable or no pair matches.
        val pairs = MarketFavouriteManager.getInstance().getMarkets() ?: return
        // For an inverse contract the settle currency is compared with the pair's base name, and
        // the base asset's deposit page opens. Otherwise the quote name and quote asset are used.
        val pair = pairs.firstOrNull {
            (if (mSymbol!!.isInverse) it.baseName else it.quoteName) == mSymbol!!.settleCurrency
        } ?: return
        ActivityNavigator.openDepositForAsset(activity!!, if (mSymbol!!.isInverse) pair.baseAssetUuid else pair.quoteAssetUuid)
    }

    private fun openTransferDialog() {
        // Opens a contract-type transfer for the symbol's settle currency; activity and mSymbol
        // must both be set.
        TransferHelper.openTransfer(activity!!, TransferType.CONTRACT, mSymbol!!.settleCurrency)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // EventBus registration follows window attachment, so the two @Subscribe handlers below
        // only run while this view is attached.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters as the view detaches, which keeps each register matched by exactly one
        // unregister.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Re-renders every list that has already been shown, using the list stored in its tag and no
     * network call. A tag stays null until its show method runs once. The unchecked casts hold
     * because the show methods are the only writers of these tags, and each stores the list type
     * cast here.
     */
    @Subscribe
    fun onContractAmountEvent(event: ContractUnitChangeEvent) {
        if (AccountSessionManager.getInstance().hasToken()) {
            positionHelper.refreshPositionViews()
        }
        if (AccountSessionManager.getInstance()
                        .hasToken() && currentOrderListView.tag != null
        ) {
            @Suppress("UNCHECKED_CAST")
            val orders = currentOrderListView.tag as List<OrdersOpening>
            showCurrentOrders(orders)
        }
        if (AccountSessionManager.getInstance()
                        .hasToken() && profitLossOrderListView.tag != null
        ) {
            @Suppress("UNCHECKED_CAST")
            val orders = profitLossOrderListView.tag as List<OrdersOpening>
            showProfitLossOrders(orders)
        }
        if (AccountSessionManager.getInstance()
                        .hasToken() && historyOrderListView.tag != null
        ) {
            @Suppress("UNCHECKED_CAST")
            val orders = historyOrderListView.tag as List<OrdersOpening>
            showHistoryOrders(orders)
        }
        if (AccountSessionManager.getInstance()
                        .hasToken() && tradeOrderListView.tag != null
        ) {
            @Suppress("UNCHECKED_CAST")
            val trades = tradeOrderListView.tag as List<Trade>
            showTrades(trades)
        }
    }

    @Subscribe
    fun onContractROEChangeEvent(event: ContractRoeChangeEvent) {
        if (AccountSessionManager.getInstance().hasToken()) {
            positionHelper.refreshPositionViews()
        }
    }

    /**
     * Puts every panel back to its placeholder state, then starts fresh loads. Placeholders come
     * first, so stale rows are gone before new data arrives.
     */
    fun refreshAll() {
        positionCardLayout.hide()
        positionEmptyLayout.show()
        // "- -" is the placeholder shown until real balances are pushed in.
        availableBalanceText.text = "- -"
        totalBalanceText.text = "- -"
        positionStatusTv.hide()
        coinRiskImage.invisible()
        coinRiskImage.setImageDrawable(null)
        currentEmptyView.show()
        currentShowAll.hide()
        profitLossEmptyView.show()
        profitLossShowAll.hide()
        historyEmptyView.show()
        historyShowAll.hide()
        tradeEmptyView.show()
        tradeShowAll.hide()
        // the card and the empty view follow the position held: its push may come before the order's that refreshes
        updatePositionVisibility()
        positionHelper.refreshPositionViews()
        // Passing an empty list adds nothing to positionSizes; it only re-runs the visibility
        // rules against the sizes already cached.
        updatePositions(emptyList())

        // loadHistoryOrders and loadTrades skip the call if their previous request is still
        // pending, and all three loaders return early without a token.
        loadProfitLossOrders()
        loadHistoryOrders()
        loadTrades()
        // Any earlier polling is stopped before a new interval starts, so only one timer ever
        // runs.
        adlDisposable?.dispose()

        if (AccountSessionManager.getInstance().hasToken()) {
            // Fires immediately and then every 10 seconds. Each tick starts its own request
            // through onAdlTimerTick.
            adlDisposable = io.reactivex.Observable.interval(0, 10, TimeUnit.SECONDS)
                    .subscribe(this::onAdlTimerTick)
        }
    }

    /**
     * The tick count is unused. The symbol name is captured when the tick fires, so its response
     * can later be matched against the symbol being shown at that moment.
     */
    private fun onAdlTimerTick(tick: Long) {
        val symbolName = mSymbol?.symbol ?: return
        // Each tick subscribes separately and does not store the subscription. Disposing
        // adlDisposable stops new ticks but does not cancel a request already in flight.
        Single.create(SingleOnSubscribe<ADLRanking> { emitter ->
            val ranking = JaltanoConfig.getBaseFexApi().getADLRanking(symbolName)
            if (!emitter.isDisposed) {
                emitter.onSuccess(ranking)
            }
        }).toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { ranking -> showAdlRanking(symbolName, ranking) }
    }

    /**
     * Drops a ranking whose symbol no longer matches mSymbol, for example when the user switched
     * contracts while the request was pending.
     */
    private fun showAdlRanking(symbolName: String, ranking: ADLRanking) {
        if (mSymbol?.symbol != symbolName) {
            return
        }
        // The rank is sorted into six icon levels in steps of 0.2, and each level has a
        // light-theme and a dark-theme drawable. Example: rank 0.35 is above 0.2 and at most 0.4,
        // so it gets level 2; zero or below gets level 0, and anything above 0.8 gets level 5.
        val rank = BigDecimal(ranking.rank)
        val drawableRes = when {
            rank <= BigDecimal.ZERO ->
                if (AppTheme.isLightTheme) R.drawable.ic_adl_rank_light_0 else R.drawable.ic_adl_rank_0
            rank <= BigDecimal("0.2") ->
                if (AppTheme.isLightTheme) R.drawable.ic_adl_rank_light_1 else R.drawable.ic_adl_rank_1
            rank <= BigDecimal("0.4") ->
                if (AppTheme.isLightTheme) R.drawable.ic_adl_rank_light_2 else R.drawable.ic_adl_rank_2
            rank <= BigDecimal("0.6") ->
                if (AppTheme.isLightTheme) R.drawable.ic_adl_rank_light_3 else R.drawable.ic_adl_rank_3
            rank <= BigDecimal("0.8") ->
                if (AppTheme.isLightTheme) R.drawable.ic_adl_rank_light_4 else R.drawable.ic_adl_rank_4
            else ->
                if (AppTheme.isLightTheme) R.drawable.ic_adl_rank_light_5 else R.drawable.ic_adl_rank_5
        }
        coinRiskImage.imageResource = drawableRes
    }

    /**
     * Meant for switching symbols. It hides the all-positions link and the no-assets banner,
     * empties the size cache, and stops every pending load and the ADL timer, so results for the
     * old symbol are never rendered.
     */
    fun reset() {
        allPositionLayout.hide()
        no_assets_layout.hide()
        no_assets_line.hide()
        positionSizes.clear()
        // These go through the setters, so PositionPanel also receives null. The position card
        // keeps its visibility, because updatePositionVisibility ignores a null position.
        mInstrument = null
        mPosition = null
        tradeDisposable?.dispose()
        orderDisposable?.dispose()
        adlDisposable?.dispose()
        // clear() rather than dispose(), so the same container can take new profit/loss
        // subscriptions after the reset.
        compositeDisposable.clear()
    }

    /**
     * Returns early when the tab is already selected. Selecting the position panel loads nothing,
     * because its data arrives from outside through mPosition and updatePositions.
     */
    private fun setTab(tab: TabType) {
        if (mTab == tab) {
            return
        }
        mTab = tab

        when (tab) {
            TabType.POSITION -> {
                positionPanel.isSelected = true
                currentOrderPanel.isSelected = false
                transactionHistoryPanel.isSelected = false
                positionLayout.show()
                onGoingLayout.hide()
                tradeLayout.hide()
            }
            TabType.CURRENT_ORDER -> {
                positionPanel.isSelected = false
                currentOrderPanel.isSelected = true
                transactionHistoryPanel.isSelected = false
                positionLayout.hide()
                onGoingLayout.show()
                tradeLayout.hide()
                // Reloads only the sub-list currently selected in the open-orders panel.
                if (listType == ListType.CURRENT || listType == ListType.PROFIT_LOSS) {
                    loadProfitLossOrders()
                } else {
                    loadHistoryOrders()
                }
            }
            TabType.TRADE_ORDER -> {
                positionPanel.isSelected = false
                currentOrderPanel.isSelected = false
                transactionHistoryPanel.isSelected = true
                positionLayout.hide()
                onGoingLayout.hide()
                tradeLayout.show()
                // Fills are loaded every time this panel is selected, subject to the in-flight
                // guard.
                loadTrades()
            }
        }
    }

    /**
     * compareTo is used instead of equals, so sizes with a different scale such as "0.000" still
     * count as zero and hide the card.
     */
    private fun updatePositionVisibility() {
        mPosition?.let {
            positionCardLayout.visibility =
                    if (BigDecimal(it.size).compareTo(BigDecimal.ZERO) == 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * Merges the new sizes into the cache and then decides what shows. The empty placeholder
     * appears only when no symbol holds a non-zero size. The all-positions link appears when the
     * non-zero positions are not just the current symbol's. Example: cache {A: 5, B: 0} with
     * symbol A gives one non-zero size, and it belongs to A, so the link is hidden; with symbol B
     * the link is shown.
     */
    fun updatePositions(data: List<Position>) {
        data.forEach { positionSizes[it.symbol] = BigDecimal(it.size) }
        val sizes = positionSizes.values.filter { it.compareTo(BigDecimal.ZERO) != 0 }
        if (sizes.isEmpty()) {
            positionEmptyLayout.visibility = View.VISIBLE
            allPositionLayout.visibility = View.GONE
        } else {
            // Reached only when some non-zero size exists, and at that point mSymbol must be set.
            val size = positionSizes[mSymbol!!.symbol]
            // The let block runs only when the current symbol's size is non-zero. A null result
            // means the symbol holds nothing while others do, which falls into the branch below.
            if (size?.takeIf { it.compareTo(BigDecimal.ZERO) != 0 }?.let {
                            positionEmptyLayout.visibility = View.GONE
                            if (sizes.size == 1) {
                                allPositionLayout.visibility = View.GONE
                            } else {
                                allPositionLayout.visibility = View.VISIBLE
                            }
                        } == null) {
                positionEmptyLayout.visibility = View.GONE
                allPositionLayout.visibility = View.VISIBLE
            }
        }
        // Sets allPositionLayout a second time from the number of non-zero sizes, and these values
        // are the ones that stay. With exactly one, the link is hidden only if that one is the
        // current symbol's.
        when (sizes.size) {
            0 -> {
                positionEmptyLayout.visibility = View.VISIBLE
                allPositionLayout.visibility = View.GONE
            }
            1 -> {
                val size = positionSizes[mSymbol!!.symbol]?.takeIf { it.compareTo(BigDecimal.ZERO) != 0 }
                allPositionLayout.visibility = if (size != null) View.GONE else View.VISIBLE
            }
            else -> {
                allPositionLayout.visibility = View.VISIBLE
            }
        }

        // Runs last, because the no-assets banner may hide the empty placeholder set above.
        updateNoAssetsView()
    }

    private fun updateNoAssetsView() {
        // The banner appears only when a position object is set, its card is displayed, and the
        // stored balance converts to exactly 0.0f. The banner then takes the place of the empty
        // placeholder; in every other case both banner views are hidden.
        if (mPosition != null && positionCardLayout.isDisplayed() && mAvailableBalance.formatDecimal(-1.0f) == 0.0f) {
            availableAssetsTv.text = "${getStringRes(R.string.perp_assets_available)}: 0 ${mSymbol!!.settleCurrency}"
            no_assets_layout.show()
            no_assets_line.show()
            positionEmptyLayout.hide()
            return
        }
        no_assets_layout.hide()
        no_assets_line.hide()
    }

    fun updateTitle() {
        symbol.text = activity!!.getString(R.string.contract_market_title, mSymbol!!.symbol)
    }

    /**
     * Both the token and the symbol are checked. One request for up to 50 open orders is split by
     * whether profit is null: null goes to the current list, and non-null to the
     * take-profit/stop-loss list. Example: 3 orders where only one has profit give 2 current rows
     * and 1 profit/loss row.
     */
    fun loadProfitLossOrders() {
        if (!AccountSessionManager.getInstance()
                        .hasToken() || mSymbol == null
        ) return
        compositeDisposable.add(
                Single.create(SingleOnSubscribe<Pair<List<OrdersOpening>, List<OrdersOpening>>> { emitter ->
                    val api = JaltanoConfig.getBaseFexApi()
                    val orders = api.getOrdersOpening(mSymbol!!.symbol, null, 50)
                    val currentOrders = orders.filter { it.profit == null }
                    val profitLossOrders = orders.filter { it.profit != null }
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(Pair(currentOrders, profitLossOrders))
                    }
                })
                        .ioToMainSingle()
                        .subscribe({
                            // Both lists are rendered from the same response, so their tags stay
                            // consistent with each other.
                            showCurrentOrders(it.first)
                            showProfitLossOrders(it.second)
                        }, {
                            showHistoryError(it)
                        })
        )
    }

    /**
     * Token-expiry errors are left to TokenExpiryHandler. Any other error is shown as a toast with
     * no custom message.
     */
    private fun showHistoryError(t: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(t)) {
            return
        }
        ErrorToaster.showError(t, activity, null)
    }

    /**
     * Stores the whole list in the tag for onContractAmountEvent, then renders at most the 5
     * newest rows. "Show all" appears only when there are more than 5. Example: 7 orders give rows
     * for the 5 latest timestamps, and the link is shown.
     */
    private fun showCurrentOrders(orders: List<OrdersOpening>) {
        currentOrderListView.tag = orders
        currentOrderListView.removeAllViews()
        currentEmptyView.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
        currentShowAll.visibility = if (orders.size > 5) View.VISIBLE else View.GONE
        orders.sortedWith(OrdersOpeningTsComparator())
                .subList(0, if (orders.size > 5) 5 else orders.size)
                .forEach { order ->
                    val row = inflate(
                            context,
                            R.layout.view_contract_present_entrust_include,
                            null
                    )
                    row.setPadding(16.dpToPx(), 16.dpToPx(), 16.dpToPx(), 16.dpToPx())
                    // The side label's selected state is true for a buy under normal colours, and
                    // for a sell when colours are reversed. The progress drawable below uses the
                    // same rule.
                    val isBuy = order.side == "BUY"
                    val statusText = row.findViewById<DittoTextView>(R.id.status)
                    statusText.isSelected = isBuy != isColorReversed()
                    statusText.textResource = if (isBuy) R.string.str_buy else R.string.str_sell
                    row.findViewById<TextView>(R.id.type_tv).text = order.symbol
                    val restrictionText = row.findViewById<TextView>(R.id.restriction)
                    restrictionText.setOrderTypeText(order)
                    row.findViewById<View>(R.id.cancel_tv).setOnClickListener {
                        showCancelDialog(order.id)
                    }
                    row.findViewById<TextView>(R.id.time_tv).text = dateFormat.format(Date(order.ts))

                    row.findViewById<TextView>(R.id.price_tv).text =
                            "${activity!!.getString(R.string.str_price)} (${mSymbol!!.quoteCurrency})"
                    // Market orders have no price of their own to show, so a localized
                    // market-price label is shown instead.
                    row.findViewById<TextView>(R.id.price_number).text =
                            if (order.type == "MARKET") activity!!.getString(R.string.order_market_price) else
                                order.price.formatTruncated(mSymbol!!.pricePrecision)

                    row.findViewById<TextView>(R.id.entry_rders_tv).text =
                            "${activity!!.getString(R.string.str_recharge_detail_amount)} (${mSymbol!!.getUnitLabel(row.context)})"
                    // Shows "filled / size", with the filled part in the primary colour and the
                    // rest in grey through buildBalanceText.
                    row.findViewById<TextView>(R.id.entry_rders_number).text =
                            order.getFilledText(mSymbol!!).buildBalanceText(" / " + order.getSizeText(mSymbol!!))
                    // The fill ratio is truncated to two decimals before being scaled. Example:
                    // filled 3 and size 8 gives 0.375, truncated to 0.37, shown as "37.00%". A
                    // zero size would make divide throw ArithmeticException, so every row depends
                    // on size being non-zero.
                    row.findViewById<TextView>(R.id.progressNum).text =
                            "${BigDecimal(order.filled).divide(BigDecimal(order.size), 2, BigDecimal.ROUND_DOWN)
                                    .multiply(BigDecimal.valueOf(100))}%"

                    // The percentage takes the side's trend colour only once something has been
                    // filled; an unfilled order keeps the layout's default colour.
                    if (BigDecimal(order.filled).compareTo(BigDecimal.ZERO) != 0) {
                        row.findViewById<TextView>(R.id.progressNum)
                                .setTextColor(pickTrendColor(isBuy))
                    }

                    val progressBar = row.findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.progressDrawable = activity!!.getDrawable(
                            if (isBuy != isColorReversed()) R.drawable.progress_horizontal_contract_entrust_buy
                            else R.drawable.progress_horizontal_contract_entrust_sell
                    )
                    // toInt() drops any fraction of size and filled, so a size of 2.5 gives a bar
                    // maximum of 2. The filled amount is drawn as the secondary progress on top of
                    // the full-length primary progress.
                    progressBar.max = BigDecimal(order.size).toInt()
                    progressBar.progress = BigDecimal(order.size).toInt()
                    progressBar.secondaryProgress = BigDecimal(order.filled).toInt()

                    row.setOnClickListener { onOrderDetailClick(order) }
                    currentOrderListView.addView(row)
                }
    }

    private fun showCancelDialog(orderId: String) {
        // The confirm button passes the clicked view along with the order id. The "no" button gets
        // no listener of its own.
        CommonDialog.Builder(activity)
                .setCustomViewRes(R.layout.view_cancel_order)
                .setCancelButton(
                        activity!!.getString(R.string.str_no),
                        null
                )
                .setConfirmButton(
                        activity!!.getString(R.string.str_yes)) { onCancelOrderConfirmed(orderId, it) }
                .build()
                .show()
    }

    /**
     * The request is added to the activity's disposables, so its lifetime follows the activity
     * rather than this view. doFinally dismisses the loading dialog on success, on error and on
     * dispose alike.
     */
    private fun onCancelOrderConfirmed(orderId: String, view: View) {
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.setCanceledOnTouchOutside(false)
        activity!!.addDisposable(
                Single.create(SingleOnSubscribe<Any> { emitter ->
                    cancelOrderRequest(orderId, emitter)
                }).ioToMainSingle()
                        .doOnSubscribe { showLoadingDialogOn(loadingDialog, it) }
                        .doFinally(Action { dismissLoadingDialog(loadingDialog) })
                        .subscribe({ onCancelSuccess(it) }, { showCancelError(it) })
        )
    }

    /**
     * Touch-outside cancelling is turned off, so only a cancel such as the back key reaches this
     * listener, which disposes the pending request.
     */
    private fun showLoadingDialogOn(loadingDialog: LoadingDialog, it: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener { _ -> onCancelLoadingDismissed(it) }
    }

    private fun dismissLoadingDialog(loadingDialog: LoadingDialog) {
        loadingDialog.dismiss()
    }

    /**
     * Runs on the io thread. Any exception thrown by deleteOrder escapes the create lambda, and
     * Single.create delivers it as onError, so it ends up in showCancelError.
     */
    private fun cancelOrderRequest(orderId: String, emitter: SingleEmitter<Any>) {
        val api = JaltanoConfig.getBaseFexApi()
        api.deleteOrder(orderId)
        if (!emitter.isDisposed) {
            emitter.onSuccess("success")
        }
    }

    private fun onCancelLoadingDismissed(it: Disposable) {
        if (!it.isDisposed) {
            it.dispose()
        }
    }

    private fun onCancelSuccess(result: Any) {
    }

    /**
     * An order already closed on the server gets its own short toast. Every other failure, apart
     * from an expired token, shows the generic cancel-failure message.
     */
    private fun showCancelError(t: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(t)) {
            return
        }
        if (t is BaseFexApiException && t.anomaly == "anomaly.order/closed") {
            activity!!.showToastRes(R.string.contract_order_has_closed, 1)
        } else {
            ErrorToaster.showError(
                    t,
                    activity,
                    activity!!.getString(R.string.str_order_cancel_failure)
            )
        }
    }

    private fun onOrderDetailClick(order: OrdersOpening) {
        activity!!.startActivity<TreatyOrderDetailActivity>("id" to order.id, "orderDetail" to order)
    }

    /**
     * Uses the same row layout as the current list, but swaps normalTypeLayout for
     * profitLossLayout, and has the same 5-row limit and "show all" rule.
     */
    private fun showProfitLossOrders(orders: List<OrdersOpening>) {
        profitLossOrderListView.tag = orders
        profitLossOrderListView.removeAllViews()
        profitLossEmptyView.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
        profitLossShowAll.visibility = if (orders.size > 5) View.VISIBLE else View.GONE
        orders.sortedWith(OrdersOpeningTsComparator())
                .subList(0, if (orders.size > 5) 5 else orders.size)
                .forEach { order ->
                    val row = inflate(
                            context,
                            R.layout.view_contract_present_entrust_include,
                            null
                    )
                    row.setPadding(16.dpToPx(), 16.dpToPx(), 16.dpToPx(), 16.dpToPx())
                    val isBuy = order.side == "BUY"
                    row.findViewById<View>(R.id.normalTypeLayout).visibility = View.GONE
                    row.findViewById<View>(R.id.profitLossLayout).visibility = View.VISIBLE
                    val statusText = row.findViewById<DittoTextView>(R.id.status)
                    statusText.isSelected = isBuy != isColorReversed()
                    statusText.textResource = if (isBuy) R.string.str_buy else R.string.str_sell
                    row.findViewById<TextView>(R.id.type_tv).text = order.symbol

                    val profit = order.profit
                    // The label and the trigger price come from the order's profit part, and the
                    // trigger price is truncated to the symbol's price precision.
                    profit?.let {
                        val restrictionText = row.findViewById<TextView>(R.id.restriction)
                        restrictionText.textResource =
                                if (it.type == "TAKE_PROFIT")
                                    R.string.order_check_surplus
                                else
                                    R.string.order_stop_loss
                        row.findViewById<TextView>(R.id.triggerPriceTitleTv).text =
                                "${activity!!.getString(R.string.stop_loss_trigger_price_str)} (${mSymbol!!.quoteCurrency})"
                        row.findViewById<TextView>(R.id.triggerPriceTv).text =
                                "${if ((it.type == "TAKE_PROFIT" && isBuy) || (it.type != "TAKE_PROFIT" && !isBuy)) "" else ""} ${it.price.formatTruncated(mSymbol!!.pricePrecision)}"
                    }
                    // Rows are built fresh for each render, so these fields are cleared here so
                    // that no text from the layout file shows when there is no profit part.
                    if (profit == null) {
                        row.findViewById<TextView>(R.id.restriction).text = ""
                        row.findViewById<TextView>(R.id.triggerPriceTv).text = ""
                    }
                    row.findViewById<View>(R.id.cancel_tv).setOnClickListener {
                        onCancelProfitOrderClick(order)
                    }
                    row.findViewById<TextView>(R.id.time_2_tv).text = dateFormat.format(Date(order.ts))

                    row.findViewById<TextView>(R.id.orderPriceTitleTv).text =
                            "${activity!!.getString(R.string.order_entrust_price)} (${mSymbol!!.quoteCurrency})"
                    row.findViewById<TextView>(R.id.orderPriceTv).text =
                            if (order.type == "MARKET") activity!!.getString(R.string.order_market_price) else
                                order.price.formatTruncated(mSymbol!!.pricePrecision)

                    row.findViewById<TextView>(R.id.amountTitleTv).text =
                            "${activity!!.getString(R.string.str_recharge_detail_amount)} (${mSymbol!!.getUnitLabel(row.context)})"
                    // Shows only the order size, without the filled part that the current list
                    // shows.
                    row.findViewById<TextView>(R.id.amountTv).text = order.getSizeText(mSymbol!!)

                    row.setOnClickListener { onProfitOrderDetailClick(order) }
                    profitLossOrderListView.addView(row)
                }
    }

    private fun onCancelProfitOrderClick(order: OrdersOpening) {
        showCancelDialog(order.id)
    }

    private fun onProfitOrderDetailClick(order: OrdersOpening) {
        activity!!.startActivity<TreatyOrderDetailActivity>("id" to order.id, "orderDetail" to order)
    }

    /**
     * Requests 6 fills while showTrades shows at most 5. The sixth fill is what makes the "show
     * all" link appear, so it shows whenever the server has more than five.
     */
    private fun loadTrades() {
        if (!AccountSessionManager.getInstance().hasToken()) return
        if (tradeDisposable?.isDisposed == false) return
        tradeDisposable =
                Single.create(SingleOnSubscribe<List<Trade>> { emitter ->
                    val api = JaltanoConfig.getBaseFexApi()
                    val trades = api.getTrades(
                            mSymbol!!.symbol,
                            "TRADING",
                            null,
                            null,
                            6
                    )
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(trades)
                    }
                }).ioToMainSingle()
                        .subscribe({ showTrades(it) }, { showTradeError(it) })
    }

    private fun showTradeError(t: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(t)) {
            return
        }
        ErrorToaster.showError(t, activity, null)
    }

    /**
     * Fills are shown in the server's order, with no sort, and the tag holds the full list for
     * re-rendering.
     */
    private fun showTrades(trades: List<Trade>) {
        tradeOrderListView.tag = trades
        tradeOrderListView.removeAllViews()
        tradeEmptyView.visibility = if (trades.isEmpty()) View.VISIBLE else View.GONE
        tradeShowAll.visibility = if (trades.size > 5) View.VISIBLE else View.GONE
        trades.subList(0, if (trades.size > 5) 5 else trades.size)
                .forEach { trade ->
                    val row = inflate(
                            context,
                            R.layout.view_transaction_history_include,
                            null
                    )
                    row.setPadding(16.dpToPx(), 16.dpToPx(), 16.dpToPx(), 16.dpToPx())

                    // Each known side maps to a buy/sell flag and a label. An unknown side counts
                    // as not-buy and shows its raw side text, because its label id is 0.
                    val (isBuy, typeText) = when (trade.side) {
                        "BUY" -> Pair(true, R.string.str_buy)
                        "SELL" -> Pair(false, R.string.str_sell)
                        "ADL_BUY" -> Pair(true, R.string.order_automatic_short_position_buy)
                        "ADL_SELL" -> Pair(false, R.string.order_sell_at_autopilot)
                        "FUNDING" -> Pair(false, R.string.order_capital_cost)
                        else -> Pair(false, 0)
                    }
                    val typeView = row.findViewById<DittoTextView>(R.id.status)
                    typeView.isSelected = isBuy != isColorReversed()
                    if (typeText != 0) typeView.textResource = typeText else typeView.text = trade.side

                    if (trade.side.startsWith("")) {
                        val gradientDrawable = GradientDrawable()
                        gradientDrawable.shape = GradientDrawable.LINE

                        gradientDrawable.setStroke(1.dpToPx(), pickTrendColor(isBuy), 2.dpToPxFloat(), 2.dpToPxFloat())
                        row.findViewById<View>(R.id.dashLineView).background = gradientDrawable
                        row.findViewById<View>(R.id.dashLineView).visibility = View.VISIBLE
                        row.findViewById<DittoTextView>(R.id.status).setOnClickListener {
                            onDashLineClick()
                        }
                    }

                    row.findViewById<TextView>(R.id.type_tv).text = trade.symbol
                    // The fill must have a timestamp, notional, fee rate and fee; each is
                    // dereferenced with !! below.
                    row.findViewById<TextView>(R.id.time_tv).text = dateFormat.format(Date(trade.ts!!))

                    row.findViewById<TextView>(R.id.price_tv).text =
                            "${activity!!.getString(R.string.str_price)} (${mSymbol!!.quoteCurrency})"
                    row.findViewById<TextView>(R.id.price_number).text =
                            trade.price.formatTruncated(mSymbol!!.pricePrecision)

                    row.findViewById<TextView>(R.id.entry_rders_tv).text =
                            "${activity!!.getString(R.string.str_recharge_detail_amount)} (${mSymbol!!.getUnitLabel(row.context)})"
                    row.findViewById<TextView>(R.id.entry_rders_number).text = "${trade.size.formatContractAmount(mSymbol!!, false, trade.price)}"

                    row.findViewById<TextView>(R.id.bargain_tv).text =
                            "${activity!!.getString(R.string.order_contract_value)} (${mSymbol!!.settleCurrency})"
                    row.findViewById<TextView>(R.id.bargain_number).text = "${trade.notional!!.formatAwayFromZero(mSymbol!!.valuePrecision)}"

                    // The fee rate is scaled to a percentage before display. Example: 0.00075 ×
                    // 100 gives 0.07500, which toDisplayText then formats.
                    row.findViewById<TextView>(R.id.commCommissionRateNum).text = "${BigDecimal(trade.feeRate!!).multiply(BigDecimal.valueOf(100)).toDisplayText()}%"
                    row.findViewById<TextView>(R.id.commissionTv).text = "${activity!!.getString(R.string.order_commission)} (${mSymbol!!.settleCurrency})"
                    // A positive fee is shown with "-" in the colour pickTrendColor(false), and a
                    // negative fee with "+" in pickTrendColor(true). Example: fee 0.5 becomes
                    // "-0.5", fee -0.2 becomes "+0.2", both truncated to the fee precision.
                    val commissionDecimal = BigDecimal(trade.fee!!)
                    row.findViewById<TextView>(R.id.commissionNum).text =
                            Html.fromHtml("<font color='${pickTrendColor(commissionDecimal.signum() < 0)}'>${(if (commissionDecimal.signum() >= 0) "-" else "+")}${commissionDecimal.abs().toPlainString().formatTruncated(mSymbol!!.feePrecision)}</font>")

                    row.findViewById<TextView>(R.id.profitTv).text = "${activity!!.getString(R.string.bc_profits)} (${mSymbol!!.settleCurrency})"

                    val numTv = row.findViewById<TextView>(R.id.profitNumTv)
                    // With no PnL value the row shows "- -" in grey. Otherwise the sign picks the
                    // prefix and colour (positive +, negative -, zero neither and in the primary
                    // colour), and the absolute value is formatted for the settle currency.
                    if (trade.pnl == null) {
                        numTv.text = "- -"
                        numTv.setTextColor(AppUtils.resolveThemeColor(row.context, R.attr.b1_text_light_dark_gray))
                    } else {
                        BigDecimal(trade.pnl!!).let {
                            val simpleSign = when {
                                it.signum() > 0 -> Pair("+", pickTrendColor(true))
                                it.signum() < 0 -> Pair("-", pickTrendColor(false))
                                else -> Pair("", AppUtils.resolveThemeColor(row.context, R.attr.b1_text_white_or_black))
                            }
                            numTv.text = Html.fromHtml("<font color='${simpleSign.second}'>${simpleSign.first}${it.abs().toPlainString().formatPriceByCurrency(mSymbol!!.settleCurrency)}</font>")
                        }
                    }
                    row.setOnClickListener { openTradeDetail(trade) }
                    tradeOrderListView.addView(row)
                }
    }

    private fun onDashLineClick() {
        // The host is read from DomainHolder at click time, so a domain switch is reflected
        // without rebuilding the rows.
        val redirectUrl = "https://" + DomainHolder.currentHost + ""
        ActivityNavigator.openWebUrl(activity, redirectUrl.localizeLanguage())
    }

    private fun openTradeDetail(trade: Trade) {
        activity!!.startActivity<TransactionTreatyOrderDetailActivity>("tradeData" to trade)
    }

    /**
     * Only finished orders are requested: canceled, partially canceled, rejected and filled. As
     * with fills, 6 are fetched so that a sixth row can turn on "show all", and orderDisposable
     * keeps a second request from starting while one is pending.
     */
    private fun loadHistoryOrders() {
        if (!AccountSessionManager.getInstance().hasToken()) return
        if (orderDisposable?.isDisposed == false) return
        orderDisposable =
                Single.create(SingleOnSubscribe<List<OrdersOpening>> { emitter ->
                    val api = JaltanoConfig.getBaseFexApi()
                    val orders = api.getOrders(
                            mSymbol!!.symbol,
                            null,
                            "CANCELED,PARTIALLY_CANCELED,REJECTED,FILLED",
                            6
                    )
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(orders)
                    }
                }).ioToMainSingle()
                        .subscribe({ showHistoryOrders(it) }, { showLoadError(it) })
    }

    private fun showLoadError(t: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(t)) {
            return
        }
        ErrorToaster.showError(t, activity, null)
    }

    /**
     * Same storage and 5-row rule as the current list, but using the history row layout. The
     * cancel_tv slot carries the order's status label instead of a cancel action.
     */
    private fun showHistoryOrders(orders: List<OrdersOpening>) {
        historyOrderListView.tag = orders
        historyOrderListView.removeAllViews()
        historyEmptyView.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
        historyShowAll.visibility = if (orders.size > 5) View.VISIBLE else View.GONE
        orders.sortedWith(OrdersOpeningTsComparator())
                .subList(0, if (orders.size > 5) 5 else orders.size)
                .forEach { order ->
                    val row = inflate(
                            context,
                            R.layout.view_contract_history_entrust_include,
                            null
                    )
                    row.setPadding(16.dpToPx(), 16.dpToPx(), 16.dpToPx(), 16.dpToPx())
                    val isBuy = order.side == "BUY"
                    val statusText = row.findViewById<DittoTextView>(R.id.status)
                    statusText.isSelected = isBuy != isColorReversed()
                    statusText.textResource = if (isBuy) R.string.str_buy else R.string.str_sell
                    row.findViewById<TextView>(R.id.type_tv).text = order.symbol
                    val restrictionText = row.findViewById<TextView>(R.id.restriction)
                    restrictionText.setOrderTypeText(order)
                    if (order.type == "") {
                        row.findViewById<View>(R.id.restrictionLayout).setOnClickListener {
                            onRestrictionClick()
                        }
                    }
                    val cancelTag = row.findViewById<View>(R.id.cancel_tv) as TextView
                    cancelTag.setOrderStatusText(order)
                    row.findViewById<TextView>(R.id.time_tv).text = dateFormat.format(Date(order.ts))

                    row.findViewById<TextView>(R.id.price_tv).text =
                            "${activity!!.getString(R.string.str_price)} (${mSymbol!!.quoteCurrency})"
                    // Market orders show the market-price label, and liquidation orders show "--"
                    // in place of a price.
                    row.findViewById<TextView>(R.id.price_number).text =
                            if (order.type == "MARKET") activity!!.getString(R.string.order_market_price) else
                                if (order.type != "" && !order.isLiquidate)
                                    "${order.price.formatTruncated(mSymbol!!.pricePrecision)}" else "--"

                    row.findViewById<TextView>(R.id.amount_tv).text =
                            "${activity!!.getString(R.string.str_recharge_detail_amount)} (${mSymbol!!.getUnitLabel(row.context)})"
                    row.findViewById<TextView>(R.id.amount_number).text =
                            order.getFilledText(mSymbol!!).buildBalanceText(" / " + order.getSizeText(mSymbol!!))

                    row.findViewById<TextView>(R.id.entry_rders_tv).text = "${activity!!.getString(R.string.order_entrust_value)} (${mSymbol!!.settleCurrency})"
                    // Order value uses the settle currency and value precision; the average fill
                    // price below uses the quote currency and price precision.
                    row.findViewById<TextView>(R.id.entry_rders_number).text = "${order.notional.formatAwayFromZero(mSymbol!!.valuePrecision)}"

                    row.findViewById<TextView>(R.id.bargain_tv).text =
                            "${activity!!.getString(R.string.order_list_average)} (${mSymbol!!.quoteCurrency})"
                    row.findViewById<TextView>(R.id.bargain_number).text = "${order.avgPrice.formatTruncated(mSymbol!!.pricePrecision)}"

                    // Same truncated fill-ratio arithmetic as the current list, with the same need
                    // for a non-zero size.
                    row.findViewById<TextView>(R.id.progressNum).text =
                            "${BigDecimal(order.filled).divide(BigDecimal(order.size), 2, BigDecimal.ROUND_DOWN).multiply(BigDecimal.valueOf(100))}%"

                    if (BigDecimal(order.filled).compareTo(BigDecimal.ZERO) != 0) {
                        row.findViewById<TextView>(R.id.progressNum)
                                .setTextColor(pickTrendColor(isBuy))
                    }

                    val progressBar = row.findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.progressDrawable = activity!!.getDrawable(
                            if (isBuy != isColorReversed()) R.drawable.progress_horizontal_contract_entrust_buy
                            else R.drawable.progress_horizontal_contract_entrust_sell
                    )
                    progressBar.max = BigDecimal(order.size).toInt()
                    progressBar.progress = BigDecimal(order.size).toInt()
                    progressBar.secondaryProgress = BigDecimal(order.filled).toInt()

                    row.setOnClickListener { onHistoryOrderDetailClick(order) }
                    historyOrderListView.addView(row)
                }
    }

    private fun onRestrictionClick() {
        val redirectUrl = "https://" + DomainHolder.currentHost + ""
        ActivityNavigator.openWebUrl(activity, redirectUrl.localizeLanguage())
    }

    private fun onHistoryOrderDetailClick(order: OrdersOpening) {
        activity!!.startActivity<TreatyOrderDetailActivity>("id" to order.id, "orderDetail" to order)
    }

    /**
     * Picks the order-type label by priority: the liquidation flag comes before the order's own
     * profit part, which comes before the meta profit part, which comes before the conditional or
     * plain type. Example: a liquidated order that also has a profit part still gets the
     * forced-unwind label, because that branch is checked first.
     */
    private fun TextView.setOrderTypeText(order: OrdersOpening) {
        val labelId = when {
            order.type == "" -> R.string.order_automatic_underweight
            order.isLiquidate -> R.string.order_forced_to_unwind
            order.profit != null -> {
                order.profit!!.let {
                    if (it.type == "TAKE_PROFIT") {
                        R.string.order_check_surplus
                    } else {
                        R.string.order_stop_loss
                    }
                }
            }
            // When meta exists but carries no profit part, this falls through to the same
            // conditional or plain logic as the else branch below.
            order.meta != null -> {
                // 止盈止损
                order.meta!!.profit?.let { order.getProfitLabelRes() } ?: run {
                    if (order.conditional == null) {
                        // 普通限价/市价
                        if (order.type == "MARKET") {
                            R.string.order_market_price
                        } else {
                            R.string.order_limit_price
                        }
                    } else {
                        // 条件单
                        order.conditional!!.let {
                            // The trigger price is parsed from its string. Only a positive trigger
                            // gives a trigger label, market or limit depending on type; zero or
                            // negative gives 0.
                            if (it.price.toBigDecimal().compareTo(BigDecimal.ZERO) > 0) {
                                if (order.type == "MARKET") {
                                    R.string.order__market_price_to_trigger
                                } else {
                                    R.string.order_price_trigger
                                }
                            } else {
                                0
                            }
                        }
                    }
                }
            }
            else -> {
                if (order.conditional == null) {
                    // 普通限价/市价
                    if (order.type == "MARKET") {
                        R.string.order_market_price
                    } else {
                        R.string.order_limit_price
                    }
                } else {
                    // 条件单
                    order.conditional!!.let {
                        if (it.price.toBigDecimal().compareTo(BigDecimal.ZERO) > 0) {
                            if (order.type == "MARKET") {
                                R.string.order__market_price_to_trigger
                            } else {
                                R.string.order_price_trigger
                            }
                        } else {
                            0
                        }
                    }
                }
            }
        }

        textResource = labelId
    }

    /**
     * Maps the server's status string to a label. Any status not listed gives 0.
     */
    private fun TextView.setOrderStatusText(order: OrdersOpening) {
        val statusId: Int = when (order.status) {
            "PARTIALLY_FILLED" -> R.string.order_status_partially_filled
            "NEW" -> R.string.order_status_new
            "REJECTED" -> R.string.order_status_reject
            "CANCELED" -> R.string.order_status_cancel
            "PARTIALLY_CANCELED" -> R.string.order_status_partially_cancel
            "UNTRIGGERED" -> R.string.order_status_untriggered
            "PENDING_CANCELED" -> R.string.order_status_pending_cancel
            "FILLED" -> R.string.order_status_filled
            "TRIGGERED" -> R.string.order_filter_trigger_triggered
            else -> 0
        }
        textResource = statusId
    }

    /**
     * Wraps the receiver in a font tag using the primary text colour and the suffix in one using
     * the grey colour. Both colours are resolved from this view's theme at call time, so a theme
     * change is picked up on the next render.
     */
    private fun String.buildBalanceText(suffix: String): Spanned = Html.fromHtml(
            "<font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_white_or_black)}>$this</font>" +
                    "<font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}" + "" +
                    suffix +
                    "</font>"
    )

    private companion object {}

    /**
     * The three top-level panels selected through setTab; mTab holds the current one.
     */
    private enum class TabType {
        POSITION, CURRENT_ORDER, TRADE_ORDER
    }

    /**
     * The three sub-lists inside the open-orders panel; listType holds the one currently shown.
     */
    private enum class ListType {
        CURRENT, PROFIT_LOSS, HISTORY
    }

    /**
     * Sorts newest first by comparing o2 against o1. Example: timestamps 100 and 200 come out as
     * 200 then 100, so subList(0, 5) keeps the five latest orders.
     */
    private class OrdersOpeningTsComparator : Comparator<OrdersOpening> {
        override fun compare(o1: OrdersOpening, o2: OrdersOpening): Int {
            return o2.ts.compareTo(o1.ts)
        }

    }
}
