/*
 * Shows a bottom-anchored dialog for trading against one OTC ad. It renders the ad's user, price,
 * payment icons, pay limit and remaining amount, and lets the user type either a cash value or a
 * token amount; the other field is derived from the ad price. After validation it creates a buy
 * order directly when adType is "sell", and otherwise asks for a PIN and creates a sell order.
 * Each of the two inner watchers is attached only while its own field has focus. While shown, the
 * dialog observes the host activity's lifecycle so the available balance reloads on resume, and
 * order errors go through handleOtcError.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.dialog.OTCPinFormDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCAccount
import com.jaltano.otc.IOTCAd
import com.jaltano.otc.IOTCOrder
import com.jaltano.otc.IOTCTradeLimit
import com.jaltano.otc.OTCAccount
import com.jaltano.otc.OTCApiException
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.ui.gather.GatheringActivity
import com.jaltano.ui.trade.TradeLimitDialogs
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.formatTruncated
import com.jaltano.util.getStringRes
import com.jaltano.util.spToPx
import one.big.R
import java.math.BigDecimal
import java.math.RoundingMode
import org.jetbrains.anko.backgroundResource
import com.jaltano.util.dpToPxF

/**
 * When adType is not "sell", onCreate dereferences account with !!, so callers must pass a
 * non-null account for that case.
 */
class OTCTradeDialog(
    private val activity: BaseActivity,
    private val ad: IOTCAd,
    private val adType: String,
    private var account: IOTCAccount? = null,
    private val otcLimit: IOTCTradeLimit
) : Dialog(activity, R.style.PXNFormDialogTheme), LifecycleObserver {
    /**
     * Holds the in-flight balance reload; it is disposed before a new reload starts and again when
     * the dialog is dismissed.
     */
    private var refreshAccountDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Starts at 8 but is replaced by ad.tokenPrecision in onCreate. It sets the truncation length
     * in AmountTextWatcher and the division scale in PriceTextWatcher.
     */
    private var tokenPrecision = 8
    /**
     * Each watcher is created once because the focus listeners must remove the same instance they
     * added.
     */
    private val priceWatcher = PriceTextWatcher()
    private val amountWatcher = AmountTextWatcher()

    fun getActivity(): BaseActivity = activity
    fun getAd(): IOTCAd = ad
    fun getAdType(): String = adType
    /**
     * Only replaces the stored account; the displayed available text is not updated here.
     */
    fun setAccount(account: IOTCAccount?) {
        this.account = account
    }
    fun getAccount(): IOTCAccount? = account
    fun getOtcLimit(): IOTCTradeLimit = otcLimit

    /**
     * Builds the whole view from the ad, then wires the focus-bound watchers, the All, transfer
     * and submit buttons, and the show/dismiss hooks that attach the lifecycle observer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dialogView = layoutInflater.inflate(R.layout.view_otc_trade_dialog, null as ViewGroup?, false)
        // Only the top corners are rounded, the dialog sits at the bottom of the screen
        dialogView.background = GradientDrawable().apply {
            setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(dialogView.context, R.attr.b1_edittext_disable_bg)))
            // The eight values are x/y radius pairs clockwise from top-left, so the first four
            // give 16dp to the two top corners.
            cornerRadii = floatArrayOf(16.dpToPxF(), 16.dpToPxF(), 16.dpToPxF(), 16.dpToPxF(), 0f, 0f, 0f, 0f)
        }
        setContentView(dialogView)
        // Must be set before either watcher can run, since both read it.
        tokenPrecision = ad.tokenPrecision
        // The sell-only note stays visible only when adType is exactly "sell".
        if (adType != "sell") {
            findViewById<TextView>(ViewIds.sellOnlyText).visibility = View.GONE
        }
        // Bottom gravity with MATCH_PARENT width makes the dialog span the screen width, with its
        // height set by its content.
        window?.apply {
            setGravity(Gravity.BOTTOM)
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
        findViewById<ImageView>(ViewIds.close).setOnClickListener { dismiss() }
        // The sell and non-sell cases use different title strings. The span colors the first
        // occurrence of the user name inside the formatted text.
        findViewById<TextView>(ViewIds.title).text = SpannableString.valueOf(
            if (adType == "sell") activity.getString(R.string.otc_trade_buy_coin_from_people, ad.userName, ad.tokenType)
            else activity.getString(R.string.otc_trade_sell_coin_to_people, ad.userName, ad.tokenType)
        ).apply { setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.b1_blue)), indexOf(ad.userName), indexOf(ad.userName) + ad.userName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        findViewById<TextView>(ViewIds.price).text = SpannableString.valueOf(
            "${ad.price.formatTruncated(ad.currencyPrecision)} ${ad.currency}"
        ).apply {
            // Both spans cover only the trailing currency code, which has exactly
            // ad.currency.length characters after the formatted price and a space.
            setSpan(AbsoluteSizeSpan(14.spToPx()), length - ad.currency.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)), length - ad.currency.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Payment entries are separated by '%', each one starting with its type id before '-'
        val paymentTypes = ad.payment.split("%").map { it.split("-").first().toInt() }
        // An icon is shown when its type id appears anywhere in the parsed list, so repeated ids
        // change nothing.
        findViewById<ImageView>(ViewIds.alipay).visibility = if (paymentTypes.contains(Constants.OTCPaymentType.ALIPAY.value)) View.VISIBLE else View.GONE
        findViewById<ImageView>(ViewIds.wechat).visibility = if (paymentTypes.contains(Constants.OTCPaymentType.WECHAT.value)) View.VISIBLE else View.GONE
        findViewById<ImageView>(ViewIds.bank).visibility = if (paymentTypes.contains(Constants.OTCPaymentType.BANK.value)) View.VISIBLE else View.GONE
        findViewById<ImageView>(ViewIds.pix).visibility = if (paymentTypes.contains(Constants.OTCPaymentType.PIX.value)) View.VISIBLE else View.GONE
        // Upper pay bound is price times remaining amount, e.g. 7.10 × 100.5 = 713.55 before
        // formatting to currencyPrecision. The formatted string is reused as the submit-time
        // maximum.
        val maxPayStr = BigDecimal(ad.price).multiply(BigDecimal(ad.remainAmount)).formatTruncatedDecimal(ad.currencyPrecision)
        // Produces text such as "100-713.55", using minPay exactly as the ad supplies it.
        val payLimit = "${ad.minPay}-${maxPayStr}"
        // The range and the currency code get the same gray; only the separating space is left
        // unspanned.
        findViewById<TextView>(ViewIds.limit).text = SpannableString.valueOf("$payLimit ${ad.currency}").apply {
            setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)), 0, payLimit.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)), length - ad.currency.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(ViewIds.remainAmount).text = ad.remainAmount.formatTruncated(ad.tokenPrecision)
        findViewById<RelativeLayout>(ViewIds.inputLayout).background = GradientDrawable().apply {
            setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(context, R.attr.b1_edittext_bg)))
            cornerRadius = 4.dpToPxF()
        }
        findViewById<TextView>(ViewIds.currencyUnit).text = ad.currency
        findViewById<TextView>(ViewIds.tokenUnit).text = ad.tokenType
        // Watchers are attached only while their field has focus, so programmatic updates do not loop
        findViewById<EditText>(ViewIds.cashInput).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) findViewById<EditText>(ViewIds.cashInput).addTextChangedListener(priceWatcher)
            else findViewById<EditText>(ViewIds.cashInput).removeTextChangedListener(priceWatcher)
        }
        findViewById<EditText>(ViewIds.amountInput).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) findViewById<EditText>(ViewIds.amountInput).addTextChangedListener(amountWatcher)
            else findViewById<EditText>(ViewIds.amountInput).removeTextChangedListener(amountWatcher)
        }
        // Focusing the amount field first attaches amountWatcher, so setText also fills the cash
        // field. clearFocus then detaches the watcher again.
        findViewById<LinearLayout>(ViewIds.allButton).setOnClickListener {
            findViewById<EditText>(ViewIds.amountInput).requestFocus()
            // A "sell" ad fills in the whole remaining amount. Other ads fill in the available
            // balance truncated down, e.g. 12.3456789 at precision 4 gives 12.3456.
            findViewById<EditText>(ViewIds.amountInput).setText(
                if (adType == "sell") ad.remainAmount
                else BigDecimal(account!!.otcAvailable).setScale(ad.tokenPrecision, RoundingMode.DOWN).toPlainString()
            )
            findViewById<EditText>(ViewIds.amountInput).clearFocus()
        }
        // Sell ads hide the balance row and show a green buy button. Other ads show the balance
        // and a red sell button.
        if (adType == "sell") {
            findViewById<LinearLayout>(ViewIds.availableLayout).visibility = View.GONE
            findViewById<DittoTextView>(ViewIds.submit).setText(R.string.otc_trade_buy_right_now)
            findViewById<DittoTextView>(ViewIds.submit).backgroundResource = R.drawable.selector_submit_green
        } else {
            findViewById<TextView>(ViewIds.available).text = activity.getString(R.string.otc_trade_available, BigDecimal(account!!.otcAvailable).setScale(ad.tokenPrecision, RoundingMode.DOWN).toPlainString(), AppUtils.toUpperCaseUs(ad.tokenType))
            findViewById<LinearLayout>(ViewIds.availableLayout).visibility = View.VISIBLE
            findViewById<DittoTextView>(ViewIds.submit).setText(R.string.otc_trade_sell_right_now)
            findViewById<DittoTextView>(ViewIds.submit).backgroundResource = R.drawable.selector_submit_red
        }
        // Opens the OTC transfer screen for this ad's token.
        findViewById<TextView>(ViewIds.transfer).setOnClickListener {
            ActivityNavigator.openTransferOtc(activity, ad.tokenType)
        }
        // Checks run in a fixed order: balance (only for "buy"), then the minimum, then the
        // maximum. Each check stops the click on failure.
        findViewById<DittoTextView>(ViewIds.submit).setOnClickListener {
            AppUtils.hideDialogKeyboard(this)
            // Although named price, this is the cash input value; it is what gets compared with
            // minPay and maxPayStr.
            val price = findViewById<EditText>(ViewIds.cashInput).text.toString().toBigDecimal()
            // For "buy" ads the typed amount may not exceed the same truncated balance that is
            // displayed and used by the All button.
            if (adType == "buy" &&
                BigDecimal(findViewById<EditText>(ViewIds.amountInput).text.toString()).compareTo(
                    BigDecimal(account!!.otcAvailable).setScale(ad.tokenPrecision, RoundingMode.DOWN)
                ) > 0
            ) {
                activity.showSuccessMessage(getStringRes(R.string.otc_trade_asset_not_enough), 1)
                return@setOnClickListener
            }
            if (price.compareTo(BigDecimal(ad.minPay)) < 0) {
                activity.showSuccessMessage(activity.getString(R.string.otc_trade_min_pay, ad.minPay), 1)
                return@setOnClickListener
            }
            // The maximum is the formatted maxPayStr, so a cash value equal to the displayed bound
            // passes.
            if (price.compareTo(BigDecimal(maxPayStr)) > 0) {
                activity.showSuccessMessage(getStringRes(R.string.otc_trade_max_pay), 1)
                return@setOnClickListener
            }
            // Both strings are sent to the API exactly as typed.
            val tradeAssetAmount = findViewById<EditText>(ViewIds.amountInput).text.toString()
            val tradeCurrencyAmount = findViewById<EditText>(ViewIds.cashInput).text.toString()
            // For "sell" ads the order is created straight away. The API call runs on the io
            // scheduler and the result is handled on the main thread.
            if (adType == "sell") {
                val loadingDialog = LoadingDialog(activity)
                loadingDialog.setCanceledOnTouchOutside(false)
                // Registering with the activity ties the request to the activity's disposables
                // rather than to this dialog.
                activity.addDisposable(
                    io.reactivex.Single.create<IOTCOrder> { emitter ->
                        val order = JaltanoConfig.getOtcApi().createBuyOrder(ad.id, tradeAssetAmount, tradeCurrencyAmount)
                        // Skips emitting when the subscriber has already disposed, for example
                        // after the loading dialog was cancelled.
                        if (!emitter.isDisposed()) emitter.onSuccess(order)
                    }.toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                            loadingDialog.show()
                            // Cancelling the loading dialog disposes the request. doFinally then
                            // dismisses the loading dialog on success, error or disposal alike.
                            loadingDialog.setOnCancelListener { if (!disposable.isDisposed()) disposable.dispose() }
                        })
                        .doFinally { loadingDialog.dismiss() }
                        .subscribe(io.reactivex.functions.Consumer<IOTCOrder> { order ->
                            ActivityNavigator.openOrderDetail(activity, order.orderNumber, true)
                            dismiss()
                        }, io.reactivex.functions.Consumer<Throwable> { error ->
                            if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                                handleOtcError(activity, otcLimit, error)
                            }
                        })
                )
            } else {
                // Every other ad type first collects a PIN. The callback then runs the same
                // pipeline with createSellOrder and passes false to the order detail.
                OTCPinFormDialog(activity) { pin ->
                    val loadingDialog = LoadingDialog(activity)
                    loadingDialog.setCanceledOnTouchOutside(false)
                    activity.addDisposable(
                        io.reactivex.Single.create<IOTCOrder> { emitter ->
                            val order = JaltanoConfig.getOtcApi().createSellOrder(ad.id, tradeAssetAmount, tradeCurrencyAmount, pin)
                            if (!emitter.isDisposed()) emitter.onSuccess(order)
                        }.toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                                loadingDialog.show()
                                loadingDialog.setOnCancelListener { if (!disposable.isDisposed()) disposable.dispose() }
                            })
                            .doFinally { loadingDialog.dismiss() }
                            .subscribe(io.reactivex.functions.Consumer<IOTCOrder> { order ->
                                ActivityNavigator.openOrderDetail(activity, order.orderNumber, false)
                                dismiss()
                            }, io.reactivex.functions.Consumer<Throwable> { error ->
                                if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                                    handleOtcError(activity, otcLimit, error)
                                }
                            })
                    )
                }.show()
            }
        }
        findViewById<TextView>(ViewIds.remark).text = ad.remark
        // Adding the observer while the activity is resumed delivers ON_RESUME right away, so the
        // balance reloads as soon as the dialog shows.
        setOnShowListener {
            activity.lifecycle.addObserver(this)
        }
        setOnDismissListener {
            // Stops a pending reload so it cannot write into a dismissed dialog, and removes the
            // observer so later resumes are ignored.
            refreshAccountDisposable?.let { if (!it.isDisposed()) it.dispose() }
            activity.lifecycle.removeObserver(this)
        }
    }

    /**
     * Runs on each activity resume while the dialog is shown, and does nothing unless adType is
     * "buy".
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun refreshAvailableAccount() {
        if (adType != "buy") return
        refreshAccountDisposable?.let { if (!it.isDisposed()) it.dispose() }
        // Finds the OTC account whose asset symbol matches the token ignoring case. Available is
        // balance minus lockedBalance, e.g. 10.5 − 2.25 = 8.25.
        refreshAccountDisposable = io.reactivex.Single.create<IOTCAccount> { emitter ->
            val account = JaltanoApi.getInstance().otcAccounts
                .find { otcAccount -> otcAccount.asset.symbol.equals(ad.tokenType, true) }
                ?.let { otcAccount ->
                    OTCAccount(otcAccount.asset.uuid, otcAccount.asset.symbol, "", otcAccount.asset.scale,
                        BigDecimal(otcAccount.balance).minus(BigDecimal(otcAccount.lockedBalance)).toPlainString(),
                        otcAccount.lockedBalance, "", "")
                }
            // A missing asset becomes an error, so the error consumer shows it unless the
            // token-expiry handler takes it.
            if (!emitter.isDisposed()) {
                if (account != null) emitter.onSuccess(account)
                else emitter.onError(RuntimeException("Cant find asset ${ad.tokenType}"))
            }
        }.toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(io.reactivex.functions.Consumer<IOTCAccount> {
            // Storing the result means the submit check and the All button use the refreshed
            // balance.
            account = it
            findViewById<TextView>(ViewIds.available).text = activity.getString(R.string.otc_trade_available, BigDecimal(account!!.otcAvailable).setScale(ad.tokenPrecision, RoundingMode.DOWN).toPlainString(), AppUtils.toUpperCaseUs(ad.tokenType))
        }, io.reactivex.functions.Consumer<Throwable> { error ->
            if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                ErrorToaster.showError(error, activity, null)
            }
        })
    }

    /**
     * The submit button is enabled only when both fields are non-blank and parse to values greater
     * than zero. It runs after each watcher's afterTextChanged.
     */
    private fun updateSubmitButton() {
        findViewById<DittoTextView>(ViewIds.submit).isEnabled =
            !findViewById<EditText>(ViewIds.cashInput).text.toString().isBlank() &&
                    BigDecimal(findViewById<EditText>(ViewIds.cashInput).text.toString()).compareTo(BigDecimal.ZERO) > 0 &&
                    !findViewById<EditText>(ViewIds.amountInput).text.toString().isBlank() &&
                    BigDecimal(findViewById<EditText>(ViewIds.amountInput).text.toString()).compareTo(BigDecimal.ZERO) > 0
    }

    // Keeps the cash input at two decimals and derives the token amount from it
    private inner class PriceTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        /**
         * Cuts extra decimals, e.g. "12.345" has three after the dot and becomes "12.34". The
         * setText re-enters this watcher, which is still attached, but the second pass changes
         * nothing. The cursor is moved to the end.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            var temp = s.toString()
            if (temp.contains(".") && temp.length - 1 - temp.indexOf(".") > 2) {
                temp = temp.subSequence(0, temp.indexOf(".") + 2 + 1).toString()
                findViewById<EditText>(ViewIds.cashInput).setText(Editable.Factory.getInstance().newEditable(temp))
                findViewById<EditText>(ViewIds.cashInput).setSelection(temp.length)
            }
            // A lone "." becomes "0.".
            if (temp.trim().substring(0) == ".") {
                temp = "0${temp.trim()}"
                findViewById<EditText>(ViewIds.cashInput).setText(Editable.Factory.getInstance().newEditable(temp))
                findViewById<EditText>(ViewIds.cashInput).setSelection(temp.length)
            }
        }

        /**
         * Derives the amount as cash ÷ price at tokenPrecision, rounded down, e.g. 100 ÷ 7.1 at 4
         * gives 14.0845. The amount field is unfocused and so has no watcher, so this does not
         * loop back.
         */
        override fun afterTextChanged(s: Editable) {
            if (findViewById<EditText>(ViewIds.cashInput).text.toString().isBlank()) {
                // Clearing the cash field also clears the amount field.
                findViewById<EditText>(ViewIds.amountInput).setText(null as String?)
            } else {
                findViewById<EditText>(ViewIds.amountInput).setText(
                    Editable.Factory.getInstance().newEditable(
                        BigDecimal(findViewById<EditText>(ViewIds.cashInput).text.toString())
                            .divide(BigDecimal(ad.price), tokenPrecision, RoundingMode.DOWN).toPlainString()
                    )
                )
            }
            updateSubmitButton()
        }
    }

    // Keeps the token amount at the token precision and derives the cash value from it
    private inner class AmountTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            var temp = s.toString()
            // Uses tokenPrecision instead of two, e.g. "1.234567" at precision 4 becomes "1.2345".
            if (temp.contains(".") && temp.length - 1 - temp.indexOf(".") > tokenPrecision) {
                temp = temp.subSequence(0, temp.indexOf(".") + tokenPrecision + 1).toString()
                findViewById<EditText>(ViewIds.amountInput).setText(Editable.Factory.getInstance().newEditable(temp))
                findViewById<EditText>(ViewIds.amountInput).setSelection(temp.length)
            }
            if (temp.trim().substring(0) == ".") {
                temp = "0${temp.trim()}"
                findViewById<EditText>(ViewIds.amountInput).setText(Editable.Factory.getInstance().newEditable(temp))
                findViewById<EditText>(ViewIds.amountInput).setSelection(temp.length)
            }
        }

        /**
         * Derives cash as amount × price formatted to currencyPrecision, e.g. 2.5 × 7.1 = 17.75.
         * The cash field is unfocused, so its watcher is not attached.
         */
        override fun afterTextChanged(s: Editable) {
            if (findViewById<EditText>(ViewIds.amountInput).text.toString().isBlank()) {
                findViewById<EditText>(ViewIds.cashInput).setText(null as String?)
            } else {
                findViewById<EditText>(ViewIds.cashInput).setText(
                    Editable.Factory.getInstance().newEditable(
                        BigDecimal(findViewById<EditText>(ViewIds.amountInput).text.toString())
                            .multiply(BigDecimal(ad.price)).formatTruncatedDecimal(ad.currencyPrecision)
                    )
                )
            }
            updateSubmitButton()
        }
    }

    companion object {
        /**
         * Lives in the companion so it can be called without a dialog instance. Only
         * OTCApiException codes are mapped; everything else goes to ErrorToaster.
         */
        fun handleOtcError(activity: BaseActivity, otcLimit: IOTCTradeLimit, throwable: Throwable) {
            if (throwable is OTCApiException) {
                when (throwable.errorCode) {
                    // Shows the asset-PIN-incorrect message.
                    40104 ->
                        activity.showSuccessMessageRes(R.string.account_asset_pin_incorrect, 1)
                    // Shows the PIN-frozen message.
                    40355 ->
                        activity.showSuccessMessageRes(R.string.asset_pin_has_freezing_with_2_hours, 1)
                    // Shows a tips dialog. Its confirm button opens the gathering editor with an
                    // empty string and true, and its cancel button has no action.
                    300036 -> DialogUtils.showTipsDialogWithCancel(
                        activity,
                        activity.getString(R.string.hint_str),
                        activity.getString(R.string.you_have_not_bind_receive_account),
                        activity.getString(R.string.bind_right_now_str),
                        { GatheringActivity.openEditor(activity, "", true) },
                        activity.getString(R.string.str_cancel),
                        null
                    )
                    // Shows the cancel-limit dialog.
                    300067 ->
                        TradeLimitDialogs.showCancelLimitDialog(activity)
                    // 300081 and 300082 both run the identity check with the trade limit; they
                    // differ only in the boolean passed.
                    300081 ->
                        TradeLimitDialogs.checkIdentity(activity, true, otcLimit)
                    300082 ->
                        TradeLimitDialogs.checkIdentity(activity, false, otcLimit)
                    // Shows the risk-status message.
                    300085 ->
                        activity.showSuccessMessageRes(R.string.str_otc_sell_user_risk_status_error, 1)
                    // Shows the risk message.
                    300086 ->
                        activity.showSuccessMessageRes(R.string.str_otc_sell_user_risk_error, 1)
                    else ->
                        ErrorToaster.showError(throwable, activity, null)
                }
            } else {
                // Errors that are not OTCApiException are passed straight to ErrorToaster.
                ErrorToaster.showError(throwable, activity, null)
            }
        }
    }
}
