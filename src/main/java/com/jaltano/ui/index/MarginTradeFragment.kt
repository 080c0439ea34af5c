/*
 * Runs a margin trading screen inside a parent TradeFragment. It restores the last chosen
 * MarginMarket from Hawk storage, refreshes it from JaltanoApi, and connects a ticker, an order
 * form, an order book and an order list to that one pair. The market is held twice, as the
 * MarginMarket and as a TradingPair built from it. updateAssetPair replaces both, persists the
 * choice and pushes it to every child view. startMarginUpdates and stopMarginUpdates, guarded by
 * tickerStarted, are driven by onResume, onPause, the visibility callbacks and a local broadcast
 * receiver that swaps the trading views for a banner shown while ModuleStatusMonitor reports
 * maintenance.
 */
package com.jaltano.ui.index

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.orhanobut.hawk.Hawk
import com.google.gson.Gson
import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.AbsActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.MarginMarket
import com.jaltano.model.TradingPair
import com.jaltano.ui.ComplianceDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.loan.LoanOperation
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.AppUtils
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.DialogUtils
import com.jaltano.util.LogUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.getColorRes
import com.jaltano.util.getScreenWidth
import com.jaltano.util.localizeLanguage
import com.jaltano.util.pickTrendColor
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.setImageIfEnabled

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal

import kotlinx.android.synthetic.main.fragment_margin_trade.*

import one.big.R

class MarginTradeFragment : AbsFragment() {
    /**
     * Always replaced together with marginAssetPair, as a TradingPair built from it, so both
     * describe the same market.
     */
    lateinit var assetPair: TradingPair
    lateinit var marginAssetPair: MarginMarket
    /**
     * Guard shared by startMarginUpdates and stopMarginUpdates, so repeated start or stop calls do
     * their work only once per transition.
     */
    private var tickerStarted = false
    private lateinit var tickerViewController: PairTickerView
    private lateinit var marginModuleReceiver: MarginModuleReceiver
    /**
     * Null means no reset is waiting. Otherwise it holds the isReset value that updateAssetPair
     * received before the views existed.
     */
    private var pendingResetFlag: Boolean? = null
    private val gson = Gson()

    override fun getLayoutId() = R.layout.fragment_margin_trade

    @SuppressLint("CheckResult")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // 注册模块切换监听
        marginModuleReceiver = MarginModuleReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("action_margin_status")
        intentFilter.addAction("action_margin_status_off")
        LocalBroadcastManager.getInstance(parentAct).registerReceiver(marginModuleReceiver, intentFilter)

        assetPair = loadLastAssetPair()
        // On the io thread, looks up the loan pair by the restored uuid and emits it only when
        // non-null and the emitter is still live. When nothing is found, the restored pair stays
        // in use.
        Observable.create<MarginMarket> { emitter ->
            val cachedPair = JaltanoApi.getInstance().getLoanAssetPair(marginAssetPair.uuid)
            if (cachedPair != null && !emitter.isDisposed) {
                emitter.onNext(cachedPair)
            }
        }
                .share()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { market ->
                    marginAssetPair = market
                    assetPair = TradingPair(market)
                    updateAssetPair(marginAssetPair, true)
                }
        tvLeverage.background = GradientDrawable().apply {
            setStroke(dpToPx(1), getColorRes(R.color.orange_FF9820))
            cornerRadius = dpToPxFloat(3)
        }
        val name = MarketFavouriteManager.getInstance().getMarketName(marginAssetPair.name)
        // Shows the favourite manager's name for this market when it returns one, otherwise the
        // leverage, with an "X" suffix in both cases.
        tvLeverage.text = "${name ?: marginAssetPair.leverage}X"
        selectorIma.setImageIfEnabled(R.drawable.ic_menu_white)
        marketIma.setImageIfEnabled(R.drawable.ic_chart)
        tradeRate.setImageIfEnabled(R.drawable.icon_trade_rate)
        tradeRate.setOnClickListener {
            // The rate dialog is owned by the parent, so this casts it to TradeFragment and passes
            // the current pair's uuid.
            val tradeFragment = getParentFragment() as TradeFragment
            tradeFragment.fetchRateDialog(assetPair.assetPairUuid)
        }
        tvMarketTitle.setOnClickListener { onAssetPairClick() }
        marketIma.setOnClickListener { onMarketDetailClick() }
        tvRiskRatePrefix.setOnClickListener { onRiskRateTipClick() }
        tvLiquidationPrefix.setOnClickListener { onLiquidateTipClick() }
        ivActionMenu.setImageIfEnabled(R.drawable.ic_menu_point_white)
        ivActionMenu.setOnClickListener { onActionMenuClick() }

        tickerViewController = PairTickerView(parentAct, assetPair, assetPairName, changePercent, tickerPlaceHolder)
        // Each ticker update feeds the latest price to the order form and the order book. The
        // danger icon shows when the change is -5 or lower: "-7.2" shows it, "-4.9" hides it.
        tickerViewController.priceCallback = { isRise, last, change ->
            createOrderView.setLatestPrice(last)
            orderBookView.showTickerPrice(isRise, last)
            ivDangerWarning.visibility = if (BigDecimal(change).compareTo(BigDecimal("-5")) <= 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // The order form takes 51.2% of the screen width, truncated: on a 1080 px screen that is
        // 552 px.
        createOrderView.layoutParams.width = (getScreenWidth() * 0.512).toInt()
        createOrderView.setAssetPair(assetPair)
        createOrderView.activity = parentAct as AbsActivity
        createOrderView.setMarginAccount(true)
        createOrderView.setOnMarginAccountChanged { marginAccountInfo ->
            if (marginAccountInfo.status == "0" && marginAccountInfo.borrowStatus == "0") {
                tvMarginLevel.text = "-"
                tvMarginLevel.setTextColor(Color.WHITE)
            } else {
                // Converts the ratio to a percentage truncated to two decimals. "1.2345" becomes
                // 123.45, which falls in the (115, 130] band and uses pickTrendColor(false). 115
                // or less is white, above 130 uses pickTrendColor(true).
                val riskRate = BigDecimal(marginAccountInfo.riskRate).multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_DOWN)
                if (riskRate <= BigDecimal("115")) {
                    tvMarginLevel.text = "${riskRate.formatTruncatedDecimal(2)}%"
                    tvMarginLevel.setTextColor(Color.WHITE)
                } else if (riskRate <= BigDecimal("130")) {
                    tvMarginLevel.text = "${riskRate.formatTruncatedDecimal(2)}%"
                    tvMarginLevel.setTextColor(pickTrendColor(false))
                } else {
                    tvMarginLevel.text = "${riskRate.formatTruncatedDecimal(2)}%"
                    tvMarginLevel.setTextColor(pickTrendColor(true))
                }
            }
            // A liquidation price of zero or less shows "-". Otherwise the price is truncated to
            // the pair's quote scale, so "1234.5678" with scale 2 gives "1234.56".
            tvLiquidationPrice.text = if (BigDecimal(marginAccountInfo.liquidationPrice) <= BigDecimal.ZERO) {
                "-"
            } else {
                BigDecimal(marginAccountInfo.liquidationPrice).setScale(createOrderView.assetPair.quoteScale, BigDecimal.ROUND_DOWN).toPlainString()
            }

        }
        // Applies a reset flag that updateAssetPair deferred while isAdded() was false, then clears
        // it so it is applied only once.
        if (pendingResetFlag != null) {
            createOrderView.applyResetFlag(pendingResetFlag!!)
            pendingResetFlag = null
        }
        orderBookView.setAssetPair(assetPair)
        // Tapping or long-pressing a book row copies both price and amount into the form. Tapping
        // the ticker copies only the price.
        orderBookView.orderBookClickListener = { price, amount ->
            createOrderView.setLimitPriceValue(price)
            createOrderView.setAmountValue(amount)
        }
        orderBookView.orderBookLongClickListener = { price, amount ->
            createOrderView.setLimitPriceValue(price)
            createOrderView.setAmountValue(amount)
        }
        orderBookView.tickerClickListener = { price ->
            createOrderView.setLimitPriceValue(price)
        }
        // Tells the order form that a full order-book snapshot has arrived.
        orderBookView.snapshotListener = {
            createOrderView.setOrderBookSnapshotReceived(true)
        }

        orderListView.assetPair = assetPair
        orderListView.margin = true
        orderListView.activity = parentAct as AbsActivity
        vTransferBackground.background = GradientDrawable().apply {
            setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(parentAct, R.attr.b1_above_auxiliary_bg)))
            cornerRadius = dpToPxFloat(2)
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.logMessage("MarginTradeFragment", "onResume")
        // Updates start only when both the parent's and this fragment's isVisible() hold. Otherwise
        // dispatchVisible starts them later.
        if (requireParentFragment().isVisible() && isVisible()) {
            LogUtils.logMessage("MarginTradeFragment", "onResume isVisible")
            startMarginUpdates()
        }
    }

    /**
     * Both this and onResume go through startMarginUpdates, whose tickerStarted guard makes a
     * second start a no-op.
     */
    override fun dispatchVisible() {
        super.dispatchVisible()
        startMarginUpdates()
    }

    override fun dispatchInvisible() {
        super.dispatchInvisible()
        stopMarginUpdates()
    }

    /**
     * Stops updates even when already hidden. The guard makes this harmless, and onResume restarts
     * them only when visible.
     */
    override fun onPause() {
        super.onPause()
        stopMarginUpdates()
    }

    /**
     * Reads the JSON that updateAssetPair writes under the same key, or the built-in default JSON
     * when nothing is stored. Sets marginAssetPair and returns the matching TradingPair.
     */
    private fun loadLastAssetPair(): TradingPair {
        val json: String = Hawk.get("margin_trade_last_asset_pair_json_key", "{\"uuid\":\"550b34db-696e-4434-a126-196f827d9172\",\"name\":\"BTC-USDT\",\"base_scale\":6,\"quote_scale\":2,\"base_asset_uuid\":\"0df9c3c3-255a-46d7-ab82-dedae169fba9\",\"quote_asset_uuid\":\"17082d1c-0195-4fb6-8779-2cdbcb9eeb3c\",\"base_asset\":{\"uuid\":\"0df9c3c3-255a-46d7-ab82-dedae169fba9\",\"scale\":8,\"logo\":\"https://assets.example/assets/v1/white/normal/btc.png\",\"symbol\":\"BTC\"},\"quote_asset\":{\"uuid\":\"17082d1c-0195-4fb6-8779-2cdbcb9eeb3c\",\"scale\":8,\"logo\":\"https://assets.example/assets/v1/white/normal/usdt.png\",\"symbol\":\"USDT\"},\"min_quote_value\":\"1\",\"max_quote_value\":\"100000\",\"ticker\":{\"asset_pair_uuid\":\"550b34db-696e-4434-a126-196f827d9172\",\"volume\":\"338.580323\",\"open\":\"35234.07\",\"low\":\"34810.45\",\"high\":\"37461.92\",\"daily_change_perc\":\"3.55496824522401\",\"daily_change\":\"1252.56\",\"close\":\"36486.63\"},\"leverage\":10,\"is_recommended\":false,\"liquidation_risk_rate\":\"1.1\"}")
        marginAssetPair = gson.fromJson(json, MarginMarket::class.java)
        return TradingPair(marginAssetPair)
    }

    override fun onDestroyView() {
        // This unregisters the receiver registered in onActivityCreated, before super's teardown.
        LocalBroadcastManager.getInstance(parentAct).unregisterReceiver(marginModuleReceiver)
        super.onDestroyView()
    }

    private fun showMarginGuide() {
        // Shows the margin compliance dialog only to a logged-in user who has not accepted the
        // second agreement.
        if (AccountSessionManager.getInstance().hasToken() && !AccountActions.isSecondAgreementAccepted()) {
            ComplianceDialog.show(parentAct as AbsActivity, ComplianceDialog.ComplianceType.MARGIN, false)
        }
    }

    /**
     * Called from the Observable in onActivityCreated and from outside this class. Every child
     * view is re-pointed at the new pair, and isReset is passed to the order form.
     */
    fun updateAssetPair(assetPair: MarginMarket, isReset: Boolean) {
        Hawk.put("margin_trade_last_asset_pair_json_key", gson.toJson(assetPair))
        // The pair is persisted before the isAdded() check, so a later onActivityCreated reads
        // it through loadLastAssetPair even when the views are not ready yet. Only the reset flag is
        // deferred.
        if (!isAdded()) {
            pendingResetFlag = isReset
            return
        }
        this.marginAssetPair = assetPair
        tvLeverage.text = marginAssetPair.leverage + "X"
        this.assetPair = TradingPair(assetPair)
        tickerViewController.assetPair = this.assetPair
        createOrderView.setAssetPair(this.assetPair)
        createOrderView.applyResetFlag(isReset)
        orderBookView.setAssetPair(this.assetPair)
        orderListView.assetPair = this.assetPair
        // Restarting while updates are live moves the ticker, book and order list subscriptions to
        // the new pair. When stopped, the next start picks the pair up.
        if (tickerStarted) {
            stopMarginUpdates()
            startMarginUpdates()
        }
    }

    private fun onAssetPairClick() {
        // Picking the market already shown does nothing. A different one opens the margin page and
        // keeps the form's current buy or sell side.
        MarginMarketSelectorDialog((parentAct as AbsActivity)) { newAssetPair ->
            if (marginAssetPair.name != newAssetPair.name) {
                val activity = parentAct as AbsActivity
                val isBuy = createOrderView.isBuy()
                ActivityNavigator.openMarginPage(activity, newAssetPair, isBuy)
            }
        }.show()
    }

    private fun onMarketDetailClick() {
        ActivityNavigator.openMarketTradeDetail(parentAct as AbsActivity, assetPair)
    }

    private fun onRiskRateTipClick() {
        DialogUtils.showTipsDialog(parentAct, getString(R.string.str_risk_rate), getString(R.string.str_margin_margin_level_tip), null)
    }

    private fun onLiquidateTipClick() {
        val liquidationRate = marginAssetPair.liquidationRiskRate
        // The liquidation ratio is shown as a percentage without trailing zeros: "1.25" becomes
        // "125%".
        val rateStr = "${BigDecimal(liquidationRate).multiply(BigDecimal("100")).stripTrailingZeros().toPlainString()}%"
        DialogUtils.showTipsDialog(parentAct, getString(R.string.str_liquidation_price_trade), getString(R.string.str_margin_liquidation_price_tip, rateStr), null)
    }

    private fun onActionMenuClick() {
        // A new popup is built on each tap. Focusable and outside-touchable let a tap outside
        // close it, and the empty ColorDrawable background is what allows that on older platform
        // versions.
        val popupWindow = PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val menuView = layoutInflater.inflate(R.layout.view_margin_action_menu, null)
        menuView.findViewById<LinearLayout>(R.id.select_menu).background = GradientDrawable().apply {
            setStroke(dpToPx(1), AppUtils.resolveThemeColor(parentAct, R.attr.b1_ve_auxiliary_line))
            cornerRadius = dpToPx(2).toFloat()
            setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(parentAct, R.attr.b1_background)))
        }
        menuView.findViewById<TextView>(R.id.tv_transfer).setOnClickListener { onTransferMenuClick(popupWindow, it) }
        menuView.findViewById<TextView>(R.id.tv_borrow).setOnClickListener { onBorrowMenuClick(popupWindow, it) }
        menuView.findViewById<TextView>(R.id.tv_repayment).setOnClickListener { onRepayMenuClick(popupWindow, it) }
        popupWindow.contentView = menuView
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.isClippingEnabled = true
        popupWindow.setBackgroundDrawable(ColorDrawable())
        // The negative y offset of the anchor's height lifts the popup so its top lines up with
        // the menu icon's top instead of its bottom.
        popupWindow.showAsDropDown(ivActionMenu, 0, -ivActionMenu.height)
    }

    private fun onTransferMenuClick(popupWindow: PopupWindow, view: View) {
        // The transfer opens only inside the checkSecurityAndLogin callback. The popup is
        // dismissed by the next call whatever that check does.
        AccountActions.checkSecurityAndLogin(parentAct) {
            TransferHelper.openTransfer(
                    parentAct as AbsActivity,
                    TransferType.MARGIN,
                    assetPair.baseName,
                    marginAssetPair.uuid)
        }
        popupWindow.dismiss()
    }

    private fun onBorrowMenuClick(popupWindow: PopupWindow, view: View) {
        AccountActions.checkSecurityAndLogin(parentAct) {
            // Borrow and repay open the same screen with the same pair data, differing only in the
            // LoanOperation value.
            ActivityNavigator.openLoanOrPayback(parentAct as AbsActivity, marginAssetPair.uuid, marginAssetPair.baseAssetUuid, assetPair.baseName, marginAssetPair.quoteAssetUuid, assetPair.quoteName, LoanOperation.LOAN)
        }
        popupWindow.dismiss()
    }

    private fun onRepayMenuClick(popupWindow: PopupWindow, view: View) {
        AccountActions.checkSecurityAndLogin(parentAct) {
            ActivityNavigator.openLoanOrPayback(parentAct as AbsActivity, marginAssetPair.uuid, marginAssetPair.baseAssetUuid, assetPair.baseName, marginAssetPair.quoteAssetUuid, assetPair.quoteName, LoanOperation.PAYBACK)
        }
        popupWindow.dismiss()
    }

    /**
     * Under maintenance it shows the banner and returns, leaving tickerStarted untouched.
     * Otherwise, on the first start, it resets the risk and liquidation labels to "-" before fresh
     * data arrives.
     */
    fun startMarginUpdates() {
        if (ModuleStatusMonitor.isUnderMaintenance("mg")) {
            showMarginEnabledBanner()
            return
        }
        if (!tickerStarted) {
            tickerStarted = true
            tickerViewController.show()
            tvMarginLevel.text = "-"
            tvMarginLevel.setTextColor(Color.WHITE)
            tvLiquidationPrice.text = "-"
            createOrderView.refreshInputs()
            orderBookView.refresh()
            orderListView.show()
            tvDangerWarning.text = getString(R.string.str_margin_change_danger, assetPair.baseName)
            // The rate button is shown only when a session token exists.
            tradeRate.visibility = if (AccountSessionManager.getInstance().hasToken()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            showMarginGuide()
        }
    }

    /**
     * Mirror of startMarginUpdates: each subscription it started is cancelled, and the order
     * form's state is cleared.
     */
    fun stopMarginUpdates() {
        if (tickerStarted) {
            tickerStarted = false
            tickerViewController.cancelSubscription()
            createOrderView.clearState()
            orderBookView.unsubscribe()
            orderListView.disposeRequests()
        }
    }

    fun showMarginEnabledBanner() {
        // The banner state changes only while the parent's and this fragment's isVisible() hold, so
        // broadcasts received while hidden are ignored.
        if (requireParentFragment().isVisible() && isVisible()) {
            stopMarginUpdates()
            vMarginBannerParent.visibility = View.VISIBLE
            tvOpenMarginHelp.setOnClickListener { openHelpUrl() }
        }
    }

    /**
     * Restarts updates before hiding the banner. It has the same visibility condition as
     * showMarginEnabledBanner, so a broadcast received while hidden changes nothing.
     */
    fun hideMarginEnabledBanner() {
        if (requireParentFragment().isVisible() && isVisible()) {
            startMarginUpdates()
            vMarginBannerParent.visibility = View.GONE
        }
    }

    private fun openHelpUrl() {
        // Opens the configured upgradePath after localizeLanguage has adapted it.
        ActivityNavigator.openWebUrl(parentAct, AppSettingsCache.upgradePath.localizeLanguage())
    }

    companion object {}

    /**
     * Inner class so it can call the fragment's banner methods directly. Any other action, or a
     * null intent, is ignored.
     */
    inner class MarginModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_margin_status_off" -> hideMarginEnabledBanner()
                "action_margin_status" -> showMarginEnabledBanner()
            }
        }
    }
}
