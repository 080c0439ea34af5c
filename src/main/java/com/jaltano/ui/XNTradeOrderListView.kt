/*
 * Shows a trading pair's open orders and its closed order history in two switchable tabs. Each tab
 * lists at most the five newest orders, with a Show All link to a full list when there are more.
 * Open orders come from a socket subscription whose snapshot and update callbacks keep an id-keyed
 * map under a lock, then post a render of that map to the main thread. History comes from a single
 * asynchronous API call wrapped in an Rx Single and is rendered on success. assetPair and activity
 * must be set before show(), and disposeRequests() ends both the subscription and any pending
 * history request.
 */
package com.jaltano.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.HttpStatusException
import com.jaltano.MarketSocketClient
import com.jaltano.JaltanoException
import com.jaltano.JaltanoApi
import com.jaltano.RequestCallback
import com.jaltano.ResultCallback
import com.jaltano.SimpleCallback
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Order
import com.jaltano.model.OrderPatch
import com.jaltano.model.OrderSide
import com.jaltano.model.PageResult
import com.jaltano.model.TradingPair
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.*
import com.jaltano.ui.order.AllOrdersActivity
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import one.big.R
import org.jetbrains.anko.textResource
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

// 委托 \ 委托历史 列表
class XNTradeOrderListView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    LinearLayoutCompat(context, attrs) {

    private companion object {}

    /**
     * Must be assigned before show(), the Show All clicks or the history tab are used. Its name,
     * uuid, scales, base and quote names and leverage feed the subscription, the history request
     * and every rendered row.
     */
    lateinit var assetPair: TradingPair
    /**
     * Host screen used for navigation, dialogs and toasts, and for holding the cancel request's
     * disposable. Like assetPair, it must be set before use.
     */
    lateinit var activity: BaseActivity

    /**
     * When true, show() subscribes to margin orders and history asks for the MARGIN business
     * instead of SPOT. Every row also gets a leverage badge. The value is read at each call, so
     * set it before show().
     */
    var margin = false

    private val orderService = MarketSocketClient.getInstance(AppHolder.getApp())
    /**
     * Handle of the live order subscription. show() finishes the previous one before creating a
     * new one, so only one feed writes into ordersById.
     */
    private var orderSub: SimpleCallback? = null
    /**
     * Pending history request. fetchHistoryOrder() checks it so it does not start a second request
     * while one is still live.
     */
    private var historyOrderDisposable: Disposable? = null
    /**
     * Starts false so that the switchTab(true) call in init is not skipped by the same-tab check.
     */
    private var currentTab = false
    /**
     * Bound to the main looper so that renders built from socket callbacks touch views on the main
     * thread, whatever thread the callback ran on.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Open orders keyed by id. Every read and write happens inside synchronized(ordersById), and a
     * copy of the values is taken before a render is posted.
     */
    private val ordersById = mutableMapOf<String, OrderPatch>()

    private val timeFormat: SimpleDateFormat

    init {
        orientation = LinearLayout.VERTICAL
        inflate(context, R.layout.view_trade_order_list, this)
        // The date pattern comes from a string resource and is applied with the device locale.
        timeFormat = SimpleDateFormat(getStringRes(R.string.str_recharge_history_time_format), Locale.getDefault())
        findViewById<TabTextView>(R.id.tab_current_order).setOnClickListener(this::onCurrentTabClick)
        findViewById<TabTextView>(R.id.tab_order_history).setOnClickListener(this::onHistoryTabClick)
        findViewById<LinearLayout>(R.id.currentShowAll).setOnClickListener(this::onCurrentShowAllClick)
        findViewById<LinearLayout>(R.id.historyShowAll).setOnClickListener(this::onHistoryShowAllClick)

        // Selects the open-orders tab, which fetches nothing. History is fetched only by show() or
        // by switching to its tab.
        switchTab(true)
    }

    private fun onCurrentTabClick(v: View) {
        switchTab(true)
    }

    private fun onHistoryTabClick(v: View) {
        switchTab(false)
    }

    private fun onCurrentShowAllClick(v: View) {
        // Opens the full Coin order list for this pair. The history variant below also passes
        // EntrustTab.History so that list opens on its history tab.
        ActivityNavigator.openAllOrders(activity, assetPair, AllOrdersActivity.OrderType.Coin, "")
    }

    private fun onHistoryShowAllClick(v: View) {
        ActivityNavigator.openAllOrdersWithState(
            activity,
            assetPair,
            AllOrdersActivity.OrderType.Coin,
            "",
            AllOrdersActivity.EntrustTab.History
        )
    }

    /**
     * Resets both tabs to their empty state. If a token exists, it then (re)starts the live order
     * feed, and it always requests history. Rows arrive later through the callbacks.
     */
    fun show(){
        findViewById<View>(R.id.currentEmptyView).show()
        findViewById<View>(R.id.currentShowAll).hide()
        findViewById<View>(R.id.historyEmptyView).show()
        findViewById<View>(R.id.historyShowAll).hide()

        // Ends any earlier subscription first, so calling show() again does not leave two feeds
        // updating the same map.
        orderSub?.onFinish()
        if (AccountSessionManager.getInstance().hasToken()) {
            val orderCallback = object :
                MarketSocketClient.SubscriptionCallback<List<OrderPatch>, OrderPatch> {
                // A snapshot replaces the whole map, and duplicate ids keep the last entry.
                // Example: snapshot [A, B, A'] leaves {A', B}, which renders two rows.
                override fun onSnapshot(data: List<OrderPatch>) {
                    val rows = synchronized(ordersById) {
                        ordersById.clear()
                        data.forEach { ordersById[it.id] = it }
                        // The values are copied while still locked, so the posted render works on
                        // a fixed list even if another update changes the map before it runs.
                        ordersById.values.toList()
                    }
                    handler.post { renderCurrentOrders(rows) }
                }

                // Orders reaching FILLED, CANCELLED or REJECTED leave the open list, and any other
                // state inserts or replaces the entry by id. Example: with {A, B}, an update
                // B=FILLED renders only A.
                override fun onUpdate(data: OrderPatch) {
                    val rows = synchronized(ordersById) {
                        if (data.state == OrderPatch.OrderState.FILLED || data.state == OrderPatch.OrderState.CANCELLED
                            || data.state == OrderPatch.OrderState.REJECTED) {
                            ordersById.remove(data.id)
                        } else {
                            ordersById[data.id] = data
                        }
                        ordersById.values.toList()
                    }
                    handler.post { renderCurrentOrders(rows) }
                }

                override fun onError(error: JaltanoException) {
                }
            }
            // The returned handle is kept so that a later show() or disposeRequests() can end this
            // feed.
            orderSub = if (margin) {
                orderService.subscribeMarginOrders(assetPair.name, orderCallback)
            } else {
                orderService.subscribeOrders(assetPair.name, orderCallback)
            }
        }

        // Called even without a token, because fetchHistoryOrder() returns early in that case.
        fetchHistoryOrder()
    }

    /**
     * Stops the live feed and the pending history request, while the rows already shown stay as
     * they are. A cancel request in flight belongs to the activity and is not touched here.
     */
    fun disposeRequests() {
        orderSub?.onFinish()
        historyOrderDisposable?.dispose()
    }

    private fun switchTab(isCurrent: Boolean) {
        // A tap on the already selected tab does nothing, which also avoids refetching history.
        if (currentTab == isCurrent) {
            return
        }
        currentTab = isCurrent
        if (isCurrent) {
            findViewById<TabTextView>(R.id.tab_current_order).isSelected = true
            findViewById<TabTextView>(R.id.tab_order_history).isSelected = false

            findViewById<View>(R.id.currentLayout).show()
            findViewById<View>(R.id.historyLayout).hide()
        } else {
            findViewById<TabTextView>(R.id.tab_current_order).isSelected = false
            findViewById<TabTextView>(R.id.tab_order_history).isSelected = true

            findViewById<View>(R.id.currentLayout).hide()
            findViewById<View>(R.id.historyLayout).show()

            // Every switch to history asks for a fetch. fetchHistoryOrder() skips it while the
            // previous request is still live.
            fetchHistoryOrder()
        }
    }

    /**
     * Rebuilds all open-order rows from scratch on the main thread. The map's iteration order is
     * ignored, because rows are sorted newest first by createdAt.
     */
    private fun renderCurrentOrders(list: List<OrderPatch>){
        findViewById<LinearLayout>(R.id.llCurrentOrder).removeAllViews()

        findViewById<LinearLayout>(R.id.currentEmptyView).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // Caps the rows at five. With 8 orders, the newest 5 show and Show All appears. With 3,
        // all 3 show and Show All stays hidden. With 0, only the empty view shows.
        findViewById<LinearLayout>(R.id.currentShowAll).visibility = if (list.size > 5) View.VISIBLE else View.GONE

        list.sortedByDescending { it.createdAt }.subList(0, if (list.size > 5) 5 else list.size).forEach {order->
            val llCurrentOrder = findViewById<LinearLayout>(R.id.llCurrentOrder)
            val orderView = View.inflate(context, R.layout.view_present_entrust_include, null)
            orderView.setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            // something is true for BID orders. It picks the buy or sell text, and because it is
            // compared with isColorReversed() using !=, the label's selected state flips when that
            // returns true.
            val something = (order.side == OrderPatch.OrderSide.BID)
            orderView.findViewById<DittoTextView>(R.id.status).run {
                this.textResource = if (something) R.string.str_buy else R.string.str_sell
                isSelected = something != isColorReversed()
            }
            orderView.findViewById<TextView>(R.id.type_tv).text = assetPair.baseName
            orderView.findViewById<TextView>(R.id.time_tv).text = timeFormat.format(order.createdAt)

            // Market and stop-market orders have no fixed price, so the price cell shows the
            // market-price label instead. STOP_LIMIT still shows its number.
            val isMarket = (order.type == OrderPatch.OrderType.MARKET || order.type == OrderPatch.OrderType.STOP_MARKET)

            orderView.findViewById<TextView>(R.id.restriction).run {
                text = when (order.type) {
                    OrderPatch.OrderType.LIMIT -> this.context.getString(R.string.order_limit_price)
                    OrderPatch.OrderType.MARKET -> this.context.getString(R.string.order_market_price)
                    OrderPatch.OrderType.STOP_LIMIT, OrderPatch.OrderType.STOP_MARKET -> this.context.getString(R.string.stop_loss_order_type_str)
                    else -> "- -"
                }
                this.background = GradientDrawable().apply {
                    cornerRadius = 2.dp.toFloat()
                    color = ColorStateList.valueOf(context.resolveThemeColor(R.attr.b1_secondary_gray))
                }
            }
            orderView.findViewById<TextView>(R.id.price_number).run {
                text = if (isMarket) {
                    orderView.context.getString(R.string.order_market_price)
                } else {
                    formatPriceWithUnit(
                        BigDecimal(order.price).formatTruncatedDecimal(assetPair.quoteScale),
                        assetPair.quoteName
                    )
                }
            }
            // Market buy amounts use quote units at quoteScale, and every other order uses base
            // units at baseScale. Example: a MARKET BID shows its amount with quoteName, while a
            // LIMIT BID shows it with baseName.
            orderView.findViewById<TextView>(R.id.entry_rders_number).run {
                text = formatPriceWithUnit(
                    BigDecimal(order.amount).formatTruncatedDecimal(if (isMarket && something) assetPair.quoteScale else assetPair.baseScale),
                    if (isMarket && something) assetPair.quoteName else assetPair.baseName
                )
            }
            // The filled amount uses the same unit and scale choice as the amount above.
            orderView.findViewById<TextView>(R.id.bargain_number).run {
                text = formatPriceWithUnit(
                    BigDecimal(order.filledAmount).formatTruncatedDecimal(if (isMarket && something) assetPair.quoteScale else assetPair.baseScale),
                    if (isMarket && something) assetPair.quoteName else assetPair.baseName
                )
            }
            // INVISIBLE rather than GONE keeps the button's space in the row layout when
            // cancelling is not offered.
            orderView.findViewById<TextView>(R.id.cancel_tv).run {
                //市场价委托单的取消或者取消单不能取消
                visibility =  if (order.type == OrderPatch.OrderType.LIMIT || order.type == OrderPatch.OrderType.STOP_LIMIT ||
                    (order.type == OrderPatch.OrderType.STOP_MARKET && order.state == OrderPatch.OrderState.FIRED))  View.VISIBLE else View.INVISIBLE
                setOnClickListener { confirmCancelOrder(order.id) }
            }
            // Margin rows get an orange outlined badge with the pair's leverage followed by X, so
            // a leverage of "10" shows "10X". Spot rows hide the badge.
            orderView.findViewById<TextView>(R.id.leverageTv).run {
                if (margin) {
                    text = assetPair.leverage + "X"
                    background = GradientDrawable().apply {
                        setColor(ColorStateList.valueOf(Color.TRANSPARENT))
                        setStroke(1.dp, getColorRes(R.color.orange_FF9820))
                        cornerRadius = 2.dpF
                    }
                    visibility = View.VISIBLE
                } else {
                    visibility = GONE
                }
            }
            // Stop orders show their trigger condition: operator GTE gives ≥ and any other
            // operator gives ≤, followed by the stop price at quoteScale. Plain limit and market
            // orders show the dash placeholder.
            orderView.findViewById<TextView>(R.id.slStopTv).run {
                text = if (order.type == OrderPatch.OrderType.LIMIT || order.type == OrderPatch.OrderType.MARKET) {
                    "- -"
                } else {
                    val priceType: String = if (order.operator == OrderPatch.PriceCondition.GTE) "≥"  else "≤"
                    formatPriceWithUnit(
                        "$priceType ${BigDecimal(order.stopPrice).formatTruncatedDecimal(assetPair.quoteScale)}",
                        assetPair.quoteName
                    )
                }
            }
            // Plain limit and market orders have no trigger, so they show the dash. Stop orders
            // show one of two trigger labels, chosen by whether the state is FIRED.
            orderView.findViewById<TextView>(R.id.triggerOrNotTv).text = if (order.type == OrderPatch.OrderType.LIMIT || order.type == OrderPatch.OrderType.MARKET) {
                "- -"
            } else {
                if(order.state == OrderPatch.OrderState.FIRED) activity.getString(R.string.order_status_untriggered) else activity.getString(R.string.order_filter_trigger_triggered)
            }

            llCurrentOrder.addView(orderView)
        }
    }

    /**
     * Only the Yes button starts the cancel request. No just closes the dialog.
     */
    private fun confirmCancelOrder(orderId: String) {
        val dialog = CommonDialog.Builder(activity)
            .setCustomViewRes(R.layout.view_cancel_order)
            .setCancelButton(getStringRes(R.string.str_no), null)
            .setConfirmButton(getStringRes(R.string.str_yes)) { cancelOrder(orderId) }
            .build()
        dialog.show()
    }

    /**
     * Wraps the callback API in a Single. The isDisposed checks keep a late result from being
     * emitted after the user has abandoned the request through the loading dialog.
     */
    private fun cancelOrder(orderId: String) {
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.setCanceledOnTouchOutside(false)
        // Registered with the activity, so its disposal follows the activity's handling;
        // disposeRequests() here does not reach it.
        activity.addDisposable(Single.create<Any> { emitter ->
            JaltanoApi.getInstance().cancelOrderAsync(orderId, object : RequestCallback {
                override fun onSuccess() {
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess("success")
                    }
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e)
                    }
                }
            })
        }.toObservableOnMain().doOnSubscribe(Consumer<Disposable> {
            // Shows the loading dialog as soon as the request is subscribed, and hands it the
            // disposable so that backing out of the dialog aborts the request.
            onCancelBegin(loadingDialog, it)
        }).doFinally {
            // Dismisses the dialog after success, error or disposal alike.
            onCancelEnd(loadingDialog)
        }.subscribe(Consumer {
           // The emitted value is ignored and nothing here removes the row. The open list changes
           // only when the socket feed reports the new state.
           onCancelSucceed(it)
        }, Consumer {
            onCancelError(it)
        }))
    }

    /**
     * Outside touches were disabled in cancelOrder, so backing out is the way to cancel this
     * dialog. Doing so disposes the request, and doFinally then dismisses it.
     */
    private fun onCancelBegin(loadingDialog: LoadingDialog, disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    private fun onCancelEnd(loadingDialog: LoadingDialog) {
        loadingDialog.dismiss()
    }

    private fun onCancelSucceed(it: Any) {
        activity.showSuccessMessageRes(R.string.str_order_cancel_succeed, Toast.LENGTH_SHORT)
    }

    /**
     * Token expiry is left to TokenExpiryHandler and stops further messages. Otherwise,
     * HttpStatusException codes 40305 and 40121 get their own long messages, and every other error
     * falls back to the generic cancel-failure text.
     */
    private fun onCancelError(it: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(it)) {
            return
        }
        if (it is HttpStatusException) {
            when (it.errorCode) {
                40305 -> {
                    activity.showSuccessMessageRes(R.string.str_margin_stop_out, Toast.LENGTH_LONG)
                }
                40121 -> {
                    activity.showSuccessMessageRes(R.string.str_order_has_cancelled,
                        Toast.LENGTH_LONG)
                }
                else ->
                    ErrorToaster.showError(it, activity, getStringRes(R.string.str_order_cancel_failure))
            }
        } else {
            ErrorToaster.showError(it, activity, getStringRes(R.string.str_order_cancel_failure))
        }
    }

    /**
     * Does nothing without a token, or while an earlier history request is still live. Otherwise
     * it requests this pair's closed orders, with the business type chosen by margin, and renders
     * them on the main thread.
     */
    private fun fetchHistoryOrder() {
        if (!AccountSessionManager.getInstance().hasToken()) {
            return
        }
        if (historyOrderDisposable != null && !historyOrderDisposable!!.isDisposed) {
            return
        }
        val disposable = Single.create<PageResult<List<Order>>> { emitter ->
            JaltanoApi.getInstance().fetchOrdersAsync(assetPair.assetPairUuid,
                6,
                Order.OrderState.CLOSED,
                null,
                if (margin) Order.OrderBusiness.MARGIN else Order.OrderBusiness.SPOT,
                "", object : ResultCallback<PageResult<List<Order>>> {
                    override fun onSuccess(data: PageResult<List<Order>>) {
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(data)
                        }
                    }

                    override fun onFailure(e: JaltanoException) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e)
                        }
                    }
                })
        }.toObservableOnMain().subscribe(Consumer {
            renderHistoryOrders(it.data)
        }, Consumer {
            // Token expiry is left to TokenExpiryHandler. Other errors show a toast with no
            // fallback text, and the history list keeps whatever it showed before.
            if (TokenExpiryHandler.handleTokenExpiry(it)) {
                return@Consumer
            }
            ErrorToaster.showError(it, activity, null)
        })
        // Kept so disposeRequests() can abort the request, and so the next fetch can tell whether
        // it is still live.
        historyOrderDisposable = disposable
    }

    /**
     * Follows the same layout rules as renderCurrentOrders: the newest five by insertedAt, Show
     * All above five, and the empty view at zero. History rows also show the final state and the
     * average deal price.
     */
    private fun renderHistoryOrders(list: List<Order>){
        //已完成
        findViewById<LinearLayout>(R.id.llHistoryOrder).removeAllViews()
        findViewById<LinearLayout>(R.id.historyEmptyView).visibility = if (list.isEmpty()) View.VISIBLE  else View.GONE
        findViewById<LinearLayout>(R.id.historyShowAll).visibility = if (list.size > 5) View.VISIBLE else View.GONE

        list.sortedByDescending { it.insertedAt }.subList(0, if (list.size > 5) 5 else list.size ).forEach { order->
            val llHistoryOrder = findViewById<LinearLayout>(R.id.llHistoryOrder)
            val orderView = View.inflate(context, R.layout.view_history_entrust_include, null)
            orderView.setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            val something = (order.side == OrderSide.BID)
            orderView.findViewById<DittoTextView>(R.id.status).run {
                this.textResource = if (something) R.string.str_buy else R.string.str_sell
                isSelected = something != isColorReversed()
            }
            orderView.findViewById<TextView>(R.id.type_tv).text = assetPair.baseName
            orderView.findViewById<TextView>(R.id.time_tv).text = timeFormat.format(order.insertedAt)

            val isMarket = (order.type == Order.OrderType.MARKET || order.type == Order.OrderType.STOP_MARKET)
            orderView.findViewById<TextView>(R.id.restriction).run {
                text = when (order.type) {
                    Order.OrderType.LIMIT -> this.context.getString(R.string.order_limit_price)
                    Order.OrderType.MARKET -> this.context.getString(R.string.order_market_price)
                    Order.OrderType.STOP_LIMIT, Order.OrderType.STOP_MARKET -> this.context.getString(
                        R.string.stop_loss_order_type_str)
                    else -> "- -"
                }
                this.background = GradientDrawable().apply {
                    cornerRadius = 2.dp.toFloat()
                    color = ColorStateList.valueOf(context.resolveThemeColor(R.attr.b1_secondary_gray))
                }
            }
            // The final-state label maps FILLED, CANCELLED and REJECTED to their own strings.
            orderView.findViewById<TextView>(R.id.cancle_tv).run {
                this.textResource = when (order.state) {
                    Order.OrderState.FILLED -> R.string.str_order_state_filled
                    Order.OrderState.CANCELLED -> R.string.str_order_state_cancelled
                    Order.OrderState.REJECTED -> R.string.error_rejected
                    else -> 0
                }
            }
            orderView.findViewById<TextView>(R.id.entrust_number).run {
                text =
                    if (isMarket ) {
                        orderView.context.getString(R.string.order_market_price)
                    } else {
                        formatPriceWithUnit(BigDecimal(order.price).formatTruncatedDecimal(assetPair.quoteScale),assetPair.quoteName)
                    }
            }
            orderView.findViewById<TextView>(R.id.entry_rders_number).run {
                text = formatPriceWithUnit(
                    BigDecimal(order.amount).formatTruncatedDecimal(if (isMarket && something) assetPair.quoteScale else assetPair.baseScale),
                    if (isMarket && something) assetPair.quoteName else assetPair.baseName
                )
            }
            orderView.findViewById<TextView>(R.id.bargain_number).run {
                text = formatPriceWithUnit(
                    BigDecimal(order.filledAmount).formatTruncatedDecimal(if (isMarket && something) assetPair.quoteScale else assetPair.baseScale),
                    if (isMarket && something) assetPair.quoteName else assetPair.baseName
                )
            }
            // The average deal price always uses quote units and quoteScale, even for market buys,
            // unlike the amount cells above.
            orderView.findViewById<TextView>(R.id.bargain_average_number).run {
                text = formatPriceWithUnit(BigDecimal(order.avgDealPrice).formatTruncatedDecimal(assetPair.quoteScale),assetPair.quoteName)
            }
            orderView.findViewById<TextView>(R.id.leverageTv).run {
                if(margin){
                    text = assetPair.leverage + "X"
                    this.background = GradientDrawable().apply {
                        setColor(ColorStateList.valueOf(Color.TRANSPARENT))
                        setStroke(1.dp, context.resources.getColor(R.color.orange_FF9820))
                        cornerRadius = 2.dpF
                    }
                    visibility = View.VISIBLE
                }else{
                    visibility = View.GONE
                }
            }
            llHistoryOrder.addView(orderView)
        }
    }

    /**
     * Builds the number and its unit as HTML, each in its own theme color, and the &nbsp; keeps
     * the unit on the same line as the number. Example: price "1.25" with unit "ABC" renders 1.25
     * in the first color and ABC in the second.
     */
    private fun formatPriceWithUnit(price: String, unit: String): Spanned {
        return Html.fromHtml("<font color=${context.resolveThemeColor(R.attr.b1_text_white_or_black)}>${price}</font><font color=${context.resolveThemeColor(R.attr.b1_text_light_dark_gray)}>&nbsp;${unit}</font>")
    }
}
