/*
 * Shows a bottom sheet that lets the user switch a contract position between cross and fixed
 * margin and pick a leverage, with current and estimated figures shown side by side. onCreate sets
 * up the window, binds the starting Estimation, then wires the mode buttons, the leverage field
 * and the slider. Each mode change and each accepted edit goes through requestMarginUpdate. That
 * call waits 600 ms, fetches a fresh Estimation on the io scheduler and rebinds the views on the
 * main thread. The state shared by these paths is cross, inputLeverage, sliderDriven and
 * mEstimation, and submitMargin sends cross and inputLeverage to the API when the user confirms.
 */
package com.jaltano.ui.index.contract

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.BaseFexApiException
import com.jaltano.basefex.Estimation
import com.jaltano.basefex.MarginResult
import com.jaltano.basefex.Position
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.ui.ContractLeverageSeekBar
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.formatPriceByCurrency
import com.jaltano.util.formatPriceUp
import com.jaltano.util.formatRounded
import com.jaltano.util.getTickSize
import com.jaltano.util.hide
import com.jaltano.util.pickTrendColor
import com.jaltano.util.setImageWithTint
import com.jaltano.util.show
import com.jaltano.view.DiyFontEditTextView
import com.jaltano.view.DiyFontTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import one.big.R

/**
 * The position supplies the starting leverage and margin mode. The symbol supplies the currencies,
 * price precision and risk parameters, and mEstimation is replaced by every successful estimation
 * request.
 */
class ContractMarginDialog(
    activity: BaseActivity,
    private var mEstimation: Estimation,
    private val mPosition: Position,
    private val mSymbol: Symbol
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * Holds the estimation subscription that is in flight. It is replaced on each debounced
     * request and disposed on dismiss, so a late result cannot rebind the views of a closed
     * dialog.
     */
    private var requestDisposable: Disposable? = null

    /**
     * Only the integer part of this value is written into the leverage field, in bindModeButtons;
     * for example, 12.5 becomes "12".
     */
    private var editLeverage: BigDecimal =
        BigDecimal(mPosition.leverage.formatPriceUp())
    /**
     * True means cross margin. Both API calls read it, and the confirm button lets a cross-mode
     * submit through even when no leverage has been entered.
     */
    private var cross: Boolean = mPosition.isCross
    /**
     * The required margin rate is max(0, minRiskLimit − riskLimit) × getTickSize() +
     * initialMargin, and the maximum leverage is 1 divided by that rate, rounded down to one
     * decimal. For example, a difference of 100, a tick size of 0.0001 and an initialMargin of
     * 0.04 give a rate of 0.05, so the maximum is 20. When riskLimit is at or above minRiskLimit,
     * only initialMargin counts.
     */
    private val maxLeverage by lazy {
        val riskLimit = BigDecimal(mSymbol.riskLimit)
        val initialMargin = BigDecimal(mSymbol.initialMargin)
        val margin = BigDecimal.ZERO.max(BigDecimal(mSymbol.minRiskLimit).subtract(riskLimit))
            .multiply(mSymbol.getTickSize())
            .add(initialMargin)
        BigDecimal.ONE.divide(margin, 1, BigDecimal.ROUND_DOWN).stripTrailingZeros()
            .toFloat()
    }

    /**
     * Holds the latest text of the leverage field, stored in afterTextChanged. A blank value is
     * sent as "0" to both API calls.
     */
    private var inputLeverage: String = ""
    /**
     * The slider listener sets this just before it writes the field, so that afterTextChanged does
     * not push a progress value back onto the slider. It is cleared after one use.
     */
    private var sliderDriven = false

    private val minusIcon by lazy {
        AppUtils.tintDrawable(context, R.drawable.ic_minus_dark, Color.WHITE, true)
    }
    private val plusIcon by lazy {
        AppUtils.tintDrawable(context, R.drawable.ic_plus_dark, Color.WHITE, true)
    }
    /**
     * Used only for the estimation debounce; removeCallbacksAndMessages(null) drops every post
     * still pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    val activity: BaseActivity = activity

    /**
     * The order matters here. The layout must exist before any findViewById call, and the text
     * watcher and slider maximum are set before the leverage text posted in bindModeButtons is
     * applied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_contract_margin)
        setupWindow()
        bindEstimation()
        updateRiskRate()
        bindModeButtons()
        setupLeverageInput()
        setupLeverageSlider()
    }

    /**
     * Pins the dialog to the bottom of the screen at full width, ties cleanup to dismiss, and
     * writes the labels with their currency units.
     */
    private fun setupWindow() {
        window!!.also { w ->
            w.setGravity(Gravity.BOTTOM)
            val params = w.attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            w.attributes = params
        }
        // Cancels any debounced request that has not yet run and disposes the one in flight.
        setOnDismissListener {
            handler.removeCallbacksAndMessages(null)
            requestDisposable?.dispose()
        }
        findViewById<ImageView>(ViewIds.closeIv).setOnClickListener { dismiss() }
        findViewById<DittoTextView>(ViewIds.confirmBtn).setOnClickListener {
            // In cross mode a tap always submits. In fixed mode it submits only when the input is
            // non-blank and greater than zero; otherwise the tap does nothing.
            if (cross || (!inputLeverage.isBlank() && BigDecimal(inputLeverage).compareTo(BigDecimal.ZERO) > 0)) {
                submitMargin()
            }
        }

        // The liquidation price label carries the quote currency, while the margin, available and
        // risk-limit labels carry the settle currency.
        findViewById<DiyFontTextView>(ViewIds.liqPriceLabelTv).text =
            activity.getString(R.string.contract_trade_liq_price_str) + " (${mSymbol.quoteCurrency})"
        findViewById<DiyFontTextView>(ViewIds.marginLabelTv).text =
            activity.getString(R.string.contract_trade_order_margin_str) + " (${mSymbol.settleCurrency})"
        findViewById<DiyFontTextView>(ViewIds.availableLabelTv).text =
            activity.getString(R.string.str_active) + " (${mSymbol.settleCurrency})"
        findViewById<DiyFontTextView>(ViewIds.riskLimitLabelTv).text =
            activity.getString(R.string.str_contract_max_risk_limit) + " (${mSymbol.settleCurrency})"
    }

    /**
     * Called on create and after each estimation result. Each row shows the old value beside the
     * new one.
     */
    private fun bindEstimation() {
        findViewById<TextView>(ViewIds.oldLiqPriceTv).text =
            mEstimation.oldLiqPrice.formatRounded(mSymbol.pricePrecision, false)
        findViewById<TextView>(ViewIds.newLiqPriceTv).text =
            mEstimation.newLiqPrice.formatRounded(mSymbol.pricePrecision, false)
        findViewById<TextView>(ViewIds.oldMarginTv).text =
            mEstimation.oldMargin.formatPriceByCurrency(mSymbol.settleCurrency)
        findViewById<TextView>(ViewIds.newMarginTv).text =
            mEstimation.newMargin.formatPriceByCurrency(mSymbol.settleCurrency)
        findViewById<TextView>(ViewIds.oldAvailableTv).text =
            mEstimation.oldAvailable.formatPriceByCurrency(mSymbol.settleCurrency)
        findViewById<TextView>(ViewIds.newAvailableTv).text =
            mEstimation.newAvailable.formatPriceByCurrency(mSymbol.settleCurrency)
        // Risk limits are shown without trailing zeros in plain form; for example, "1000.00" is
        // shown as "1000".
        findViewById<TextView>(ViewIds.oldRiskLimitTv).text =
            BigDecimal(mEstimation.oldRiskLimit).stripTrailingZeros().toPlainString()
        findViewById<TextView>(ViewIds.newRiskLimitTv).text =
            BigDecimal(mEstimation.newRiskLimit).stripTrailingZeros().toPlainString()
    }

    private fun updateRiskRate() {
        // newRisk is treated as a fraction and shown as a percentage with one decimal; for
        // example, 0.12345 is shown as "12.3%".
        var riskRate =
            BigDecimal(mEstimation.newRisk).multiply(BigDecimal("100")).setScale(1, BigDecimal.ROUND_HALF_UP)
        findViewById<TextView>(ViewIds.riskRateTv).text = riskRate.toPlainString() + "%"
        val oldRisk = BigDecimal(mEstimation.oldRisk)
        val newRisk = BigDecimal(mEstimation.newRisk)

        // A change of at least 0.001 in either direction shows the matching triangle and trend
        // colour. For example, going from 0.1200 to 0.1205 is a change of 0.0005, which falls in
        // the neutral branch: theme text colour and a hidden icon.
        if (newRisk.subtract(oldRisk).compareTo(BigDecimal("0.001")) >= 0) {
            val color = pickTrendColor(false)
            findViewById<TextView>(ViewIds.riskRateTv).setTextColor(color)
            findViewById<ImageView>(ViewIds.riskRateIv).setImageWithTint(R.drawable.ic_triangle_up_green, color)
            findViewById<ImageView>(ViewIds.riskRateIv).show()
        } else if (newRisk.subtract(oldRisk).compareTo(BigDecimal("-0.001")) <= 0) {
            val color = pickTrendColor(true)
            findViewById<TextView>(ViewIds.riskRateTv).setTextColor(color)
            findViewById<ImageView>(ViewIds.riskRateIv).setImageWithTint(R.drawable.ic_triangle_down_red, color)
            findViewById<ImageView>(ViewIds.riskRateIv).show()
        }else{
            val color = AppUtils.resolveThemeColor(activity, R.attr.b1_text_white_or_black)
            findViewById<TextView>(ViewIds.riskRateTv).setTextColor(color)
            findViewById<ImageView>(ViewIds.riskRateIv).hide()
        }
    }

    /**
     * A tap on the button that is already selected is ignored. Otherwise the tap flips cross,
     * swaps the selection and schedules a new estimate.
     */
    private fun bindModeButtons() {
        findViewById<DittoTextView>(ViewIds.crossModeTv).setOnClickListener {
            if (it.isSelected) {
                return@setOnClickListener
            } else {
                cross = true
                it.isSelected = true
                findViewById<DittoTextView>(ViewIds.fixedModeTv).isSelected = false
                requestMarginUpdate()
            }
        }
        findViewById<DittoTextView>(ViewIds.fixedModeTv).setOnClickListener {
            if (it.isSelected) {
                return@setOnClickListener
            } else {
                cross = false
                it.isSelected = true
                findViewById<DittoTextView>(ViewIds.crossModeTv).isSelected = false
                requestMarginUpdate()
            }
        }
        // Selects the button that matches the position's mode. If that button is not already
        // selected, this also schedules the first estimation request.
        if (cross) {
            findViewById<DittoTextView>(ViewIds.crossModeTv).callOnClick()
        } else {
            findViewById<DittoTextView>(ViewIds.fixedModeTv).callOnClick()
        }
        // Posting delays setText until after onCreate has returned, by which point the text
        // watcher and slider maximum exist. The watcher then sets the slider progress and
        // inputLeverage and schedules a request.
        findViewById<ContractLeverageSeekBar>(ViewIds.leverageSeekBar).post {
            findViewById<DiyFontEditTextView>(ViewIds.leverageEt).setText(editLeverage.toInt().toString())
        }
    }

    private fun setupLeverageInput() {
        findViewById<ImageView>(ViewIds.minusIv).also {
            it.setImageDrawable(minusIcon)
            it.setOnClickListener {
                // The minus button lowers the value only when it is above 1; for example, "5"
                // becomes "4" and "1" stays as it is.
                if (!findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text.isNullOrBlank() &&
                    BigDecimal(findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text.toString())
                        .compareTo(BigDecimal.ONE) > 0
                ) {
                    findViewById<DiyFontEditTextView>(ViewIds.leverageEt).setText(
                        BigDecimal(findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text.toString())
                            .subtract(BigDecimal.ONE).toPlainString()
                    )
                    // Moves the caret to the end after the text is replaced, but only while the
                    // field has focus.
                    if (findViewById<DiyFontEditTextView>(ViewIds.leverageEt).hasFocus()) {
                        findViewById<DiyFontEditTextView>(ViewIds.leverageEt).setSelection(
                            findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text!!.length
                        )
                    }

                }
            }
        }
        findViewById<ImageView>(ViewIds.plusIv).also {
            it.setImageDrawable(plusIcon)
            it.setOnClickListener {
                // A blank field becomes "1". A value at or above maxLeverage stops the plus
                // button; for example, with a maximum of 20, "19" becomes "20" and "20" stays as
                // it is.
                if (findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text.isNullOrBlank()) {
                    findViewById<DiyFontEditTextView>(ViewIds.leverageEt).setText("1")
                    if (findViewById<DiyFontEditTextView>(ViewIds.leverageEt).hasFocus()) {
                        findViewById<DiyFontEditTextView>(ViewIds.leverageEt).setSelection(
                            findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text!!.length
                        )
                    }
                } else if (findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text.toString().toFloat() >= maxLeverage) {
                    return@setOnClickListener
                } else {
                    findViewById<DiyFontEditTextView>(ViewIds.leverageEt).setText(
                        BigDecimal(findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text.toString())
                            .add(BigDecimal.ONE).toPlainString()
                    )
                    if (findViewById<DiyFontEditTextView>(ViewIds.leverageEt).hasFocus()) {
                        findViewById<DiyFontEditTextView>(ViewIds.leverageEt).setSelection(
                            findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text!!.length
                        )
                    }
                }
            }
        }
        findViewById<DiyFontEditTextView>(ViewIds.leverageEt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Edits are ignored while the field is disabled.
                if (!findViewById<DiyFontEditTextView>(ViewIds.leverageEt).isEnabled) {
                    return
                }

                val strInput = s.toString()

                // Blank or non-positive input resets the slider to 0. The value is still stored
                // and an estimate is still requested for it.
                if (strInput.isBlank() || BigDecimal(strInput).compareTo(BigDecimal.ZERO) <= 0) {
                    findViewById<ContractLeverageSeekBar>(ViewIds.leverageSeekBar).progress = 0
                } else {
                    // Typed values move the slider through convertLeverage. Changes that came from
                    // the slider itself skip this step, which prevents feedback between the two.
                    if (!sliderDriven) {
                        findViewById<ContractLeverageSeekBar>(ViewIds.leverageSeekBar).progress =
                            convertLeverage(strInput)
                    }
                    sliderDriven = false
                }
                this@ContractMarginDialog.inputLeverage = strInput
                requestMarginUpdate()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * Slider progress 0..max maps to leverage 1..max+1. For example, a maxLeverage of 12.5 gives
     * the label "12x" and a slider maximum of 11, where progress 11 means 12x.
     */
    private fun setupLeverageSlider() {
        findViewById<TextView>(ViewIds.maxLeverageTv).text = "${maxLeverage.toInt()}x"
        findViewById<ContractLeverageSeekBar>(ViewIds.leverageSeekBar).apply {
            setMax(maxLeverage.toInt() - 1)
            // Posted so that the slider's width and padding have been measured before the label is
            // placed.
            post {
                positionLeverageLabel()
            }
        }
        findViewById<ContractLeverageSeekBar>(ViewIds.leverageSeekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by the text watcher is not user input, so it returns here and does
                // not rewrite the field.
                if (!fromUser) {
                    return
                }

                sliderDriven = true
                findViewById<DiyFontEditTextView>(ViewIds.leverageEt).setText((progress + 1).toString())
                if (findViewById<DiyFontEditTextView>(ViewIds.leverageEt).hasFocus()) {
                    findViewById<DiyFontEditTextView>(ViewIds.leverageEt).setSelection(findViewById<DiyFontEditTextView>(ViewIds.leverageEt).text!!.length)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    // Centers the mark label over the slider position of progress 9 (10x)
    private fun positionLeverageLabel() {
        // The label's centre goes at paddingStart + track width × 9 / max. For example, a width of
        // 1000, padding of 20 on each side and a max of 19 give 474.7, so a 60 px label gets a
        // leftMargin of 444.
        findViewById<ContractLeverageSeekBar>(ViewIds.leverageSeekBar).also {
            val trackWidth = it.width - it.paddingStart - it.paddingEnd
            val dx = trackWidth * (9f / it.max) + it.paddingStart
            findViewById<TextView>(ViewIds.leverageMarkTv).also { leverageLabel ->
                leverageLabel.layoutParams =
                    (leverageLabel.layoutParams as RelativeLayout.LayoutParams)
                        .apply {
                            leftMargin = (dx - leverageLabel.width / 2).toInt()
                        }
                // The label is made visible only after its margin has been set.
                findViewById<TextView>(ViewIds.leverageMarkTv).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Converts a typed leverage to slider progress by subtracting one and clamping to [0, max].
     * For example, with a max of 19, "25" maps to 19 and "1" maps to 0.
     */
    private fun convertLeverage(strInput: String): Int {
        val result = strInput.toInt() - 1
        return when {
            result <= 0 -> 0
            result >= findViewById<ContractLeverageSeekBar>(ViewIds.leverageSeekBar).max -> findViewById<ContractLeverageSeekBar>(ViewIds.leverageSeekBar).max
            else -> result
        }
    }

    // Debounced: only the last change within 600 ms triggers a new estimation request
    private fun requestMarginUpdate() {
        // cross and inputLeverage are read when the delayed runnable runs, not when it is posted,
        // so the request always uses the latest values.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            // Disposing the previous subscription drops any older response that has not arrived
            // yet.
            requestDisposable?.dispose()
            // The blocking API call runs on the io scheduler and firstElement takes its single
            // result. Errors go only to TokenExpiryHandler, so a failed estimate leaves the last
            // figures on screen.
            requestDisposable = Observable.create<Estimation> {
                val api = JaltanoConfig.getBaseFexApi()
                val result = api.getEstimation(mSymbol.symbol, cross, if (inputLeverage.isBlank()) "0" else inputLeverage)
                if (!it.isDisposed) {
                    it.onNext(result)
                }
            }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Storing the result also feeds the liquidation price used in the open-order
                    // failure message of submitMargin.
                    mEstimation = it
                    bindEstimation()
                    updateRiskRate()
                }, {
                    TokenExpiryHandler.handleTokenExpiry(it)
                })
        }, 600)
    }

    /**
     * The subscription is registered with the activity rather than with requestDisposable, so
     * dismissing this dialog does not cancel a submit that is still running.
     */
    private fun submitMargin() {
        val dialog = LoadingDialog(activity)
        dialog.setCanceledOnTouchOutside(false)
        activity.addDisposable(Observable.create<MarginResult> {
            val api = JaltanoConfig.getBaseFexApi()
            val result = api.changeMargin(
                mSymbol.symbol,
                cross,
                if (inputLeverage.isBlank()) "0" else inputLeverage
            )
            if (!it.isDisposed) {
                it.onNext(result)
            }
        }
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                dialog.show()
                // Cancelling the loading dialog disposes the request, and doFinally then dismisses
                // the loading dialog. Touching outside is disabled, so a tap there does not
                // cancel.
                dialog.setOnCancelListener { _ ->
                    if (!it.isDisposed) {
                        it.dispose()
                    }
                }
            }
            .doFinally {
                dialog.dismiss()
            }
            .subscribe({
                val suss =
                    activity.getString(
                        R.string.contract_leverage_update_success,
                        mSymbol.symbol
                    )
                // Cross mode shows the cross label in place of a number. Fixed mode shows the
                // entered value, for example "10x".
                val leverage = if (cross) {
                    activity.getString(R.string.contract_trade_margin_all)
                } else {
                    "${inputLeverage}x"
                }
                val forceStr = it.liquidatePrice.formatPriceByCurrency(mSymbol.quoteCurrency)


                val marginValue = BigDecimal(it.margin)
                // A margin of zero or less is shown as "0.00". Any other margin is shown in plain
                // form without trailing zeros; for example, "12.500" is shown as "12.5".
                val marginStr = if (marginValue <= BigDecimal.ZERO) {
                    "0.00"
                } else {
                    marginValue.stripTrailingZeros().toPlainString()
                }

                val desc =
                    activity.getString(
                        R.string.contract_leverage_update_success_info,
                        leverage,
                        forceStr,
                        mSymbol.quoteCurrency,
                        marginStr
                    )

                // The success text is passed to showErrorMessage with 0, and this dialog closes
                // only on success.
                activity.showErrorMessage("$suss: $desc", 0)
                dismiss()
            }, {
                // When the token-expiry handler consumes the error, no other message is shown.
                if (TokenExpiryHandler.handleTokenExpiry(it)) {
                    return@subscribe
                }

                if (it is BaseFexApiException) {
                    val suss =
                        activity.getString(
                            R.string.contract_leverage_update_failed,
                            mSymbol.symbol
                        )

                    // Known anomaly codes map to localized text. The open-order conflict message
                    // quotes the new liquidation price from the latest estimate in mEstimation.
                    val errStr = when (it.anomaly) {
                        "anomaly.adjust-margin/break-open-order" -> activity.getString(
                            R.string.contract_leverage_update_failed_info_leverage_conflict,
                            mEstimation.newLiqPrice.formatPriceByCurrency(mSymbol.quoteCurrency), mSymbol.quoteCurrency
                        )
                        "anomaly.adjust-margin/leverage-too-high" -> activity.getString(R.string.contract_leverage_update_failed_info_leverage_high)
                        "anomaly.adjust-margin/position-liquidated-after-adjust" -> activity.getString(
                            R.string.contract_leverage_update_failed_info_position_liq
                        )
                        "anomaly.limit-risk/position-too-large" -> activity.getString(R.string.contract_leverage_update_failed_info_position_large)
                        "anomaly.limit-risk/leverage-too-high" -> activity.getString(R.string.contract_margin_must_greater_than_min_margin)
                        "anomaly.adjust-margin/cash-insufficient-balance" -> activity.getString(R.string.contract_order_create_failed_open_order_cash_insufficient)
                        "anomaly.state/locked" -> activity.getString(R.string.contract_order_create_failed_locked)
                        else -> ""

                    }

                    // An unmapped code falls back to ErrorToaster with an empty string, while
                    // errors that are not API exceptions pass null instead.
                    if (errStr.isNotBlank()) {
                        activity.showErrorMessage("$suss: $errStr", 1)
                    } else {
                        ErrorToaster.showError(it, activity, "")
                    }
                } else {
                    ErrorToaster.showError(it, activity, null)
                }
            }))
    }

}
