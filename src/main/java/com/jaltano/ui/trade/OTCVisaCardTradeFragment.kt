/*
 * Runs a screen for buying or selling a digital asset against fiat through payment channels.
 * loadChannels fills the channel list, currencies, current selections and, when logged in, the
 * available sell balance; CurrencySelectCallback later rewrites the internal index, selection and
 * scale fields. Amount edits and selection changes reach postOrderDelayed through the text watcher
 * or submitAmount, which debounces a quote request on the main-thread handler. Confirm opens a
 * posted checkout page for buys (startPayment). For sells it requotes, asks for two-factor
 * verification (loadSellCoinList, verifyTwoFactor) and then opens the returned redirect URL.
 */
package com.jaltano.ui.trade

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoRelativeLayout
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.account.AccountNavigator
import com.jaltano.account.event.LoginEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.AbsActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Account
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.LoginRequest.TwoFaChannel
import com.jaltano.model.OtcOrderRequest
import com.jaltano.model.OtcQuote
import com.jaltano.model.OtcQuote.OrderSide
import com.jaltano.model.VerificationRequest
import com.jaltano.model.ChannelInfo as VisaChannels
import com.jaltano.model.VisaCurrencies
import com.jaltano.model.VisaCurrencies.AssetType
import com.jaltano.model.VisaCurrencies.DigitalAsset
import com.jaltano.model.VisaCurrencies.FiatAsset
import com.jaltano.model.VisaQuoteConfirm
import com.jaltano.ui.DashTextView
import com.jaltano.ui.OTCUserStatusDialog
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.VisaCurrencySelectDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.ImageLoader
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.view.EditTextPlushView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.Locale
import one.big.R
import org.greenrobot.eventbus.Subscribe

/**
 * Each network call runs inside Observable.create on an IO thread, takes the first emission with
 * firstElement and handles it on the main thread; every subscription goes through addDisposable.
 */
class OTCVisaCardTradeFragment : AbsFragment() {
    companion object {

        /**
         * Stores the side string under "visaSide". onActivityCreated maps only "buy" to BUY; any
         * other value becomes SELL.
         */
        fun createFragment(type: String): OTCVisaCardTradeFragment {
            val fragment = OTCVisaCardTradeFragment()
            val bundle = Bundle()
            bundle.putString("visaSide", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Replaced in onActivityCreated before any listener or request can read it.
     */
    private var visaSide: OrderSide = OrderSide.BUY

    private lateinit var loadingDialog: LoadingDialog
    /**
     * Null until loadChannels succeeds; until then showSelector does nothing.
     */
    private var visaCurrencies: VisaCurrencies? = null

    /**
     * Decimal places the amount field accepts. The text watcher uses fiatScale on the buy side and
     * digitalScale on the sell side, because buy amounts are fiat and sell amounts are digital.
     */
    internal var digitalScale = 0
    internal var fiatScale = 0

    /**
     * Set by loadChannels and CurrencySelectCallback. The quote and order paths dereference both
     * with !!, so a successful loadChannels must come first.
     */
    internal var selectedDigital: DigitalAsset? = null
    internal var selectedFiat: FiatAsset? = null
    /**
     * Last trimmed input passed to a quote. startPayment and verifyTwoFactor send this value
     * rather than rereading the field.
     */
    private var amount = ""
    /**
     * Balance minus locked balance, formatted to the asset scale. A sell amount must be above zero
     * and no larger than this. Empty until a balance has loaded.
     */
    private var availableBalance = ""

    /**
     * When true, updateConfirmButton disables confirm for a logged-in user.
     */
    private var amountOverLimit = false

    /**
     * Positions in the visaCurrencies lists, kept per side. They preselect the dialog row and let
     * loadChannels restore the same selections after a reload.
     */
    internal var buyDigitalIndex = 0
    internal var buyFiatIndex = 0
    internal var sellDigitalIndex = 0
    internal var sellFiatIndex = 0

    /**
     * Main-looper handler used only to debounce quotes. removeCallbacksAndMessages(null) drops
     * everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Kept so a successful verifyTwoFactor can dismiss the dialog that started it.
     */
    private var confirmDialog: WhiteListVerificationDialog? = null
    private lateinit var twoFactorStringMap: Map<TwoFaChannel, String>

    /**
     * channels comes from loadChannels, and channel is the id sent with every request.
     * channelNames is rebuilt by showChannelPicker, and channelSelectIndex is the row chosen
     * there.
     */
    private var channels: List<VisaChannels>? = null
    private var channelSelectIndex = 0
    private var channel = ""
    private var channelNames: Array<String?>? = null

    //for OTC requesting
    private val paymentMethod = "VISA"

    override fun getLayoutId(): Int {
        return R.layout.fragment_otc_visa_card_trade
    }

    /**
     * Needs the view, since every step calls requireView(). It fixes the side first, because
     * labels, listeners and loadChannels all branch on visaSide.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val visaType = requireArguments().getString("visaSide")!!
        visaSide = if (visaType == "buy")
            OrderSide.BUY
        else
            OrderSide.SELL
        // Built here because getString needs an attached context.
        twoFactorStringMap = mapOf(
            Pair(
                TwoFaChannel.SMS,
                getString(R.string.account_phone_verification)
            ),
            Pair(
                TwoFaChannel.GA,
                getString(R.string.account_ga_verification)
            )
        )

        loadingDialog = LoadingDialog(activity)
        loadingDialog.setCanceledOnTouchOutside(false)
        // The funding-balance line only applies to selling, so it is hidden for buys.
        if (visaSide == OrderSide.BUY) {
            requireView().findViewById<TextView>(ViewIds.limitText).text =
                getString(R.string.str_visa_card_buy_limit)
            requireView().findViewById<TextView>(ViewIds.fundingAccountText)
                .setVisibility(View.GONE)
        } else {
            requireView().findViewById<TextView>(ViewIds.limitText).text =
                getString(R.string.str_visa_card_sell_limit)
            requireView().findViewById<TextView>(ViewIds.fundingAccountText)
                .setVisibility(View.VISIBLE)
        }
        // Logged out, confirm acts as a login button; onUserLoginEvent switches the label later.
        requireView().findViewById<DittoTextView>(ViewIds.confirmButton).text =
            if (AccountSessionManager.getInstance().hasToken()) {
                getString(R.string.str_confirm)
            } else {
                getString(R.string.str_login)
            }

        updateConfirmButton()

        requireView().findViewById<EditTextPlushView>(ViewIds.amountInput)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(char: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(char: CharSequence?, start: Int, before: Int, count: Int) {
                    // Picks the decimal limit for the side's input currency.
                    val scale = if (visaSide == OrderSide.BUY) fiatScale else digitalScale
                    if (!TextUtils.isEmpty(char.toString())) {
                        var inputText = char.toString()
                        if (inputText.contains(".")) {
                            // Cuts extra decimals. For example, with scale 2, "1.234" has 5 - 1 -
                            // 1 = 3 decimals, which is more than 2, so it becomes substring(0, 1 +
                            // 2 + 1) = "1.23".
                            if (inputText.length - 1 - inputText.indexOf(".") > scale) {
                                inputText = inputText.subSequence(
                                    0,
                                    inputText.indexOf(".") + scale + 1
                                ).toString()
                                // setText re-enters onTextChanged with the shortened text.
                                // Returning here leaves quoting to that nested call.
                                setAmountText(inputText)
                                return
                            }
                            // With scale 0 any point is removed. "5." has 0 decimals, so it skips
                            // the cut above and becomes "5". "5.3" is first cut to "5." and then,
                            // on re-entry, to "5".
                            if (scale == 0) {
                                setAmountText(inputText.split(".")[0])
                                return
                            }
                        }

                        // A lone "." is rewritten to "0." so the BigDecimal parse below never sees
                        // it.
                        if (inputText.trim().substring(0) == ".") {
                            setAmountText("0" + inputText.trim())
                            return
                        }
                    }
                    // Logged out there is no quote and no limit state; confirm stays a login
                    // button.
                    if (AccountSessionManager.getInstance().hasToken()) {
                        if (!TextUtils.isEmpty(char.toString())) {
                            // The input is truncated to scale only to test for zero. For example,
                            // "0.00" compares equal to zero and falls through to the branch below.
                            val amount4Max = BigDecimal(char.toString()).formatTruncatedDecimal(scale)
                            if (BigDecimal(amount4Max).compareTo(BigDecimal.ZERO) != 0) {
                                //use post action for buy
                                amount = char.toString().trim()
                                // Buy amounts have no balance check; any nonzero value is quoted
                                // and the layout is cleared.
                                if (visaSide == OrderSide.BUY) {
                                    postOrderDelayed(
                                        channel,
                                        selectedDigital!!.symbol, selectedFiat!!.symbol,
                                        if (visaSide == OrderSide.BUY) selectedFiat!!.symbol else selectedDigital!!.symbol, char.toString().trim(), visaSide,
                                        false, false
                                    )
                                    amountOverLimit = false
                                    requireView().findViewById<DittoRelativeLayout>(ViewIds.amountLayout)
                                        .setSelected(false)
                                    return
                                }
                                // Sell needs a positive balance and input no larger than it. For
                                // example, with balance "1.5", "1.2" is quoted, while "2" skips
                                // the quote, marks amountOverLimit and selects the layout.
                                if (BigDecimal(availableBalance).compareTo(BigDecimal.ZERO) > 0 && BigDecimal(
                                        char.toString().trim()
                                    ).compareTo(
                                        BigDecimal(availableBalance)
                                    ) <= 0
                                ) {
                                    postOrderDelayed(
                                        channel,
                                        selectedDigital!!.symbol, selectedFiat!!.symbol,
                                        if (visaSide == OrderSide.BUY) selectedFiat!!.symbol else selectedDigital!!.symbol, char.toString().trim(), visaSide,
                                        false, false
                                    )
                                    amountOverLimit = false
                                    requireView().findViewById<DittoRelativeLayout>(ViewIds.amountLayout)
                                        .setSelected(false)
                                    return
                                }
                                // Selecting the layout marks the input as over the available
                                // balance.
                                amountOverLimit = true
                                requireView().findViewById<DittoRelativeLayout>(ViewIds.amountLayout)
                                    .setSelected(true)
                                return
                            }
                        }
                        // Reached for empty or zero input. amountOverLimit keeps confirm disabled,
                        // but the layout stays unselected because no limit was broken.
                        amountOverLimit = true
                        requireView().findViewById<DittoRelativeLayout>(ViewIds.amountLayout)
                            .setSelected(false)
                    } else {
                        amountOverLimit = false
                        requireView().findViewById<DittoRelativeLayout>(ViewIds.amountLayout)
                            .setSelected(false)
                    }
                }

                // Runs after onTextChanged, so the button sees the amountOverLimit value just set.
                override fun afterTextChanged(char: Editable?) {
                    updateConfirmButton()
                }
            })

        // Any change re-evaluates confirm, since an unchecked box disables it when logged in.
        requireView().findViewById<CheckBox>(ViewIds.agreeCheckBox)
            .setOnCheckedChangeListener { _, isChecked ->
                requireView().findViewById<CheckBox>(ViewIds.agreeCheckBox).isChecked = isChecked
                updateConfirmButton()
            }

        // The left slot holds the digital asset on the buy side and the fiat on the sell side,
        // matching where CurrencySelectCallback draws each choice.
        requireView().findViewById<DittoRelativeLayout>(ViewIds.leftCurrencyLayout).setOnClickListener {
            if (visaSide == OrderSide.BUY)
                showSelector(
                    OrderSide.BUY,
                    AssetType.DIGITALS,
                    buyDigitalIndex
                )
            else
                showSelector(
                    OrderSide.SELL,
                    AssetType.FIATS, sellFiatIndex
                )
        }
        // The right slot is the mirror image: fiat when buying, digital when selling.
        requireView().findViewById<LinearLayout>(ViewIds.rightCurrencyLayout).setOnClickListener {
            if (visaSide == OrderSide.BUY)
                showSelector(
                    OrderSide.BUY,
                    AssetType.FIATS, buyFiatIndex
                )
            else
                showSelector(
                    OrderSide.SELL,
                    AssetType.DIGITALS, sellDigitalIndex
                )
        }

        // Needs a loaded channel list. loadChannels disables this layout for sells and when only
        // one buy channel exists.
        requireView().findViewById<DittoRelativeLayout>(ViewIds.channelLayout).setOnClickListener {
            showChannelPicker(channels!!)
        }

        requireView().findViewById<DashTextView>(ViewIds.explanationText).setOnClickListener {
            DialogUtils.showTipsDialogWithButton(
                activity as AbsActivity, getString(R.string.hint_str),
                getString(R.string.str_visa_card_dialog_message
                ),
                getString(R.string.order_filter_confirm), null
            )
        }

        // Logged in, a buy goes straight to checkout. A sell first requotes with submit set, which
        // leads through postOrder to loadSellCoinList. Logged out, the button redirects to login.
        requireView().findViewById<DittoTextView>(ViewIds.confirmButton).setOnClickListener {
            if (AccountSessionManager.getInstance().hasToken()) {
                // checkLogin passes only when KYC has passed; otherwise it shows a status dialog
                // and nothing is submitted.
                if(checkLogin(activity as AbsActivity)){
                    if (visaSide == OrderSide.BUY) {
                        startPayment()
                    } else {
                        submitAmount(true)
                    }
                }
            } else {
                AccountNavigator.redirectToLogin(activity)
            }
        }

        // Retrying reruns the full load, including channel, currencies and balance.
        requireView().findViewById<LinearLayout>(ViewIds.retryLayout).setOnClickListener {
            loadChannels()
        }

        loadChannels()
    }

    /**
     * After login, loadChannels can also fetch the sell balance, the current input is requoted,
     * and confirm stops acting as a login button.
     */
    @Subscribe
    fun onUserLoginEvent(event: LoginEvent) {
        loadChannels()
        submitAmount(false)
        updateConfirmButton()
        requireView().findViewById<DittoTextView>(ViewIds.confirmButton).text =
            getString(R.string.str_confirm)
    }

    /**
     * Logged out, confirm is always enabled so it can redirect to login. Logged in, it needs
     * non-blank input, no over-limit state and the agreement box checked.
     */
    fun updateConfirmButton() {
        if (AccountSessionManager.getInstance().hasToken()) {
            val inputAmount = requireView().findViewById<EditTextPlushView>(ViewIds.amountInput).text.toString()
            requireView().findViewById<DittoTextView>(ViewIds.confirmButton).isEnabled =
                !(inputAmount.trim().isBlank() || amountOverLimit || !requireView().findViewById<CheckBox>(
                    ViewIds.agreeCheckBox
                ).isChecked)
        } else
            requireView().findViewById<DittoTextView>(ViewIds.confirmButton).isEnabled = true
    }

    /**
     * Requotes whatever the field holds, always with the loading dialog. submit is true only from
     * the sell confirm, and then the quote callback opens the verification flow.
     */
    fun submitAmount(submit: Boolean) {
        val inputAmount = requireView().findViewById<EditTextPlushView>(ViewIds.amountInput).text.toString()
        if (!TextUtils.isEmpty(inputAmount)) {
            //use post action for buy
            amount = inputAmount.trim()
            if (visaSide == OrderSide.BUY){
                postOrderDelayed(
                    channel,
                    selectedDigital!!.symbol, selectedFiat!!.symbol,
                    if (visaSide == OrderSide.BUY) selectedFiat!!.symbol else selectedDigital!!.symbol, inputAmount.trim(), visaSide, true, submit
                )
                amountOverLimit = false
                requireView().findViewById<DittoRelativeLayout>(ViewIds.amountLayout)
                    .setSelected(false)
            } else {
                // isNotEmpty covers a balance that has not loaded yet. In that case a sell amount
                // counts as over the limit.
                if (availableBalance.isNotEmpty() && BigDecimal(availableBalance).compareTo(BigDecimal.ZERO) > 0 && BigDecimal(
                        inputAmount.trim()
                    ).compareTo(
                        BigDecimal(availableBalance)
                    ) <= 0
                ) {
                    postOrderDelayed(
                        channel,
                        selectedDigital!!.symbol, selectedFiat!!.symbol,
                        if (visaSide == OrderSide.BUY) selectedFiat!!.symbol else selectedDigital!!.symbol, inputAmount.trim(), visaSide, true, submit
                    )
                    amountOverLimit = false
                    requireView().findViewById<DittoRelativeLayout>(ViewIds.amountLayout)
                        .setSelected(false)
                } else {
                    amountOverLimit = true
                    requireView().findViewById<DittoRelativeLayout>(ViewIds.amountLayout)
                        .setSelected(true)

                }
            }
        } else {
            // Empty input only clears the highlight; no quote is requested.
            requireView().findViewById<DittoRelativeLayout>(ViewIds.amountLayout)
                .setSelected(false)
        }
        // Runs on every path so the button reflects the amountOverLimit value just set.
        updateConfirmButton()
    }

    /**
     * Asks for an order confirmation on an IO thread, builds a checkout URL and form body from it,
     * and opens a web view that POSTs the body's bytes. The amount sent is the amount field, not
     * the current input.
     */
    fun startPayment() {
        addDisposable(
            Observable.create<Pair<String, String>> { emitter ->
                val simplexCCOrderGCResponse = JaltanoApi.getInstance()
                    .getVisaQuoteConfirm(
                        OtcOrderRequest(
                            channel,
                            selectedDigital!!.symbol, selectedFiat!!.symbol, amount,
                            if (visaSide == OrderSide.BUY) selectedFiat!!.symbol else selectedDigital!!.symbol, visaSide, paymentMethod
                        )
                    )
                val webUrl: String
                val webData: String
                // Both branches read the same confirm object but use different fields, chosen by
                // whether the channel equals advcash ignoring case.
                if (!channel.equals("advcash", true)) {
                    val simplexCCOrderResponse = simplexCCOrderGCResponse.confirm
                    val partner = "YOUR_PARTNER_ID"
                    val returnSuccessUrl = "https://exchange.example/cn/credit?state=success"
                    val returnFailUrl = "https://exchange.example/cn/credit?state=fail"
                    val payFlowId = simplexCCOrderResponse.paymentFlowType
                    val paymentId = simplexCCOrderResponse.paymentId
                    // The checkout endpoint depends on AppUtils.isDomainHolderReady().
                    webUrl = if (AppUtils.isDomainHolderReady()) {
                        "https://sandbox.test-simplexcc.com/payments/new"
                    } else {
                        "https://checkout.simplexcc.com/payments/new"
                    }
                    // The body is form-encoded as key=value pairs joined by &; every value except
                    // partner is URL-encoded as UTF-8.
                    webData =
                        "version=1&partner=" + partner +
                                "&payment_flow_type=" + URLEncoder.encode(payFlowId, "UTF-8") +
                                "&return_url_success=" + URLEncoder.encode(returnSuccessUrl, "UTF-8") +
                                "&return_url_fail=" + URLEncoder.encode(returnFailUrl, "UTF-8") +
                                "&payment_id=" + URLEncoder.encode(paymentId, "UTF-8")
                } else {
                    // Here the body carries the account, SCI name, invoice id and signature from
                    // the response, plus the two return URLs.
                    val advCashOrderResponse = simplexCCOrderGCResponse.confirm

                    webUrl = "https://wallet.advcash.com/sci/crypto-exchange"
                    webData =
                        "ac_account_email=" + URLEncoder.encode(advCashOrderResponse.acAccountEmail, "UTF-8") +
                                "&ac_sci_name=" + URLEncoder.encode(advCashOrderResponse.acSciName.replace(" ", ""), "UTF-8") +
                                "&ac_crypto_currency_withdrawal_invoice_id=" + URLEncoder.encode(
                            advCashOrderResponse.acCryptoCurrencyWithdrawalInvoiceId,
                            "UTF-8"
                        ) +
                                "&ac_sign=" + URLEncoder.encode(advCashOrderResponse.acSign, "UTF-8") +
                                "&ac_success_url=" + URLEncoder.encode(
                            "https://exchange.example/cn/credit?state=success",
                            "UTF-8"
                        ) + "&ac_fail_url=" + URLEncoder.encode(
                            "https://exchange.example/cn/credit?state=fail",
                            "UTF-8"
                        )
                }

                //pass the result to main thread
                if (!emitter.isDisposed)
                    // Nothing else is emitted; firstElement turns this first item into the Maybe's
                    // success value. An exception thrown above ends in the error callback instead.
                    emitter.onNext(Pair(webUrl, webData))
            }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes the request, so no result is
                    // delivered. doFinally closes the dialog on success, on error and on dispose.
                    loadingDialog.setOnCancelListener {
                        //监听取消按钮
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }.doFinally {
                    loadingDialog.dismiss()
                }.subscribe({ webUrl ->
                    ActivityNavigator.openWebViewPost(
                        activity, webUrl.first,
                        webUrl.second.toByteArray()
                    )
                }, { throwable: Throwable ->
                    VisaCardErrorHandler.showError(
                        throwable,
                        activity as AbsActivity
                    )
                })
        )
    }

    /**
     * Fetches the verification channels for the sell-coin code type and shows a
     * WhiteListVerificationDialog. The dialog's callback passes the chosen channel, PIN and code
     * to verifyTwoFactor. It is reached only from postOrder with submit set.
     */
    fun loadSellCoinList() {
        val tempDispose = AccountActions.fetchVerificationChannels(
            CreateSendVerificationCodeInput.VerificationCodeType.visa_sell_coin
        )
        addDisposable(
            tempDispose.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        //监听取消按钮
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }.doFinally {
                    loadingDialog.dismiss()
                }.subscribe({ list ->
                    confirmDialog = WhiteListVerificationDialog(
                        parentAct, list, twoFactorStringMap
                    ) { channel, pinCode, verificationCode ->
                        verifyTwoFactor(channel, pinCode, verificationCode)
                    }
                    // Kept in confirmDialog so verifyTwoFactor can close it after success.
                    confirmDialog?.show()
                }, { throwable: Throwable ->
                    VisaCardErrorHandler.showError(
                        throwable,
                        activity as AbsActivity
                    )
                })
        )
    }

    /**
     * Both calls run one after another on the same IO thread. The code is verified first, and its
     * token, the encrypted PIN and the stored amount then go into the order confirmation. If
     * verification throws, no order request is made.
     */
    fun verifyTwoFactor(
        currentTwoFactorChannel: TwoFaChannel, pinCode: String,
        twoFactorCode: String
    ) {
        addDisposable(
            Observable.create<Array<Any>> { emitter ->
                val getSubscriptionPlan =
                    JaltanoApi.getInstance().verifyVerification(
                        VerificationRequest(
                            currentTwoFactorChannel,
                            twoFactorCode,
                            CreateSendVerificationCodeInput.VerificationCodeType.visa_sell_coin
                        )
                    )
                val simplexCCOrderGCResponse = JaltanoApi.getInstance()
                    .getVisaQuoteConfirm(
                        OtcOrderRequest(
                            channel,
                            selectedDigital!!.symbol, selectedFiat!!.symbol, amount,
                            if (visaSide == OrderSide.BUY) selectedFiat!!.symbol else selectedDigital!!.symbol, visaSide, "https://exchange.example/cn/credit?state=success", AccountActions.encryptData(pinCode), getSubscriptionPlan.token, paymentMethod
                        )
                    )
                //pass the result to main thread
                if (!emitter.isDisposed)
                    // Slot 0 holds the verification result and slot 1 the confirmation. Only slot
                    // 1 is read below.
                    emitter.onNext(arrayOf(getSubscriptionPlan, simplexCCOrderGCResponse))
            }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        //监听取消按钮
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }.doFinally {
                    loadingDialog.dismiss()
                }.subscribe({ result ->
                    confirmDialog?.dismiss()
                    // The verification dialog is closed first, then the confirmation's redirect
                    // URL is opened.
                    ActivityNavigator.openWebUrl(
                        parentAct,
                        (result[1] as VisaQuoteConfirm).confirm.redirectUrl
                    )
                }, { throwable: Throwable ->
                    VisaCardErrorHandler.showError(
                        throwable,
                        activity as AbsActivity
                    )
                })
        )
    }

    /**
     * setText re-enters the text watcher. Moving the cursor to the end, only while the field has
     * focus, lets typing continue after the rewritten text.
     */
    fun setAmountText(text: String) {
        requireView().findViewById<EditTextPlushView>(ViewIds.amountInput).setText(text)
        if (requireView().findViewById<EditTextPlushView>(ViewIds.amountInput).hasFocus())
            requireView().findViewById<EditTextPlushView>(ViewIds.amountInput)
                .setSelection(requireView().findViewById<EditTextPlushView>(ViewIds.amountInput).text!!.length)
    }

    /**
     * Does nothing until currencies have loaded. selectedIndex preselects the row, and the
     * callback writes the result back into this fragment.
     */
    private fun showSelector(
        side: OrderSide, position: AssetType?,
        selectedIndex: Int
    ) {
        visaCurrencies?.run {
            VisaCurrencySelectDialog(
                parentAct, side,
                this,
                position, selectedIndex,
                CurrencySelectCallback(side, this@OTCVisaCardTradeFragment)
            ).show()
        }
    }

    /**
     * On an IO thread, loads the channel list, the currencies of the first channel, and, when
     * logged in, the account of the selected sell digital asset. Slots: 0 channels, 1 currencies, 2
     * account or null. An empty list or an exception in create reaches the error callback.
     */
    private fun loadChannels() {
        // Only the first channel's currencies are fetched.
        addDisposable(
            Observable.create<Array<Any?>> { emitter ->
                val resultArray = arrayOfNulls<Any>(3)
                val channelList = JaltanoApi.getInstance()
                    .getVisaChannels("zh-CN", "ALL")
                val currenciesResponse = JaltanoApi.getInstance().getVisaCurrencies(channelList[0].channel)
                resultArray[0] = channelList
                resultArray[1] = currenciesResponse
                if (AccountSessionManager.getInstance().hasToken())
                    // The balance comes from the stored sell digital index.
                    resultArray[2] = JaltanoApi.getInstance().getFundAccountByName(currenciesResponse.digitals[sellDigitalIndex].symbol)
                if (!emitter.isDisposed)
                    emitter.onNext(resultArray)
            }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        //监听取消按钮
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }.doFinally {
                    loadingDialog.dismiss()
                }.subscribe(
                    { resultArray ->
                        channels = resultArray[0] as List<VisaChannels>
                        val assetList = resultArray[1] as VisaCurrencies
                        channel = channels!![0].channel
                        visaCurrencies = assetList
                        requireView().findViewById<TextView>(ViewIds.channelNameText).text = channels!![0].conf.name
                        ImageLoader.loadImage(
                            activity,
                            requireView().findViewById<ImageView>(ViewIds.channelLogo),
                            "https://static.example/otc/" + (channels!![0].conf.name.lowercase(Locale.getDefault())) + "-logo.png"
                        )

                        // Buy restores from the buy indices and sets fiatScale. The channel arrow
                        // is hidden and the layout disabled when there is exactly one channel.
                        if (visaSide == OrderSide.BUY) {
                            fiatScale = assetList.fiats[buyFiatIndex].cScale
                            selectedDigital = assetList.digitals[buyDigitalIndex]
                            selectedFiat = assetList.fiats[buyFiatIndex]
                            ImageLoader.loadPlaceholderImage(
                                activity,
                                requireView().findViewById<ImageView>(ViewIds.leftCurrencyIcon),
                                assetList.digitals[buyDigitalIndex].logoUrl
                            )
                            requireView().findViewById<TextView>(ViewIds.leftCurrencyText).text =
                                assetList.digitals[buyDigitalIndex].symbol
                            ImageLoader.loadPlaceholderImage(
                                activity, requireView().findViewById<ImageView>(ViewIds.rightCurrencyIcon),
                                assetList.fiats[buyFiatIndex].logoUrl
                            )
                            requireView().findViewById<TextView>(ViewIds.rightCurrencyText).text =
                                assetList.fiats[buyFiatIndex].symbol
                            requireView().findViewById<ImageView>(ViewIds.channelArrow).setVisibility(
                                if (channels?.size == 1) View.GONE else View.VISIBLE
                            )
                            requireView().findViewById<DittoRelativeLayout>(ViewIds.channelLayout)
                                .isEnabled =
                                !(channels != null && channels!!.size == 1)
                        } else {
                            // Sell restores from the sell indices and sets digitalScale. Channel
                            // picking is turned off whatever the channel count.
                            digitalScale = assetList.digitals[sellDigitalIndex].cScale
                            selectedDigital = assetList.digitals[sellDigitalIndex]
                            selectedFiat = assetList.fiats[sellFiatIndex]
                            ImageLoader.loadPlaceholderImage(
                                activity,
                                requireView().findViewById<ImageView>(ViewIds.leftCurrencyIcon),
                                assetList.fiats[sellFiatIndex].logoUrl
                            )

                            requireView().findViewById<TextView>(ViewIds.leftCurrencyText).text =
                                assetList.fiats[sellFiatIndex].symbol
                            ImageLoader.loadPlaceholderImage(
                                activity, requireView().findViewById<ImageView>(ViewIds.rightCurrencyIcon),
                                assetList.digitals[sellDigitalIndex].logoUrl
                            )
                            requireView().findViewById<TextView>(ViewIds.rightCurrencyText).text =
                                assetList.digitals[sellDigitalIndex].symbol
                            requireView().findViewById<ImageView>(ViewIds.channelArrow).setVisibility(
                                View.GONE
                            )
                            requireView().findViewById<DittoRelativeLayout>(ViewIds.channelLayout)
                                .isEnabled =
                                false
                        }

                        // Success shows the content and hides the error layout, whichever state a
                        // previous failure left.
                        requireView().findViewById<RelativeLayout>(ViewIds.errorLayout).setVisibility(View.GONE)
                        requireView().findViewById<ScrollView>(ViewIds.contentScrollView).setVisibility(View.VISIBLE)

                        // Slot 2 is null when logged out, so it is read only behind the same
                        // check. For example, balance 10 with locked 2.5 gives an available amount
                        // of 7.5, formatted to the asset's scale.
                        if (AccountSessionManager.getInstance().hasToken()) {
                            val list = (resultArray[2] as Account).let {
                                Pair(it, (BigDecimal(it.balance).subtract(BigDecimal(it.lockedBalance))))
                            }
                            val availableScale = list.first.asset.scale
                            availableBalance = list.second.formatTruncatedDecimal(availableScale)
                            requireView().findViewById<TextView>(ViewIds.fundingAccountText).text =
                                getString(
                                    R.string.str_visa_card_funding_account,
                                    list.second.formatTruncatedDecimal(availableScale)
                                    , assetList.digitals[sellDigitalIndex].symbol
                                )
                        }
                    }, { throwable: Throwable ->
                        VisaCardErrorHandler.showError(
                            throwable,
                            activity as AbsActivity
                        )
                    }
                )
        )
    }

    /**
     * The picker lists channel ids, not display names; selectChannel maps the chosen id back by
     * its position.
     */
    private fun showChannelPicker(channelList: List<VisaChannels>) {
        channelNames = arrayOfNulls(channelList.size)
        channelList.forEachIndexed { index, channelItem ->
            channelNames!![index] = channelItem.channel
        }
        SingleChoiceDialog(
            parentAct, channelNames!!, { it!! },
            { selectName -> selectChannel(selectName!!) },
            channelSelectIndex
        ).show()
    }

    private fun selectChannel(name: String) {
        // indexOf returns the first match, so with duplicate ids the first channel wins.
        channelSelectIndex = channelNames!!.indexOf(name)
        channel = channels!![channelSelectIndex].channel
        requireView().findViewById<TextView>(ViewIds.channelNameText).text = channels!![channelSelectIndex].conf.name

        ImageLoader.loadImage(
            activity,
            requireView().findViewById<ImageView>(ViewIds.channelLogo),
            "https://static.example/otc/" + (channels!![channelSelectIndex].conf.name.lowercase(Locale.getDefault())) + "-logo.png"
        )

        // The tip is hidden only for the advcash channel, compared ignoring case.
        requireView().findViewById<TextView>(ViewIds.channelTipText).setVisibility(
            if (!channel.equals("advcash", true)) View.VISIBLE else View.GONE
        )
    }

    /**
     * Debounces quotes. Every queued callback is dropped before a new one is posted 500 ms later.
     * For example, typing "1", "12" and "125" within half a second sends only "125". The arguments
     * are fixed when this is called.
     */
    private fun postOrderDelayed(
        channelId: String, digitalSymbol: String, fiatSymbol: String,
        paramSymbol: String, paramAmount: String, side: OrderSide,
        showLoading: Boolean, submit: Boolean
    ) {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(
            {
                postOrder(channelId, digitalSymbol,fiatSymbol,paramSymbol,
                    paramAmount, side,showLoading,submit)
            }, 500
        )
    }

    /**
     * showLoading decides whether the dialog appears and can cancel the request. Quotes while
     * typing are silent; submitAmount always shows it.
     */
    private fun postOrder(
        channelId: String, digitalSymbol: String, fiatSymbol: String,
        paramSymbol: String, paramAmount: String, side: OrderSide,
        showLoading: Boolean, submit: Boolean
    ) {
        addDisposable(
            Observable.create<OtcQuote> { emitter ->
                val otcQuote = JaltanoApi.getInstance()
                    .getVisaQuote(
                        channelId,
                        digitalSymbol, fiatSymbol, paramSymbol, paramAmount, side, paymentMethod
                    )
                //pass the result to main thread
                if (!emitter.isDisposed)
                    emitter.onNext(otcQuote)
            }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    if (showLoading) {
                        loadingDialog.show()
                        loadingDialog.setOnCancelListener {
                            //监听取消按钮
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    }
                }.doFinally {
                    if (showLoading)
                        loadingDialog.dismiss()
                }.subscribe({ otcQuote ->
                    requireView().findViewById<TextView>(ViewIds.quoteText).text =
                        if (visaSide == OrderSide.BUY) otcQuote.quote.digitalAmount else otcQuote.quote.fiatAmount
                    // Set only through submitAmount(true); the verification flow starts only after
                    // a quote succeeds.
                    if (submit)
                        loadSellCoinList()
                }, { throwable: Throwable ->
                    VisaCardErrorHandler.showError(
                        throwable,
                        activity as AbsActivity
                    )
                })
        )
    }

    /**
     * Fetches the fund account for the given digital symbol. From it this sets digitalScale and
     * availableBalance, shows the balance line, then requotes through submitAmount(false).
     */
    fun setFiatFromSymbol(symbol: String) {
        addDisposable(
            Observable.create<Account> { emitter ->
                val tagInfo = JaltanoApi.getInstance().getFundAccountByName(symbol)
                //pass the result to main thread
                if (!emitter.isDisposed)
                    emitter.onNext(tagInfo)
            }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        //监听取消按钮
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }.doFinally {
                    loadingDialog.dismiss()
                }.subscribe({ tag ->
                    requireView().findViewById<RelativeLayout>(ViewIds.errorLayout).setVisibility(View.GONE)
                    requireView().findViewById<ScrollView>(ViewIds.contentScrollView).setVisibility(View.VISIBLE)

                    val available = Pair(tag, (BigDecimal(tag.balance).subtract(BigDecimal(tag.lockedBalance))))
                    val availableScale = available.first.asset.scale
                    // The account's asset scale replaces the currency list's scale for sell input.
                    digitalScale = availableScale
                    availableBalance = available.second.formatTruncatedDecimal(availableScale)
                    requireView().findViewById<TextView>(ViewIds.fundingAccountText).text =
                        getString(
                            R.string.str_visa_card_funding_account,
                            available.second.formatTruncatedDecimal(availableScale)
                            , symbol
                        )
                    submitAmount(false)
                }, { throwable: Throwable ->
                    if (!TokenExpiryHandler.handleTokenExpiry(throwable))
                        ErrorToaster.showError(throwable, activity, "")
                })
        )
    }

    override fun onPause() {
        super.onPause()
        // Drops a pending debounced quote so it does not fire while the fragment is paused.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The result depends only on AccountActions.isKycPassed(); on false it also shows
     * OTCUserStatusDialog.
     */
    fun checkLogin(act: AbsActivity): Boolean {
        if (!AccountActions.isKycPassed()) {
            OTCUserStatusDialog(act).show()
            return false
        }
        return true
    }
}
