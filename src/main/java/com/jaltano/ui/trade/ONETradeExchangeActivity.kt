/*
 * Lets the user buy or sell one asset by typing either a fiat amount or a token quantity, and
 * shows a live estimate of the other side using the reference price passed in the intent. onCreate
 * reads the intent extras before building the views, because the view setup reads those fields.
 * onResume redraws the login and balance row, then reloads the allowed price range and, for a
 * sell, the account balance. Submitting runs a chain of steps: login and user-status checks, the
 * trade limit, the range checks and the ad fetch. It then shows a payment dialog and ends at a
 * trade confirmation dialog. All network calls run on the io scheduler, deliver on the main thread
 * and are registered through addDisposable.
 */
package com.jaltano.ui.trade

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.danielstudio.lib.ditto.DittoLinearLayout
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoConfig
import com.jaltano.account.AccountNavigator
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Account
import com.jaltano.otc.Constants
import com.jaltano.otc.IONETradeAssetReferPrice
import com.jaltano.otc.IONETradePriceRange
import com.jaltano.otc.IOTCExchange
import com.jaltano.otc.IOTCGather
import com.jaltano.otc.IOTCTradeLimit
import com.jaltano.JaltanoApi
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ActivitySubAccountLoginEventHelper
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.formatTruncated
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.getBuyOrSell
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.getThemedDrawable
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.showKeyboard
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R
import java.math.BigDecimal

/**
 * The trade direction from the intent is fixed for the screen's life. It sets the layout branch,
 * the button colour and whether a balance is loaded. The exchange way can be toggled at any time.
 */
class ONETradeExchangeActivity : BaseActivity() {

    /**
     * Set in readExtras. BUY and SELL are the two values this screen branches on.
     */
    private lateinit var exchangeType: Constants.ONETradeExchangeType

    /**
     * FIAT means the user types a fiat amount and sees an estimated asset quantity. TOKEN means
     * the user types an asset quantity and sees an estimated fiat amount.
     */
    enum class ExchangeWay {
        FIAT,
        TOKEN
    }

    /**
     * First assigned by the setExchangeWay call near the end of initViews. The listeners that read
     * it only fire on user input or on the setText inside that call, which runs after the
     * assignment.
     */
    private lateinit var exchangeWay : ExchangeWay
    private lateinit var assetName : String
    /**
     * Number of decimal places for asset quantities. It is used as the division scale, the input
     * limit in TOKEN mode and the precision of the balance and hint text.
     */
    private var assetScale = 0
    /**
     * Stays null until loadPriceRange succeeds. While it is null, the input hint shows generic
     * text and submitOrder and guardTradeLimit skip their range checks.
     */
    private var priceRange: IONETradePriceRange? = null
    /**
     * Only ever loaded for SELL. While it is null, the balance row shows "--" and the "all" link
     * does nothing.
     */
    private var balance : Account? = null
    /**
     * Its value is turned into a BigDecimal for every conversion between fiat and token.
     */
    private lateinit var lastPrice: IONETradeAssetReferPrice
    /**
     * Swapped with submitUnableBg by updateSubmitButton. Its colour comes from the BUY or SELL
     * branch of initViews, so that branch must run before any updateSubmitButton call.
     */
    private lateinit var submitEnableBg: GradientDrawable
    private lateinit var submitUnableBg: GradientDrawable
    private var currency = "CNY"

    override fun onCreate(savedInstanceState : Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        // readExtras must run before initViews, which reads exchangeType, assetName, assetScale
        // and lastPrice.
        readExtras()
        initViews()
        // The helper is handed a block that closes this screen.
        ActivitySubAccountLoginEventHelper(this) {
            finish()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // The cached balance is redrawn first because the token state may have changed while the
        // screen was hidden, for example after the login link opened the login screen. This
        // switches the login and "all" links straight away. Each loader below returns early when
        // there is no token.
        updateBalance(balance)
        loadPriceRange()
        loadBalance()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    private fun readExtras() {
        // The "exchange_type" and "last_price" extras must be present, because the non-null casts
        // throw otherwise. This runs before initViews, which reads these fields. The "CNY"
        // initializer of currency is always replaced here.
        exchangeType = intent.getSerializableExtra("exchange_type") as Constants.ONETradeExchangeType
        assetName = intent.getStringExtraOrEmpty("asset_name")
        // Falls back to 8 decimal places when the extra is absent.
        assetScale = intent.getIntExtra("assetScale", 8)
        lastPrice = intent.getSerializableExtra("last_price") as IONETradeAssetReferPrice
        currency = intent.getStringExtraOrEmpty("currency")
    }


    private fun initViews() {
        setContentView(R.layout.activity_one_trade_exchange)

        // Background for the disabled button, with the same 3dp corners as the enabled one.
        submitUnableBg = GradientDrawable().apply {
            setColor(resolveThemeColor(R.attr.b1_secondary_gray)) // 定义填充色
            cornerRadius = 3.dpToPxFloat()
        }

        findViewById<ImageView>(R.id.tx_back).run {
            setOnClickListener { finish() }
            setImageDrawable(getThemedDrawable(R.drawable.ic_back_arrow_left_white))
        }

        when(exchangeType) {
            // BUY hides the asset row, so the swap row gets a 16dp top margin instead of 6dp. BUY
            // also shows the bottom hint and uses the buy colour.
            Constants.ONETradeExchangeType.BUY -> {
                findViewById<TextView>(R.id.tx_title).run {
                    text =
                        getString(R.string.otc_trade_i_want_buy) + " : " + assetName
                }
                findViewById<LinearLayout>(R.id.ll_asset).visibility = View.GONE
                findViewById<DittoLinearLayout>(R.id.ll_swap).run {
                    (this.layoutParams as LinearLayout.LayoutParams).topMargin = 16.dpToPx()
                }
                findViewById<TextView>(R.id.tx_bottom_right_hint).visibility = View.VISIBLE
                submitEnableBg = GradientDrawable().apply {
                    setColor(ColorStateList.valueOf(getBuyOrSell(true))) // 定义填充色
                    cornerRadius = 3.dpToPxFloat()
                }
                findViewById<TextView>(R.id.submitTv).run {
                    setText(R.string.str_one_trade_exchange_buy_confirm)
                }
            }
            // SELL shows the asset row, where the balance and "all" link live, and uses the sell
            // colour.
            Constants.ONETradeExchangeType.SELL -> {
                findViewById<TextView>(R.id.tx_title).run {
                    text =
                        getString(R.string.otc_trade_i_want_sell) + " : " + assetName
                }
                findViewById<LinearLayout>(R.id.ll_asset).visibility = View.VISIBLE
                findViewById<DittoLinearLayout>(R.id.ll_swap).run {
                    (this.layoutParams as LinearLayout.LayoutParams).topMargin = 6.dpToPx()
                }
                submitEnableBg = GradientDrawable().apply {
                    setColor(ColorStateList.valueOf(getBuyOrSell(false))) // 定义填充色
                    cornerRadius = 3.dpToPxFloat()
                }
                findViewById<TextView>(R.id.submitTv).run {
                    setText(R.string.str_one_trade_exchange_sell_confirm)
                }
            }
        }
        // Flips between FIAT and TOKEN. setExchangeWay then clears the input because the unit of
        // the typed number changes.
        findViewById<TextView>(R.id.assetOrFiatSwitchTv).setOnClickListener {
            setExchangeWay(if (exchangeWay == ExchangeWay.FIAT) ExchangeWay.TOKEN else ExchangeWay.FIAT)
        }

        findViewById<EditText>(R.id.inputEt).addTextChangedListener(object  : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Reads the field's current text rather than s, so it sees any rewrite made in
                // onTextChanged.
                val exchangeValue = findViewById<EditText>(R.id.inputEt).text.toString()
                // isBlank also treats input made only of spaces as empty.
                if (exchangeValue.isBlank()){
                    findViewById<TextView>(R.id.tx_will_get_amount).text = "0"
                } else {
                    findViewById<TextView>(R.id.tx_will_get_amount).text = when (exchangeWay) {
                        ExchangeWay.FIAT -> {
                            // Fiat to asset: the fiat value is divided by the price and rounded
                            // down at assetScale. For example, 100 at price 7.25 with scale 8
                            // gives 13.79310344.
                            exchangeValue.toBigDecimal()
                                .divide(lastPrice.value.toBigDecimal(), assetScale, BigDecimal.ROUND_DOWN)
                                .formatTruncatedDecimal(assetScale)
                        }
                        ExchangeWay.TOKEN -> {
                            // Asset to fiat: the quantity is multiplied by the price and formatted
                            // to 2 decimals. For example, 2 at price 7.25 gives 14.50.
                            exchangeValue.toBigDecimal()
                                .multiply(lastPrice.value.toBigDecimal())
                                .formatTruncatedDecimal(2)
                        }
                    }
                }
                // Recomputed on every edit so the button follows whether the input is blank.
                updateSubmitButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,count: Int,after: Int) {}

            // Cut extra decimal places and turn a lone "." into "0."
            override fun onTextChanged(s: CharSequence, start: Int,before: Int,count: Int) {
                // FIAT input allows 2 decimals and TOKEN input allows assetScale decimals. For
                // example, "12.345" in FIAT has 3 digits after the dot, so it becomes "12.34". The
                // setText call re-enters this watcher, and the second pass finds nothing to cut.
                val scale = if (exchangeWay == ExchangeWay.FIAT) 2 else assetScale
                var temp = s.toString()
                val posDot = temp.indexOf(".")
                if ( temp.contains(".") && temp.length - 1 - posDot > scale ) {
                    temp = temp.subSequence(0,posDot + scale + 1).toString()
                    findViewById<EditText>(R.id.inputEt).setText(Editable.Factory.getInstance().newEditable(temp))
                    // Moves the caret to the end, because setText would otherwise leave it at the
                    // start.
                    findViewById<EditText>(R.id.inputEt).setSelection(temp.length)
                }
                temp = temp.trim()
                if ( temp == ".") {
                    temp = "0$temp"
                    findViewById<EditText>(R.id.inputEt).setText(Editable.Factory.getInstance().newEditable(temp))
                    findViewById<EditText>(R.id.inputEt).setSelection(temp.length)
                }
            }

        })
        // Posted so the keyboard is requested after the field is attached and laid out.
        findViewById<EditText>(R.id.inputEt).post {
            showKeyboard(findViewById(R.id.inputEt))
        }

        findViewById<TextView>(R.id.tx_login).setOnClickListener {
            AccountNavigator.redirectToLogin(this)
        }

        // Fills the input with the whole available balance in the current unit. In FIAT mode, a
        // balance of 1.5 at price 7.25 becomes 10.875, which is truncated to 10.87. In TOKEN mode
        // the balance is written at assetScale. Setting the text fires the watcher, so the
        // estimate updates too.
        findViewById<TextView>(R.id.tx_all).setOnClickListener {
            balance?.let {
                findViewById<EditText>(R.id.inputEt)
                    .setText(
                        when (exchangeWay) {
                            ExchangeWay.FIAT -> {
                                it.availableBalance.multiply(lastPrice.value.toBigDecimal()).formatTruncatedDecimal(2)
                            }
                            ExchangeWay.TOKEN -> {
                                it.availableBalance.formatTruncatedDecimal(assetScale)
                            }
                        }
                    )
                // Moves the caret to the end only when the field has focus.
                if (findViewById<EditText>(R.id.inputEt).hasFocus()) findViewById<EditText>(R.id.inputEt).setSelection(findViewById<EditText>(R.id.inputEt).text.length)
            }
        }

        // BUY starts in FIAT mode and SELL starts in TOKEN mode. exchangeWay is still
        // uninitialized here, so the same-value guard in setExchangeWay lets this first call
        // through.
        setExchangeWay(if(exchangeType == Constants.ONETradeExchangeType.BUY) ExchangeWay.FIAT else ExchangeWay.TOKEN)
        if (exchangeType == Constants.ONETradeExchangeType.SELL) {
            // Draws the balance row, which shows "--" until loadBalance returns.
            updateBalance(balance)
        }
        updateLastPrice(lastPrice)

        findViewById<TextView>(R.id.submitTv).setOnClickListener {
            submitOrder()
        }
        // The input is empty at this point, so the button starts disabled.
        updateSubmitButton()
    }

    /**
     * Returns early without a session token. The request is built inside the block given to
     * AccountActions.runAsync, and both the outer and inner disposables go through addDisposable.
     */
    private fun loadPriceRange() {
        if (!AccountSessionManager.getInstance().hasToken()) return
        addDisposable(
            AccountActions.runAsync {
                addDisposable(
                    Observable
                        .create<IONETradePriceRange> {
                            if (!it.isDisposed) {
                                // The emitter sends one item and never completes, so firstElement
                                // turns the stream into a single-result Maybe. An exception thrown
                                // by the API call reaches the error handler.
                                it.onNext(JaltanoConfig.getOtcApi().getONETradePriceRange(exchangeType, assetName))
                            }
                        }.firstElement()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {
                                updatePriceRange(it)
                            },
                            { e ->
                                e.printStackTrace()
                                // Token expiry gets the first chance to handle the error. A toast
                                // is shown only when it declines.
                                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                                    ErrorToaster.showError(e, this, "")
                                }
                            }
                        )
                )
            }
        )
    }

    private fun loadBalance() {
        if (!AccountSessionManager.getInstance().hasToken()) return
        // Only SELL needs the asset balance. In BUY, balance stays null.
        if (exchangeType == Constants.ONETradeExchangeType.SELL) {
            addDisposable(
                AccountActions.runAsync {
                    addDisposable(
                        Observable
                            .create<Account> {
                                if (!it.isDisposed) {
                                    it.onNext(JaltanoApi.getInstance().getOtcAccount(assetName))
                                }
                            }.firstElement()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                {
                                    updateBalance(it)
                                },
                                { e ->
                                    e.printStackTrace()
                                    if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                                        ErrorToaster.showError(e, this, "")
                                    }
                                }
                            )
                    )
                }
            )
        }
    }

    private fun updateSubmitButton() {
        findViewById<TextView>(R.id.submitTv).run {
            // Enabled exactly when the input is not blank. The amount is not checked against the
            // range here; submitOrder does that.
            isEnabled = !this@ONETradeExchangeActivity.findViewById<EditText>(R.id.inputEt).text.isBlank()
            background = if(isEnabled) submitEnableBg else submitUnableBg
        }
    }

    private fun updateBalance(it: Account?) {
        // The value is stored even when logged out, so a later redraw can show it.
        balance = it
        if (AccountSessionManager.getInstance().hasToken()) {
            // With a token, the row shows the available balance at assetScale plus the asset name,
            // or "--" while the balance is null. The "all" link is shown and the login link is
            // hidden. Without a token, the row is filled with an empty argument and the login link
            // is shown instead.
            findViewById<TextView>(R.id.tx_balance).text =
                getString(
                    R.string.str_one_trade_exchange_sell_max,
                    ((balance?.availableBalance?.formatTruncatedDecimal(assetScale) ?: "--") + " $assetName")
                )
            findViewById<TextView>(R.id.tx_login).visibility = View.GONE
            findViewById<TextView>(R.id.tx_all).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tx_balance).text =
                getString(
                    R.string.str_one_trade_exchange_sell_max,
                    ""
                )
            findViewById<TextView>(R.id.tx_login).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tx_all).visibility = View.GONE
        }
    }

    private fun updateLastPrice(it: IONETradeAssetReferPrice) {
        lastPrice = it
        // Shows the price of one asset unit in the chosen currency, using the raw price value.
        findViewById<TextView>(R.id.tx_asset_price).text = "1 $assetName ≈ ${it.value} $currency"
    }

    private fun updatePriceRange(it: IONETradePriceRange?) {
        priceRange = it
        when(exchangeWay) {
            // Once a range is loaded, the hint reads "min ~ max" in the unit of the current way.
            // Fiat bounds are truncated to 2 decimals and token bounds to assetScale. Before that,
            // the hint shows a generic prompt.
            ExchangeWay.FIAT -> findViewById<EditText>(R.id.inputEt).hint = (if (priceRange == null) getString(R.string.str_one_trade_exchange_by_fiat_hint, currency) else
                (priceRange!!.min.fiat.formatTruncated(2) + " ~ " + priceRange!!.max.fiat.formatTruncated(2)))
            ExchangeWay.TOKEN -> findViewById<EditText>(R.id.inputEt).hint = (if (priceRange == null) getString(if (exchangeType == Constants.ONETradeExchangeType.BUY) R.string.str_one_trade_exchange_buy_by_amount_hint else R.string.str_one_trade_exchange_sell_by_amount_hint) else
                (priceRange!!.min.token.formatTruncated(assetScale) + " ~ " + priceRange!!.max.token.formatTruncated(assetScale)))
        }
    }

    private fun setExchangeWay(it: ExchangeWay) {
        // Returning when the way is unchanged keeps the typed amount. The isInitialized check lets
        // the first call from initViews through.
        if (::exchangeWay.isInitialized && exchangeWay == it) return
        exchangeWay = it
        when(it) {
            // FIAT: the input unit is the currency and the estimate unit is the asset. TOKEN
            // reverses both labels and the switch text.
            ExchangeWay.FIAT -> {
                findViewById<TextView>(R.id.assetOrFiatSwitchTv).setText(if (exchangeType == Constants.ONETradeExchangeType.BUY) R.string.str_one_trade_exchange_buy_by_amount else R.string.str_one_trade_exchange_sell_by_amount)
                findViewById<TextView>(R.id.tx_exchange_unit).text = currency
                findViewById<TextView>(R.id.estimateTv).setText(R.string.str_one_trade_exchange_estimate_amount)
                findViewById<TextView>(R.id.tx_estimate_unit).text = assetName
            }
            ExchangeWay.TOKEN -> {
                findViewById<TextView>(R.id.assetOrFiatSwitchTv).setText(if (exchangeType == Constants.ONETradeExchangeType.BUY) R.string.str_one_trade_exchange_buy_by_fiat else R.string.str_one_trade_exchange_sell_by_fiat)
                findViewById<TextView>(R.id.tx_exchange_unit).text = assetName
                findViewById<TextView>(R.id.estimateTv).setText(R.string.str_one_trade_exchange_estimate_fiat)
                findViewById<TextView>(R.id.tx_estimate_unit).text = currency
            }
        }
        // Redraws the hint in the new unit.
        updatePriceRange(priceRange)
        // Clears the input, which fires the watcher. The estimate resets to "0" and the submit
        // button is disabled.
        findViewById<EditText>(R.id.inputEt).setText(null)
    }

    private fun guardTradeLimit(callback: (IOTCTradeLimit) -> Unit) {
        // Continues only after the login requirement is met and checkOtcUserStatus returns true.
        // The trade limit is then loaded with a flag that is true for BUY.
        OTCTradeFragment.requireOtcLogin(this) {
            if (OTCTradeFragment.checkOtcUserStatus(this)) {
                TradeLimitDialogs.loadTradeLimit(this, exchangeType === Constants.ONETradeExchangeType.BUY) { otcTradeLimit ->
                    if (exchangeType == Constants.ONETradeExchangeType.SELL && priceRange != null && balance != null && balance!!.availableBalance!! < BigDecimal(priceRange!!.min.token)) {
                        DialogUtils.showTipsDialogWithCancel(
                            this, getString(R.string.hint_str),
                            getString(R.string.str_one_trade_exchange_need_transfer),
                            getString(R.string.otc_transfer),
                            { _ ->
                                ActivityNavigator.openWebUrl(this,assetName)
                            },
                            getString(R.string.str_cancel),
                            null
                        )
                    } else {
                        callback(otcTradeLimit)
                    }
                }
            }
        }
    }

    private fun submitOrder() {
        guardTradeLimit { tradeLimit ->
            val amount = findViewById<EditText>(R.id.inputEt).text.toString()
            // The button is disabled while the input is blank, so the text reaching here is
            // non-blank.
            val amountBD = amount.toBigDecimal()
            when (exchangeWay) {
                ExchangeWay.FIAT -> {
                    // The amount is checked against the fiat bounds. Below the minimum or above
                    // the maximum, a long toast names the bound and the currency and nothing is
                    // fetched. Without a loaded range, both checks are skipped.
                    if (priceRange != null && amountBD < priceRange!!.min.fiat.toBigDecimal()) {
                        showSuccessMessage(
                            getString(
                                if (exchangeType == Constants.ONETradeExchangeType.BUY) R.string.str_one_trade_exchange_buy_fiat_min_tip else R.string.str_one_trade_exchange_sell_fiat_min_tip,
                                priceRange!!.min.fiat.formatTruncated(2) + " " + currency
                            ),
                            Toast.LENGTH_LONG
                        )
                    } else if (priceRange != null && amountBD > priceRange!!.max.fiat.toBigDecimal()) {
                        showSuccessMessage(
                            getString(
                                if (exchangeType == Constants.ONETradeExchangeType.BUY) R.string.str_one_trade_exchange_buy_fiat_max_tip else R.string.str_one_trade_exchange_sell_fiat_max_tip,
                                priceRange!!.max.fiat.formatTruncated(2) + " " + currency
                            ),
                            Toast.LENGTH_LONG
                        )
                    } else {
                        // fiat数据提交
                        fetchAds(exchangeType,assetName, null, amount, {
                            showAdsDialog(
                                it,
                                tradeLimit,
                                ExchangeWay.FIAT,
                                amount,
                                null
                            )
                        })
                    }
                }
                ExchangeWay.TOKEN -> {
                    // Same checks against the token bounds, with the bound shown at assetScale
                    // plus the asset name.
                    if (priceRange != null && amountBD < priceRange!!.min.token.toBigDecimal()) {
                        showSuccessMessage(
                            getString(
                                if (exchangeType == Constants.ONETradeExchangeType.BUY) R.string.str_one_trade_exchange_buy_amount_min_tip else R.string.str_one_trade_exchange_sell_amount_min_tip,
                                priceRange!!.min.token.formatTruncated(assetScale) + " " + assetName
                            ),
                            Toast.LENGTH_LONG
                        )
                    } else if (priceRange != null && amountBD > priceRange!!.max.token.toBigDecimal()) {
                        showSuccessMessage(
                            getString(
                                if (exchangeType == Constants.ONETradeExchangeType.BUY) R.string.str_one_trade_exchange_buy_amount_max_tip else R.string.str_one_trade_exchange_sell_amount_max_tip,
                                priceRange!!.max.token.formatTruncated(assetScale) + " " + assetName
                            ),
                            Toast.LENGTH_LONG
                        )
                    } else {
                        // token数据提交
                        fetchAds(exchangeType, assetName, amount, null, {
                            showAdsDialog(
                                it,
                                tradeLimit,
                                ExchangeWay.TOKEN,
                                null,
                                amount
                            )
                        })
                    }
                }
            }
        }
    }

    /**
     * From submitOrder, exactly one of fiat_amount and token_amount is non-null, and it matches
     * exchangeWay.
     */
    private fun showAdsDialog(
        it: List<IOTCExchange>,
        otcLimit: IOTCTradeLimit,
        exchangeWay: ExchangeWay,
        fiat_amount: String?,
        token_amount: String?
    ) {
        // An empty ad list shows the expired-data message and stops the flow.
        if (it.isEmpty()) {
            showSuccessMessageRes(R.string.str_one_trade_exchange_ads_data_expired, Toast.LENGTH_LONG)
            return
        }
        // BUY: the user picks one ad, then the confirmation opens with no payment account. SELL:
        // the user's payment accounts are fetched first, then ReceivePaymentDialog picks both an
        // ad and a receiving account for the confirmation.
        if (this.exchangeType == Constants.ONETradeExchangeType.BUY) {
            val paymentSelectDialog = PaymentSelectDialog(this, it, { one ->
                // payment select
                TradeConfirmDialog(
                    this,
                    one,
                    Constants.ONETradeExchangeType.BUY,
                    exchangeWay,
                    otcLimit,
                    fiat_amount,
                    token_amount,
                    null
                ).show()
            })
            paymentSelectDialog.show()
        } else {
            fetchPayments { payments ->
                val receivePaymentDialog = ReceivePaymentDialog(this, it, payments, { one, payment ->
                    // payment card
                    TradeConfirmDialog(
                        this,
                        one,
                        Constants.ONETradeExchangeType.SELL,
                        exchangeWay,
                        otcLimit,
                        fiat_amount,
                        token_amount,
                        payment
                    ).show()
                })
                receivePaymentDialog.show()
            }
        }
    }

    /**
     * The exchangeType and assetName parameters shadow the fields of the same names. The ad
     * request also sends the currency field.
     */
    private fun fetchAds(exchangeType: Constants.ONETradeExchangeType, assetName:String,token_amount: String?, fiat_amount: String?, callback: ((List<IOTCExchange>) -> Unit)?) {
        // The loading dialog ignores outside touches, so cancelling it takes the back key, which
        // triggers the cancel listener below.
        val mLoadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }

        addDisposable(
            Observable
                .create<List<IOTCExchange>> {
                    if (!it.isDisposed) {
                        it.onNext(JaltanoConfig.getOtcApi().getONETradeAdList(exchangeType,assetName,token_amount,fiat_amount,currency))
                    }
                }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    mLoadingDialog.run {
                        show()
                        // Cancelling the dialog disposes the request, so no callback follows.
                        setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    }
                }
                .doFinally {
                    // doFinally runs after success, error or disposal, so the loading dialog
                    // always closes.
                    mLoadingDialog.dismiss()
                }
                .subscribe(
                    {
                        // The callback is nullable, so a null callback simply drops the ad list.
                        callback?.invoke(it)
                    }, {
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this, "")
                        }
                    }
                )
        )
    }

    /**
     * Uses the same loading-dialog and cancel pattern as fetchAds, but to load the user's payment
     * accounts for the SELL receive dialog.
     */
    private fun fetchPayments(callback: ((List<IOTCGather>) -> Unit)?) {
        val mLoadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
        addDisposable(
            Observable
                .create<List<IOTCGather>> {
                    if (!it.isDisposed) {
                        it.onNext(JaltanoApi.getInstance().getPaymentAccounts())
                    }
                }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    mLoadingDialog.run {
                        show()
                        setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    }
                }
                .doFinally {
                    mLoadingDialog.dismiss()
                }
                .subscribe(
                    { paymentMethods ->
                        callback?.invoke(paymentMethods)
                    },
                    { e ->
                        e.printStackTrace()
                        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                            ErrorToaster.showError(e, this, "")
                        }
                    }
                )
        )
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only delegates to the base class.
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        // Each lifecycle override pairs begin and end instrumentation calls around super, or
        // reports start and stop to the app state monitor.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
