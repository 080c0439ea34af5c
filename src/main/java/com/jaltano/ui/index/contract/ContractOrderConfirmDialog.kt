/*
 * Shows a contract order in a bottom sheet for the user to confirm, then submits it. onCreate sets
 * up the window and both click handlers first. It then either submits straight away or fills the
 * title, amount, trigger, cost, tag, position-change and take-profit/stop-loss views from the
 * constructor values. submitOrder builds an OrderInput from those same constructor values, never
 * from the views. It runs the request as an Rx Single with a cancellable loading dialog. Failures
 * go to token-expiry handling first, then to a per-anomaly message for API exceptions, or else to
 * a generic error toast.
 */
package com.jaltano.ui.index.contract

import android.app.Dialog
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.BaseFexApiException
import com.jaltano.basefex.Cost
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.OrderInput
import com.jaltano.basefex.Position
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler.handleTokenExpiry
import com.jaltano.JaltanoConfig
import com.jaltano.ui.account.isPrimaryContractMode
import com.jaltano.ui.account.isSecondaryContractMode
import com.jaltano.ui.index.contract.ContractCreateOrderView.PriceMode
import com.jaltano.ui.index.contract.ContractCreateOrderView.PriceSource
import com.jaltano.ui.index.contract.ContractCreateOrderView.TimeInForce
import com.jaltano.util.*
import com.jaltano.view.DiyFontTextView

import io.reactivex.Single

import java.math.BigDecimal

import one.big.R

import org.jetbrains.anko.textResource
import com.jaltano.manager.TokenExpiryHandler

/**
 * Bottom-sheet dialog that shows a contract order for confirmation and sends it through
 * JaltanoConfig.getBaseFexApi(). On success it calls mOnSuccessListener and then dismisses itself. On
 * failure it stays open and shows an error.
 */
class ContractOrderConfirmDialog(val activity: BaseActivity,
                                 private val isBuy: Boolean,
                                 private val mPriceMode: ContractCreateOrderView.PriceMode,
                                 private val mTriggerPriceMode: ContractCreateOrderView.PriceSource,
                                 private val mTimeMode: ContractCreateOrderView.TimeInForce,
                                 private val postOnly: Boolean,
                                 private val reduceOnly: Boolean,
                                 private val mPrice: String,
                                 private val mAmount: String,
                                 private val mTriggerPrice: String,
                                 private val mCost: Cost,
                                 private val mPosition: Position,
                                 private val mSymbol: Symbol,
                                 private val profitLoss: ContractProfit?,
                                 private val instrument: Instrument?,
                                 private val mOnSuccessListener: () -> Unit)
    : Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * Runs when the dialog is first shown. The order of calls matters: initWindow attaches the
     * tv_submit listener, so the auto-submit branch's callOnClick only has something to trigger
     * because initWindow ran first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_contract_create_order)
        initWindow()
        // Confirmation disabled: hide the dialog and submit right away
        if (!OrderConfirmActivity.isConfirmEnabled) {
            // The decor view is hidden rather than the dialog dismissed, so the dialog stays alive
            // to own the request and can still call dismiss from its success callback.
            window?.decorView?.let { hide(it) }
            findViewById<DittoTextView>(R.id.tv_submit).callOnClick()
            // Returning skips every bind step, so the views stay unfilled. The order is
            // unaffected, because submitOrder reads only the constructor fields.
            return
        }
        bindTitle()
        bindAmounts()
        bindTriggerInfo()
        bindCostInfo()
        bindPositionChange()
        bindProfitLoss()
    }

    /**
     * Setting the attributes back on the window applies the new width and height. MATCH_PARENT
     * width combined with BOTTOM gravity gives a full-width sheet pinned to the bottom edge.
     */
    private fun initWindow() {
        window?.setGravity(Gravity.BOTTOM)
        window?.attributes = window?.attributes?.also {
            it.width = WindowManager.LayoutParams.MATCH_PARENT
            it.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        findViewById<DittoTextView>(R.id.tv_submit).setOnClickListener {
            submitOrder()
        }
    }

    private fun bindTitle() {
        // The side colour goes into an HTML font tag, so only the buy or sell word is coloured and
        // the price-mode word keeps the default colour.
        val sideColor = pickTrendColor(isBuy)
        val priceString = activity.getString(when {
            isBuy -> R.string.str_buy
            else -> R.string.str_sell
        })

        // LIMIT and LIMIT_TRIGGER count as limit orders; every other PriceMode is titled as a
        // market order.
        val modeString = when (mPriceMode) {
            PriceMode.LIMIT,
            PriceMode.LIMIT_TRIGGER -> activity.getString(R.string.order_limit_price)
            else -> activity.getString(R.string.order_market_price)
        }
        findViewById<TextView>(R.id.tv_title).text = Html.fromHtml("<font color='${sideColor}'>$priceString</font> $modeString")
    }

    /**
     * Fills three rows: the price, the main amount line and the tv_amount_en conversion line. For
     * each symbol type and contract mode, the two amount lines show the amount in different units.
     */
    private fun bindAmounts() {
        when (mPriceMode) {
            PriceMode.LIMIT,
            PriceMode.LIMIT_TRIGGER -> {
                findViewById<DiyFontTextView>(R.id.tv_price).text = mPrice
                findViewById<DiyFontTextView>(R.id.tv_price_unit).text = mSymbol.quoteCurrency
            }
            else -> {
                // Market modes have no price of their own, so the price row shows the market-price
                // label and the unit view is removed from the layout.
                findViewById<DiyFontTextView>(R.id.tv_price).textResource = R.string.order_market_price
                findViewById<DiyFontTextView>(R.id.tv_price_unit).visibility = View.GONE
            }
        }

        val tvAmount = findViewById<DittoTextView>(R.id.tv_amount).apply {
            // The amount view's selected state follows the side, so the layout can style buy and
            // sell amounts differently.
            isSelected = isBuy
        }
        // Inverse symbols in secondary mode show the raw amount. In the other mode, market orders
        // convert the amount using the instrument's latest price, and market-trigger orders use
        // the trigger price. Limit orders, and market orders with no instrument, show the cost's
        // orderValue rounded to valuePrecision. Non-inverse symbols show the raw amount in primary
        // mode, or amount × multiplier otherwise; for example, "100" with multiplier 0.01 gives 1.
        val amountText = if (mSymbol.isInverse) {
            if (isSecondaryContractMode()) {
                mAmount
            } else {
                when (mPriceMode) {
                    PriceMode.MARKET ->
                        if (instrument != null) {
                            mAmount.formatContractAmount(mSymbol, price = instrument.latestPrice)
                        } else {
                            // Without an instrument there is no latest price to convert with, so
                            // the value already computed in mCost is used instead.
                            mCost.orderValue.formatDefaultAmount(digits = mSymbol.valuePrecision)
                        }
                    PriceMode.MARKET_TRIGGER ->
                        mAmount.formatContractAmount(mSymbol, price = mTriggerPrice)
                    else -> mCost.orderValue.formatDefaultAmount(digits = mSymbol.valuePrecision)
                }
            }
        } else {
            if (isPrimaryContractMode()) {
                mAmount
            } else {
                mAmount.multiplyDecimal(mSymbol.multiplier)
            }
        }
        // The amount is always followed by the symbol's unit label, e.g. "1 <unit>".
        tvAmount.text = "${amountText} ${mSymbol.getUnitLabel(activity)}"

        // Holds the conversion that matches the main line. Inverse symbols in secondary mode
        // compute amount × multiplier ÷ price in the settle currency. For example, amount 100,
        // multiplier 1 and latest price 50000 give 0.002 before rounding to valuePrecision.
        // Non-inverse symbols in primary mode show amount × multiplier in the base currency. The
        // other two cases show the raw amount with the per-unit label.
        val amountepn = findViewById<TextView>(R.id.tv_amount_en)
        amountepn.text = when {
            mSymbol.isInverse && isSecondaryContractMode() -> {
                when (mPriceMode) {
                    PriceMode.MARKET -> {
                        if (instrument != null) {
                            "≈ ${mAmount.multiplyDecimal(mSymbol.multiplier).divideDecimal(instrument.latestPrice).formatDefaultAmount(digits = mSymbol.valuePrecision)} ${mSymbol.settleCurrency}"
                        } else {
                            val s = mCost.orderValue.formatDefaultAmount(digits = mSymbol.valuePrecision)
                            "≈ $s ${mSymbol.settleCurrency}"
                        }
                    }
                    PriceMode.MARKET_TRIGGER -> {
                        "≈ ${mAmount.multiplyDecimal(mSymbol.multiplier).divideDecimal(mTriggerPrice).formatDefaultAmount(digits = mSymbol.valuePrecision)} ${mSymbol.settleCurrency}"
                    }
                    else -> {
                        // Limit modes have no single conversion price here, so the precomputed
                        // order value is reused, as in the main line.
                        val s = mCost.orderValue.formatDefaultAmount(digits = mSymbol.valuePrecision)
                        "≈ $s ${mSymbol.settleCurrency}"
                    }
                }
            }
            mSymbol.isInverse && !isSecondaryContractMode() ->
                "≈ $mAmount ${activity.getString(R.string.contract_per_unit)}"
            !mSymbol.isInverse && isPrimaryContractMode() ->
                "= ${mAmount.multiplyDecimal(mSymbol.multiplier)} ${mSymbol.baseCurrency}"
            !mSymbol.isInverse && !isPrimaryContractMode() ->
                "= $mAmount ${activity.getString(R.string.contract_per_unit)}"
            else -> ""
        }
    }

    /**
     * Only trigger modes fill the trigger row; for LIMIT and MARKET the row keeps the visibility
     * the layout gives it.
     */
    private fun bindTriggerInfo() {
        if (mPriceMode == PriceMode.LIMIT_TRIGGER || mPriceMode == PriceMode.MARKET_TRIGGER) {
            findViewById<LinearLayout>(R.id.ll_trigger_price).visibility = View.VISIBLE
            // The label names the price feed that fires the trigger: market, index or mark,
            // following the chosen PriceSource.
            findViewById<TextView>(R.id.tv_trigger_label).textResource = when (mTriggerPriceMode) {
                PriceSource.MARKET_PRICE -> R.string.contract_market_price_trigger_str
                PriceSource.INDEX_PRICE -> R.string.contract_index_price_trigger_str
                PriceSource.MARK_PRICE -> R.string.contract_mark_price_trigger_str
            }
            // The price is shown as entered, not reformatted, and the quote currency is drawn in
            // the theme's light grey.
            findViewById<TextView>(R.id.tv_trigger_price).text = Html.fromHtml(
                    "$mTriggerPrice <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.quoteCurrency}</font>")
        }

    }

    /**
     * Fills the order value, the cost label, the predicted cost and the mark price, then the
     * option tags below them.
     */
    private fun bindCostInfo() {
        // The order value is rounded to the symbol's valuePrecision and shown with the settle
        // currency.
        findViewById<TextView>(R.id.tv_cost).setCoinValueText(mCost.orderValue.formatToPrecision(mSymbol.valuePrecision), mSymbol.settleCurrency)

        val marginString = activity.getString(R.string.contract_trade_margin_all)
        // Isolated positions show the leverage through formatPriceUp with an "X" suffix, e.g.
        // "20X"; cross positions show the all-margin string. The label then reads "<cost text> @
        // 20X".
        val leverageString = mPosition.leverage.formatPriceUp().let {
            when {
                !mPosition.isCross -> it + "X"
                else -> marginString
            }
        }
        findViewById<TextView>(R.id.tv_cost_label).text = StringBuilder()
                .append(activity.getString(R.string.contract_trade_cost_str))
                .append(" @ ").append(leverageString).toString()

        // The predicted cost goes through formatSettle, so its precision follows the settle
        // currency rather than valuePrecision.
        findViewById<TextView>(R.id.tv_predict_cost).setCoinValueText(mCost.orderCost.formatSettle(), mSymbol.settleCurrency)

        // A missing mark price shows "- -", the placeholder used for every absent value in this
        // dialog.
        findViewById<TextView>(R.id.tv_mark_price).text = mCost.markPrice?.let {
            Html.fromHtml("${it.formatDefaultPrice(mSymbol.pricePrecision, false)} <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.quoteCurrency}</font>")
        } ?: "- -"

        bindOptionTags()
    }

    /**
     * Adds one text tag each for time in force, post-only and reduce-only, in that order, to
     * ll_tags.
     */
    private fun bindOptionTags() {
        findViewById<LinearLayout>(R.id.ll_tags).run {
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            // The divider is a 1×10 dp bar inset 10 dp on each side and 3 dp top and bottom.
            // SHOW_DIVIDER_MIDDLE draws it only between children, so a single tag shows no
            // divider.
            dividerDrawable = ShapeDrawable(RectShape()).apply {
                paint.color = context.getThemeColor(R.attr.b1_edittext_border)
                intrinsicWidth = 1.dpInt
                intrinsicHeight = 10.dpInt
            }.let { InsetDrawable(it, 10.dpInt, 3.dpInt, 10.dpInt, 3.dpInt) }
        }
        // Time in force only applies to limit orders, so market and market-trigger orders get no
        // time-in-force tag.
        if (mPriceMode == PriceMode.LIMIT || mPriceMode == PriceMode.LIMIT_TRIGGER) {
            val textView = AppCompatTextView(findViewById<LinearLayout>(R.id.ll_tags).context).apply {
                setTextColor(context.getThemeColor(R.attr.b1_text_white_or_black))
                textSize = 13f
                textResource = when (mTimeMode) {
                    TimeInForce.GOOD_TILL_CANCEL -> R.string.contract_trade_period_until_to_cancel
                    TimeInForce.DONE_OR_CANCEL -> R.string.contract_trade_period_done_or_cancel
                    TimeInForce.FILL_OR_KILL -> R.string.contract_trade_period_all_done_or_cancel
                }
            }
            findViewById<LinearLayout>(R.id.ll_tags).addView(textView)
        }
        // Post-only is tagged only alongside a limit mode, matching submitOrder, which ignores
        // postOnly for market orders.
        if ((mPriceMode == PriceMode.LIMIT || mPriceMode == PriceMode.LIMIT_TRIGGER) && postOnly) {
            val textView = AppCompatTextView(findViewById<LinearLayout>(R.id.ll_tags).context).apply {
                setTextColor(context.getThemeColor(R.attr.b1_text_white_or_black))
                textSize = 13f
                textResource = R.string.contract_post_only_str
            }
            findViewById<LinearLayout>(R.id.ll_tags).addView(textView)
        }
        // Reduce-only is tagged in every price mode. For example, a reduce-only market order shows
        // just this one tag, with no divider.
        if (reduceOnly) {
            val textView = AppCompatTextView(findViewById<LinearLayout>(R.id.ll_tags).context).apply {
                setTextColor(context.getThemeColor(R.attr.b1_text_white_or_black))
                textSize = 13f
                textResource = R.string.contract_reduce_only_str
            }
            findViewById<LinearLayout>(R.id.ll_tags).addView(textView)
        }
    }

    /**
     * The take-profit price takes the buy colour (pickTrendColor(true)) and the stop-loss price
     * the sell colour. A missing leg shows "- -", e.g. "105 / - -".
     */
    private fun bindProfitLoss() {
        if (profitLoss != null) {
            findViewById<TextView>(R.id.tv_set_profit).text = Html.fromHtml("<font color=${pickTrendColor(true)}>${profitLoss.stopPrice
                    ?: "- -"}</font> / <font color=${pickTrendColor(false)}>${profitLoss.lossPrice
                    ?: "- -"}</font>")
            findViewById<FrameLayout>(R.id.fl_set_profit_container).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.fl_set_profit_container).visibility = View.GONE
        }
    }

    /**
     * The old-versus-new block appears only when mCost reports a non-zero existing size. Each pair
     * shows the value before and after the order, with "- -" for any null field.
     */
    private fun bindPositionChange() {
        if (mCost.oldSize.formatBigOrZero() != BigDecimal.ZERO) {
            findViewById<LinearLayout>(R.id.ll_position_change).visibility = View.VISIBLE

            // Sizes are formatted through formatContractAmount with the matching entry price. When
            // that price is missing, an empty string is passed in its place.
            findViewById<TextView>(R.id.tv_change_old_posi_amount).text = mCost.oldSize!!.toPlainStripped().formatContractAmount(mSymbol, price = mCost.oldEntryPrice ?: "")
            findViewById<TextView>(R.id.tv_change_new_posi_amount).text = mCost.newSize?.toPlainStripped()?.formatContractAmount(mSymbol, price = mCost.newEntryPrice
                    ?: "")
                    ?: "- -"
            findViewById<TextView>(R.id.tv_change_old_cost_value).text = mCost.oldNotional?.let {
                Html.fromHtml("${it.formatAwayFromZero(precision = mSymbol.valuePrecision)} <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.settleCurrency}</font>")
            } ?: "- -"
            findViewById<TextView>(R.id.tv_change_new_cost_value).text = mCost.newNotional?.let {
                Html.fromHtml("${it.formatAwayFromZero(precision = mSymbol.valuePrecision)} <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.settleCurrency}</font>")
            } ?: "- -"
            findViewById<TextView>(R.id.tv_change_old_posi_price).text = mCost.oldEntryPrice?.let {
                Html.fromHtml("${it.formatDefaultPrice(mSymbol.pricePrecision, false)} <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.quoteCurrency}</font>")
            } ?: "- -"
            findViewById<TextView>(R.id.tv_change_new_posi_price).text = mCost.newEntryPrice?.let {
                Html.fromHtml("${it.formatDefaultPrice(mSymbol.pricePrecision, false)} <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.quoteCurrency}</font>")
            } ?: "- -"
            findViewById<TextView>(R.id.tv_change_old_liq_price).text = mCost.oldLiqPrice?.let {
                Html.fromHtml("${it.formatDefaultPrice(mSymbol.pricePrecision, false)} <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.quoteCurrency}</font>")
            } ?: "- -"
            findViewById<TextView>(R.id.tv_change_new_liq_price).text = mCost.newLiqPrice?.let {
                Html.fromHtml("${it.formatDefaultPrice(mSymbol.pricePrecision, false)} <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.quoteCurrency}</font>")
            } ?: "- -"
            findViewById<TextView>(R.id.tv_change_old_fixed_margin).text = mCost.oldMargin?.let {
                Html.fromHtml("${it.formatSettle()} <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.settleCurrency}</font>")
            } ?: "- -"
            findViewById<TextView>(R.id.tv_change_new_fixed_margin).text = mCost.newMargin?.let {
                Html.fromHtml("${it.formatSettle()} <font color=${context.getThemeColor(R.attr.b1_text_light_dark_gray)}>${mSymbol.settleCurrency}</font>")
            } ?: "- -"
            // The old leverage comes from the current position, using the same cross/isolated rule
            // as the cost label.
            findViewById<TextView>(R.id.tv_change_leverage_old).text = if (mPosition.isCross) {
                activity.getString(R.string.contract_trade_margin_all)
            } else {
                mPosition.leverage.formatPriceUp() + "X"
            }
            // When isCross is null, the row shows newLeverage if present. When isCross is true, it
            // shows the all-margin string. When isCross is false, it shows newLeverage with "X" or
            // "- -". For example, isCross=false with newLeverage "10" gives "10X".
            findViewById<TextView>(R.id.tv_change_leverage_new).text = when {
                mCost.isCross == null && mCost.newLeverage == null -> "- -"
                mCost.isCross == null && mCost.newLeverage != null -> mCost.newLeverage!!.formatPriceUp() + "X"
                mCost.isCross != null -> {
                    when {
                        mCost.isCross!! -> activity.getString(R.string.contract_trade_margin_all)
                        mCost.newLeverage != null -> mCost.newLeverage!!.formatPriceUp() + "X"
                        else -> "- -"
                    }
                }
                else -> "- -"
            }
        }
    }

    /**
     * Turns the constructor values into an OrderInput and sends it. Nothing is read back from the
     * views, so this works the same when the bind steps were skipped.
     */
    private fun submitOrder() {
        // Limit modes map time in force to the order type: GOOD_TILL_CANCEL gives POST_ONLY when
        // postOnly is set and LIMIT otherwise; DONE_OR_CANCEL gives IOC; FILL_OR_KILL gives FOK.
        // All other modes send MARKET, whatever the time in force or postOnly.
        val cty = when (mPriceMode) {
            PriceMode.LIMIT,
            PriceMode.LIMIT_TRIGGER -> {
                when {
                    mTimeMode == TimeInForce.GOOD_TILL_CANCEL && postOnly -> "POST_ONLY"
                    mTimeMode == TimeInForce.GOOD_TILL_CANCEL -> "LIMIT"
                    mTimeMode == TimeInForce.DONE_OR_CANCEL -> "IOC"
                    mTimeMode == TimeInForce.FILL_OR_KILL -> "FOK"
                    else -> throw RuntimeException()
                }
            }
            else -> "MARKET"
        }
        val dic = if (isBuy) "BUY" else "SELL"
        // A price is sent only for limit modes; market orders send null.
        val pri = when (mPriceMode) {
            PriceMode.LIMIT,
            PriceMode.LIMIT_TRIGGER -> mPrice
            else -> null
        }
        // Trigger modes attach a Conditional whose priceType is the PriceSource enum name, e.g.
        // "MARK_PRICE".
        val conditional = when (mPriceMode) {
            PriceMode.LIMIT_TRIGGER,
            PriceMode.MARKET_TRIGGER -> {
                OrderInput.Conditional(price = mTriggerPrice, priceType = mTriggerPriceMode.name)
            }
            else -> null
        }
        // Each leg's price type and order type are filled only when that leg's price is set, so a
        // one-sided setup sends nulls for the other leg. Both legs share profitLoss.type, and both
        // execute as MARKET.
        val profitloss = profitLoss?.let {
            OrderInput.ProfitConfig(
                    symbol = mSymbol.symbol,
                    stop = it.stopPrice,
                    stopPriceType = it.stopPrice?.let { _ -> it.type.name },
                    stopType = it.stopPrice?.let { _ -> "MARKET" },
                    loss = it.lossPrice,
                    lossPriceType = it.lossPrice?.let { _ -> it.type.name },
                    lossType = it.lossPrice?.let { _ -> "MARKET" })
        }
        // size is the raw mAmount as entered, not the converted figure shown in the amount rows.
        val order = OrderInput(size = mAmount, symbol = mSymbol.symbol, type = cty,
                side = dic, price = pri, reduceOnly = reduceOnly,
                conditional = conditional, profitConfig = profitloss)
        val loadingDialog = LoadingDialog(activity)
        // Outside touches do not cancel the loading dialog. A cancel through its cancel listener
        // disposes the request instead.
        loadingDialog.setCanceledOnTouchOutside(false)
        // The Single runs createOrder synchronously; an exception it throws reaches the error
        // callback through Single.create. The isDisposed check stops a success signal after the
        // user has cancelled. The emitted value itself is ignored.
        val disposable = Single.create<Any> {
            JaltanoConfig.getBaseFexApi().createOrder(order)
            if (!it.isDisposed) {
                it.onSuccess("success")
            }
        }.toObservableOnMain()
        // doOnSubscribe shows the loading dialog and links its cancel to disposing this
        // subscription.
        activity.addDisposable(disposable.doOnSubscribe { disp ->
            loadingDialog.show()
            loadingDialog.setOnCancelListener {
                if (!disp.isDisposed) disp.dispose()
            }
        }.doFinally {
            // doFinally runs after success, error or disposal, so the loading dialog is closed in
            // every case.
            loadingDialog.dismiss()
        }.subscribe({
            // The listener runs before dismiss, while the dialog is still attached.
            mOnSuccessListener()
            dismiss()
        }, {
            // A token-expiry error is handled entirely by TokenExpiryHandler, and no order error
            // is shown for it.
            if (TokenExpiryHandler.handleTokenExpiry(it)) return@subscribe
            if (it is BaseFexApiException) {
                showOrderErrorMessage(it)
            } else {
                ErrorToaster.showError(it, activity, null)
            }
        }))
    }

    /**
     * Maps the API anomaly code to a localized reason and shows "<failed title for symbol>:
     * <reason>". The two insufficient-balance codes share one message. For take-profit and
     * stop-loss price errors, the message depends on the order side.
     */
    private fun showOrderErrorMessage(e: BaseFexApiException) {
        val errTitle = activity.getString(R.string.contract_order_create_failed, mSymbol.symbol)
        when (e.anomaly) {
            "anomaly.open-order/risk-limited" -> {
                activity.getString(R.string.contract_order_create_failed_open_order_risk_limit)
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
            "anomaly.adjust-margin/cash-insufficient-balance" -> {
                activity.getString(R.string.contract_order_create_failed_open_order_cash_insufficient)
            }
            "anomaly.open-order/cash-insufficient-balances" -> {
                activity.getString(R.string.contract_order_create_failed_open_order_cash_insufficient)
            }
            "anomaly.open-order/price-or-size-invalid" -> {
                activity.getString(R.string.contract_order_create_failed_price_invalid)
            }
            "anomaly.open-order/price-invalid-profit" -> {
                activity.getString(if (isBuy) R.string.contract_stop_more_price else R.string.contract_stop_less_price)
            }
            "anomaly.open-order/price-invalid-loss" -> {
                activity.getString(if (isBuy) R.string.contract_loss_less_price else R.string.contract_loss_more_price)
            }
            "anomaly.state/locked" -> {
                activity.getString(R.string.contract_order_create_failed_locked)
            }
            "anomaly.trades/suspended", "anomaly.trades/stopped" -> {
                activity.getString(R.string.contract_order_create_failed_suspended)
            }
            "anomaly.token/withdraw-only" -> {
                activity.getString(R.string.withdraw_only_tip)
            }
            else -> ""
        }.let {
            if (it.isNotBlank()) {
                activity.showErrorMessage("$errTitle: $it", 1)
            } else {
                ErrorToaster.showError(e, activity, "")
            }
        }
    }

    /**
     * Shorthand that formats a value with the settle currency's precision; the predicted cost and
     * both margin values use it.
     */
    private fun String.formatSettle(): String {
        return formatPriceByCurrency(mSymbol.settleCurrency)
    }

}
