/*
 * Lets the user change the margin of one contract position in a dialog anchored to the bottom of
 * the screen. Each edit to the margin field is cut to the settle currency's decimal scale and
 * starts a 600 ms debounced estimate request. That request runs on the io scheduler and refreshes
 * the old and new liquidation price, leverage and available-balance rows. Confirm sends the change
 * behind a loading dialog, then either toasts the result and dismisses, or maps the server's
 * anomaly code to a message. The handler and the estimate disposable are shared between typing and
 * dismissal, and dismissal clears both.
 */
package com.jaltano.ui.index.contract

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.BaseFexApiException
import com.jaltano.basefex.Estimation
import com.jaltano.basefex.MarginResult
import com.jaltano.basefex.Position
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.formatPriceByCurrency
import com.jaltano.util.formatRoundedDecimal
import com.jaltano.util.formatTruncated
import java.math.BigDecimal
import one.big.R
import com.jaltano.util.formatRounded

/**
 * mEstimation fills the rows before any request runs, and mPosition only supplies the margin value
 * the field starts with.
 */
class MarginEditDialog(val activity: BaseActivity, private val mSymbol: Symbol, private val mPosition: Position, private val mEstimation: Estimation) : Dialog(activity, R.style.PXNFormDialogTheme) {
    /**
     * Holds only the latest estimate subscription; the submit subscription is handed to the
     * activity instead.
     */
    private var disposable: io.reactivex.disposables.Disposable? = null
    /**
     * Delayed estimate runnables are posted on the main looper, and
     * removeCallbacksAndMessages(null) clears all of them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Decimal scale for margin: 2 for USDT-settled symbols and 8 for any other, used both to cut
     * typed input and to format the returned margin.
     */
    private val mScale = if (mSymbol.settleCurrency == "USDT") 2 else 8
    /**
     * The estimate most recently shown; the break-open-order error message reads its new
     * liquidation price.
     */
    private var currentEstimation: Estimation = mEstimation
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_contract_margin_edit)
        // Must run after setContentView so findViewById finds the views; its initial setText also
        // fires the watcher, so an estimate is scheduled 600 ms after opening.
        setupViews()
        showEstimation(mEstimation)
    }

    private fun setupViews() {
        window!!.setGravity(Gravity.BOTTOM)
        val layoutParams = window!!.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = layoutParams
        // Cancels the pending debounce and any in-flight estimate so showEstimation never runs
        // after the dialog is gone.
        setOnDismissListener {
            handler.removeCallbacksAndMessages(null)
            disposable?.dispose()
        }
        findViewById<TextView>(R.id.titleView).text = "${mSymbol.symbol} ${activity.getString(R.string.contract_position_margin)}"
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener { dismiss() }
        // Submits only when the trimmed input is non-blank and greater than zero, so "0" or "0.00"
        // does nothing.
        findViewById<TextView>(R.id.confirmBtn).setOnClickListener {
            val margin = findViewById<EditText>(R.id.marginInputView).text.trim().toString()
            if (margin.isNotBlank() && BigDecimal(margin) > BigDecimal.ZERO) {
                submitMarginChange()
            }
        }
        findViewById<EditText>(R.id.marginInputView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                var text = s.toString()
                // Limit the number of decimal places to the settle currency scale
                if (text.contains(".")) {
                    // With mScale 2, "12.345" has 6 - 1 - 2 = 3 decimals, so it is cut to
                    // subSequence(0, 5) = "12.34".
                    if (text.length - 1 - text.indexOf(".") > mScale) {
                        text = text.subSequence(0, text.indexOf(".") + mScale + 1).toString()
                        // setText re-enters this watcher with the shortened text, which now has
                        // exactly mScale decimals and so is not cut again.
                        replaceText(text)
                    }
                    if (mScale == 0) {
                        replaceText(text.split(".")[0])
                    }
                }
                // A lone "." is rewritten to "0." with the cursor placed at the end.
                if (text.trim().toString() == ".") replaceText("0" + text.trim().toString())
            }

            private fun replaceText(text: String) {
                findViewById<EditText>(R.id.marginInputView).setText(text)
                findViewById<EditText>(R.id.marginInputView).setSelection(text.length)
            }

            override fun afterTextChanged(s: Editable) {
                // Every change, programmatic ones included, restarts the debounce; confirm is
                // enabled only for non-blank input.
                scheduleEstimate()
                findViewById<TextView>(R.id.confirmBtn).isEnabled = s.trim().isNotBlank()
            }
        })
        // toPlainString avoids exponent notation, so a margin of 1E-8 appears as "0.00000001".
        findViewById<EditText>(R.id.marginInputView).setText(BigDecimal(mPosition.margin).toPlainString())
        findViewById<TextView>(R.id.marginCurrencyView).text = mSymbol.settleCurrency
    }

    private fun showEstimation(estimation: Estimation) {
        currentEstimation = estimation
        // Each row shows a value followed by its currency or unit in the theme's gray via an HTML
        // font tag; prices are rounded to the symbol's pricePrecision.
        findViewById<TextView>(R.id.oldLiqPriceView).text = Html.fromHtml("${estimation.oldLiqPrice.formatRounded(mSymbol.pricePrecision, false)} <font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>${mSymbol.quoteCurrency}</font>")
        findViewById<TextView>(R.id.newLiqPriceView).text = Html.fromHtml("${estimation.newLiqPrice.formatRounded(mSymbol.pricePrecision, false)} <font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>${mSymbol.quoteCurrency}</font>")
        findViewById<TextView>(R.id.oldLeverageView).text = Html.fromHtml("${estimation.oldLeverage} <font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>x</font>")
        findViewById<TextView>(R.id.newLeverageView).text = Html.fromHtml("${estimation.newLeverage} <font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>x</font>")
        findViewById<TextView>(R.id.oldAvailableView).text = Html.fromHtml("${estimation.oldAvailable.formatPriceByCurrency(mSymbol.settleCurrency)} <font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>${mSymbol.settleCurrency}</font>")
        // A negative new available balance is shown as the placeholder "- -" rather than as a
        // number.
        findViewById<TextView>(R.id.newAvailableView).text = Html.fromHtml("${if (estimation.newAvailable.startsWith("-")) "- -" else estimation.newAvailable.formatPriceByCurrency(mSymbol.settleCurrency)} <font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>${mSymbol.settleCurrency}</font>")
    }

    private fun scheduleEstimate() {
        // Makes partial input parseable: "" or "." becomes "0", ".5" becomes "0.5", "3." becomes
        // "3.0".
        val marginStr = findViewById<EditText>(R.id.marginInputView).text.trim().toString().let {
            when {
                it.isBlank() || it == "." -> "0"
                it.startsWith(".") -> "0$it"
                it.endsWith(".") -> "$it" + "0"
                else -> it
            }
        }
        // Debounce the estimate request while the user is typing
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            // Disposing the previous estimate stops an older response from overwriting a newer
            // one.
            disposable?.dispose()
            // The API call blocks on an io thread, and its result is delivered to showEstimation
            // on the main thread; the isDisposed check skips delivery once the subscription has
            // been disposed.
            disposable = io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<Estimation> { emitter ->
                val result = JaltanoConfig.getBaseFexApi().getEstimation(mSymbol.symbol, false, margin = marginStr)
                if (!emitter.isDisposed) emitter.onSuccess(result)
            }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(io.reactivex.functions.Consumer<Estimation> { showEstimation(it) }, io.reactivex.functions.Consumer<Throwable> { reportError(it) })

        }, 600)
    }

    /**
     * Sends the raw trimmed text without the normalization scheduleEstimate applies; the
     * subscription is registered through activity.addDisposable, so dismissing this dialog does
     * not cancel it.
     */
    private fun submitMarginChange() {
        val marginStr = findViewById<EditText>(R.id.marginInputView).text.trim().toString()
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.setCanceledOnTouchOutside(false)
        activity.addDisposable(io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<MarginResult> { emitter ->
            val result = JaltanoConfig.getBaseFexApi().changeMargin(mSymbol.symbol, false, margin = marginStr)
            if (!emitter.isDisposed) emitter.onSuccess(result)
        }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes the request, so neither
                    // onMarginChanged nor onMarginError runs.
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) disposable.dispose()
                    }

                })
                .doFinally {
                    // Runs on success, error or disposal, so the loading dialog is hidden in every
                    // case.
                    loadingDialog.dismiss()
                }
                .subscribe(io.reactivex.functions.Consumer<MarginResult> { onMarginChanged(it) }, io.reactivex.functions.Consumer<Throwable> { onMarginError(it) }))
    }

    private fun onMarginChanged(result: MarginResult) {
        val title = activity.getString(R.string.contract_leverage_update_success, mSymbol.symbol)
        // Fills the success text with the leverage plus "x", the liquidation price formatted for
        // the quote currency, and the margin truncated to mScale decimals.
        val message = activity.getString(R.string.contract_leverage_update_success_info, "${result.leverage}x", result.liquidatePrice.formatPriceByCurrency(mSymbol.quoteCurrency), mSymbol.quoteCurrency, result.margin.formatTruncated(mScale))
        activity.showToast("$title: $message", Toast.LENGTH_SHORT)
        dismiss()
    }

    private fun onMarginError(throwable: Throwable) {
        // When the token-expiry handler claims the error, no further message is shown.
        if (TokenExpiryHandler.handleTokenExpiry(throwable)) return
        // API errors carry an anomaly code that gets a specific message; any other throwable goes
        // to the generic toaster.
        if (throwable is BaseFexApiException) {
            showMarginError(throwable)
        } else {
            ErrorToaster.showError(throwable, activity, null)
        }
    }

    private fun reportError(throwable: Throwable) {
        // Estimate failures are passed only to the token-expiry check, and the previously shown
        // estimation stays on screen.
        TokenExpiryHandler.handleTokenExpiry(throwable)
    }

    private fun showMarginError(throwable: BaseFexApiException) {
        val title = activity.getString(R.string.contract_margin_cant_adjust)
        // Two different codes share the minimum-margin message, and break-open-order quotes the
        // last shown estimate's new liquidation price.
        val message = when (throwable.anomaly) {
            "anomaly.adjust-margin/leverage-too-high" -> activity.getString(R.string.contract_risk_limit_change_failed_leverage_high)
            "anomaly.adjust-margin/cash-insufficient-balance" -> activity.getString(R.string.contract_order_create_failed_open_order_cash_insufficient)
            "anomaly.limit-risk/leverage-too-high" -> activity.getString(R.string.contract_margin_must_greater_than_min_margin)
            "anomaly.adjust-margin/margin-too-little" -> activity.getString(R.string.contract_margin_must_greater_than_min_margin)
            "anomaly.state/locked" -> activity.getString(R.string.contract_order_create_failed_locked)
            "anomaly.adjust-margin/position-liquidated-after-adjust-margin" -> activity.getString(R.string.contract_position_liquidation_trigger_when_margin_change)
            "anomaly.adjust-margin/break-open-order" -> activity.getString(R.string.contract_leverage_update_failed_info_leverage_conflict, currentEstimation.newLiqPrice.formatPriceByCurrency(mSymbol.quoteCurrency), mSymbol.quoteCurrency)
            else -> ""
        }
        // An unmapped anomaly yields an empty message and falls back to ErrorToaster.
        if (message.isNotBlank()) {
            activity.showToast("$title: $message", Toast.LENGTH_LONG)
        } else {
            ErrorToaster.showError(throwable, activity, "")
        }
    }
}
