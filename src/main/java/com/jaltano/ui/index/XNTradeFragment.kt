/*
 * Runs a trading screen for one trading pair. It restores the last pair from Hawk, binds a ticker
 * header, an order form, an order book and an order list to that pair, and starts or stops their
 * live data as the fragment is shown or hidden. startTrade and stopTrade share the
 * tradePanelActive flag, so repeated calls from onResume, dispatchVisible and the broadcast
 * receiver subscribe once and release once. updateAssetPair pushes a new pair to every child view
 * and restarts an active panel, and syncAssetPair can call it back with trading fields refreshed
 * from the server. A local broadcast switches between the maintenance layout and the live panel,
 * while timers poll ETF net values and count down to a scheduled opening.
 */
package com.jaltano.ui.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.hawk.Hawk
import com.danielstudio.lib.ditto.DittoTextView
import com.google.gson.Gson
import com.jaltano.MainActivity
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.AbsActivity
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.app.AppSettingsCache
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.AssetPair
import com.jaltano.model.WarningList
import com.jaltano.model.BasePriceInfo
import com.jaltano.model.PriceInfo
import com.jaltano.model.ServerTime
import com.jaltano.model.TradingPair
import com.jaltano.model.TradeRules
import com.jaltano.ui.XNTradeCreateOrderView
import com.jaltano.ui.XNTradeOrderBookView
import com.jaltano.ui.XNTradeOrderListView
import com.jaltano.ui.TradeRulesDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.CountdownFormatter
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.KeyboardVisibilityObserver
import com.jaltano.util.UiUtils
import com.jaltano.util.applySchedulers
import com.jaltano.util.formatDecimal
import com.jaltano.util.gone
import com.jaltano.util.inflate
import com.jaltano.util.ioToMain
import com.jaltano.util.parseDate
import com.jaltano.util.setWindowAlpha
import com.jaltano.util.toLocalizedUrl
import com.jaltano.util.visible
import com.jaltano.view.DiyFontTextView
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.Single
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import one.big.R

class XNTradeFragment : AbsFragment() {
    companion object {
        /**
         * Hawk key under which updateAssetPair stores the current pair as JSON and
         * loadLastAssetPair reads it back.
         */
        private const val ASSET_PAIR_JSON_KEY = "xn_trade_last_asset_pair_json_key"
        /**
         * Built-in pair JSON that loadLastAssetPair parses when nothing has been stored under
         * ASSET_PAIR_JSON_KEY yet.
         */
        private const val DEFAULT_ASSET_PAIR_JSON = "{\"asset_pair\":{\"uuid\":\"550b34db-696e-4434-a126-196f827d9172\",\"name\":\"BTC-USDT\",\"base_scale\":6,\"quote_scale\":2,\"base_asset_uuid\":\"0df9c3c3-255a-46d7-ab82-dedae169fba9\",\"quote_asset_uuid\":\"17082d1c-0195-4fb6-8779-2cdbcb9eeb3c\",\"base_asset\":{\"uuid\":\"0df9c3c3-255a-46d7-ab82-dedae169fba9\",\"scale\":8,\"logo\":\"https://assets.exchange.example/assets/v1/white/normal/btc.png\"},\"quote_asset\":{\"uuid\":\"17082d1c-0195-4fb6-8779-2cdbcb9eeb3c\",\"scale\":8,\"logo\":\"https://assets.exchange.example/assets/v1/white/normal/usdt.png\"},\"min_quote_value\":\"1\",\"max_quote_value\":\"100000\",\"ticker\":{\"asset_pair_uuid\":\"550b34db-696e-4434-a126-196f827d9172\",\"volume\":\"7022.975196\",\"open\":\"10194.55\",\"low\":\"10141.95\",\"high\":\"10262.06\",\"daily_change_perc\":\"0.16106645217297\",\"daily_change\":\"16.42\",\"close\":\"10210.97\"}},\"base_name\":\"BTC\",\"quote_name\":\"USDT\"}"
    }

    /**
     * Shared by loadLastAssetPair and updateAssetPair, so the stored JSON and the parsed
     * TradingPair use the same mapping.
     */
    private val gson: Gson = Gson()

    /**
     * Set in onViewCreated. startTrade shows it, stopTrade cancels its subscription and
     * updateAssetPair repoints it at the new pair.
     */
    private lateinit var tickerViewController: PairTickerView
    private lateinit var keyboardVisibilityEvent: KeyboardVisibilityObserver
    /**
     * Kept in a field so onDestroyView can unregister the same instance that onViewCreated
     * registered.
     */
    private lateinit var xnModuleReceiver: XNModuleReceiver

    /**
     * First set from storage in onViewCreated. Every click handler and request in this class reads
     * it when it runs, not when it was wired, so it follows later updateAssetPair calls.
     */
    lateinit var assetPair: TradingPair
    /**
     * False until syncAssetPair has applied server changes for this pair's uuid. It is reset when
     * updateAssetPair switches to a different uuid.
     */
    private var assetPairSynced: Boolean = false
    /**
     * Holds the isEtfRisk argument of an updateAssetPair call made before the fragment was added.
     * onViewCreated passes it to setBuy once and then clears it.
     */
    private var pendingEtfStatus: Boolean? = null

    private var tradePanelActive = false  // 标记交易面板是否已激活

    override fun getLayoutId() = R.layout.fragment_xn_trade

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //注册 XN 模块开闭的广播接收者
        xnModuleReceiver = XNModuleReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("action_xn_status")
        intentFilter.addAction("action_xn_status_off")
        // onDestroyView unregisters this only if xnModuleReceiver is initialized, because it is
        // assigned nowhere but here.
        LocalBroadcastManager.getInstance(parentAct).registerReceiver(xnModuleReceiver, intentFilter)

        // Reads the pair that updateAssetPair last persisted, which may have been written while
        // the fragment was not yet added.
        assetPair = loadLastAssetPair()

        getView()?.findViewById<LinearLayout>(R.id.assetPairLayout)!!.setOnClickListener {
            // The selector reports the chosen pair. Picking the pair already shown does nothing,
            // while another pair opens the main trade page and carries over the form's current buy
            // or sell side.
            SpotMarketSelectorDialog(parentAct as AbsActivity, assetPair) { newAssetPair ->
                if (assetPair.name != newAssetPair.name) {
                    ActivityNavigator.openMainTradePage(parentAct, newAssetPair,
                            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.isBuy())
                }
            }.show()
        }

        // View.setOnScrollChangeListener exists only from API 23, so older devices never toggle
        // the divider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getView()?.findViewById<ScrollView>(R.id.scrollView)!!.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                // 滚动后显示顶部分割线，回到顶部时隐藏
                if (scrollY > 20 && getView()?.findViewById<View>(R.id.trade_top_split)!!.visibility == View.GONE) {
                    getView()?.findViewById<View>(R.id.trade_top_split)!!.visible()
                } else if (scrollY == 0) {
                    getView()?.findViewById<View>(R.id.trade_top_split)!!.gone()
                }
            }
        }

        getView()?.findViewById<ImageView>(R.id.detailIv)!!.setOnClickListener {
            ActivityNavigator.openMarketTradeDetail(parentAct, assetPair)
        }
        getView()?.findViewById<ImageView>(R.id.tradeRulesIv)!!.setOnClickListener {
            showTradeRulesPopup(assetPair)
        }
        getView()?.findViewById<ImageView>(R.id.favoriteIv)!!.setOnClickListener {
            (getParentFragment() as TradeFragment).toggleFavorite(assetPair.assetPairUuid)
        }

        // Outlined tag background with a 1 dp stroke and 3 dp corners. It is built in code rather
        // than from a drawable resource.
        val bgDrawable = GradientDrawable()
        bgDrawable.setStroke(UiUtils.dp(1), Color.parseColor("#FF9820"))
        bgDrawable.cornerRadius = UiUtils.dpFloat(3)
        getView()?.findViewById<DiyFontTextView>(R.id.etfTagTv)!!.background = bgDrawable

        getView()?.findViewById<LinearLayout>(R.id.etfNetValueLayout)!!.setOnClickListener {
            showEtfNetValueReadme()
        }

        val confirmMessage = getString(R.string.etf_warning_message)
        val spanMessage = getString(R.string.etf_warning_message_agreement)
        val message = "$confirmMessage $spanMessage"
        // The span starts after the first text and its space. For example, "Risk" plus "Agree"
        // gives "Risk Agree", start is 5 and the colour covers indices 5 to 10. Only the colour is
        // limited to that part, because the click listener below is on the whole TextView.
        val start = message.indexOf(spanMessage)
        val spannableString = SpannableString(message).apply {
            setSpan(
                    ForegroundColorSpan(AppUtils.resolveThemeColor(requireContext(), R.attr.b1_blue)),
                    start, start + spanMessage.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        getView()?.findViewById<TextView>(R.id.etfWarningTv)!!.text = spannableString
        getView()?.findViewById<TextView>(R.id.etfWarningTv)!!.setOnClickListener {
            ActivityNavigator.openWebUrl(parentAct, AppSettingsCache.etfProtocolUrl.toLocalizedUrl())
        }

        // The ticker controller writes into the pair name, change percent and placeholder views
        // passed here, and it is bound to the pair as it was at this point.
        tickerViewController = PairTickerView(parentAct, assetPair,
                getView()?.findViewById<TextView>(R.id.assetPairName)!!,
                getView()?.findViewById<TextView>(R.id.changePercent)!!,
                getView()?.findViewById<TextView>(R.id.tickerPlaceHolder)!!)

        // Forwards each ticker update to the order form as the latest price and to the order book
        // with the limit-order flag. The third callback value is ignored.
        tickerViewController.priceCallback = { isLimitOrder, price, _ ->
            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)?.setLatestPrice(price)// 交易页，最新成交价
            getView()?.findViewById<XNTradeOrderBookView>(R.id.orderBookView)?.showTickerPrice(isLimitOrder, price)
        }

        val limitCreateOrderView = getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!
        // The order form takes 51.2% of the screen width. For example, 1080 px gives 552.96, which
        // toInt truncates to 552.
        limitCreateOrderView.layoutParams.width = (UiUtils.getScreenWidth() * 0.512).toInt()
        limitCreateOrderView.setAssetPair(assetPair)
        limitCreateOrderView.activity = parentAct as AbsActivity
        // Applies a buy or sell side that arrived through updateAssetPair before the view existed,
        // then clears it so a later view creation does not reapply it.
        pendingEtfStatus?.let {
            limitCreateOrderView.setBuy(it)
            pendingEtfStatus = null
        }

        val xnTradeOrderBookView = getView()?.findViewById<XNTradeOrderBookView>(R.id.orderBookView)!!
        xnTradeOrderBookView.setAssetPair(assetPair)
        // Tapping an order-book row copies both its price and amount into the order form.
        xnTradeOrderBookView.orderBookClickListener = { price, amount ->
            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setLimitPriceValue(price)
            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setAmountValue(amount)
        }

        // A long press fills the form exactly like a tap.
        xnTradeOrderBookView.orderBookLongClickListener = { price, amount ->
            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setLimitPriceValue(price)
            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setAmountValue(amount)
        }

        // Tapping the order book's ticker price fills only the limit price and leaves the amount
        // unchanged.
        xnTradeOrderBookView.tickerClickListener = {
            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setLimitPriceValue(it)
        }

        // Tells the order form that the order book has received its first full snapshot.
        xnTradeOrderBookView.snapshotListener = {
            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setOrderBookSnapshotReceived(true)
        }

        val xnTradeOrderListView = getView()?.findViewById<XNTradeOrderListView>(R.id.orderListView)!!
        xnTradeOrderListView.assetPair = assetPair
        xnTradeOrderListView.activity = parentAct as AbsActivity

        // Created here but only observed between startTrade and stopTrade. The observe callback
        // passed in startTrade is empty.
        keyboardVisibilityEvent = KeyboardVisibilityObserver(parentAct)
    }

    /**
     * 交易规则弹窗
     */
    private fun showTradeRulesPopup(assetPair: TradingPair) {
        // Shown only while the rules request runs. Cancelling it disposes that request.
        val loadingDialog = LoadingDialog(parentAct)
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the popup sizes itself to its content in
        // both directions.
        PopupWindow(-2, -2).apply {
            val view = parentAct.inflate(R.layout.view_xn_trade_rules_popupwindow).apply {
                findViewById<DittoTextView>(R.id.tradeRulesTv).setOnClickListener {
                    // The API call is blocking and runs on the subscribe thread. The isDisposed
                    // check means a request cancelled from the loading dialog emits nothing.
                    val single = Single.create<TradeRules> { emitter ->
                        val result = JaltanoApi.getInstance().getXnTradeRules(assetPair.assetPairUuid)
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(result)
                        }
                    }
                    // doOnSubscribe shows the loader and ties its cancel to this subscription.
                    // doFinally dismisses the loader after success, error or disposal.
                    addDisposable(single.applySchedulers().doOnSubscribe { disposable: Disposable ->
                        loadingDialog.show()
                        loadingDialog.setOnCancelListener {
                            if (!disposable.isDisposed()) {
                                disposable.dispose()
                            }
                        }
                    }.doFinally {
                        loadingDialog.dismiss()
                    }.subscribe({
                        // On success the rules dialog opens and the popup closes. On error the
                        // popup stays open, so the user can retry.
                        TradeRulesDialog(parentAct as AbsActivity, it).show()
                        dismiss()
                    }, {
                        // handleTokenExpiry gets the error first. The toast is shown only when
                        // that handler returns false.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, parentAct, null)
                        }
                    }))
                }
                findViewById<DittoTextView>(R.id.tradeRulesHelpTv).setOnClickListener {
                    // Opens the help article in the localized form given by toLocalizedUrl and
                    // closes the popup.
                    ActivityNavigator.openWebUrl(parentAct, "https://help.exchange.example/hc/zh-cn/articles/900005126043".toLocalizedUrl())
                    dismiss()
                }
            }
            contentView = view
            isFocusable = true
            isOutsideTouchable = true
            // Dims the activity window while the popup is open. The dismiss listener restores full
            // opacity whether the popup closes by an outside touch, by a link or after the rules
            // load.
            parentAct.setWindowAlpha(0.6f)
            setOnDismissListener {
                parentAct.setWindowAlpha(1.0f)
            }
            showAsDropDown(getView()?.findViewById<View>(R.id.tradeRulesIv), 0, 0)
        }
    }

    /**
     * Visibility changes reported by AbsFragment drive the same start and stop path as the
     * lifecycle callbacks.
     */
    override fun dispatchVisible() {
        super.dispatchVisible()
        startTrade()
    }

    override fun dispatchInvisible() {
        super.dispatchInvisible()
        stopTrade()
    }

    override fun onResume() {
        super.onResume()
        // Starts only when both this fragment and its parent are visible, so resuming behind
        // another tab does not subscribe.
        if (requireParentFragment().isVisible() && isVisible()) {
            startTrade()
        }
    }

    override fun onPause() {
        super.onPause()
        // Always stops on pause. The tradePanelActive check inside stopTrade makes this a no-op
        // when nothing was started.
        stopTrade()
    }

    private fun loadLastAssetPair(): TradingPair {
        // Returns the default JSON when the key is absent. The result is parsed on every call, so
        // each call yields a new TradingPair.
        val tradePairJson = Hawk.get(ASSET_PAIR_JSON_KEY, DEFAULT_ASSET_PAIR_JSON)
        return gson.fromJson(tradePairJson, TradingPair::class.java)
    }

    /**
     * Persists the pair before anything else, so a fragment that is not yet added still restores
     * it in onViewCreated.
     */
    fun updateAssetPair(assetPair: TradingPair, isEtfRisk: Boolean) {
        Hawk.put(ASSET_PAIR_JSON_KEY, gson.toJson(assetPair))
        if (!isAdded()) {
            pendingEtfStatus = isEtfRisk
            return
        }
        // Clearing the sync flag only on a uuid change lets a call from syncAssetPair, which has
        // the same uuid, keep the flag true and end the sync cycle.
        if (this.assetPair.assetPairUuid != assetPair.assetPairUuid) {
            assetPairSynced = false
        }
        this.assetPair = assetPair
        tickerViewController.assetPair = assetPair
        // The form gets the new pair and the given side together. Here isEtfRisk is used as the
        // buy flag for setBuy.
        getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.apply {
            setAssetPair(assetPair)
            setBuy(isEtfRisk)
        }
        getView()?.findViewById<XNTradeOrderBookView>(R.id.orderBookView)!!.setAssetPair(assetPair)
        getView()?.findViewById<XNTradeOrderListView>(R.id.orderListView)!!.assetPair = assetPair

        // A running panel is restarted so that ticker, order book, order list and timers subscribe
        // again with the new pair. An idle panel simply uses the pair at its next start.
        if (tradePanelActive) {
            stopTrade()
            startTrade()
        }
    }

    /**
     * 激活交易区
     */
    fun startTrade() {
        // When the monitor reports the module as under maintenance, only the status layout is
        // shown and nothing subscribes. This check runs before the tradePanelActive guard.
        val xnIsOpen = ModuleStatusMonitor.isUnderMaintenance("xn")
        if (xnIsOpen) {
            getView()?.findViewById<View>(R.id.xnStatusLayout)!!.visibility = View.VISIBLE
            showXnStatus()
            return
        }

        // A second start while active returns here, so onResume and dispatchVisible can both call
        // this without subscribing twice.
        if (tradePanelActive) return
        // If the parent fragment is null or hidden, nothing starts and tradePanelActive stays false.
        if (getParentFragment()?.isVisible() == true) {
            tradePanelActive = true

            // Pairs that AppUtils.isPairSupported accepts get the tag, net-value row and warning.
            // The net value shows "- -" until the first timer response replaces it.
            if (AppUtils.isPairSupported(assetPair.assetPair)) {
                getView()?.findViewById<DiyFontTextView>(R.id.etfTagTv)!!.visibility = View.VISIBLE
                getView()?.findViewById<LinearLayout>(R.id.etfNetValueLayout)!!.visibility = View.VISIBLE
                getView()?.findViewById<TextView>(R.id.etfNetValueTv)!!.text = "- -"
                getView()?.findViewById<TextView>(R.id.etfWarningTv)!!.visibility = View.VISIBLE
                showEtfTipDialog()
                startNetValueTimer()
            } else {
                getView()?.findViewById<DiyFontTextView>(R.id.etfTagTv)!!.visibility = View.GONE
                getView()?.findViewById<TextView>(R.id.etfWarningTv)!!.visibility = View.GONE
                getView()?.findViewById<LinearLayout>(R.id.etfNetValueLayout)!!.visibility = View.GONE
            }

            // Decides whether the form is in normal or pre-open mode and may start the opening
            // countdown.
            checkOpenStatus()

            tickerViewController.show()

            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.start()
            getView()?.findViewById<XNTradeOrderBookView>(R.id.orderBookView)!!.refresh()
            getView()?.findViewById<XNTradeOrderListView>(R.id.orderListView)!!.show()

            // The favourite toggle is hidden for logged-out users, and this is re-evaluated on
            // every start.
            getView()?.findViewById<ImageView>(R.id.favoriteIv)!!.visibility = if (!AccountSessionManager.getInstance().isLogin) View.GONE else View.VISIBLE

            loadRiskWarning()

            keyboardVisibilityEvent.observe { }
            // Last step, so the sync uses the pair that the child views were just started with.
            syncAssetPair()
        }
    }

    /**
     * 收起交易区
     */
    fun stopTrade() {
        // Each release here mirrors a start in startTrade. The flag is cleared first, so a
        // repeated call does nothing.
        if (tradePanelActive) {
            tradePanelActive = false
            tickerViewController.cancelSubscription()

            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.stop()
            getView()?.findViewById<XNTradeOrderBookView>(R.id.orderBookView)!!.unsubscribe()
            getView()?.findViewById<XNTradeOrderListView>(R.id.orderListView)!!.disposeRequests()

            stopNetValueTimer()
            // Also ends the opening countdown, so checkOpenStatus on the next start computes it
            // again from fresh server time.
            stopOpenCountDown()

            keyboardVisibilityEvent.stopObserving()
        }
    }

    /**
     * Fetched on every panel start, and the warnings for the current pair are handed to UiUtils to
     * display.
     */
    private fun loadRiskWarning() {
        val single = Single.create<WarningList> { emitter ->
            val riskWarning = JaltanoApi.getInstance().getAssetPairRiskWarning(assetPair.assetPairUuid)
            if (!emitter.isDisposed()) {
                emitter.onSuccess(riskWarning)
            }
        }
        addDisposable(single.applySchedulers().subscribe({ result ->
            UiUtils.showRiskWarnings(parentAct as AbsActivity, assetPair.assetPair, result.warnings)
        }, {
            if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                ErrorToaster.showError(it, parentAct, null)
            }
        }))
    }

    private fun syncAssetPair() {
        // Once a change has been applied for this uuid, later starts skip the request.
        if (assetPairSynced) {
            return
        } else {
            // Asynchronous request. If it fails, nothing changes and assetPairSynced stays false,
            // so the next start asks again.
            JaltanoApi.getInstance().getAssetPairAsync(assetPair.assetPairUuid, object : ResultCallback<AssetPair> {
                override fun onSuccess(data: AssetPair) {
                    // Responses for a uuid other than the current one are dropped, which covers a
                    // pair change made while the request was running.
                    if (assetPair.assetPairUuid == data.uuid) {
                        // Nothing happens when all five trading fields match. In that case the
                        // flag also stays false, so the fetch repeats on the next start.
                        if (assetPair.assetPair.tradeMode == data.tradeMode &&
                                assetPair.assetPair.tradeLevel == data.tradeLevel &&
                                assetPair.assetPair.openingAt == data.openingAt &&
                                assetPair.assetPair.closeAt == data.closeAt &&
                                assetPair.assetPair.mode == data.mode) {

                        } else {
                            // 更新MarketWithPairs数据
                            val marketList = MarketFavouriteManager.getInstance().marketGroups
                            // Patches the cached market groups in place, so lists built from
                            // MarketFavouriteManager show the new trading fields.
                            for (item in marketList) {
                                for (i in item.pairs) {
                                    if (i.assetPairUuid == assetPair.assetPairUuid) {
                                        i.assetPair?.apply {
                                            tradeMode = data.tradeMode
                                            tradeLevel = data.tradeLevel
                                            openingAt = data.openingAt
                                            closeAt = data.closeAt
                                            mode = data.mode
                                        }
                                        // Leaves only the inner loop. The outer loop goes on, so
                                        // the same uuid is patched in every group that contains
                                        // it.
                                        break
                                    }
                                }
                            }

                            // Set before updateAssetPair runs. Because the uuid is unchanged,
                            // updateAssetPair keeps it true, and the restarted panel's
                            // syncAssetPair returns early instead of looping.
                            assetPairSynced = true

                            // The current buy/sell side is kept for the refreshed pair. On the
                            // main thread, where Android's Retrofit calls back and off which no
                            // view may be touched.
                            parentAct.runOnUiThread { updateAssetPair(TradingPair(data), getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.isBuy()) }
                        }
                    }
                }

                override fun onFailure(e: JaltanoException) {
                }
            })
        }
    }

    /**
     * The polling subscription from startNetValueTimer. It is disposed by stopNetValueTimer and
     * before every restart.
     */
    private var netValueTimer: Disposable? = null
    private fun startNetValueTimer() {
        // Disposing any earlier timer first keeps only one polling loop alive.
        netValueTimer?.dispose()
        // The initial delay of 0 fires the first poll at once, then every 30 seconds. Each tick
        // reads the current assetPair.name.
        netValueTimer = Observable.interval(0L, 30L, TimeUnit.SECONDS)
                .subscribe {
                    val single = Single.create<PriceInfo> { emitter ->
                        val result = JaltanoApi.getInstance().getEtfNetValue(assetPair.name)
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(result)
                        }
                    }
                    // Each poll is added to the fragment's disposables. Errors are ignored, so the
                    // last shown net value stays until a poll succeeds.
                    addDisposable(single.applySchedulers().subscribe(Consumer {
                        getView()?.findViewById<TextView>(R.id.etfNetValueTv)!!.text = it.price.formatDecimal(6)
                        // Also hands the raw net value to the order form, not only the text shown
                        // formatted to 6 decimals.
                        getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setEtfNetValue(it.price)
                    }, Consumer { }))
                }
    }

    private fun stopNetValueTimer() {
        // The field keeps the disposed subscription. startNetValueTimer replaces it on the next
        // start.
        netValueTimer?.dispose()
    }

    /**
     * The ETF agreement dialog shown last, kept only to avoid stacking a second one while it is
     * showing.
     */
    private var etfTipDialog: CommonDialog? = null

    private fun showEtfTipDialog() {
        // Every start that shows ETF views calls this, so an open dialog is not stacked again.
        if (etfTipDialog?.isShowing == true) return
        // Only logged-in users who have not yet agreed see the dialog.
        if (AccountSessionManager.getInstance().isLogin && !AccountSessionManager.getInstance().user.isEtfAgreed) {
            // Declared before the build so the click lambdas below can refer to the finished
            // dialog.
            var commonDialog: CommonDialog? = null
            val builder = CommonDialog.Builder(parentAct)
            val view = parentAct.inflate(R.layout.view_etf_tip).apply {
                findViewById<View>(R.id.agreementTv).setOnClickListener {
                    ActivityNavigator.openWebUrl(parentAct, AppSettingsCache.etfProtocolUrl.toLocalizedUrl())
                    commonDialog?.dismiss()
                }
            }
            commonDialog = builder.setCustomView(view)
                    .setCancelButton(getString(R.string.str_cancel)) {
                        // Declining closes the dialog and switches the main activity to tab 0,
                        // leaving the trading screen.
                        commonDialog?.dismiss()
                        (parentAct as MainActivity).selectTab(0)
                    }
                    .setConfirmButton(getString(R.string.str_margin_start_trade)) {
                        val loadingDialog = LoadingDialog(parentAct)
                        loadingDialog.setCanceledOnTouchOutside(false)
                        val single = Single.create<Any> { emitter ->
                            JaltanoApi.getInstance().confirmDisclaimer(1)
                            // Reloading the customer after confirming, inside the same blocking
                            // emitter, means isEtfAgreed is refreshed before the dialog closes on
                            // success.
                            AccountActions.fetchCustomer(true).blockingFirst()
                            if (!emitter.isDisposed()) {
                                emitter.onSuccess("success")
                            }
                        }
                        addDisposable(single.applySchedulers().doOnSubscribe { disposable: Disposable ->
                            loadingDialog.show()
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed()) {
                                    disposable.dispose()
                                }
                            }
                        }.doFinally {
                            loadingDialog.dismiss()
                        }.subscribe({
                            // The dialog closes only on success. After an error it stays, so the
                            // user can confirm again.
                            commonDialog?.dismiss()
                        }, {
                            if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                ErrorToaster.showError(it, parentAct, "")
                            }
                        }))
                    }
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .build()

            // Also applied on the built dialog, next to the builder settings, so neither back
            // press nor an outside touch dismisses it.
            commonDialog.setCancelable(false)
            commonDialog.show()
            etfTipDialog = commonDialog
        }
    }

    private fun checkOpenStatus() {
        // Pre-open handling applies only to POSTONLY pairs with a non-empty opening time. Every
        // other pair falls through to status 0 with the countdown hidden.
        if (assetPair.assetPair?.mode == "POSTONLY" && !assetPair.assetPair?.openingAt.isNullOrEmpty()) {
            // Status 2 marks a pair flagged isSuspendBeforeOpen and status 1 other POSTONLY pairs.
            // It is set at once, before the server time arrives.
            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setOpenStatus(if (assetPair.assetPair.isSuspendBeforeOpen) 2 else 1)
            val single = Single.create<ServerTime> { emitter ->
                val result = JaltanoApi.getInstance().getServerTime()
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(result)
                }
            }
            // A failed server-time request is ignored, so the pre-open status stays set and no
            // countdown appears.
            addDisposable(single.applySchedulers().subscribe({
                val openAt = assetPair.assetPair.openingAt
                // 19 位及以上的时间戳为纳秒，换算为毫秒
                val serverTime = it.timestamp.run {
                    // For example, the 19-digit 1,700,000,000,000,000,000 divided by 1,000,000
                    // becomes the 13-digit 1,700,000,000,000, so it can be compared with the
                    // parsed opening time.
                    if (toString().length >= 19) {
                        this / 1000000
                    } else {
                        this
                    }
                }
                startOpenCountDown(openAt, serverTime)
            }, { }))
            return
        }
        getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setOpenStatus(0)
        getView()?.findViewById<View>(R.id.tradeCountDownTv)!!.gone()
    }

    private fun stopOpenCountDown() {
        // Clearing the field as well lets this run safely before a restart and from inside the
        // countdown's own tick.
        countDownTimer?.dispose()
        countDownTimer = null
    }

    private var countDownTimer: Disposable? = null

    private fun startOpenCountDown(openAt: String, currentTime: Long) {
        val formatter = UiUtils.getServerTimeFormat()

        // The opening time is parsed with the server's time format, giving epoch milliseconds
        // comparable with currentTime.
        val timeOrder = formatter.parseDate(openAt).time

        // An opening time already passed switches the form to status 0 without showing the
        // countdown view.
        if (currentTime >= timeOrder) {
            getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setOpenStatus(0)
            return
        }

        // Remaining milliseconds, which the tick below counts down locally instead of asking the
        // server again.
        var timestamp: Long = timeOrder - currentTime

        // Ends any running countdown first, so two timers never decrement and write the text at
        // once.
        stopOpenCountDown()

        // The resource string is formatted with an empty argument, any lowercase "trading" is
        // capitalised, and ": " is appended.
        val prefixString = getString(R.string.trade_open_count_down, "").replace("trading", "Trading") + ": "
        // ioToMain puts the ticks on the main thread, where the TextView and child views are
        // updated. The delay of 0 shows the first value at once.
        countDownTimer = Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .ioToMain()
                .subscribe {
                    // The four entries are shown, in this order, with the day, hour, minute and
                    // second labels.
                    val countDown = CountdownFormatter.splitCountdown(timestamp)

                    getView()?.findViewById<TextView>(R.id.tradeCountDownTv)!!.text = prefixString +
                            "${countDown[0]} ${getString(R.string.trade_ct_day)} " +
                            "${countDown[1]} ${getString(R.string.trade_ct_hour)} " +
                            "${countDown[2]} ${getString(R.string.trade_ct_min)} " +
                            "${countDown[3]} ${getString(R.string.trade_ct_sec)} "

                    // The value is shown before 1000 is subtracted. For example, 2500 shows 2500,
                    // then 1500, then 500, and the third tick reaches -500 and opens trading.
                    timestamp -= 1000

                    // 倒计时结束，切换为正常交易
                    if (timestamp <= 0) {
                        // Switching the local pair to NORMAL stops a later checkOpenStatus from
                        // starting the countdown again.
                        assetPair.assetPair.mode = "NORMAL"
                        getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.setOpenStatus(0)
                        getView()?.findViewById<XNTradeCreateOrderView>(R.id.createOrderView)!!.onTradingOpened()
                        getView()?.findViewById<View>(R.id.tradeCountDownTv)!!.gone()
                        stopOpenCountDown()
                        // The order book is reloaded so it reflects the pair after trading opens.
                        getView()?.findViewById<XNTradeOrderBookView>(R.id.orderBookView)!!.refresh()
                    }
                }
        getView()?.findViewById<View>(R.id.tradeCountDownTv)!!.visible()
    }

    private fun showEtfNetValueReadme() {
        // Not cancelable by an outside touch, but its cancel listener disposes the request.
        val progress = LoadingDialog(parentAct)
        progress.setCanceledOnTouchOutside(false)
        val single = Single.create<List<BasePriceInfo>> { emitter ->
            val result = JaltanoApi.getInstance().getEtfBaseNetValues()
            if (!emitter.isDisposed()) {
                emitter.onSuccess(result)
            }
        }
        addDisposable(single.applySchedulers().doOnSubscribe { disposable: Disposable ->
            progress.show()
            progress.setOnCancelListener {
                if (!disposable.isDisposed()) {
                    disposable.dispose()
                }
            }
        }.doFinally {
            progress.dismiss()
        }.subscribe({ data ->
            val etf = data.firstOrNull { it.name == assetPair.name }
            if (etf != null) {
                val view = parentAct.inflate(R.layout.view_etf_net_value_readme)
                // The base time is formatted in the device's default locale.
                view.findViewById<TextView>(R.id.timeTv).text = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(etf.baseTimeAt)
                view.findViewById<TextView>(R.id.netValueTv).text = etf.basePrice.formatDecimal(6)
                DialogUtils.showCustomDialog(parentAct as AbsActivity, getString(R.string.hint_str), view,
                        getString(R.string.str_i_know), null, "", null)
            }
        }, {
            if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                ErrorToaster.showError(it, parentAct, "")
            }
        }))
    }

    override fun onDestroyView() {
        // The lateinit check keeps teardown from throwing if onViewCreated never got to assign the
        // receiver.
        if (::xnModuleReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(parentAct).unregisterReceiver(xnModuleReceiver)
        }
        super.onDestroyView()
    }

    fun showXnStatus() {
        // The status layout is shown only when the parent's and this fragment's isVisible() are
        // true. Otherwise the broadcast is ignored.
        if (requireParentFragment().isVisible() && isVisible()) {
            // The panel is stopped before the status layout appears, so no live data keeps
            // updating behind it.
            stopTrade()
            getView()?.findViewById<View>(R.id.xnStatusLayout)!!.visibility = View.VISIBLE
            // The details link opens the localized status notice page.
            getView()?.findViewById<DittoTextView>(R.id.xnStatusDetailTv)!!.setOnClickListener {
                ActivityNavigator.openWebUrl(parentAct, AppSettingsCache.statusNoticeUrl().toLocalizedUrl())
            }
        }
    }

    fun hideXnStatus() {
        if (requireParentFragment().isVisible() && isVisible()) {
            // The layout is hidden first so that startTrade can re-show the status layout if the
            // module check still holds.
            getView()?.findViewById<View>(R.id.xnStatusLayout)!!.visibility = View.GONE
            startTrade()
        }
    }

    /**
     * Declared inner so it can call this fragment's show and hide methods directly. Any other
     * action is ignored.
     */
    inner class XNModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_xn_status" -> {
                    showXnStatus()
                }
                "action_xn_status_off" -> hideXnStatus()
            }
        }
    }
}
