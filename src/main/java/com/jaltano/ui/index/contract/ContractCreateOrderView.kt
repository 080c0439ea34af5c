/*
 * Implements a contract order form as a RelativeLayout. Single-choice dialogs set the side, the
 * price mode, the trigger and take-profit/stop-loss price sources, and the time-in-force, and each
 * mode shows its own inputs and view height. Amount entry converts between contract units and coin
 * units. Price, side and amount edits feed scheduleCostRefresh, which waits one second on the main
 * handler and then runs requestCost/fetchCost; the returned orderSizeCeiling drives the seek bar.
 * Placing an order runs placeOrder's validation chain, then reuses requestCost behind a loading
 * dialog. Callers set activity and mSymbol before resetInputs, and saveInputCache keeps one
 * symbol's inputs for restoring later.
 */
package com.jaltano.ui.index.contract

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import com.jaltano.account.event.ComplianceEvent
import com.jaltano.account.event.LoginEvent
import com.jaltano.account.event.LogoutEvent
import com.jaltano.account.manager.AccountManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.basefex.Cost
import com.jaltano.basefex.CostInput
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Position
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.JaltanoConfig.getBaseFexApi
import com.jaltano.ui.ComplianceDialog
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.account.checkSecurityAndLogin
import com.jaltano.ui.account.isFirstAgreementAccepted
import com.jaltano.ui.account.isPrimaryContractMode
import com.jaltano.ui.account.isSecondaryContractMode
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.dp
import com.jaltano.util.dpF
import com.jaltano.util.formatByCurrency
import com.jaltano.util.getAttrColor
import com.jaltano.util.getTintedDrawable
import com.jaltano.util.hide
import com.jaltano.util.ioToMain
import com.jaltano.util.pickTrendColor
import com.jaltano.util.show
import com.jaltano.util.showTipsDialog
import com.jaltano.util.toDisplayString
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.view_trade_contract_create_order.view.*
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.math.BigDecimal

class ContractCreateOrderView : RelativeLayout {
    /**
     * Used for toasts, string lookups, dialogs and the transfer screen; as a lateinit it throws on
     * access if a click or an inverse-symbol hint runs before it is assigned.
     */
    lateinit var activity: BaseActivity
    /**
     * Source of precision, multiplier, currencies and the inverse flag; scheduleCostRefresh and
     * updateAmountHint check isInitialized first, while the other paths assume it is already set.
     */
    lateinit var mSymbol: Symbol
    /**
     * Holds only the debounced background cost request; the request made by placeOrder is a
     * separate local Disposable, so disposing one never cancels the other.
     */
    private lateinit var mCostDisposable: Disposable
    /**
     * Starts false, but the constructor's callOnClick on the buy button sets it to true before the
     * view is used.
     */
    var isBuy = false
    /**
     * One-shot flag read by the amount text listener: true means the text was written from the
     * seek bar, so the listener skips pushing progress back to the bar; the listener then clears
     * it.
     */
    private var seekBarDriven = false

    /** Lets the trade screen mark the next amount change as coming from the seek bar. */
    fun setSeekBarDriven(driven: Boolean) {
        seekBarDriven = driven
    }
    /**
     * Assigned only through setPriceModeUi, the first time by ensureDefaults inside resetInputs;
     * placeOrder, fetchCost and the amount conversions read it without an isInitialized check.
     */
    lateinit var priceMode: PriceMode
    /**
     * Trigger price source shown in triggerModeTv; written only by setTriggerPriceModeUi.
     */
    lateinit var mTriggerPrice: PriceSource
    lateinit var mTimeMode: TimeInForce
    /**
     * In MARKET mode this picks which instrument price (latest, index or mark) becomes the
     * reference for take-profit/stop-loss direction checks, and it is passed into ContractProfit.
     */
    private lateinit var mProfitPriceMode: PriceSource
    /**
     * Becomes true after the limit price field receives non-blank text; setInitialPrice stops
     * writing while it is set, and only resetInputs clears it.
     */
    private var priceEdited = false

    /**
     * Live prices for market-based calculations; while null, conversions fall back to "" or "0",
     * and placeOrder skips the take-profit/stop-loss direction checks in MARKET mode.
     */
    var mInstrument: Instrument? = null

    /**
     * Supplies leverage and the cross flag to every cost request. scheduleCostRefresh returns
     * early while this is null, so assigning a position is what allows the first refresh;
     * saveInputCache sets it back to null.
     */
    var mPosition: Position? = null
        set(value) {
            field = value
            if (value != null) {
                scheduleCostRefresh(true)
            }
        }

    /**
     * Height in dp. The view grows by 20 for LIMIT with take-profit/stop-loss checked, and by 15
     * for LIMIT_TRIGGER.
     */
    private val baseHeight = 450
    /**
     * Used only for the cost-refresh debounce; removeCallbacksAndMessages(null) drops every
     * pending refresh at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A blank value leaves the balance label untouched. This means the "- -" placeholder written
     * by resetInputs stays until a non-blank balance arrives, which is then shown as the amount
     * formatted for the settle currency, followed by the currency code.
     */
    var mAvailableBalance = ""
        set(value) {
            field = value
            if (value.isNotBlank()) {
                diy_view_contract_create_order_available_balance.text = "${formatByCurrency(value, mSymbol.settleCurrency)} ${mSymbol.settleCurrency}"
            }
        }

    /**
     * A single slot: only the last symbol saved by saveInputCache can be restored. The six empty
     * strings are positional, so their order does not matter.
     */
    private val inputCache =
        UserInputCache("", "", "", "", "", "")

    /**
     * The layout must be inflated before any synthetic view reference below. The buy click runs
     * while mSymbol is still unset, so its cost refresh returns immediately and only the button
     * visuals update.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.view_trade_contract_create_order, this)

        // 选择买入卖出
        btn_contract_trade_buy.setOnClickListener {
            setBuyState(true)
        }
        btn_contract_trade_sell.setOnClickListener {
            setBuyState(false)
        }
        // Fires the buy listener, so the form starts on the buy side with matching button styles
        // and submit label.
        btn_contract_trade_buy.callOnClick()

        // 选择种类
        setupSelectors()

        // 市价框添加虚线边框
        marketPriceLayout.background = GradientDrawable().apply {
            setColor(ColorStateList.valueOf(getAttrColor(context, R.attr.b1_28323C_F4F6F9)))
            cornerRadius = 3.dpF
            // Draws a 1dp stroke with 2dp dashes and 2dp gaps around the market-price placeholder.
            setStroke(1.dp, getAttrColor(context, R.attr.b1_edit_text_gray), 2.dpF, 2.dpF)
        }

        // 输入框
        limitPriceInputView.textChangeListener = {
            if (it.isNotBlank()) {
                // Clearing the field back to blank does not reset the flag. The listener then
                // converts the price to fiat, leaving the old fiat text if the conversion returns
                // null. It refreshes cost with changeToAuto true because a new price changes the
                // ceiling, and refreshes the hint because inverse conversions depend on price.
                priceEdited = true
            }
            val fiatPrice = FiatPriceManager.convertAmount("", it, reserveZero = false)
            if (fiatPrice != null) {
                setPriceText(limitPriceFiatTv, fiatPrice, simplifyZero = false)
            }
            scheduleCostRefresh(true)
            updateAmountHint()
        }

        // A typed amount moves the seek bar to the converted contract count against the current
        // ceiling. The cost refresh uses changeToAuto false because the bar has already been
        // positioned here, so only the ceiling updates when the response arrives.
        view_contract_create_order_amount.textChangeListener = {
            if (!seekBarDriven) {
                seekBarView.updateProgress(seekBarView.orderSizeCeiling.toPlainString(), contractAmount)
            }
            seekBarDriven = false
            scheduleCostRefresh(false)
            updateAmountHint()
        }

        // The trigger price only affects the displayed conversion in MARKET_TRIGGER mode;
        // fetchCost does not send it, so no cost refresh is scheduled.
        triggerPriceInputView.textChangeListener = {
            updateAmountHint()
        }

        // 内部转账
        iv_contract_create_order_balance_transfer.setOnClickListener {
            launchTransferClick()
        }

        // The flag is set before writing so the resulting amount text change does not feed back
        // into the seek bar. The value is a contract count, which the contractAmount setter
        // converts to coin units when that unit is selected.
        seekBarView.setProgressListener {
            seekBarDriven = true
            contractAmount = it
        }
        // Delegates to onPostOnlyChanged, which locks the time-in-force selection while post-only
        // is checked.
        postOnlyTv.setOnCheckedChangeListener { _, isChecked ->
            onPostOnlyChanged(isChecked)
        }
        // Wires the take-profit/stop-loss checkbox, the readme button and the centred hints for
        // the two price inputs.
        bindProfitInputs()
        btn_contract_confirm_order.setOnClickListener {
            onPlaceOrderClick()
        }
    }

    // 划转弹框
    private fun launchTransferClick() {
        // The transfer opens only after checkSecurityAndLogin passes. Inverse symbols transfer the
        // base currency and all others transfer the quote currency.
        checkSecurityAndLogin(activity) {
            TransferHelper.openTransfer(
                activity,
                TransferType.CONTRACT,
                if (mSymbol.isInverse) mSymbol.baseCurrency else mSymbol.quoteCurrency
            )
        }
    }

    /**
     * Also called at the end of resetInputs to reapply the current side. Side is part of
     * CostInput, so a change triggers a refresh with changeToAuto true to move the bar to the new
     * ceiling.
     */
    fun setBuyState(buy: Boolean) {
        this.isBuy = buy
        updateSideButtons()
        updateSubmitButton()
        scheduleCostRefresh(true)
    }

    // 只做maker
    private fun onPostOnlyChanged(isChecked: Boolean) {
        // While checked, the time-in-force selector is disabled and forced to GOOD_TILL_CANCEL.
        // Unchecking re-enables it but leaves GOOD_TILL_CANCEL in place until the user picks
        // again.
        timePeriodLayout.isEnabled = !isChecked
        if (isChecked) {
            setTimeModeUi(TimeInForce.GOOD_TILL_CANCEL)
        }
    }

    private fun onPlaceOrderClick() {
        // placeOrder runs only inside the checkSecurityAndLogin callback.
        checkSecurityAndLogin(activity) {
            placeOrder()
        }
    }

    /**
     * Validates in a fixed order: agreement, then the inverse minimum or linear multiple rule,
     * then per-mode price and amount checks, then take-profit/stop-loss direction. Each failure
     * shows a toast and returns before any request. Only after all checks does it show the loading
     * dialog and request the cost.
     */
    private fun placeOrder() {
        // Without the first agreement, the compliance dialog replaces the order attempt.
        if (!isFirstAgreementAccepted()) {
            ComplianceDialog.show(
                activity,
                ComplianceDialog.ComplianceType.CONTRACT
            )
            return
        }
        // A blank price becomes zero so the later checks requiring a positive price reject it with
        // the side-specific message.
        val limitPrice = if (limitPriceInputView.inputValue.isBlank()) {
            BigDecimal.ZERO
        } else {
            BigDecimal(limitPriceInputView.inputValue)
        }
        var buyCount: BigDecimal
        // 反向合约处理
        if (mSymbol.isInverse) {
            // Applies to inverse symbols outside secondary mode: any count below one contract,
            // including 0 or 0.5, is rejected when a positive reference price exists. The minimum
            // value shown is 1/price to 8 decimals rounded down; for example, a price of 20000
            // gives 0.00005. LIMIT uses the limit price here, while both trigger modes use the
            // trigger price.
            if (!isSecondaryContractMode()) {
                buyCount = if (contractAmount.isBlank()) {
                    BigDecimal.ZERO
                } else {
                    BigDecimal(contractAmount)
                }
                if (buyCount < BigDecimal.ONE) {
                    val referencePrice = when (priceMode) {
                        PriceMode.LIMIT -> limitPriceInputView.inputValue
                        PriceMode.LIMIT_TRIGGER, PriceMode.MARKET_TRIGGER -> triggerPriceInputView.inputValue
                        PriceMode.MARKET -> mInstrument?.latestPrice ?: ""
                    }
                    if (referencePrice.isNotBlank()) {
                        val p = BigDecimal(referencePrice)
                        if (p > BigDecimal.ZERO) {
                            val tip = BigDecimal.ONE.divide(p, 8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString()
                            activity.showToast(activity.getString(R.string.str_order_form_min_quote_value_tip, tip, mSymbol.settleCurrency), Toast.LENGTH_LONG)
                            return
                        }
                    }
                }
            }
        } else {
            // Applies to linear symbols outside primary mode: the raw field text, in whichever
            // unit is selected, must be a whole multiple of the multiplier. For example, with
            // multiplier 0.01, "0.015" leaves remainder 0.005 and is rejected, while "0.03" leaves
            // 0.00 and passes.
            if (!isPrimaryContractMode()) {
                val count = view_contract_create_order_amount.text
                if (count.isNotBlank()) {
                    buyCount = BigDecimal(count)
                    val multiplier = mSymbol.multiplier
                    if (buyCount.divideAndRemainder(BigDecimal(multiplier))[1] > BigDecimal.ZERO) {
                        activity.showToast(activity.getString(R.string.contract_unit_multiple_tip, mSymbol.multiplier), Toast.LENGTH_LONG)
                        return
                    }
                }
            }
        }

        // Converted contract count; blank, including an inverse coin entry with no usable price,
        // becomes zero and fails the amount check below.
        val orderInfo = if (contractAmount.isBlank()) {
            null
        } else {
            BigDecimal(contractAmount)
        } ?: BigDecimal.ZERO
        val triggerPrice = if (triggerPriceInputView.inputValue.isBlank()) {
            BigDecimal.ZERO
        } else {
            BigDecimal(triggerPriceInputView.inputValue)
        }

        // LIMIT needs a positive price and amount. LIMIT_TRIGGER also needs a positive trigger
        // price. MARKET_TRIGGER needs a positive amount and trigger price. MARKET needs only a
        // positive amount.
        when (priceMode) {
            PriceMode.LIMIT -> {
                if (limitPrice.compareTo(BigDecimal.ZERO) <= 0) {
                    activity.showToast(if (isBuy) R.string.str_order_form_bid_price_not_null else R.string.str_order_form_ask_price_not_null, Toast.LENGTH_LONG)
                    return
                } else if (orderInfo.compareTo(BigDecimal.ZERO) <= 0) {
                    activity.showToast(R.string.str_order_form_amount_not_null, Toast.LENGTH_LONG)
                    return
                } else if (limitPrice > BigDecimal("")) {
                    activity.showToast(R.string.contract_order_create_price_input_invalid, Toast.LENGTH_LONG)
                    return
                } else if (orderInfo > BigDecimal("")) {
                    activity.showToast(R.string.contract_order_create_amount_large, Toast.LENGTH_LONG)
                    return
                }
            }
            PriceMode.LIMIT_TRIGGER -> {
                if (limitPrice.compareTo(BigDecimal.ZERO) <= 0) {
                    activity.showToast(if (isBuy) R.string.str_order_form_bid_price_not_null else R.string.str_order_form_ask_price_not_null, Toast.LENGTH_LONG)
                    return
                } else if (orderInfo.compareTo(BigDecimal.ZERO) <= 0) {
                    activity.showToast(R.string.str_order_form_amount_not_null, Toast.LENGTH_LONG)
                    return
                } else if (triggerPrice.compareTo(BigDecimal.ZERO) <= 0) {
                    activity.showToast(R.string.contract_order_create_price_trigger_input_invalid, Toast.LENGTH_LONG)
                    return
                } else if (limitPrice > BigDecimal("")) {
                    activity.showToast(R.string.contract_order_create_price_input_invalid, Toast.LENGTH_LONG)
                    return
                } else if (orderInfo > BigDecimal("")) {
                    activity.showToast(R.string.contract_order_create_amount_large, Toast.LENGTH_LONG)
                    return
                } else if (triggerPrice > BigDecimal("")) {
                    activity.showToast(R.string.contract_order_create_price_trigger_large, Toast.LENGTH_LONG)
                    return
                }
            }
            PriceMode.MARKET_TRIGGER -> {
                if (orderInfo.compareTo(BigDecimal.ZERO) <= 0) {
                    activity.showToast(R.string.str_order_form_amount_not_null, Toast.LENGTH_LONG)
                    return
                } else if (triggerPrice.compareTo(BigDecimal.ZERO) <= 0) {
                    activity.showToast(R.string.contract_order_create_price_trigger_input_invalid, Toast.LENGTH_LONG)
                    return
                } else if (orderInfo > BigDecimal("")) {
                    activity.showToast(R.string.contract_order_create_amount_large, Toast.LENGTH_LONG)
                    return
                } else if (triggerPrice > BigDecimal("")) {
                    activity.showToast(R.string.contract_order_create_price_trigger_large, Toast.LENGTH_LONG)
                    return
                }
            }
            PriceMode.MARKET -> {
                if (orderInfo.compareTo(BigDecimal.ZERO) <= 0) {
                    activity.showToast(R.string.str_order_form_amount_not_null, Toast.LENGTH_LONG)
                    return
                } else if (orderInfo > BigDecimal("")) {
                    activity.showToast(R.string.contract_order_create_amount_large, Toast.LENGTH_LONG)
                    return
                }
            }
        }

        // Zero stands for "not set" for both take-profit and stop-loss.
        val stopProfitPrice = if (view_contract_create_order_profit_price.inputValue.isBlank()) {
            BigDecimal.ZERO
        } else {
            BigDecimal(view_contract_create_order_profit_price.inputValue)
        }
        val stopLossPrice = if (view_contract_create_order_loss_price.inputValue.isBlank()) {
            BigDecimal.ZERO
        } else {
            BigDecimal(view_contract_create_order_loss_price.inputValue)
        }
        // Take-profit/stop-loss is attached only in LIMIT or MARKET mode, with the checkbox on and
        // at least one price above zero; trigger modes always produce null here.
        val profitPrams = when (priceMode) {
            PriceMode.LIMIT, PriceMode.MARKET -> {
                if (cb_place_order_form_profit_price.isChecked && (stopProfitPrice > BigDecimal.ZERO || stopLossPrice > BigDecimal.ZERO)) {
                    // LIMIT compares against the limit price. MARKET compares against the
                    // instrument price chosen by mProfitPriceMode, and with no instrument the
                    // direction checks are skipped but the prices are still sent.
                    val referencePrice = when (priceMode) {
                        PriceMode.LIMIT -> limitPrice
                        PriceMode.MARKET -> {
                            if (mInstrument == null) {
                                null
                            } else {
                                when (mProfitPriceMode) {
                                    PriceSource.MARKET_PRICE ->
                                        BigDecimal(mInstrument!!.latestPrice)
                                    PriceSource.INDEX_PRICE ->
                                        BigDecimal(mInstrument!!.indexPrice)
                                    PriceSource.MARK_PRICE ->
                                        BigDecimal(mInstrument!!.markPrice)
                                }
                            }
                        }
                        else -> null
                    }
                    // 做多,止盈点位大于成交价,止损点位小于成交价
                    // 做空,止盈点位小于成交价,止损点位大于成交价
                    if (referencePrice != null) {
                        // Example for a buy with reference 100: take-profit 100 is rejected
                        // because it must be strictly above, and stop-loss 100 is rejected because
                        // it must be strictly below.
                        if (isBuy && stopProfitPrice > BigDecimal.ZERO && stopProfitPrice <= referencePrice) {
                            activity.showToast(R.string.contract_stop_more_price, Toast.LENGTH_LONG)
                            return
                        } else if (isBuy && stopLossPrice > BigDecimal.ZERO && stopLossPrice >= referencePrice) {
                            activity.showToast(R.string.contract_loss_less_price, Toast.LENGTH_LONG)
                            return
                        } else if (!isBuy && stopProfitPrice > BigDecimal.ZERO && stopProfitPrice >= referencePrice) {
                            activity.showToast(R.string.contract_stop_less_price, Toast.LENGTH_LONG)
                            return
                        } else if (!isBuy && stopLossPrice > BigDecimal.ZERO && stopLossPrice <= referencePrice) {
                            activity.showToast(R.string.contract_loss_more_price, Toast.LENGTH_LONG)
                            return
                        }
                    }
                    // Only prices above zero are included, written with toPlainString so they
                    // carry no exponent; the other side is sent as null.
                    ContractProfit(
                        mProfitPriceMode,
                        if (stopProfitPrice > BigDecimal.ZERO) {
                            stopProfitPrice.toPlainString()
                        } else {
                            null
                        },
                        if (stopLossPrice > BigDecimal.ZERO) {
                            stopLossPrice.toPlainString()
                        } else {
                            null
                        }
                    )
                } else null
            }
            else -> null
        }
        // Outside touches do not dismiss the dialog, so it can be cancelled only through its
        // cancel path, which disposes the request.
        val progress = LoadingDialog(activity)
        progress.setCanceledOnTouchOutside(false)
        progress.show()

        // A one-shot cost request for this order, kept in a local Disposable so background
        // refreshes, which dispose only mCostDisposable, cannot cancel it.
        val costRequest = requestCost(OrderErrorHandler(progress, this), OrderConfirmCallback(progress, this, profitPrams))
        // After cancellation, fetchCost sees the disposed emitter and drops its result instead of
        // emitting it.
        progress.setOnCancelListener {
            if (!costRequest.isDisposed) {
                costRequest.dispose()
            }
        }
    }

    /**
     * Registration is paired with unregistration in onDetachedFromWindow so the login, logout and
     * compliance subscribers only fire while the view is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Requires mSymbol and activity. Defaults come first so a price mode exists before any text
     * listener runs. Each field is then cleared and re-scaled to the symbol's price precision.
     * Values cached for the same symbol are written back last, and setBuyState reapplies side
     * visuals and schedules a refresh.
     */
    fun resetInputs() {
        ensureDefaults()
        priceEdited = false
        limitPriceInputView.apply {
            setTrickHint(context.getString(R.string.str_price) + " (${mSymbol.quoteCurrency})")
            scale = mSymbol.pricePrecision
            setText("")
        }

        triggerPriceInputView.apply {
            setTrickHint(context.getString(R.string.contract_trade_trigger_price_str) + " (${mSymbol.quoteCurrency})")
            scale = mSymbol.pricePrecision
            setText("")
        }

        // The amount view receives the symbol before its text is cleared.
        view_contract_create_order_amount.mSymbol = mSymbol
        view_contract_create_order_amount.setText("")

        // The seek bar has no ceiling until the next cost response arrives.
        seekBarView.orderSizeCeiling = BigDecimal.ZERO

        // Unchecking fires the bindProfitInputs listener, which hides the take-profit/stop-loss
        // rows and resizes the view.
        cb_place_order_form_profit_price.apply {
            isChecked = false
            isEnabled = true
        }

        // 止盈
        view_contract_create_order_profit_price.apply {
            scale = mSymbol.pricePrecision
            setText("")
        }
        // 止损
        view_contract_create_order_loss_price.apply {
            scale = mSymbol.pricePrecision
            setText("")
        }

        diy_view_contract_create_order_available_balance.text = "- - ${mSymbol.settleCurrency}"

        // Restoring after the clears routes the cached values through the same text listeners as
        // user input.
        if (mSymbol.symbol == inputCache.symbol) {
            limitPriceInputView.setText(inputCache.limitPrice)
            triggerPriceInputView.setText(inputCache.triggerPrice)
            view_contract_create_order_amount.setText(inputCache.amount)
            view_contract_create_order_profit_price.setText(inputCache.profitPrice)
            view_contract_create_order_loss_price.setText(inputCache.lossPrice)
        }
        setBuyState(isBuy)
    }

    /**
     * Snapshots inputs before the symbol changes, then cancels any pending debounced refresh and
     * clears balance, position and instrument. With mPosition null, later scheduleCostRefresh
     * calls return early until a new position is assigned.
     */
    fun saveInputCache() {
        inputCache.symbol = mSymbol.symbol
        inputCache.limitPrice = limitPriceInputView.inputValue
        inputCache.triggerPrice = triggerPriceInputView.inputValue
        // The amount is stored as raw text in the current unit, without conversion to contracts.
        inputCache.amount = view_contract_create_order_amount.text
        inputCache.profitPrice = view_contract_create_order_profit_price.inputValue
        inputCache.lossPrice = view_contract_create_order_loss_price.inputValue
        mainHandler.removeCallbacksAndMessages(null)
        mAvailableBalance = ""
        mPosition = null
        mInstrument = null
    }

    @Subscribe
    fun onUserLoginEvent(event: LoginEvent) {
        // Login state decides whether the submit button reads as login or as buy/sell.
        updateSubmitButton()
    }

    @Subscribe
    fun onUserLogoutEvent(event: LogoutEvent) {
        updateSubmitButton()
    }

    @Subscribe
    fun onComplianceEvent(event: ComplianceEvent) {
        updateSubmitButton()
    }

    /**
     * Applies a suggested price only while the user has not typed one since the last reset.
     */
    fun setInitialPrice(value: String) {
        if (priceEdited.not()) {
            setPriceValue(value)
        }
    }

    /**
     * Writes unconditionally, unlike setInitialPrice.
     */
    fun setPriceValue(value: String) {
        limitPriceInputView.setText(value)
    }

    /**
     * Takes a contract count and applies it only in LIMIT and LIMIT_TRIGGER; market modes ignore
     * it. The contractAmount setter converts it when coin units are selected.
     */
    fun setAmountValue(value: String) {
        when (priceMode) {
            PriceMode.LIMIT,
            PriceMode.LIMIT_TRIGGER -> {
                contractAmount = value
            }

            else -> {}
        }
    }

    /**
     * Fills only selections that were never made, using LIMIT, market price as trigger source,
     * GOOD_TILL_CANCEL and market price for take-profit/stop-loss; each setter also updates its
     * label.
     */
    private fun ensureDefaults() {
        if (!::priceMode.isInitialized) {
            setPriceModeUi(PriceMode.LIMIT)
        }
        if (!::mTriggerPrice.isInitialized) {
            setTriggerPriceModeUi(PriceSource.MARKET_PRICE)
        }
        if (!::mTimeMode.isInitialized) {
            setTimeModeUi(TimeInForce.GOOD_TILL_CANCEL)
        }
        if (!::mProfitPriceMode.isInitialized) {
            setProfitPriceModeUi(PriceSource.MARKET_PRICE)
        }
    }

    // 价格类型弹框
    private fun setupSelectors() {
        // Each dialog is built once in the constructor from an option array, a label mapper and a
        // callback into the matching setter, which ignores a repeat of the current choice.
        val priceQuant = arrayOf(
            PriceMode.LIMIT,
            PriceMode.MARKET,
            PriceMode.LIMIT_TRIGGER,
            PriceMode.MARKET_TRIGGER
        )
        val priceModeDialog =
            SingleChoiceDialog(
                this.context,
                priceQuant,
                {
                    when (it) {
                        PriceMode.LIMIT -> {
                            this.context.getString(R.string.order_limit_price)
                        }
                        PriceMode.MARKET -> {
                            this.context.getString(R.string.order_market_price)
                        }
                        PriceMode.LIMIT_TRIGGER -> {
                            this.context.getString(R.string.contract_trade_trigger_limit)
                        }
                        PriceMode.MARKET_TRIGGER -> {
                            this.context.getString(R.string.contract_trade_trigger_market)
                        }
                    }
                }
            , { setPriceModeUi(it) })
        priceModeTv.setOnClickListener { priceModeDialog.show() }

        // 价格来源弹框
        val priceSourceQuant = arrayOf(
            PriceSource.MARKET_PRICE,
            PriceSource.INDEX_PRICE,
            PriceSource.MARK_PRICE
        )
        // The same price-source array also feeds the take-profit/stop-loss dialog below.
        val triggerPriceModeDialog =
            SingleChoiceDialog(
                this.context,
                priceSourceQuant,
                {
                    when (it) {
                        PriceSource.MARKET_PRICE -> this.context.getString(R.string.contract_market_price_str)
                        PriceSource.INDEX_PRICE -> this.context.getString(R.string.contract_index_price)
                        PriceSource.MARK_PRICE -> this.context.getString(R.string.contract_mark_price)
                    }
                }
            , { setTriggerPriceModeUi(it) })
        triggerModeTv.setOnClickListener { triggerPriceModeDialog.show() }

        // 委托时效类型弹框
        val timeQuant = arrayOf(
            TimeInForce.GOOD_TILL_CANCEL,
            TimeInForce.DONE_OR_CANCEL,
            TimeInForce.FILL_OR_KILL
        )
        val timeModeDialog =
            SingleChoiceDialog(
                context,
                timeQuant,
                {
                    when (it) {
                        TimeInForce.GOOD_TILL_CANCEL -> context.getString(R.string.contract_trade_period_until_to_cancel)
                        TimeInForce.DONE_OR_CANCEL -> context.getString(R.string.contract_trade_period_done_or_cancel)
                        TimeInForce.FILL_OR_KILL -> context.getString(R.string.contract_trade_period_all_done_or_cancel)
                    }
                }
            , { setTimeModeUi(it) })
        timePeriodLayout.setOnClickListener { timeModeDialog.show() }

        // 止盈止损触发价格弹框
        val profitModeDialog =
            SingleChoiceDialog(
                context,
                priceSourceQuant,
                {
                    when (it) {
                        PriceSource.MARKET_PRICE -> context.getString(R.string.contract_market_price_str)
                        PriceSource.INDEX_PRICE -> context.getString(R.string.contract_index_price)
                        PriceSource.MARK_PRICE -> context.getString(R.string.contract_mark_price)
                    }
                }
            , { setProfitPriceModeUi(it) })
        // The take-profit/stop-loss source chosen here is used as the MARKET-mode reference in
        // placeOrder.
        createProfitPriceModeLayout.setOnClickListener { profitModeDialog.show() }
    }

    /**
     * When checked, the mode selector and price inputs appear. The height is baseHeight plus 20
     * only in LIMIT, matching setPriceModeUi's LIMIT branch: checked in LIMIT gives 470dp, while
     * MARKET gives 450dp either way.
     */
    private fun bindProfitInputs() {
        cb_place_order_form_profit_price.setOnCheckedChangeListener { _, isChecked ->
            createProfitPriceModeLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
            ll_contract_profit_price_input.visibility = if (isChecked) View.VISIBLE else View.GONE
            layoutParams = layoutParams.also {
                it.height = (when {
                    isChecked -> {
                        when (priceMode) {
                            PriceMode.LIMIT -> 20
                            else -> 0
                        }
                    }
                    else -> 0
                } + baseHeight).dp
            }
        }
        // Opens an explanation dialog with no extra action.
        btn_contract_order_form_readme.setOnClickListener {
            showTipsDialog(
                activity,
                activity.getString(R.string.hint_str),
                activity.getString(R.string.contract_create_profit_readme),
                null
            )
        }
        view_contract_create_order_profit_price.apply {
            setInputGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
            setTrickHint(context.getString(R.string.order_check_surplus))
        }
        view_contract_create_order_loss_price.apply {
            setInputGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
            setTrickHint(context.getString(R.string.order_stop_loss))
        }
    }

    // 延迟刷新可下单数量上限
    private fun scheduleCostRefresh(changeToAuto: Boolean) {
        // Returns unless a symbol, a login token and a position all exist. Removing pending
        // callbacks means rapid edits produce a single request 1000 ms after the last one. Inside
        // the post, any in-flight refresh is disposed so a stale response cannot overwrite a newer
        // ceiling. changeToAuto also repositions the seek bar.
        if (!::mSymbol.isInitialized || !AccountManager.getInstance().hasToken() || mPosition == null) {
            return
        }
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.postDelayed({
            if (::mCostDisposable.isInitialized && !mCostDisposable.isDisposed) {
                mCostDisposable.dispose()
            }
            // The second value, whether the amount was empty, is ignored here, and no error
            // callback is given, so a failed request leaves the current ceiling in place.
            mCostDisposable = requestCost { cost, _ ->
                seekBarView.orderSizeCeiling = BigDecimal(cost.orderSizeCeiling)
                if (changeToAuto) {
                    seekBarView.updateProgress(cost.orderSizeCeiling, contractAmount)
                }
            }
        }, 1000L)
    }

    /**
     * The selected side gets a trend-tinted background, white text and weight 0.9; the other side
     * gets no background, gray text and weight 1.
     */
    private fun updateSideButtons() {
        btn_contract_trade_buy.apply {
            background = if (isBuy) {
                R.drawable.ic_order_buy_selected.getTintedDrawable(pickTrendColor(true))
            } else null
            val color = if (isBuy) Color.WHITE else getAttrColor(this.context, R.attr.b1_text_light_dark_gray)
            setTextColor(color)
            layoutParams = (layoutParams as LinearLayoutCompat.LayoutParams).also { it.weight = if (isBuy) 0.9f else 1f }
        }
        btn_contract_trade_sell.apply {
            background = if (!isBuy) {
                R.drawable.ic_order_sell_selected.getTintedDrawable(pickTrendColor(false))
            } else {
                null
            }
            val color = if (isBuy) getAttrColor(this.context, R.attr.b1_text_light_dark_gray) else Color.WHITE
            setTextColor(color)
            layoutParams = (layoutParams as LinearLayoutCompat.LayoutParams).also { it.weight = if (isBuy) 1f else 0.9f }
        }
    }

    /**
     * Checks are ordered: no token shows login, a missing first agreement shows a blue button to
     * open contract trading, and otherwise the side label is shown. The login and side states use
     * the side's trend colour.
     */
    private fun updateSubmitButton() {
        val (bg, textId) = when {
            !AccountManager.getInstance().hasToken() -> Pair(
                GradientDrawable().apply {
                    cornerRadius = 3.dp.toFloat()
                    setColor(ColorStateList.valueOf(pickTrendColor(isBuy)))
                },
                R.string.str_login
            )
            !isFirstAgreementAccepted() -> Pair(
                GradientDrawable().apply {
                    cornerRadius = 3.dp.toFloat()
                    setColor(getAttrColor(context, R.attr.b1_blue))
                },
                R.string.open_contract_trade_function
            )
            else -> {
                Pair(
                    GradientDrawable().apply {
                        cornerRadius = 3.dp.toFloat()
                        setColor(ColorStateList.valueOf(pickTrendColor(isBuy)))
                    },
                    if (isBuy) R.string.contract_trade_buy_str else R.string.contract_trade_sell_str
                )
            }
        }
        btn_contract_confirm_order.apply {
            background = bg
            setText(textId)
        }
    }

    // 合约数量/币数量换算显示
    private fun updateAmountHint() {
        // Shows the entered amount in the opposite unit; a blank amount counts as "0".
        if (!::mSymbol.isInitialized) {
            return
        }
        val countType = view_contract_create_order_amount.mType
        val amount = view_contract_create_order_amount.text.let {
            if (it.isBlank()) null else it
        } ?: "0"
        // 反向合约
        if (mSymbol.isInverse) {
            // For inverse symbols the price comes from the limit field in both limit modes, from
            // the trigger field in MARKET_TRIGGER, and from the latest price in MARKET, with "0"
            // when missing.
            val priceAliasUnit = if (countType == ContractAmountInputView.UnitType.CONTRACT) {
                mSymbol.settleCurrency
            } else {
                activity.getString(R.string.contract_per_unit_alias)
            }
            val calcPrice = when (priceMode) {
                PriceMode.LIMIT, PriceMode.LIMIT_TRIGGER ->
                    limitPriceInputView.inputValue.let { it.ifBlank { null } } ?: "0"
                PriceMode.MARKET_TRIGGER ->
                    triggerPriceInputView.inputValue.let { it.ifBlank { null } } ?: "0"
                PriceMode.MARKET ->
                    mInstrument?.latestPrice ?: "0"
            }
            // Contracts are converted to value as amount × multiplier / price, rounded up to
            // valuePrecision; for example, 10 × 1 / 20000 gives 0.0005, and a zero price gives
            // "0". Coins are converted to contracts as amount × price / multiplier, rounded down
            // to a whole number; for example, 0.001 × 20000 / 1 gives 20.
            val contractPrice =
                when (countType) {
                    ContractAmountInputView.UnitType.CONTRACT ->
                        if (
                            BigDecimal(calcPrice) > BigDecimal.ZERO
                        ) {
                            BigDecimal(amount).multiply(BigDecimal(mSymbol.multiplier))
                                .divide(BigDecimal(calcPrice), mSymbol.valuePrecision, BigDecimal.ROUND_UP).stripTrailingZeros().toPlainString()
                        } else {
                            "0"
                        }
                    ContractAmountInputView.UnitType.COIN ->
                        BigDecimal(amount).multiply(
                            BigDecimal(calcPrice)
                        ).divide(
                            BigDecimal(mSymbol.multiplier),
                            0,
                            BigDecimal.ROUND_DOWN
                        ).toPlainString()
                    else -> "- -"
                }
            diy_view_contract_create_order_amount_display.text = "$contractPrice $priceAliasUnit"
        } else {
            val quantityUnit =
                if (countType == ContractAmountInputView.UnitType.CONTRACT) {
                    mSymbol.baseCurrency
                } else {
                    activity.getString(R.string.contract_per_unit_alias)
                }
            // For linear symbols, contracts are shown in base currency as amount × multiplier at
            // valuePrecision; for example, 5 × 0.01 gives 0.05. Coins are shown as contracts via
            // amount / multiplier rounded down; for example, 0.057 / 0.01 gives 5. Any other unit
            // type shows "- -".
            val quantity =
                when (countType) {
                    ContractAmountInputView.UnitType.CONTRACT ->
                        toDisplayString(
                            BigDecimal(amount).multiply(BigDecimal(mSymbol.multiplier)),
                            mSymbol.valuePrecision
                        )
                    ContractAmountInputView.UnitType.COIN ->
                        BigDecimal(amount).divide(
                            BigDecimal(mSymbol.multiplier), 0, BigDecimal.ROUND_DOWN
                        ).toPlainString()
                    else -> "- -"
                }
            diy_view_contract_create_order_amount_display.text = "$quantity $quantityUnit"
        }
    }

    // 限价/市价类型变化
    private fun setPriceModeUi(value: PriceMode) {
        // Repeating the current mode does nothing. The method swaps visible inputs, checkbox
        // gravity and height, then refreshes the hint, because the conversion price depends on the
        // mode. It does not schedule a cost refresh itself.
        if (::priceMode.isInitialized && priceMode == value) {
            return
        }
        priceMode = value
        when (priceMode) {
            // Market price needs no inputs. Take-profit/stop-loss stays available because
            // placeOrder can attach it in MARKET mode.
            PriceMode.MARKET -> {
                // 更新title
                priceModeTv.setText(R.string.order_market_price)
                // 隐藏输入框
                limitPriceInputView.hide()
                limitPriceFiatTv.hide()
                triggerModeTv.hide()
                triggerPriceInputView.hide()
                marketPriceLayout.show()
                timePeriodLayout.hide()
                postOnlyTv.hide()
                cb_contract_tpsl.show()
                cb_contract_tpsl.layoutParams = (cb_contract_tpsl.layoutParams as FrameLayout.LayoutParams).also {
                    it.gravity = Gravity.START
                }
                createProfitLayout.show()
                layoutParams = layoutParams.also {
                    it.height = baseHeight.dp
                }
            }
            PriceMode.MARKET_TRIGGER -> {
                priceModeTv.setText(R.string.contract_trade_trigger_market)
                limitPriceInputView.hide()
                limitPriceFiatTv.hide()
                triggerModeTv.show()
                triggerPriceInputView.show()
                marketPriceLayout.show()
                timePeriodLayout.hide()
                postOnlyTv.hide()
                cb_contract_tpsl.show()
                cb_contract_tpsl.layoutParams = (cb_contract_tpsl.layoutParams as FrameLayout.LayoutParams).also {
                    it.gravity = Gravity.START
                }
                // The take-profit/stop-loss layout is hidden, consistent with placeOrder never
                // attaching take-profit/stop-loss in trigger modes.
                createProfitLayout.hide()
                layoutParams = layoutParams.also {
                    it.height = baseHeight.dp
                }
            }
            PriceMode.LIMIT -> {
                priceModeTv.setText(R.string.order_limit_price)
                limitPriceInputView.show()
                limitPriceFiatTv.show()
                triggerModeTv.hide()
                triggerPriceInputView.hide()
                marketPriceLayout.hide()
                timePeriodLayout.show()
                postOnlyTv.show()
                cb_contract_tpsl.show()
                cb_contract_tpsl.layoutParams = (cb_contract_tpsl.layoutParams as FrameLayout.LayoutParams).also {
                    it.gravity = Gravity.END
                }
                createProfitLayout.show()
                // Uses the same +20 rule as the checkbox listener so both paths give the same
                // height.
                layoutParams = layoutParams.also {
                    it.height = (when {
                        cb_place_order_form_profit_price.isChecked -> 20
                        else -> 0
                    } + baseHeight).dp
                }
            }
            PriceMode.LIMIT_TRIGGER -> {
                priceModeTv.setText(R.string.contract_trade_trigger_limit)
                limitPriceInputView.show()
                limitPriceFiatTv.hide()
                triggerModeTv.show()
                triggerPriceInputView.show()
                marketPriceLayout.hide()
                timePeriodLayout.show()
                postOnlyTv.show()
                cb_contract_tpsl.show()
                cb_contract_tpsl.layoutParams = (cb_contract_tpsl.layoutParams as FrameLayout.LayoutParams).also {
                    it.gravity = Gravity.END
                }
                createProfitLayout.hide()
                layoutParams = layoutParams.also {
                    // The +15 applies regardless of the checkbox, since take-profit/stop-loss is
                    // hidden in this mode.
                    it.height = (baseHeight + 15).dp
                }
            }
        }
        updateAmountHint()
    }

    /**
     * Repeating the current value does nothing; otherwise the field is updated and the label is
     * swapped.
     */
    private fun setTimeModeUi(value: TimeInForce) {
        if (::mTimeMode.isInitialized && mTimeMode == value) {
            return
        }
        mTimeMode = value
        timePeriodLayout.setText(
            when (mTimeMode) {
                TimeInForce.GOOD_TILL_CANCEL ->
                    R.string.contract_trade_period_until_to_cancel
                TimeInForce.DONE_OR_CANCEL ->
                    R.string.contract_trade_period_done_or_cancel
                TimeInForce.FILL_OR_KILL ->
                    R.string.contract_trade_period_all_done_or_cancel
            }
        )
    }

    private fun setTriggerPriceModeUi(value: PriceSource) {
        if (::mTriggerPrice.isInitialized && mTriggerPrice == value) {
            return
        }
        mTriggerPrice = value
        triggerModeTv.setText(
            when (mTriggerPrice) {
                PriceSource.MARKET_PRICE -> R.string.contract_market_price_str
                PriceSource.INDEX_PRICE -> R.string.contract_index_price
                PriceSource.MARK_PRICE -> R.string.contract_mark_price
            }
        )
    }

    /**
     * Same pattern as the trigger source, but the stored value also feeds placeOrder's MARKET
     * reference price and ContractProfit.
     */
    private fun setProfitPriceModeUi(value: PriceSource) {
        if (::mProfitPriceMode.isInitialized && mProfitPriceMode == value) {
            return
        }
        mProfitPriceMode = value
        createProfitPriceModeLayout.setText(
            when (mProfitPriceMode) {
                PriceSource.MARKET_PRICE -> R.string.contract_market_price_str
                PriceSource.INDEX_PRICE -> R.string.contract_index_price
                PriceSource.MARK_PRICE -> R.string.contract_mark_price
            }
        )
    }

    // 请求下单成本
    private fun requestCost(
        error: ((Throwable) -> Unit)? = null,
        success: (Cost, Boolean) -> Unit
    ): Disposable {
        // fetchCost runs when the stream is subscribed, on whatever schedulers ioToMain applies.
        // Exceptions thrown inside Observable.create, such as a failed API call or parse, reach
        // the error callback, or are dropped when it is null.
        return Observable.create<Pair<Cost, Boolean>> { emitter -> fetchCost(emitter) }.ioToMain()
                .subscribe({
                    success(it.first, it.second)
                }, {
                    error?.invoke(it)
                })
    }

    /**
     * Reads the amount, price, mode and side at subscription time. A blank or non-positive amount
     * is sent as "1" so a ceiling can still be computed, and that fact is emitted as the second
     * value. Limit modes send "LIMIT" with the limit price, and market modes send "MARKET" with a
     * null price.
     */
    private fun fetchCost(emitter: ObservableEmitter<Pair<Cost, Boolean>>) {
        val count = contractAmount
        val amountIsEmpty = count.isBlank() || BigDecimal(count) <= BigDecimal.ZERO
        val result = getBaseFexApi().getCost(
            CostInput(
                mSymbol.symbol,
                when (priceMode) {
                    PriceMode.LIMIT, PriceMode.LIMIT_TRIGGER -> "LIMIT"
                    PriceMode.MARKET, PriceMode.MARKET_TRIGGER -> "MARKET"
                },
                when (priceMode) {
                    PriceMode.LIMIT, PriceMode.LIMIT_TRIGGER -> limitPriceInputView.inputValue
                    else -> null
                },
                if (amountIsEmpty) "1" else count,
                mPosition!!.leverage,
                mPosition!!.isCross,
                if (isBuy) "BUY" else "SELL"
            )
        )

        // Nothing is emitted once the request has been disposed, whether by a newer refresh or a
        // cancelled order dialog.
        if (!emitter.isDisposed) {
            emitter.onNext(Pair(result, amountIsEmpty))
        }
    }

    /**
     * Always yields a contract count. In coin mode, inverse symbols convert as coin × price /
     * multiplier, rounded down to a whole number, and return "" without a positive price. Linear
     * symbols divide by the multiplier at the amount view's scale, rounded down; for example,
     * 0.057 / 0.01 at scale 2 gives 5.7.
     */
    var contractAmount: String
        get() {
            var count = view_contract_create_order_amount.text
            // 按币种输入时换算为合约数量
            if (count.isNotBlank() && view_contract_create_order_amount.mType != ContractAmountInputView.UnitType.CONTRACT) {
                count = if (mSymbol.isInverse) {
                    val tPrice = when (priceMode) {
                        PriceMode.LIMIT, PriceMode.LIMIT_TRIGGER -> limitPriceInputView.inputValue
                        PriceMode.MARKET_TRIGGER ->
                            triggerPriceInputView.inputValue
                        PriceMode.MARKET -> mInstrument?.latestPrice ?: ""
                    }
                    if (tPrice.isNotBlank() && BigDecimal(tPrice) > BigDecimal.ZERO) {
                        BigDecimal(count).multiply(BigDecimal(tPrice))
                            .divide(BigDecimal(mSymbol.multiplier), 0, BigDecimal.ROUND_DOWN)
                            .stripTrailingZeros().toPlainString()
                    } else {
                        return ""
                    }
                } else {
                    BigDecimal(count).divide(
                        BigDecimal(mSymbol.multiplier),
                        view_contract_create_order_amount.scale,
                        BigDecimal.ROUND_DOWN
                    ).stripTrailingZeros().toPlainString()
                }
            }
            return count
        }
        set(count) {
            var inputText = if (count.isBlank()) {
                ""
            } else {
                count
            }
            // 按币种输入时由合约数量换算
            if (inputText.isNotBlank() && view_contract_create_order_amount.mType != ContractAmountInputView.UnitType.CONTRACT) {
                // The reverse of the getter: linear symbols give contracts × multiplier, for
                // example 5 × 0.01 = 0.05. Inverse symbols give contracts × multiplier / price at
                // valuePrecision rounded down, for example 20 × 1 / 20000 = 0.001, or "" without a
                // positive price. Rounding can make a round trip drift slightly.
                inputText = if (!mSymbol.isInverse) {
                    BigDecimal(inputText).multiply(BigDecimal(mSymbol.multiplier)).stripTrailingZeros().toPlainString()
                } else {
                    val tPrice = when (priceMode) {
                        PriceMode.LIMIT, PriceMode.LIMIT_TRIGGER -> limitPriceInputView.inputValue
                        PriceMode.MARKET_TRIGGER ->
                            triggerPriceInputView.inputValue
                        PriceMode.MARKET -> mInstrument?.latestPrice ?: ""
                    }
                    if (tPrice.isNotBlank() && BigDecimal(tPrice) > BigDecimal.ZERO) {
                        BigDecimal(inputText).multiply(BigDecimal(mSymbol.multiplier))
                            .divide(BigDecimal(tPrice), mSymbol.valuePrecision, BigDecimal.ROUND_DOWN)
                            .stripTrailingZeros().toPlainString()
                    } else {
                        ""
                    }
                }
            }
            // 设置数值
            view_contract_create_order_amount.setText(inputText)
        }

    /**
     * LIMIT and LIMIT_TRIGGER are sent as "LIMIT" with the limit price; MARKET and MARKET_TRIGGER
     * are sent as "MARKET".
     */
    enum class PriceMode {
        LIMIT, MARKET, LIMIT_TRIGGER, MARKET_TRIGGER
    }

    /**
     * Shared by the trigger source and the take-profit/stop-loss reference source.
     */
    enum class PriceSource {
        MARKET_PRICE, INDEX_PRICE, MARK_PRICE
    }

    /**
     * Display choices for the time-period selector; post-only forces GOOD_TILL_CANCEL.
     */
    enum class TimeInForce {
        GOOD_TILL_CANCEL,
        DONE_OR_CANCEL,
        FILL_OR_KILL
    }

    /**
     * Mutable holder of the last symbol's raw inputs; amount is kept in whichever unit was
     * selected when it was saved.
     */
    private data class UserInputCache(
        var symbol: String,
        var triggerPrice: String,
        var limitPrice: String,
        var amount: String,
        var profitPrice: String,
        var lossPrice: String
    )
}
