/*
 * Shows a bottom dialog for closing all or part of a contract position, with two tabs, a price
 * field, an amount field tied to a seek bar, a closeable-amount line and an estimated
 * profit-and-loss line. Amounts typed or dragged are converted between contracts and currency
 * units according to mSymbol.isInverse and the AccountActions contract mode, and inputAmount turns
 * the field back into the size sent to getPNL and closePosition. Every price or amount edit
 * schedules fetchPnl through the shared Debouncer and rechecks the confirm button. While the
 * dialog is shown, a 10-second timer recomputes the closeable amount with calculateCloseAmount and
 * updates the seek bar's ceiling. Dismissing the dialog disposes that timer and any pending load.
 */
package com.jaltano.ui.index.contract

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.BaseFexApiException
import com.jaltano.basefex.ClosePositionPNL
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Position
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.JaltanoConfig.getBaseFexApi
import com.jaltano.manager.TokenExpiryHandler
import one.big.R.id as ViewIds
import com.jaltano.ui.ContractCountSeekBar
import com.jaltano.ui.XNTradeOrderInputView
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.pickTrendColor
import com.jaltano.util.Debouncer
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.formatAwayFromZeroDecimal
import com.jaltano.util.formatContractAmount
import com.jaltano.util.formatDecimal
import com.jaltano.util.getUnitLabel
import com.jaltano.util.isThrottled
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.resolveThemeColor
import io.reactivex.Observable
import io.reactivex.Single
import one.big.R
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.concurrent.TimeUnit

/**
 * mCloseAmount is the closeable size, in the same units as position.size, as a decimal string; it
 * seeds the seek bar ceiling and is replaced by each timer result. marketMode picks which tab is
 * clicked first.
 */
class ClosePositionDialog(
        val activity: BaseActivity,
        private val mSymbol: Symbol,
        private val mInstrument: Instrument,
        private var mPosition: Position,
        private var mCloseAmount: String,
        private val marketMode: Boolean
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * Set by the seek bar listener just before it writes the amount field, and cleared by the
     * amount field's listener, so an edit coming from the seek bar is not fed back into
     * setProgressByAmount.
     */
    private var updatingInput = false
    /**
     * Holds the 10-second refresh timer; onShowStartTimer checks it so a second show does not
     * start another, and dismissal disposes it.
     */
    private var timerSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * The in-flight closeable-amount load; loadAmount reads its isDisposed to skip a tick while
     * one is still running.
     */
    private var amountSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * Shared by both input listeners: each edit calls schedule(), and this Debouncer, built with
     * 800, is what runs fetchPnl.
     */
    private val throttle = Debouncer(800) { fetchPnl() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content must be set before setupViews, because every findViewById there reads this
        // layout.
        setContentView(layoutInflater.inflate(R.layout.view_contract_close_position_dialog, null, false))
        setupViews()
    }

    private fun setupViews() {
        // Pins the window to the bottom of the screen at full width and content height.
        window!!.run {
            setGravity(Gravity.BOTTOM)
            val lp = attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = lp
        }

        findViewById<ImageView>(ViewIds.closeIcon).setOnClickListener { dismiss() }

        findViewById<DittoTextView>(ViewIds.marketTab).setOnClickListener { onTabMarketClick() }
        findViewById<DittoTextView>(ViewIds.limitTab).setOnClickListener { onTabLimitClick() }

        // Clicks the initial tab so that its selection state, price visibility, PnL request and
        // button state go through the same path as a user click.
        findViewById<DittoTextView>(if (marketMode) ViewIds.marketTab else ViewIds.limitTab).callOnClick()

        setupPriceInput()
        setupAmountInput()

        val closeHintView = findViewById<TextView>(ViewIds.closeHint)
        val shapeDrawable = GradientDrawable().apply {
            color = ColorStateList.valueOf(resolveThemeColor(context, R.attr.b1_28323C_F4F6F9))
            cornerRadius = dpToPxFloat(3)
            setStroke(1.dpToPx(), resolveThemeColor(context, R.attr.b1_edit_text_gray), dpToPxFloat(2), dpToPxFloat(2))
        }
        closeHintView.background = shapeDrawable


        // The seek bar's ceiling is the closeable amount, and its progress listener converts the
        // dragged value into the unit the amount field displays.
        findViewById<ContractCountSeekBar>(ViewIds.amountSeekBar).run {
            orderSizeCeiling = mCloseAmount.toBigDecimal()
            progressListener = {
                updatingInput = true
                val amount = if (mSymbol.isInverse) {
                    // Inverse symbol outside secondary contract mode shows currency: progress 100
                    // × multiplier 1 ÷ entry price 8000 = 0.0125, rounded up at valuePrecision 4.
                    // In secondary mode the progress is shown as is.
                    if (!AccountActions.isSecondaryContractMode()) {
                        it.toBigDecimal().multiply(mSymbol.multiplier.toBigDecimal()).divide(mPosition.entryPrice.toBigDecimal(), mSymbol.valuePrecision, RoundingMode.UP).stripTrailingZeros().toPlainString()
                    } else {
                        it
                    }
                } else {
                    // Non-inverse symbol outside primary contract mode shows base units: progress
                    // 5 × multiplier 0.01 = 0.05. In primary mode the progress is shown as is.
                    if (!AccountActions.isPrimaryContractMode()) {
                        it.toBigDecimal().multiply(mSymbol.multiplier.toBigDecimal()).stripTrailingZeros().toPlainString()
                    } else {
                        it
                    }
                }
                this@ClosePositionDialog.findViewById<XNTradeOrderInputView>(ViewIds.amountInput).setText(amount)
            }
        }

        // 折算金额
        findViewById<TextView>(ViewIds.closeableAmount).text = Html.fromHtml(run {
            // The main figure is in the unit the amount field uses, and the grey part gives the
            // equivalent in the other unit. updateCloseAmount rebuilds this same text with the
            // same four branches, so the two must be changed together.
            val amountString = mCloseAmount.formatContractAmount(mSymbol, price = mPosition.entryPrice)
            val units = activity.getString(R.string.contract_per_unit)
            if (mSymbol.isInverse && AccountActions.isSecondaryContractMode()) {
                // Example: amountString 100, multiplier 1, entry price 8000 and valuePrecision 4
                // give 100 × 1 ÷ 8000 = 0.0125 in settle currency, rounded up.
                val value = amountString.toBigDecimal().multiply(mSymbol.multiplier.toBigDecimal()).divide(mPosition.entryPrice.toBigDecimal(), mSymbol.valuePrecision, RoundingMode.UP).stripTrailingZeros().toPlainString()
                "$amountString $units <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>≈ $value ${mSymbol.settleCurrency}</font>"
            } else if (mSymbol.isInverse && !AccountActions.isSecondaryContractMode()) {
                "$amountString ${mSymbol.settleCurrency} <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>≈ $mCloseAmount $units</font>"
            } else if (!mSymbol.isInverse && AccountActions.isPrimaryContractMode()) {
                "$amountString $units <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>= ${amountString.toBigDecimal().multiply(mSymbol.multiplier.toBigDecimal()).stripTrailingZeros().toPlainString()} ${mSymbol.baseCurrency}</font>"
            } else if (!mSymbol.isInverse && !AccountActions.isPrimaryContractMode()) {
                "$amountString ${mSymbol.baseCurrency} <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>= $mCloseAmount $units</font>"
            } else {
                ""
            }
        })

        findViewById<TextView>(ViewIds.entryPriceText).run {
            // The entry price is cut, not rounded, to pricePrecision: 8123.456 with precision 2
            // shows 8123.45.
            text = Html.fromHtml("${mPosition.entryPrice.toBigDecimal().setScale(mSymbol.pricePrecision, RoundingMode.DOWN).toPlainString()} <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>${mSymbol.quoteCurrency}</font>")
        }

        findViewById<DittoTextView>(ViewIds.confirmButton).setOnClickListener { onConfirmClick() }

        // The timer runs only between show and dismiss, and the dismiss listener also disposes any
        // pending amount load.
        setOnShowListener { onShowStartTimer(it) }
        setOnDismissListener { onDismissCancelSubscriptions(it) }

        // Posted to the amount field's queue so it runs after setup returns, once both fields are
        // configured with their scales and listeners.
        findViewById<XNTradeOrderInputView>(ViewIds.amountInput).post { fillLatestPrice() }
    }

    /**
     * The market tab shows the price input and hides the close hint; fetchPnl and submitClose then
     * read the price field because marketTab is selected.
     */
    private fun onTabMarketClick() {
        findViewById<DittoTextView>(ViewIds.marketTab).isSelected = true
        findViewById<DittoTextView>(ViewIds.limitTab).isSelected = false
        findViewById<XNTradeOrderInputView>(ViewIds.priceInput).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.closeHint).visibility = View.GONE
        fetchPnl()
        refreshConfirmEnabled()
    }

    /**
     * The limit tab hides the price input; fetchPnl and submitClose then pass a null price because
     * marketTab is not selected.
     */
    private fun onTabLimitClick() {
        findViewById<DittoTextView>(ViewIds.marketTab).isSelected = false
        findViewById<DittoTextView>(ViewIds.limitTab).isSelected = true
        findViewById<XNTradeOrderInputView>(ViewIds.priceInput).visibility = View.GONE
        findViewById<TextView>(ViewIds.closeHint).visibility = View.VISIBLE
        fetchPnl()
        refreshConfirmEnabled()
    }

    private fun onConfirmClick() {
        submitClose()
    }

    private fun onShowStartTimer(di: DialogInterface) {
        // Only starts a timer if none exists or the current one's isDisposed is not false, so
        // repeated show events do not stack timers.
        if (timerSubscription?.isDisposed == false) {
            return
        }

        // Observable.interval emits first after 10 seconds and then every 10 seconds on RxJava's
        // computation scheduler; loadAmount itself moves the work to io.
        timerSubscription = Observable.interval(10L, 10L, TimeUnit.SECONDS).subscribe { _ ->
            loadAmount()
        }
    }

    private fun onDismissCancelSubscriptions(di: DialogInterface) {
        // Both are disposed here because neither is registered with activity.addDisposable, unlike
        // the PnL and close requests.
        timerSubscription?.dispose()
        amountSubscription?.dispose()
    }

    private fun fillLatestPrice() {
        // The price comes from the instrument's latest price, not the position's entry price.
        findViewById<XNTradeOrderInputView>(ViewIds.priceInput).setText(mInstrument.latestPrice)
        findViewById<XNTradeOrderInputView>(ViewIds.amountInput).setText(mCloseAmount.formatContractAmount(mSymbol, price = mPosition.entryPrice))
    }

    /**
     * The price input steps by priceStep at pricePrecision decimals; each edit schedules a PnL
     * refresh and rechecks the confirm button.
     */
    private fun setupPriceInput() {
        val priceInput = findViewById<XNTradeOrderInputView>(ViewIds.priceInput)
        priceInput.background = GradientDrawable().apply { setStroke(1.dpToPx(), resolveThemeColor(priceInput.context, R.attr.b1_edittext_border)); cornerRadius = dpToPxFloat(3) }

        // Both step buttons are widened to 60dp with 10dp padding on every side; setupAmountInput
        // repeats this for the amount field.
        priceInput.findViewById<ImageView>(ViewIds.minusButton).run {
            layoutParams = layoutParams.apply { width = 60.dpToPx() }
            setPadding(10.dpToPx(), 10.dpToPx(), 10.dpToPx(), 10.dpToPx())
        }
        priceInput.findViewById<ImageView>(ViewIds.plusButton).run {
            layoutParams = layoutParams.apply { width = 60.dpToPx() }
            setPadding(10.dpToPx(), 10.dpToPx(), 10.dpToPx(), 10.dpToPx())
        }
        priceInput.handleStepPrice = true
        priceInput.setHint("${priceInput.context.getString(R.string.str_price)} (${mSymbol.quoteCurrency})")

        priceInput.scale = mSymbol.pricePrecision
        priceInput.minValue = mSymbol.priceStep.toBigDecimal()
        priceInput.textChangeListener = {
            throttle.schedule()
            refreshConfirmEnabled()
        }
    }
    private fun setupAmountInput() {
        val amountInput = findViewById<XNTradeOrderInputView>(ViewIds.amountInput)
        amountInput.background = GradientDrawable().apply { setStroke(1.dpToPx(), resolveThemeColor(amountInput.context, R.attr.b1_edittext_border)); cornerRadius = dpToPxFloat(3) }

        amountInput.findViewById<ImageView>(ViewIds.minusButton).run {
            layoutParams = layoutParams.apply { width = 60.dpToPx() }
            setPadding(10.dpToPx(), 10.dpToPx(), 10.dpToPx(), 10.dpToPx())
        }
        amountInput.findViewById<ImageView>(ViewIds.plusButton).run {
            layoutParams = layoutParams.apply { width = 60.dpToPx() }
            setPadding(10.dpToPx(), 10.dpToPx(), 10.dpToPx(), 10.dpToPx())
        }
        amountInput.handleStepPrice = true
        amountInput.setHint("${amountInput.context.getString(R.string.str_amount)} (${mSymbol.getUnitLabel(activity)})")

        // Decimal places follow the displayed unit: valuePrecision for inverse currency, 0 for
        // contract counts, and the multiplier's own scale for base units (multiplier 0.01 gives
        // 2).
        amountInput.scale = if (mSymbol.isInverse) if (!AccountActions.isSecondaryContractMode()) mSymbol.valuePrecision else 0 else if (!AccountActions.isPrimaryContractMode()) mSymbol.multiplier.toBigDecimal().scale() else 0
        // The smallest value is in the same unit: 1 for contracts, one step of valuePrecision for
        // inverse currency (precision 4 gives 10^-4 = 0.0001), or one multiplier for base units.
        amountInput.minValue = (
                if (mSymbol.isInverse) if (AccountActions.isSecondaryContractMode()) BigDecimal.ONE else BigDecimal("10").pow(-mSymbol.valuePrecision, MathContext(mSymbol.valuePrecision, RoundingMode.DOWN)) else if (AccountActions.isPrimaryContractMode()) BigDecimal.ONE else mSymbol.multiplier.toBigDecimal()
        )

        // Only edits not flagged by updatingInput move the seek bar, which is set from
        // inputAmount, the field converted back to contracts, against the current ceiling. The
        // flag is cleared on every call, so the next edit counts as the user's.
        amountInput.textChangeListener = {
            if (!updatingInput) {
                findViewById<ContractCountSeekBar>(ViewIds.amountSeekBar).run {
                    setProgressByAmount(orderSizeCeiling.toPlainString(), inputAmount)
                }
            }
            updatingInput = false
            throttle.schedule()
            refreshConfirmEnabled()
        }
    }

    private fun fetchPnl() {
        // Resets the PnL text first, so a stale figure does not remain while a new request is
        // pending or when the input is invalid.
        findViewById<TextView>(ViewIds.pnlText).text = "-"
        val amount = inputAmount
        // A blank or non-positive converted amount stops here and shows a grey "-".
        if (amount.isBlank() || amount.toBigDecimal() <= BigDecimal.ZERO) {
            findViewById<TextView>(ViewIds.pnlText).run {
                text = "-"
                setTextColor(resolveThemeColor(context, R.attr.b1_text_light_dark_gray))
            }
            return
        }
        // Derived only from the tabs: true whenever marketTab is not selected, and in that case no
        // price is sent.
        val openPositionIsSell = findViewById<DittoTextView>(ViewIds.marketTab).isSelected.not()
        val price = if (openPositionIsSell) null else findViewById<XNTradeOrderInputView>(ViewIds.priceInput).inputValue
        // With the limit tab the price is null and the request goes ahead; with the market tab it
        // goes ahead only when the price field is not blank.
        if (price == null || price.isNotBlank() || openPositionIsSell) {
            // getPNL runs on io and receives the amount truncated by toInt(), so 12.7 is sent as
            // 12. Errors are swallowed, which leaves the "-".
            activity.addDisposable(
                    Single.create<ClosePositionPNL> { emitter ->
                        val res = getBaseFexApi().getPNL(mSymbol.symbol, price, amount.toBigDecimal().toInt())
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(res)
                        }
                    }
                            .toObservable()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe({ res ->
                                // 还是发起请求时的选项，结果有效
                                if (isShowing && openPositionIsSell == (findViewById<DittoTextView>(ViewIds.marketTab).isSelected.not())) {
                                    // A blank pnl leaves the "-". Otherwise the sign and trend
                                    // colour come from signum, so zero is shown as "+" in the
                                    // rising colour, and the absolute value is formatted at
                                    // valuePrecision.
                                    if (res.pnl.isBlank().not()) {
                                        val pnlDecimal = res.pnl.toBigDecimal()
                                        val (sign, color) = if (pnlDecimal.signum() >= 0) Pair("+", pickTrendColor(true)) else Pair("-", pickTrendColor(false))
                                        val pnlText = pnlDecimal.abs().formatAwayFromZeroDecimal(mSymbol.valuePrecision, true)
                                        findViewById<TextView>(ViewIds.pnlText).text = Html.fromHtml("<font color='$color'>$sign ${pnlText}</font> <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>${mSymbol.settleCurrency}</font>")
                                    }
                                }
                            }, { })
            )
        } else {
            findViewById<TextView>(ViewIds.pnlText).run {
                text = "-"
                setTextColor(resolveThemeColor(context, R.attr.b1_text_light_dark_gray))
            }
        }
    }

    private fun refreshConfirmEnabled() {
        // Uses the raw field value rather than inputAmount, with blank counted as zero. The market
        // tab also needs a non-blank price; the limit tab needs only a positive amount.
        val amount = findViewById<XNTradeOrderInputView>(ViewIds.amountInput).inputValue.ifBlank { null }?.toBigDecimal() ?: BigDecimal.ZERO
        findViewById<DittoTextView>(ViewIds.confirmButton).isEnabled =
                (findViewById<DittoTextView>(ViewIds.marketTab).isSelected && !findViewById<XNTradeOrderInputView>(ViewIds.priceInput).inputValue.isBlank() && amount > BigDecimal.ZERO) ||
                        (findViewById<DittoTextView>(ViewIds.limitTab).isSelected && amount > BigDecimal.ZERO)
    }

    /**
     * Runs calculateCloseAmount, whose API calls block, on io and passes the string to
     * updateCloseAmount on the main thread. Errors are dropped, so the last known amount stays in
     * place.
     */
    private fun loadAmount() {
        // Skips a tick while the previous load's isDisposed is still false, so loads never overlap.
        if (amountSubscription?.isDisposed == false) {
            return
        }

        amountSubscription = Single.create<String> { emitter ->
            val closeAmount = calculator.calculateCloseAmount(mSymbol, mPosition)
            if (!emitter.isDisposed) {
                emitter.onSuccess(closeAmount)
            }
        }
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ str -> updateCloseAmount(str) }, { })
    }

    // 计算折合金额
    private fun updateCloseAmount(close: String) {
        // Replacing mCloseAmount changes the limit that submitClose checks against, and the seek
        // bar ceiling set at the end of this method.
        mCloseAmount = close
        findViewById<TextView>(ViewIds.closeableAmount).text = Html.fromHtml(run {
            val amountString = mCloseAmount.formatContractAmount(mSymbol, price = mPosition.entryPrice)
            val units = activity.getString(R.string.contract_per_unit)
            if (mSymbol.isInverse && AccountActions.isSecondaryContractMode()) {
                val value = amountString.toBigDecimal().multiply(mSymbol.multiplier.toBigDecimal()).divide(mPosition.entryPrice.toBigDecimal(), mSymbol.valuePrecision, RoundingMode.UP).stripTrailingZeros().toPlainString()
                "$amountString $units <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>≈ $value ${mSymbol.settleCurrency}</font>"
            } else if (mSymbol.isInverse && !AccountActions.isSecondaryContractMode()) {
                "$amountString ${mSymbol.settleCurrency} <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>≈ $mCloseAmount $units</font>"
            } else if (!mSymbol.isInverse && AccountActions.isPrimaryContractMode()) {
                "$amountString $units <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>= ${amountString.toBigDecimal().multiply(mSymbol.multiplier.toBigDecimal()).stripTrailingZeros().toPlainString()} ${mSymbol.baseCurrency}</font>"
            } else if (!mSymbol.isInverse && !AccountActions.isPrimaryContractMode()) {
                "$amountString ${mSymbol.baseCurrency} <font color=${resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>= $mCloseAmount $units</font>"
            } else {
                ""
            }
        })

        // Keeps the seek bar range equal to the latest closeable amount.
        findViewById<ContractCountSeekBar>(ViewIds.amountSeekBar).orderSizeCeiling = mCloseAmount.toBigDecimal()
    }

    /**
     * Converts the field back to the units that mCloseAmount, getPNL and closePosition use; a
     * blank value passes through unchanged.
     */
    private val inputAmount: String
        get() {
            val amount = findViewById<XNTradeOrderInputView>(ViewIds.amountInput).inputValue
            return if (amount.isBlank()) {
                amount
            } else {
                if (mSymbol.isInverse) {
                    if (!AccountActions.isSecondaryContractMode()) {
                        // Inverse currency back to contracts: 0.0125 × 8000 ÷ 1 = 100, rounded
                        // down to a whole number.
                        amount.toBigDecimal().multiply(mPosition.entryPrice.toBigDecimal()).divide(mSymbol.multiplier.toBigDecimal(), 0, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                    } else {
                        amount
                    }
                } else {
                    if (!AccountActions.isPrimaryContractMode()) {
                        // Base units back to contracts at the field's scale, rounded down: 0.05 ÷
                        // 0.01 = 5.00, stripped to 5.
                        amount.toBigDecimal().divide(mSymbol.multiplier.toBigDecimal(), findViewById<XNTradeOrderInputView>(ViewIds.amountInput).scale, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                    } else {
                        amount
                    }
                }
            }
        }

    private fun submitClose() {

        val openPositionIsSell = findViewById<DittoTextView>(ViewIds.marketTab).isSelected.not()

        val price = if (openPositionIsSell) null else findViewById<XNTradeOrderInputView>(ViewIds.priceInput).inputValue
        var size = inputAmount
        // 不超过可平仓数量
        if (mSymbol.isInverse && !AccountActions.isSecondaryContractMode()) {
            if (size.toBigDecimal() > mCloseAmount.toBigDecimal()) {
                size = mCloseAmount
            }
        }

        // With the market tab selected, a size still above mCloseAmount is rejected with an error
        // before any request is made.
        if (!openPositionIsSell && size.toBigDecimal() > mCloseAmount.toBigDecimal()) {
            activity.showErrorMessageRes(R.string.contract_close_position_unavailable_amount, 1)
            return
        }

        // Outside touches do not cancel the loading dialog; a cancel from elsewhere disposes the
        // request through the listener set in doOnSubscribe.
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.setCanceledOnTouchOutside(false)

        // closePosition runs on io. doFinally dismisses the loading dialog after success, error or
        // disposal, and success also closes this dialog.
        activity.addDisposable(
                Single.create<Any> { emitter ->
                    getBaseFexApi().closePosition(mSymbol.symbol, price, size)
                    if (!emitter.isDisposed) {
                        emitter.onSuccess("success")
                    }
                }
                        .toObservable()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSubscribe { disposable: io.reactivex.disposables.Disposable ->
                            loadingDialog.show()
                            // Cancelling the loading dialog releases the request if its isDisposed is
                            // false.
                            loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                        }
                        .doFinally { ->
                            loadingDialog.dismiss()
                        }
                        .subscribe({ _ ->
                            dismiss()
                        }, {
                            // Token expiry is handled first and ends processing here. Otherwise
                            // the anomaly code maps to a message, and codes that map to an empty
                            // string, including position-not-found and any unknown code, fall back
                            // to ErrorToaster.
                            if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                if (it is BaseFexApiException) {
                                    val text = when (it.anomaly) {
                                        "anomaly.state/locked" -> {
                                            activity.getString(R.string.contract_order_create_failed_locked)
                                        }
                                        "anomaly.trades/stopped" -> {
                                            activity.getString(R.string.contract_order_create_failed_suspended)
                                        }
                                        "anomaly.trades/suspended" -> {
                                            activity.getString(R.string.contract_order_create_failed_suspended)
                                        }
                                        "anomaly.open-order/cash-insufficient-balances" -> {
                                            activity.getString(R.string.contract_order_create_failed_open_order_cash_insufficient)
                                        }
                                        "anomaly.open-order/price-or-size-invalid" -> {
                                            activity.getString(R.string.contract_order_create_failed_price_invalid)
                                        }
                                        "anomaly.open-order/price-invalid" -> {
                                            activity.getString(R.string.contract_order_create_failed_setup)
                                        }
                                        "anomaly.open-order/position-liquidated-before-execute" -> {
                                            activity.getString(R.string.contract_order_create_failed_open_order_position_liq)
                                        }
                                        "anomaly.open-order/position-liquidated-after-execute" -> {
                                            activity.getString(R.string.contract_order_create_failed_open_order_position_liq_after)
                                        }
                                        "anomaly.open-order/over-loss-after-execute" -> {
                                            activity.getString(R.string.contract_order_create_failed_open_order_over_loss)
                                        }
                                        "anomaly.open-order/risk-limited" -> {
                                            activity.getString(R.string.contract_order_create_failed_open_order_risk_limit)
                                        }
                                        "anomaly.close-position/out-size" -> {
                                            activity.getString(R.string.contract_close_position_unavailable_amount)
                                        }
                                        "anomaly.close-position/position-not-found" -> ""
                                        else -> ""
                                    }
                                    if (text.isBlank().not()) {
                                        activity.showErrorMessage(text, 1)
                                    } else {
                                        ErrorToaster.showError(it, activity, null)
                                    }
                                } else {
                                    ErrorToaster.showError(it, activity, null)
                                }
                            }
                        })
        )
    }

    /**
     * Only swaps the position used by later conversions and by the next calculateCloseAmount;
     * nothing on screen is redrawn here.
     */
    fun setPosition(position: Position) {
        this.mPosition = position
    }

    /**
     * Named companion so loadAmount can call calculator.calculateCloseAmount. Its API calls block
     * the calling thread, which is why loadAmount runs it on io.
     */
    companion object calculator {

        fun calculateCloseAmount(symbol: Symbol, position: Position): String {
            // 负责 close 部分(可平仓部分)
            val closingAmount: String

            val ordersOpeningCount = getBaseFexApi().getOrdersOpeningCount(symbol.symbol).count

            // With no open orders the whole absolute position size can be closed; for example,
            // size -10 gives 10.
            if (ordersOpeningCount <= 0) {
                // 全部可平仓
                closingAmount = position.size.toBigDecimal().abs().stripTrailingZeros().toPlainString()
            } else {
                // 部分平仓 ==> 查询未成交列表并计算数量
                var orderSize = BigDecimal.ZERO
                // Fetches exactly ordersOpeningCount orders and sums only LIMIT orders flagged
                // meta.closePosition; other orders, and orders with null meta, add nothing.
                val limitOrders = getBaseFexApi().getOrdersOpening(symbol.symbol, limit = ordersOpeningCount)
                for (order in limitOrders) {
                    // 限价平仓订单计入已挂单数量
                    if (order.type == "LIMIT" && order.meta?.closePosition == true) {
                        orderSize = orderSize.add(order.size.toBigDecimal())
                    } else {
                        orderSize = orderSize.add(BigDecimal.ZERO)
                    }
                }

                // 可平仓数量
                val systemCanCloseAmount = position.size.toBigDecimal().abs().subtract(orderSize)
                // Example: size 10 with close orders of 3 and 4 leaves 3, while orders summing 12
                // give -2, which is reported as "0", so the result is never negative.
                closingAmount = if (systemCanCloseAmount > BigDecimal.ZERO) systemCanCloseAmount.toPlainString() else "0"
            }

            return closingAmount
        }
    }
}
