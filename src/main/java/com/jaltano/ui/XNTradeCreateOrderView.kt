package com.jaltano.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.MarketSocketClient
import com.jaltano.ResultCallback
import com.jaltano.SimpleCallback
import com.jaltano.model.BalanceUpdate
import com.jaltano.model.CreateOrderInput
import com.jaltano.model.MarginAccountInfo
import com.jaltano.model.Order
import com.jaltano.model.OrderSide
import com.jaltano.model.TradingPair
import com.jaltano.util.ErrorToaster
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The order form of the spot and margin trade screens: buy or sell, limit or market, price and
 * amount, the order total and the available balance of the side being spent. Submitting posts the
 * order (POST xn/v1/me/orders) for the current pair. While started it follows the balances over the
 * market socket (spot accounts, or the pair's margin account when setMarginAccount(true)).
 *
 * Open status (setOpenStatus), XNTradeFragment's codes: 0 = normal (open), 1 = a POSTONLY pair not
 * open yet (submit disabled), 2 = pre-open (only limit orders are taken).
 */
class XNTradeCreateOrderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    lateinit var assetPair: TradingPair
        private set

    /** The screen the form belongs to; errors and results are shown on it. */
    var activity: Activity? = null

    private var buy = true
    private var limit = true
    private var margin = false
    private var openStatus = 0
    private var latestPrice: String? = null
    private var etfNetValue: String? = null
    private var snapshotReceived = false
    private var started = false
    private var baseAvailable: BigDecimal = BigDecimal.ZERO
    private var quoteAvailable: BigDecimal = BigDecimal.ZERO
    private var accountSub: SimpleCallback? = null
    private var marginAccountListener: ((MarginAccountInfo) -> Unit)? = null

    private val buyTab = tab()
    private val sellTab = tab()
    private val limitTab = tab()
    private val marketTab = tab()
    private val priceInput = input(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
    private val amountInput = input(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
    private val totalTv = TextView(context)
    private val availableTv = TextView(context)
    private val etfTv = TextView(context)
    private val submitBtn = Button(context)

    init {
        orientation = VERTICAL
        addView(row(buyTab, sellTab))
        addView(row(limitTab, marketTab))
        addView(priceInput)
        addView(amountInput)
        addView(totalTv)
        addView(availableTv)
        addView(etfTv)
        addView(submitBtn)
        etfTv.visibility = GONE
        buyTab.text = "Buy"
        sellTab.text = "Sell"
        limitTab.text = "Limit"
        marketTab.text = "Market"
        buyTab.setOnClickListener { setBuy(true) }
        sellTab.setOnClickListener { setBuy(false) }
        limitTab.setOnClickListener { setLimit(true) }
        marketTab.setOnClickListener { setLimit(false) }
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = refreshTotal()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        priceInput.addTextChangedListener(watcher)
        amountInput.addTextChangedListener(watcher)
        submitBtn.setOnClickListener { submit() }
        applySide()
        applyType()
    }

    private fun tab() = TextView(context).apply { gravity = Gravity.CENTER; setPadding(12, 12, 12, 12) }

    private fun input(type: Int) = EditText(context).apply { inputType = type; setSingleLine() }

    private fun row(a: TextView, b: TextView) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        addView(a, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(b, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setAssetPair(pair: TradingPair) {
        val changed = !::assetPair.isInitialized || assetPair.assetPairUuid != pair.assetPairUuid
        assetPair = pair
        refreshHints()
        if (changed) {
            clearInputs()
            baseAvailable = BigDecimal.ZERO
            quoteAvailable = BigDecimal.ZERO
            if (started) {
                unsubscribeAccounts()
                subscribeAccounts()
            }
        }
        refreshAvailable()
    }

    fun isBuy(): Boolean = buy

    fun setBuy(isBuy: Boolean) {
        buy = isBuy
        applySide()
    }

    private fun setLimit(isLimit: Boolean) {
        // A pre-open market takes limit orders only.
        limit = isLimit || openStatus == 2
        applyType()
    }

    fun setMarginAccount(isMargin: Boolean) {
        margin = isMargin
    }

    fun setOnMarginAccountChanged(listener: (MarginAccountInfo) -> Unit) {
        marginAccountListener = listener
    }

    /** Latest trade price of the pair; it fills an empty limit price once. */
    fun setLatestPrice(price: String) {
        latestPrice = price
        if (limit && priceInput.text.isNullOrEmpty()) {
            priceInput.setText(price)
        }
        refreshTotal()
    }

    fun setLimitPriceValue(price: String) {
        if (!limit) setLimit(true)
        priceInput.setText(price)
    }

    fun setAmountValue(amount: String) {
        amountInput.setText(amount)
    }

    fun setOrderBookSnapshotReceived(received: Boolean) {
        snapshotReceived = received
        refreshSubmit()
    }

    /** Net value of an ETF pair, shown under the total. */
    fun setEtfNetValue(price: String) {
        etfNetValue = price
        etfTv.text = "Net value $price"
        etfTv.visibility = VISIBLE
    }

    fun setOpenStatus(status: Int) {
        openStatus = status
        if (status == 2) setLimit(true)
        refreshSubmit()
    }

    fun onTradingOpened() {
        setOpenStatus(0)
    }

    /** A reset clears the inputs and, when true, goes back to the buy side. */
    fun applyResetFlag(reset: Boolean) {
        clearInputs()
        if (reset) setBuy(true)
    }

    /** The margin page's start (its stop is clearState): the margin account is followed from here. */
    fun refreshInputs() {
        clearInputs()
        refreshAvailable()
        if (margin) start()
    }

    fun clearState() {
        stop()
        clearInputs()
        snapshotReceived = false
        baseAvailable = BigDecimal.ZERO
        quoteAvailable = BigDecimal.ZERO
        refreshAvailable()
    }

    fun start() {
        if (started) return
        started = true
        subscribeAccounts()
    }

    fun stop() {
        if (!started) return
        started = false
        unsubscribeAccounts()
    }

    private fun clearInputs() {
        priceInput.text = null
        amountInput.text = null
        refreshTotal()
    }

    private fun applySide() {
        buyTab.isSelected = buy
        sellTab.isSelected = !buy
        buyTab.setTextColor(if (buy) Color.rgb(0x21, 0xC5, 0x97) else Color.GRAY)
        sellTab.setTextColor(if (!buy) Color.rgb(0xE0, 0x4A, 0x59) else Color.GRAY)
        submitBtn.text = if (buy) "Buy" else "Sell"
        refreshHints()
        refreshAvailable()
        refreshTotal()
    }

    private fun applyType() {
        limitTab.isSelected = limit
        marketTab.isSelected = !limit
        priceInput.isEnabled = limit
        if (!limit) priceInput.text = null
        refreshHints()
        refreshTotal()
    }

    /** A market buy's amount is the quote total it spends, as the order lists read it. */
    private fun marketBuy() = !limit && buy

    private fun refreshHints() {
        if (!::assetPair.isInitialized) return
        priceInput.hint = "Price (${assetPair.quoteName})"
        amountInput.hint = if (marketBuy()) "Total (${assetPair.quoteName})" else "Amount (${assetPair.baseName})"
    }

    private fun refreshTotal() {
        val price = (if (limit) priceInput.text?.toString() else latestPrice)?.toBigDecimalOrNull()
        val amount = amountInput.text?.toString()?.toBigDecimalOrNull()
        totalTv.text = if (amount != null && ::assetPair.isInitialized && (price != null || marketBuy())) {
            "Total ${(if (marketBuy()) amount else price!!.multiply(amount)).setScale(assetPair.quoteScale, RoundingMode.DOWN).toPlainString()} ${assetPair.quoteName}"
        } else {
            "Total --"
        }
        refreshSubmit()
    }

    private fun refreshAvailable() {
        if (!::assetPair.isInitialized) return
        availableTv.text = if (buy) {
            "Available ${quoteAvailable.setScale(assetPair.quoteScale, RoundingMode.DOWN).toPlainString()} ${assetPair.quoteName}"
        } else {
            "Available ${baseAvailable.setScale(assetPair.baseScale, RoundingMode.DOWN).toPlainString()} ${assetPair.baseName}"
        }
    }

    private fun refreshSubmit() {
        val amount = amountInput.text?.toString()?.toBigDecimalOrNull()
        val price = priceInput.text?.toString()?.toBigDecimalOrNull()
        submitBtn.isEnabled = openStatus != 1 && amount != null && amount.signum() > 0 &&
                (!limit || (price != null && price.signum() > 0))
    }

    private fun subscribeAccounts() {
        if (!::assetPair.isInitialized) return
        val client = MarketSocketClient.getInstance(context.applicationContext as Application)
        accountSub = if (margin) {
            client.subscribeMarginAccounts(object : MarketSocketClient.SubscriptionCallback<List<MarginAccountInfo>, MarginAccountInfo> {
                override fun onSnapshot(t: List<MarginAccountInfo>) {
                    t.firstOrNull { it.name == assetPair.name }?.let { post { applyMarginAccount(it) } }
                }

                override fun onUpdate(r: MarginAccountInfo) {
                    if (r.name == assetPair.name) post { applyMarginAccount(r) }
                }

                override fun onError(e: JaltanoException) {}
            })
        } else {
            client.subscribeAccounts(object : MarketSocketClient.SubscriptionCallback<List<BalanceUpdate>, BalanceUpdate> {
                override fun onSnapshot(t: List<BalanceUpdate>) {
                    post { t.forEach { applyBalance(it) } }
                }

                override fun onUpdate(r: BalanceUpdate) {
                    post { applyBalance(r) }
                }

                override fun onError(e: JaltanoException) {}
            })
        }
    }

    private fun unsubscribeAccounts() {
        accountSub?.onFinish()
        accountSub = null
    }

    private fun applyBalance(update: BalanceUpdate) {
        val available = (update.balance?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            .subtract(update.lockedBalance?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
        when (update.asset) {
            assetPair.baseAssetUuid -> baseAvailable = available
            assetPair.quoteAssetUuid -> quoteAvailable = available
            else -> return
        }
        refreshAvailable()
    }

    private fun applyMarginAccount(info: MarginAccountInfo) {
        baseAvailable = (info.baseBalance?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            .subtract(info.baseLockedBalance?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
        quoteAvailable = (info.quotaBalance?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            .subtract(info.quotaLockedBalance?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
        refreshAvailable()
        marginAccountListener?.invoke(info)
    }

    private fun submit() {
        if (!::assetPair.isInitialized) return
        val amount = amountInput.text?.toString()?.toBigDecimalOrNull() ?: return
        val builder = CreateOrderInput.CreateOrderInputBuilder()
            .withAssetPairUuid(assetPair.assetPairUuid)
            .withSide(if (buy) OrderSide.BID else OrderSide.ASK)
            .withType(if (limit) Order.OrderType.LIMIT else Order.OrderType.MARKET)
            .withUnit(if (margin) Order.OrderBusiness.MARGIN else Order.OrderBusiness.SPOT)
            .withAmount(amount.setScale(if (marketBuy()) assetPair.quoteScale else assetPair.baseScale, RoundingMode.DOWN).toPlainString())
        if (limit) {
            val price = priceInput.text?.toString()?.toBigDecimalOrNull() ?: return
            builder.withPrice(price.setScale(assetPair.quoteScale, RoundingMode.DOWN).toPlainString())
        }
        submitBtn.isEnabled = false
        JaltanoApi.getInstance().createOrderAsync(builder.build(), object : ResultCallback<Order> {
            override fun onSuccess(data: Order) {
                post {
                    amountInput.text = null
                    refreshTotal()
                    activity?.let { ErrorToaster.showToast(it, "Order placed") }
                }
            }

            override fun onFailure(e: JaltanoException) {
                post {
                    refreshSubmit()
                    activity?.let { ErrorToaster.showError(e, it, "") }
                }
            }
        })
    }
}
