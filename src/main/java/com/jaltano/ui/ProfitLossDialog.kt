/*
 * Shows a bottom sheet where the user sets a take-profit or stop-loss order that closes all or
 * part of an open contract position. Launcher.show first works out the closable amount off the
 * main thread and then builds the dialog with it. While the dialog is visible, instrument and
 * position streams keep mInstrument and mPosition current; dismissing it ends those streams,
 * disposes any pending estimate and clears the debounce handler. Each edit to the trigger,
 * limit-price or amount field runs updateEstimate and updateConfirmEnabledState, and
 * updateEstimate asks the server for a debounced profit estimate. The confirm button runs
 * submitOrder, which checks the inputs against live prices and the liquidation price on an io
 * thread before it calls createOrder.
 */
package com.jaltano.ui

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.toast.ToastHelper
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.OrderInput
import com.jaltano.basefex.Position
import com.jaltano.basefex.ProfitConfigV2
import com.jaltano.basefex.ProfitEstimation
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import one.big.R.id as ViewIds
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.index.contract.ClosePositionDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.DecimalInputWatcher
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.formatContractAmount
import com.jaltano.util.formatPriceByCurrency
import com.jaltano.util.formatRounded
import com.jaltano.util.formatTruncated
import com.jaltano.util.getScreenHeight
import com.jaltano.util.getStatusBarHeight
import com.jaltano.util.getTrimmedText
import com.jaltano.util.getUnitLabel
import com.jaltano.util.isColorReversed
import com.jaltano.util.normalizeZeroInput
import com.jaltano.view.DiyFontTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.textResource
import java.math.BigDecimal

/**
 * Profit/loss order dialog (take profit / stop loss).
 */
class ProfitLossDialog(
    private val mActivity: BaseActivity,
    private val mSymbol: Symbol,
    private var mInstrument: Instrument,
    private var mPosition: Position,
    private val mType: ProfitLossType,
    private val mAvailableAmount: String
) : Dialog(mActivity, R.style.PXNFormDialogTheme) {

    /**
     * Chooses the labels and the sign of the values sent: STOP_LOSS puts a minus in front of the
     * rate or amount in the estimate and selects the stop-loss price checks in submitOrder. Its
     * name is sent as ProfitConfigV2.type.
     */
    enum class ProfitLossType {
        TAKE_PROFIT,
        STOP_LOSS
    }

    /**
     * PRICE belongs to the price tab; PNL_RATE and PNL belong to the profit tab. The name of the
     * current value is sent in each ProfitEstimation. A PNL_RATE input is a percentage and is
     * scaled by 0.01 before it is sent.
     */
    enum class TriggerType {
        PRICE,
        PNL,
        PNL_RATE
    }

    /**
     * Selects which instrument price the trigger is compared with. It is sent as the order's price
     * type only when the trigger is PRICE; profit triggers always send MARKET_PRICE.
     */
    enum class PriceType {
        MARKET_PRICE,
        INDEX_PRICE,
        MARK_PRICE
    }

    /**
     * Both fields are set by the tab clicks and the choice dialogs, and are read by the estimate,
     * the confirm check and submission. Each tab click resets priceType to MARKET_PRICE.
     */
    private var triggerType: TriggerType = TriggerType.PRICE
    private var priceType: PriceType = PriceType.MARKET_PRICE

    /**
     * The subscriptions are created in the show listener and released in the dismiss listener.
     * requestDisposable holds only the newest estimate request.
     */
    private var instrumentSubscription: BFWSSubscription? = null
    private var positionSubscription: BFWSSubscription? = null
    private var requestDisposable: Disposable? = null

    /**
     * Created lazily so the view lookup happens after initWindow has set the content view.
     */
    private val triggerWatcher: TriggerWatcher by lazy {
        TriggerWatcher(this, findViewById(ViewIds.triggerInputView), mSymbol.pricePrecision)
    }

    /**
     * Runs the debounced estimate requests on the main thread; it is cleared on dismiss so no
     * delayed request starts after the dialog has closed.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initWindow must run first, because setupViews looks up views that exist only after
        // setContentView.
        initWindow()
        setupViews()
    }

    private fun initWindow() {
        setContentView(R.layout.dialog_profit_loss)
        window!!.apply {
            setGravity(Gravity.BOTTOM)
            val params = attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The sheet fills the screen height minus 90 dp and the status bar, e.g. 2400 px − 270
            // px (90 dp at 3x) − 72 px = 2058 px.
            params.height = getScreenHeight() - dpToPx(90) - getStatusBarHeight()
            attributes = params
        }
        findViewById<ImageView>(ViewIds.closeIv).setOnClickListener { dismiss() }
    }

    private fun setupViews() {
        findViewById<TextView>(ViewIds.titleTv).text =
            mActivity.getString(R.string.contract_market_title, mSymbol.symbol)

        val directionView = findViewById<DittoTextView>(ViewIds.positionSideTv)
        // A positive size means long; a size of zero or below is shown as short. The XOR with
        // isColorReversed flips the selected colour, so a long position under the reversed scheme
        // ends up unselected.
        val directionLong = mPosition.size.toBigDecimal() > BigDecimal.ZERO
        directionView.isSelected = directionLong != isColorReversed()
        directionView.textResource =
            if (directionLong) R.string.contract_trade_position_long_str else R.string.contract_trade_position_short_str

        updatePositionPrice(mPosition)
        updateInstrumentPrices(mInstrument)

        findViewById<DittoTextView>(ViewIds.tabPriceTv).textResource =
            when (mType) {
                ProfitLossType.TAKE_PROFIT -> R.string.take_profit_by_price
                ProfitLossType.STOP_LOSS -> R.string.stop_loss_by_price
            }
        findViewById<DittoTextView>(ViewIds.tabProfitTv).textResource =
            when (mType) {
                ProfitLossType.TAKE_PROFIT -> R.string.take_profit_by_profit
                ProfitLossType.STOP_LOSS -> R.string.stop_loss_by_profit
            }

        // A click on the tab that is already active does nothing, so the inputs are not wiped
        // again. Otherwise it switches to a PRICE trigger at the market price, clears every input,
        // shows the market-price toggle and hides gap protection until that toggle is selected.
        findViewById<RelativeLayout>(ViewIds.tabPriceLayout).setOnClickListener {
            if (findViewById<DittoTextView>(ViewIds.tabPriceTv).isSelected) return@setOnClickListener
            findViewById<DittoTextView>(ViewIds.tabPriceTv).isSelected = true
            findViewById<View>(ViewIds.tabPriceIndicator).visibility = View.VISIBLE
            findViewById<DittoTextView>(ViewIds.tabProfitTv).isSelected = false
            findViewById<View>(ViewIds.tabProfitIndicator).visibility = View.INVISIBLE
            triggerType = TriggerType.PRICE
            priceType = PriceType.MARKET_PRICE
            resetInputs()
            findViewById<DittoTextView>(ViewIds.marketPriceBtn).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.gapProtectLayout).visibility = View.GONE
        }
        // resetInputs leaves the market button unselected, so callOnClick toggles it on: the limit
        // field is disabled and gap protection is shown. The button is then hidden, which means it
        // cannot be turned off while this tab is open and orders from this tab go out as MARKET.
        findViewById<RelativeLayout>(ViewIds.tabProfitLayout).setOnClickListener {
            if (findViewById<DittoTextView>(ViewIds.tabProfitTv).isSelected) return@setOnClickListener
            findViewById<DittoTextView>(ViewIds.tabProfitTv).isSelected = true
            findViewById<View>(ViewIds.tabProfitIndicator).visibility = View.VISIBLE
            findViewById<DittoTextView>(ViewIds.tabPriceTv).isSelected = false
            findViewById<View>(ViewIds.tabPriceIndicator).visibility = View.INVISIBLE
            triggerType = TriggerType.PNL_RATE
            priceType = PriceType.MARKET_PRICE
            resetInputs()
            findViewById<DittoTextView>(ViewIds.marketPriceBtn).callOnClick()
            findViewById<DittoTextView>(ViewIds.marketPriceBtn).visibility = View.GONE
        }

        findViewById<EditText>(ViewIds.triggerInputView).addTextChangedListener(triggerWatcher)

        val limitPriceWatcher = LimitPriceWatcher(this, findViewById(ViewIds.limitPriceInputView), mSymbol.pricePrecision)
        // Rounding to 0.5 steps applies to the limit price only for these two symbols; for any
        // other symbol only the base watcher's handling at pricePrecision applies.
        limitPriceWatcher.isEnabled = mSymbol.symbol == "BTCUSDT" || mSymbol.symbol == "BTCUSD"
        findViewById<EditText>(ViewIds.limitPriceInputView).addTextChangedListener(limitPriceWatcher)
        findViewById<TextView>(ViewIds.limitPriceUnitTv).text = mSymbol.quoteCurrency

        findViewById<DittoTextView>(ViewIds.marketPriceBtn).setOnClickListener { view: View ->
            view.isSelected = !view.isSelected
            // Clearing the field also fires LimitPriceWatcher, which refreshes the estimate, the
            // confirm state and the same-value warning.
            findViewById<EditText>(ViewIds.limitPriceInputView).setText(null)
            findViewById<EditText>(ViewIds.limitPriceInputView).isEnabled = !view.isSelected
            findViewById<DittoTextView>(ViewIds.marketPriceLabelTv).visibility = if (view.isSelected) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(ViewIds.gapProtectLayout).visibility = if (view.isSelected) View.VISIBLE else View.GONE
            updateEstimate()
        }

        // Sets the allowed decimals of the amount field. Inverse contracts use 0 in secondary mode
        // and otherwise valuePrecision. Linear contracts use 0 in primary mode and otherwise the
        // scale of the multiplier, e.g. a multiplier of 0.001 allows 3 decimals. These are the
        // same modes in which computeOrderSize passes the amount through unchanged.
        val amountScale = if (mSymbol.isInverse) {
            if (AccountActions.isSecondaryContractMode()) 0 else mSymbol.valuePrecision
        } else {
            if (AccountActions.isPrimaryContractMode()) 0 else mSymbol.multiplier.toBigDecimal().scale()
        }
        findViewById<EditText>(ViewIds.amountInputView).addTextChangedListener(
            AmountWatcher(this, findViewById(ViewIds.amountInputView)).apply { setScale(amountScale) }
        )
        findViewById<TextView>(ViewIds.amountUnitTv).text = mSymbol.getUnitLabel(mActivity)

        // Each button fills the amount with that fraction of the closable amount; see
        // PercentClickListener.
        findViewById<DittoTextView>(ViewIds.percent10Tv).setOnClickListener(PercentClickListener(0.1f))
        findViewById<DittoTextView>(ViewIds.percent20Tv).setOnClickListener(PercentClickListener(0.2f))
        findViewById<DittoTextView>(ViewIds.percent50Tv).setOnClickListener(PercentClickListener(0.5f))
        findViewById<DittoTextView>(ViewIds.percent100Tv).setOnClickListener(PercentClickListener(1.0f))

        // The closable amount can be negative for a short position, so only its absolute value is
        // shown, formatted at the entry price.
        findViewById<TextView>(ViewIds.closeAmountTv).text =
            "${mActivity.getString(R.string.contract_close_position_amount)} = ${mAvailableAmount.formatContractAmount(mSymbol, price = mPosition.entryPrice).toBigDecimal().abs().toPlainString()} ${mSymbol.getUnitLabel(mActivity)}"

        findViewById<DashTextView>(ViewIds.gapProtectTv).setOnClickListener {
            DialogUtils.showTipsDialog(
                mActivity,
                mActivity.getString(R.string.contract_stop_loss_price_gap_protect),
                mActivity.getString(R.string.contract_stop_loss_price_gap_protect_descr),
                null
            )
        }

        // Picks one of two warning texts based on the cached app setting.
        findViewById<TextView>(ViewIds.profitLossWarningTv).textResource =
            if (AppSettingsCache.instance.isShowProfitLossWarning) R.string.contract_stop_loss_price_warning_two else R.string.contract_stop_loss_price_warning

        findViewById<DittoTextView>(ViewIds.confirmBtn).setOnClickListener {
            AppUtils.hideKeyboard(mActivity)
            submitOrder()
        }

        // The streams are only subscribed while the dialog is shown. Snapshot and update events
        // both replace the cached instrument or position and refresh its labels, so validation in
        // submitOrder uses the latest values.
        setOnShowListener {
            instrumentSubscription = BFWS.getInstance(mActivity.application).instrument(
                mSymbol.symbol,
                object : BFWSDataListener<Instrument, Instrument> {
                    override fun snapshot(snapshot: Instrument) = updateInstrumentPrices(snapshot)
                    override fun update(update: Instrument) = updateInstrumentPrices(update)
                }
            )
            positionSubscription = BFWS.getInstance(mActivity.application).position(
                mSymbol.symbol,
                object : BFWSDataListener<Position, Position> {
                    override fun snapshot(snapshot: Position) = updatePositionPrice(snapshot)
                    override fun update(update: Position) = updatePositionPrice(update)
                }
            )
        }
        // Releases everything started while the dialog was open, including a delayed estimate that
        // has not run yet.
        setOnDismissListener {
            instrumentSubscription?.unsubscribe()
            positionSubscription?.unsubscribe()
            requestDisposable?.dispose()
            mainHandler.removeCallbacksAndMessages(null)
        }

        // Sets the initial state. The price tab is not yet selected, so its click handler runs and
        // clears the inputs, which unselects the market button. The second click then toggles the
        // market button on, so the dialog opens with a market order.
        findViewById<RelativeLayout>(ViewIds.tabPriceLayout).callOnClick()
        findViewById<DittoTextView>(ViewIds.marketPriceBtn).callOnClick()
    }

    /**
     * Caches the instrument for comparisonLabel and for the price checks in submitOrder.
     */
    private fun updateInstrumentPrices(ins: Instrument) {
        mInstrument = ins
        findViewById<TextView>(ViewIds.latestPriceTv).text = mInstrument.latestPrice.formatRounded(mSymbol.pricePrecision, false)
        findViewById<TextView>(ViewIds.indexPriceTv).text = mInstrument.indexPrice.formatRounded(mSymbol.pricePrecision, false)
        findViewById<TextView>(ViewIds.markPriceTv).text = mInstrument.markPrice.formatRounded(mSymbol.pricePrecision, false)
    }

    private fun updatePositionPrice(pos: Position) {
        mPosition = pos
        // The entry price is truncated rather than rounded. The cached position also supplies the
        // entry price and size used by computeOrderSize and PercentClickListener.
        findViewById<TextView>(ViewIds.entryPriceTv).text = mPosition.entryPrice.formatTruncated(mSymbol.pricePrecision, false)
        findViewById<DiyFontTextView>(ViewIds.entryPriceLabelTv).text =
            mActivity.getString(R.string.contract_trade_open_price_avg_str) + " (${mSymbol.quoteCurrency})"
    }

    private fun priceTypeLabel(type: PriceType): String = when (type) {
        PriceType.MARKET_PRICE -> mActivity.getString(R.string.contract_market_price_str)
        PriceType.INDEX_PRICE -> mActivity.getString(R.string.contract_index_price)
        PriceType.MARK_PRICE -> mActivity.getString(R.string.contract_mark_price)
    }

    /**
     * Called only for PNL_RATE and PNL; the hint depends on whether this is a take-profit or a
     * stop-loss order.
     */
    private fun triggerTypeLabel(type: TriggerType): String = mActivity.getString(
        when (type) {
            TriggerType.PNL_RATE -> if (mType == ProfitLossType.TAKE_PROFIT) R.string.str_profits_rate else R.string.loss_amount_rate
            TriggerType.PNL -> if (mType == ProfitLossType.TAKE_PROFIT) R.string.profit_amount else R.string.loss_amount
            else -> 0
        }
    )

    /**
     * Compares the trigger with the currently chosen instrument price, and an equal value counts
     * as "up". For example, a trigger of 30000 against a latest price of 29950 gives the "up"
     * text.
     */
    private fun comparisonLabel(value: String, type: PriceType): String {
        val base = when (type) {
            PriceType.MARKET_PRICE -> mInstrument.latestPrice.toBigDecimal()
            PriceType.INDEX_PRICE -> mInstrument.indexPrice.toBigDecimal()
            PriceType.MARK_PRICE -> mInstrument.markPrice.toBigDecimal()
        }
        val higher = value.toBigDecimal() >= base
        return mActivity.getString(if (higher) R.string.contract_stop_loss_price_up else R.string.contract_stop_loss_price_down)
    }

    /**
     * Converts the typed amount into a contract count and expects a numeric amount. For inverse
     * contracts outside secondary mode it computes amount × entry price ÷ multiplier, rounded
     * down, then clamps the result between 1 and |position size|; an input of 0 or less gives "0".
     * For example, 0.5 × 20000 ÷ 1 = 10000, which becomes "8000" for a position of −8000. For
     * linear contracts outside primary mode it computes amount ÷ multiplier rounded down, e.g.
     * 0.0257 ÷ 0.001 = 25.
     */
    private fun computeOrderSize(): String {
        var size = (findViewById<EditText>(ViewIds.amountInputView)).getTrimmedText()
        size = if (mSymbol.isInverse) {
            if (AccountActions.isSecondaryContractMode()) size else {
                if (size.toBigDecimal() <= BigDecimal.ZERO) "0" else {
                    val value = size.toBigDecimal().multiply(mPosition.entryPrice.toBigDecimal()).divide(mSymbol.multiplier.toBigDecimal(), 0, BigDecimal.ROUND_DOWN).stripTrailingZeros()
                    when {
                        value < BigDecimal.ONE -> "1"
                        value > mPosition.size.toBigDecimal().abs() -> mPosition.size.toBigDecimal().abs().stripTrailingZeros().toPlainString()
                        else -> value.toPlainString()
                    }
                }
            }
        } else {
            if (AccountActions.isPrimaryContractMode()) size else {
                size.toBigDecimal().divide(mSymbol.multiplier.toBigDecimal(), 0, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString()
            }
        }
        return size
    }

    /**
     * The closing side is the opposite of the position: a positive size sells, and zero or a
     * negative size buys.
     */
    private fun getOrderSide(): String = if (mPosition.size.toBigDecimal() > BigDecimal.ZERO) "SELL" else "BUY"

    /**
     * Collects the current inputs into the request used for the preview and, when the trigger is
     * not a price, for resolving the trigger price in submitOrder.
     */
    private fun buildProfitEstimation(): ProfitEstimation {
        val side = getOrderSide()
        val amount = computeOrderSize()
        val triggerValue = (findViewById<EditText>(ViewIds.triggerInputView)).getTrimmedText()
        val price = if (triggerType == TriggerType.PRICE) {
            // For a price trigger with a market order, the trigger value itself is sent as the
            // price; for a limit order the limit field is sent instead.
            if (findViewById<DittoTextView>(ViewIds.marketPriceBtn).isSelected) triggerValue else (findViewById<EditText>(ViewIds.limitPriceInputView)).getTrimmedText()
        } else null
        // The percentage becomes a fraction, e.g. "15" × 0.01 = "0.15"; a stop loss then sends it
        // as "-0.15". The PNL amount is negated the same way.
        val pnlRate = if (triggerType == TriggerType.PNL_RATE) triggerValue.toBigDecimal().multiply(BigDecimal("0.01")).toPlainString() else null
        var profitAmount = if (triggerType == TriggerType.PNL) triggerValue else null
        var rate = pnlRate
        if (mType == ProfitLossType.STOP_LOSS) {
            rate = rate?.let { "-$it" }
            profitAmount = profitAmount?.let { "-$it" }
        }
        return ProfitEstimation(mSymbol.symbol, side, amount, triggerType.name, price, profitAmount, rate)
    }

    /**
     * Clears the trigger field and configures it for the current triggerType: its hint, 0.5-step
     * rounding, decimal scale, unit and the chooser behind triggerTypeTv. Each call replaces the
     * previous chooser click listener.
     */
    private fun setupTriggerInput() {
        findViewById<EditText>(ViewIds.triggerInputView).setText(null)
        if (triggerType == TriggerType.PRICE) {
            findViewById<EditText>(ViewIds.triggerInputView).hintResource = R.string.stop_loss_trigger_price_str
            triggerWatcher.isEnabled = mSymbol.symbol == "BTCUSDT" || mSymbol.symbol == "BTCUSD"
            triggerWatcher.setScale(mSymbol.pricePrecision)
            findViewById<TextView>(ViewIds.triggerUnitTv).text = mSymbol.quoteCurrency
            findViewById<DittoTextView>(ViewIds.triggerTypeTv).text = priceTypeLabel(priceType)
            findViewById<DittoTextView>(ViewIds.triggerTypeTv).setOnClickListener {
                // Picking a price type keeps the typed trigger and only refreshes the label and
                // the estimate.
                SingleChoiceDialog(mActivity, PriceType.values(), { priceTypeLabel(it) }, {
                    priceType = it
                    findViewById<DittoTextView>(ViewIds.triggerTypeTv).text = priceTypeLabel(priceType)
                    updateEstimate()
                }, priceType.ordinal).show()
            }
        } else {
            val hintText = triggerTypeLabel(triggerType)
            findViewById<EditText>(ViewIds.triggerInputView).hint = hintText
            triggerWatcher.isEnabled = false
            // A rate allows 2 decimals with a "%" unit; a PNL amount uses valuePrecision with the
            // settle currency as its unit.
            triggerWatcher.setScale(if (triggerType == TriggerType.PNL_RATE) 2 else mSymbol.valuePrecision)
            findViewById<TextView>(ViewIds.triggerUnitTv).text = if (triggerType == TriggerType.PNL_RATE) "%" else mSymbol.settleCurrency
            findViewById<DittoTextView>(ViewIds.triggerTypeTv).text = triggerTypeLabel(triggerType)
            findViewById<DittoTextView>(ViewIds.triggerTypeTv).setOnClickListener {
                // Switching between rate and amount calls this method again, which clears the
                // typed value. Picking the current type changes nothing. The preselected index, 0
                // or 1, follows the order of this array.
                SingleChoiceDialog(mActivity, arrayOf(TriggerType.PNL_RATE, TriggerType.PNL), { triggerTypeLabel(it) }, {
                    if (triggerType != it) {
                        triggerType = it
                        setupTriggerInput()
                        updateEstimate()
                    }
                }, if (triggerType == TriggerType.PNL_RATE) 0 else 1).show()
            }
        }
    }

    /**
     * Puts the limit field back into its editable, empty state and unselects the market button.
     * Callers that want a market order must toggle the button afterwards, as the tab handlers and
     * setupViews do.
     */
    private fun resetLimitPrice() {
        findViewById<EditText>(ViewIds.limitPriceInputView).setText(null)
        findViewById<EditText>(ViewIds.limitPriceInputView).isEnabled = true
        findViewById<DittoTextView>(ViewIds.marketPriceLabelTv).visibility = View.GONE
        findViewById<DittoTextView>(ViewIds.marketPriceBtn).isSelected = false
    }

    private fun resetAmount() {
        findViewById<EditText>(ViewIds.amountInputView).setText(null)
        resetPercentFlags()
    }

    /**
     * Called by AmountWatcher on every amount change, so any edit removes the highlight from the
     * percent buttons.
     */
    private fun resetPercentFlags() {
        findViewById<DittoTextView>(ViewIds.percent10Tv).isSelected = false
        findViewById<DittoTextView>(ViewIds.percent20Tv).isSelected = false
        findViewById<DittoTextView>(ViewIds.percent50Tv).isSelected = false
        findViewById<DittoTextView>(ViewIds.percent100Tv).isSelected = false
    }

    /**
     * The trigger is configured first, so its scale and rounding already match the new triggerType
     * when the other fields are cleared.
     */
    private fun resetInputs() {
        setupTriggerInput()
        resetLimitPrice()
        resetAmount()
    }

    /**
     * Builds the tip sentence from the price-type name, the up/down comparison and the value, with
     * the value shown in the highlight colour. A blank value shows "- -" with the "up" text. The
     * market and limit templates differ.
     */
    private fun updateTriggerText(value: String?, type: PriceType) {
        val triggerValue = value?.normalizeZeroInput() ?: ""
        var displayValue = triggerValue.normalizeZeroInput()
        val typeStr = priceTypeLabel(type)
        val compare = if (triggerValue.isBlank()) mActivity.getString(R.string.contract_stop_loss_price_up) else comparisonLabel(displayValue, type)
        if (triggerValue.isBlank()) displayValue = "- -"
        val suffix = if (findViewById<DittoTextView>(ViewIds.marketPriceBtn).isSelected) R.string.contract_stop_loss_price_tip else R.string.contract_stop_loss_limit_price_tip
        val text = mActivity.getString(suffix, typeStr, compare, displayValue)
        val span = SpannableString(text)
        val start = span.indexOf(displayValue)
        span.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(mActivity, R.attr.b1_text_white_or_black)), start, start + displayValue.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(ViewIds.triggerTipTv).text = span
    }

    /**
     * Shows the server's PnL estimate. A null value counts as 0. A value of zero or more gets the
     * "stop" label and a negative one gets the "loss" label, followed by the absolute amount
     * formatted for the settle currency.
     */
    private fun updatePnlText(value: String?) {
        val number = value?.toBigDecimal() ?: BigDecimal.ZERO
        val label = mActivity.getString(if (number.signum() >= 0) R.string.contract_stop_loss_price_stop else R.string.contract_stop_loss_price_loss)
        val amountStr = "${number.abs().toPlainString().formatPriceByCurrency(mSymbol.settleCurrency)} ${mSymbol.settleCurrency}"
        val text = "$label $amountStr"
        val span = SpannableString(text)
        val start = span.indexOf(amountStr)
        span.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(mActivity, R.attr.b1_text_white_or_black)), start, start + amountStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(ViewIds.pnlEstimateTv).text = span
    }

    /**
     * Confirm is enabled only when the trigger is above 0, the order is a market order or has a
     * limit price above 0, and the amount is above 0.
     */
    private fun updateConfirmEnabledState() {
        val triggerOk = !findViewById<EditText>(ViewIds.triggerInputView).text.isNullOrBlank() && (findViewById<EditText>(ViewIds.triggerInputView)).getTrimmedText().toBigDecimal() > BigDecimal.ZERO
        val priceOk = findViewById<DittoTextView>(ViewIds.marketPriceBtn).isSelected || (!findViewById<EditText>(ViewIds.limitPriceInputView).text.isNullOrBlank() && (findViewById<EditText>(ViewIds.limitPriceInputView)).getTrimmedText().toBigDecimal() > BigDecimal.ZERO)
        val amountStr = (findViewById<EditText>(ViewIds.amountInputView)).getTrimmedText()
        val amountOk = amountStr.isNotBlank() && amountStr.toBigDecimal() > BigDecimal.ZERO
        findViewById<DittoTextView>(ViewIds.confirmBtn).isEnabled = triggerOk && priceOk && amountOk
    }

    /**
     * Updates the texts locally first. A price trigger shows the typed price in the tip; profit
     * triggers show "- -" until the server returns a price. The PnL line shows a typed PNL amount
     * directly and otherwise "- -". The server is asked for an estimate only once the trigger, the
     * price and the amount are all filled in.
     */
    private fun updateEstimate() {
        val trigger = findViewById<EditText>(ViewIds.triggerInputView).text.toString()
        if (triggerType == TriggerType.PRICE) updateTriggerText(trigger, priceType) else updateTriggerText("", priceType)
        var prefix = mActivity.getString(R.string.contract_stop_loss_price_stop)
        var value = "- -"
        if (triggerType == TriggerType.PNL && trigger.isNotBlank()) {
            if (mType == ProfitLossType.STOP_LOSS) prefix = mActivity.getString(R.string.contract_stop_loss_price_loss)
            value = "${trigger.normalizeZeroInput()} ${mSymbol.settleCurrency}"
        }
        val text = "$prefix $value"
        val span = SpannableString(text)
        val start = span.indexOf(value)
        span.setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(mActivity, R.attr.b1_text_white_or_black)), start, start + value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(ViewIds.pnlEstimateTv).text = span

        val hasTrigger = trigger.isNotBlank()
        val hasLimit = findViewById<DittoTextView>(ViewIds.marketPriceBtn).isSelected || !findViewById<EditText>(ViewIds.limitPriceInputView).text.isNullOrBlank()
        val hasAmount = !findViewById<EditText>(ViewIds.amountInputView).text.isNullOrBlank()
        if (hasTrigger && hasLimit && hasAmount) {
            // The request is built here, before the delay, so it holds the inputs as they were at
            // this change.
            val estimation = buildProfitEstimation()
            // Debounce: only the last change within 650 ms triggers a request.
            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.postDelayed({
                // Disposing the previous request keeps a slower, older response from overwriting a
                // newer one.
                requestDisposable?.dispose()
                requestDisposable = Observable.create<ProfitEstimation> {
                    val result = JaltanoConfig.getBaseFexApi().getProfitEstimation(estimation)
                    // The emitter sends one value, and firstElement ends the stream after it.
                    // Failures reach the empty error handler, so the existing texts stay as they
                    // are.
                    if (!it.isDisposed) it.onNext(result)
                }
                    .firstElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // For a price trigger the tip already shows the typed price, so only
                        // profit triggers take the price returned by the server.
                        if (triggerType != TriggerType.PRICE) updateTriggerText(it.price, priceType)
                        updatePnlText(it.pnl)
                    }, { })
            }, 650)
        }
    }

    /**
     * The warning shows only for a limit order with a price trigger whose text exactly matches the
     * limit text. The comparison is on strings, so "100" and "100.0" count as different.
     */
    private fun updateSameValueWarningState() {
        val triggerText = findViewById<EditText>(ViewIds.triggerInputView).text.toString()
        val limitText = findViewById<EditText>(ViewIds.limitPriceInputView).text.toString()
        if (triggerType == TriggerType.PRICE && !findViewById<DittoTextView>(ViewIds.marketPriceBtn).isSelected && triggerText.isNotBlank() && triggerText == limitText) {
            findViewById<TextView>(ViewIds.sameValueWarningTv).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.sameValueWarningTv).visibility = View.GONE
        }
    }

    /**
     * Checks the size on the main thread. Everything else, including the network calls, runs
     * inside the io-thread observable. Validation failures are thrown as RuntimeException with a
     * localized message, which the error handler shows as a toast.
     */
    private fun submitOrder() {
        val size = computeOrderSize()
        // For example, a size of 10 against a position of −8 shows the toast and stops here.
        if (size.toBigDecimal() > mPosition.size.toBigDecimal().abs()) {
            mActivity.showToastRes(R.string.input_amount_greater_position_size, ToastHelper.ErrorStyle)
            return
        }

        val loading = LoadingDialog(mActivity)
        loading.setCanceledOnTouchOutside(false)
        mActivity.addDisposable(
            Observable.create<Any> {
                val side = getOrderSide()
                val orderType = if (findViewById<DittoTextView>(ViewIds.marketPriceBtn).isSelected) "MARKET" else "LIMIT"
                val limitPrice = if (orderType == "LIMIT") (findViewById<EditText>(ViewIds.limitPriceInputView)).getTrimmedText() else null
                if (limitPrice != null && limitPrice.toBigDecimal() <= BigDecimal.ZERO) {
                    throw RuntimeException(mActivity.getString(R.string.contract_order_create_price_input_invalid))
                }

                // For profit triggers, the server turns the requested rate or amount into a
                // trigger price. A result of zero or below means that rate or amount cannot be
                // reached, and the message depends on the order type and the trigger kind.
                val triggerPriceValue = if (triggerType != TriggerType.PRICE) {
                    val detail = JaltanoConfig.getBaseFexApi().getProfitEstimation(buildProfitEstimation())
                    val priceValue = detail.price!!
                    if (priceValue.toBigDecimal() <= BigDecimal.ZERO) {
                        val tipRes = when (mType) {
                            ProfitLossType.TAKE_PROFIT -> when (triggerType) {
                                TriggerType.PNL_RATE -> R.string.contract_profit_rate_too_large
                                TriggerType.PNL -> R.string.contract_profit_amount_too_large
                                else -> 0
                            }
                            ProfitLossType.STOP_LOSS -> when (triggerType) {
                                TriggerType.PNL_RATE -> R.string.contract_loss_rate_too_large
                                TriggerType.PNL -> R.string.contract_loss_amount_too_large
                                else -> 0
                            }
                        }
                        throw RuntimeException(mActivity.getString(tipRes))
                    }
                    priceValue
                } else {
                    (findViewById<EditText>(ViewIds.triggerInputView)).getTrimmedText()
                }

                // A take profit must be above the chosen price for a long and below it for a
                // short. A stop loss for a long must lie between the liquidation price and the
                // chosen price; for a short it must lie between the chosen price and the
                // liquidation price. For example, with a long at a latest price of 30000 and
                // liquidation at 25000, a stop at 28000 passes and 24000 fails. Profit triggers
                // always validate against the latest price because the tabs reset priceType.
                val isPositive = mPosition.size.toBigDecimal().signum() >= 0
                val triggerBase = when (priceType) {
                    PriceType.MARKET_PRICE -> mInstrument.latestPrice.toBigDecimal()
                    PriceType.INDEX_PRICE -> mInstrument.indexPrice.toBigDecimal()
                    PriceType.MARK_PRICE -> mInstrument.markPrice.toBigDecimal()
                }
                val lossBase = mPosition.liquidatePrice.toBigDecimal()
                val priceName = priceTypeLabel(priceType)
                val priceDec = triggerPriceValue.toBigDecimal()

                if (priceDec <= BigDecimal.ZERO) {
                    throw RuntimeException(mActivity.getString(R.string.trigger_price_not_available))
                }

                when (mType) {
                    ProfitLossType.TAKE_PROFIT -> {
                        if (isPositive && priceDec <= triggerBase) {
                            throw RuntimeException(mActivity.getString(R.string.contract_stop_loss_error_stop_price_limit_should_high, priceName))
                        }
                        if (!isPositive && priceDec >= triggerBase) {
                            throw RuntimeException(mActivity.getString(R.string.contract_stop_loss_error_stop_price_limit_should_low, priceName))
                        }
                    }
                    ProfitLossType.STOP_LOSS -> {
                        if (isPositive && (priceDec >= triggerBase || priceDec <= lossBase)) {
                            throw RuntimeException(mActivity.getString(R.string.contract_stop_loss_error_loss_price_limit_should_low, priceName))
                        }
                        if (!isPositive && (priceDec <= triggerBase || priceDec >= lossBase)) {
                            throw RuntimeException(mActivity.getString(R.string.contract_stop_loss_error_loss_price_limit_should_high, priceName))
                        }
                    }
                }

                val triggerPriceType = when (triggerType) {
                    TriggerType.PRICE -> priceType.name
                    else -> PriceType.MARKET_PRICE.name
                }
                // Gap protection is sent as level 1 when its checkbox is ticked and 0 otherwise.
                val config = ProfitConfigV2(
                    type = mType.name,
                    price = triggerPriceValue,
                    priceType = triggerPriceType,
                    protectionLevel = if (findViewById<CheckBox>(ViewIds.gapProtectCb).isChecked) 1 else 0
                )
                // The take-profit or stop-loss settings go in the profit field, and profitConfig
                // is left null.
                val order = OrderInput(
                    size = size,
                    symbol = mSymbol.symbol,
                    type = orderType,
                    side = side,
                    price = limitPrice,
                    reduceOnly = false,
                    conditional = null,
                    profitConfig = null,
                    profit = config
                )
                JaltanoConfig.getBaseFexApi().createOrder(order)
                if (!it.isDisposed) it.onNext("success")
            }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loading.show()
                    // The loading dialog cannot be closed by touching outside it, so only a
                    // cancel, such as the back key, disposes the running request.
                    loading.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally { loading.dismiss() }
                .subscribe({
                    // The dialog closes only after createOrder returns without an error.
                    dismiss()
                }, {
                    // An expired token is handled first. The validation messages thrown above
                    // arrive as RuntimeException and are shown as they are; other errors go to
                    // ErrorToaster.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        if (it is RuntimeException) {
                            mActivity.showToast(it.message, ToastHelper.ErrorStyle)
                        } else {
                            ErrorToaster.showError(it, mActivity, null)
                        }
                    }
                })
        )
    }

    /**
     * A button that is already selected does nothing. Otherwise it fills the amount with percent ×
     * |closable amount|, formatted at the entry price: for a closable amount of −120 and 20%, that
     * is 24.0. Setting the text fires AmountWatcher, which clears every percent flag, so this
     * button is marked selected only afterwards.
     */
    private inner class PercentClickListener(private val percent: Float) : View.OnClickListener {
        override fun onClick(v: View) {
            if (v.isSelected) return
            val base = mAvailableAmount.toBigDecimal().abs()
            val value = base.multiply(percent.toBigDecimal()).toPlainString()
            val formatted = value.formatContractAmount(mSymbol, price = mPosition.entryPrice)
            findViewById<EditText>(ViewIds.amountInputView).setText(formatted)
            // The cursor is moved to the end only while the field has focus.
            if (findViewById<EditText>(ViewIds.amountInputView).hasFocus()) {
                findViewById<EditText>(ViewIds.amountInputView).setSelection(findViewById<EditText>(ViewIds.amountInputView).text.length)
            }
            v.isSelected = true
        }
    }

    /**
     * Works out the closable amount on an io thread behind a loading dialog; cancelling that
     * dialog disposes the work. On success the dialog opens with the amount; on failure the
     * token-expiry handler or ErrorToaster reports the error.
     */
    companion object Launcher {
        /**
         * Loads the closable amount, then shows the dialog.
         */
        fun show(
            activity: BaseActivity,
            symbol: Symbol,
            instrument: Instrument,
            position: Position,
            type: ProfitLossType
        ) {
            val loadingDialog = LoadingDialog(activity)
            loadingDialog.setCanceledOnTouchOutside(false)
            activity.addDisposable(
            Observable.create<String> {
                val availableAmount = ClosePositionDialog.calculateCloseAmount(symbol, position)
                if (!it.isDisposed) it.onNext(availableAmount)
            }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe(
                    { ProfitLossDialog(activity, symbol, instrument, position, type, it).show() },
                    { if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, activity, null) }
                )
            )
        }
    }

    /** Rounds the typed value down to a multiple of 0.5 while [isEnabled] is set. */
    private open class StepTextWatcher(view: EditText, scale: Int = 0) : DecimalInputWatcher(view, scale) {
        private val stepValue = BigDecimal("0.5")
        /**
         * Defaults to false; the dialog turns it on only for the trigger and limit-price watchers,
         * and only for the two symbols named in setupViews and setupTriggerInput.
         */
        var isEnabled = false

        override fun afterTextChanged(s: Editable) {
            // The base watcher runs first, so the step rounding sees the value after the base
            // watcher has handled it.
            super.afterTextChanged(s)
            val value = s.toString().normalizeZeroInput()
            if (value.isBlank() || !isEnabled) return
            // For example, 12.7 ÷ 0.5 gives quotient 25 and remainder 0.2, which is replaced by 25
            // × 0.5 = "12.5". Values that are already whole steps have no positive remainder and
            // stay unchanged.
            val remainder = value.toBigDecimal().divideAndRemainder(stepValue)
            if (remainder[1] > BigDecimal.ZERO) {
                val next = remainder[0] * stepValue
                applyStep(next)
            }
        }

        private fun applyStep(value: BigDecimal) {
            val text = value.stripTrailingZeros().toPlainString()
            replaceText(text)
        }
    }

    /**
     * Each amount change clears the percent highlights, then refreshes the estimate and the
     * confirm state.
     */
    private class AmountWatcher(private val dialog: ProfitLossDialog, view: View) : StepTextWatcher(view as EditText) {
        override fun afterTextChanged(s: Editable) {
            super.afterTextChanged(s)
            dialog.resetPercentFlags()
            dialog.updateEstimate()
            dialog.updateConfirmEnabledState()
        }
    }

    /**
     * The same-value warning depends on both the trigger and the limit field, so both watchers
     * refresh it along with the estimate and the confirm state.
     */
    private class TriggerWatcher(private val dialog: ProfitLossDialog, view: View, scale: Int) : StepTextWatcher(view as EditText, scale) {
        override fun afterTextChanged(s: Editable) {
            super.afterTextChanged(s)
            dialog.updateEstimate()
            dialog.updateConfirmEnabledState()
            dialog.updateSameValueWarningState()
        }
    }

    private class LimitPriceWatcher(private val dialog: ProfitLossDialog, view: View, scale: Int) : StepTextWatcher(view as EditText, scale) {
        override fun afterTextChanged(s: Editable) {
            super.afterTextChanged(s)
            dialog.updateEstimate()
            dialog.updateConfirmEnabledState()
            dialog.updateSameValueWarningState()
        }
    }
}
