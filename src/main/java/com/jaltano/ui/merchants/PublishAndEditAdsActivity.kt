/*
 * Lets a merchant create a new OTC ad or edit an existing one. onCreate reads logos, reference
 * prices, accounts and markets from the launching intent, then adsWay picks setupNewMode or
 * setupEditMode. Both modes call setupForm, which wires the dialogs and inputs and ends by
 * applying the price source and currency. Listeners copy each input into private string fields,
 * and updatePublishButton re-checks those fields after every change. On submit, a confirmation
 * dialog sends the fields to the OTC API on an IO thread, reloads the market list and opens
 * MyAdsActivity with it; the companion object lets outside code read and write the same fields.
 */
package com.jaltano.ui.merchants

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.ValuatedAccount
import com.jaltano.model.OTCMarkets
import com.jaltano.model.OTCMerchantsLogo
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCGather
import com.jaltano.otc.IOTCMerchantsAds
import com.jaltano.otc.IPublishAdsAssetPrice
import com.jaltano.otc.OTCApiException
import com.jaltano.ui.MerchantsPublishDialog
import com.jaltano.ui.OtcAssetSelectDialog
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.groupByFour
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import com.jaltano.util.pickTrendColor
import com.jaltano.util.themedIcon
import com.jaltano.util.toScaleString
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_publish_and_edit_ads.*
import kotlinx.android.synthetic.main.view_input.view.*
import one.big.R
import org.jetbrains.anko.find
import org.jetbrains.anko.textResource
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

class PublishAndEditAdsActivity : BaseActivity() {
    /**
     * Distinct fiat symbols quoted for the current tokenType, rebuilt by loadCurrencyList;
     * currencyArray below is the same list as an array for SingleChoiceDialog.
     */
    private lateinit var currencyList: MutableList<String>
    private lateinit var currencyArray: Array<String>
    /**
     * Position of the selected currency in currencyArray, passed as the preselected row of the
     * currency picker; indexOf leaves -1 if the symbol is absent.
     */
    private var currencyIndex = 0
    /**
     * Every check is "== 0" or "!= 0", so any nonzero value takes the edit path, and
     * otcMerchantsAds is only initialised on that path.
     */
    private var adsWay = 0 // 0新建  1编辑
    /**
     * Shared busy flag for submitNewAds, submitEditAds and fetchAccounts: set in doOnSubscribe,
     * cleared in doFinally, and while it is true each of them returns at once, so a submit started
     * during an account fetch is dropped.
     */
    private var requesting = false
    private lateinit var logoList: ArrayList<OTCMerchantsLogo> // logo列表
    /**
     * Per-token price arrays: index 0 is shown as the current price, index 1 as the second mark,
     * and the platform number (1 to 3) picks the reference price.
     */
    private lateinit var assetPrice: IPublishAdsAssetPrice //资产价格
    private var adsId: String? = null
    private lateinit var otcMerchantsAds: IOTCMerchantsAds
    /**
     * Loaded once in onCreate and used as the prefix of the formula text in showValuationFormula.
     */
    private var valuationFormula: String = "" //估值公式
    /**
     * Kept in step with platform by setPriceSource: HUOBI is 3, COINMARKETCAP is 1, BINANCE is 2.
     */
    private var priceSource = PriceSource.HUOBI //价格来源
    /**
     * Holds "fixed" for fixed pricing, otherwise the premium percentage text; sent as the rate
     * parameter and decides which input updatePublishButton checks.
     */
    private var rate = "0" // 浮动比例
    private var remark = "" //备注
    /**
     * showBm and showRefer are "1" or "0" strings mirrored from the two checkboxes in setupForm.
     */
    private var showBm = ""
    private var showRefer = ""
    /**
     * Raw payment string from the gather-selection screen; segments are split on "%" and the id is
     * the part after the last "-".
     */
    private var payment = "" // 交易方式
    private var tokenType = "" //币种类型
    private var totalAmount = "" // 最大交易额度
    /**
     * Set only by applyAdsType; while empty the publish button stays disabled.
     */
    private var adsType = "" //  buy=购买币种   sell=出售币种
    /**
     * Multiplier applied to the reference price in showValuationFormula; the default "1.000" shows
     * the reference price unchanged, and only the companion setter changes it.
     */
    private var formulaRate = "1.000"
    /**
     * gatherList is every payment method the selection screen returned; gatherChooseList is the
     * subset matched to ids in payment, in payment order, and drives the gather rows.
     */
    private var gatherList: List<IOTCGather> = arrayListOf() // 收款方式列表
    private val paymentList: MutableList<String> = arrayListOf()   // 支付方式，创建广告参数
    private val gatherChooseList: ArrayList<IOTCGather> = arrayListOf()
    private lateinit var accountList: List<ValuatedAccount>
    /**
     * Extra gate for the publish button, changed only through the companion setPublishable.
     */
    private var publishable = true
    /**
     * Index into the assetPrice arrays and the platform parameter sent to the API; default 3
     * matches the default HUOBI source.
     */
    private var platform = 3 //价格来源平台
    /**
     * Sent as the minimum limit; updated by minAmountInput and replaced by the saved value in edit
     * mode.
     */
    private var minPay = "100.00"//最低限额
    /**
     * Mirrors the priceInput text and is sent as the adjustment parameter.
     */
    private var adjustment = "0"
    private var limitPrice = "0" // the highest (buy) or lowest (sell) price accepted


    /** 估值价格来源 */
    enum class PriceSource {
        /**
         * Mapped to platform 3; the next two constants map to 1 and 2 in setPriceSource and
         * setupEditMode.
         */
        HUOBI,
        COINMARKETCAP,
        BINANCE,
    }

    /**
     * Selected fiat symbol, set by selectCurrency or from the saved ad; it labels prices and is
     * sent with the ad.
     */
    private var currency = ""

    /**
     * Only membership matters: updateRateOptions checks tokenType against this array together with
     * currency to decide whether floating pricing is offered.
     */
    private val unsupportedTokens = arrayOf(
        "", "", "", ""
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Starts the tracing hook before any setup so the whole creation is measured;
        // activityCreateEndIns closes it at the end.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_and_edit_ads)

        valuationFormula = getString(R.string.otc_merchants_valuation_formula)
        publish_back.setImageDrawable(themedIcon(R.drawable.ic_back_arrow_left_white))
        select_channel_arrow.setImageDrawable(themedIcon(R.drawable.ic_arrow_right_white_small))
        select_type_arrow.setImageDrawable(themedIcon(R.drawable.ic_arrow_right_white_small))
        collection_select_arrow.setImageDrawable(themedIcon(R.drawable.ic_arrow_right_white_small))
        publish_back.setOnClickListener { finish() }

        // The loading dialog is created here because the request pipelines show it in
        // doOnSubscribe, so it must exist before any of them runs.
        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }

        // These extras are required; each unchecked cast of a missing extra fails, because null
        // cannot be cast to the non-null types declared here.
        logoList = intent.getSerializableExtra("logo") as ArrayList<OTCMerchantsLogo>
        adsWay = intent.getIntExtra("", 0)//  0新建  1编辑
        assetPrice = intent.getSerializableExtra("assetPrice") as IPublishAdsAssetPrice
        accountList = intent.getSerializableExtra("account") as List<ValuatedAccount>
        otcMarkets = intent.getSerializableExtra("otcMarkets") as List<OTCMarkets>

        // Runs before the mode setup so currencyArray exists for the currency picker; it uses
        // tokenType as it stands at this point.
        loadCurrencyList()
        if (adsWay == 0) {
            setupNewMode()
        } else {
            setupEditMode()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * 整理当前币种可用的法币列表
     */
    private fun loadCurrencyList() {
        // Keeps first-seen order without duplicates: markets (BTC,CNY), (BTC,USD), (ETH,CNY),
        // (BTC,CNY) with tokenType BTC give [CNY, USD].
        currencyList = arrayListOf()
        otcMarkets.forEach { currencyMarket ->
            if (tokenType == currencyMarket.assetSymbol) {
                if (!currencyList.contains(currencyMarket.currencySymbol))
                    currencyList.add(currencyMarket.currencySymbol)
            }
        }
        currencyArray = Array(currencyList.size) { i -> currencyList[i] }
        // The first symbol becomes the selection; with no market for tokenType the list is empty
        // and indexing [0] throws.
        selectCurrency(currencyList[0])
    }

    private fun selectCurrency(item: String) {
        // Takes the scale from the first market quoting this currency for any asset; the !! throws
        // if no market quotes it.
        val currencyScale = otcMarkets.find {
            it.currencySymbol == item
        }!!.currencyScale
        // Applies the currency's decimal scale and unit label to the three inputs priced in fiat:
        // unit price, minimum amount and limit price.
        priceInput.scale = (currencyScale)
        priceInput.publish_currency_name.apply {
            text = item
        }
        minAmountInput.apply {
            scale = (currencyScale)
            rightUnit.text = item
            editText.hint =
                getString(R.string.otc_merchants_default_one_hundred, item)
        }
        maxPriceInput.scale = (currencyScale)
        currencyIndex = currencyArray.indexOf(item)
        currency = item
        // This can click fixed_rate, so choosing a currency may switch the ad back to fixed
        // pricing.
        updateRateOptions()
    }

    private fun updateRateOptions() {
        // Floating pricing and the reference-price action are shown only when both conditions
        // hold; otherwise they are hidden and fixed pricing is forced.
        if (currency == "" && unsupportedTokens.contains(tokenType)) {
            floating_rate.visibility = View.VISIBLE
            floating_rate_container.visibility = View.VISIBLE
            priceInput.rightAction.visibility = View.VISIBLE
        } else {
            floating_rate.visibility = View.GONE
            floating_rate_container.visibility = View.GONE
            priceInput.rightAction.visibility = View.GONE
            // Sets platform to 1 without touching priceSource or its label; the next
            // setPriceSource call brings the two back into step.
            platform = 1
            fixed_rate.callOnClick()
        }
    }

    /**
     * 新建广告
     */
    private fun setupNewMode() {
        publish_title.text = getString(R.string.otc_merchants_advertising)
        //币种类型选择
        priceInput.currency_arrow.setOnClickListener {
            // The picker lists currencyArray as plain text, preselects currencyIndex and hands the
            // chosen symbol to selectCurrency.
            SingleChoiceDialog(
                this,
                currencyArray,
                { it },
                { selectCurrency(it!!) },
                currencyIndex
            ).show()
        }
        //set Logo && find By tokenType
        setupForm()
        //set price
        bindPriceInputs(tokenType, platform, adsWay)
    }

    private fun setupEditMode() {
        publish_title.text = getString(R.string.otc_merchants_edit_ads)
        // Edit mode needs two more extras, the payment methods and the saved ad, and both casts
        // fail when an extra is missing.
        gatherList =
            intent.getSerializableExtra(
                "payments"
            ) as List<IOTCGather>
        otcMerchantsAds =
            intent.getSerializableExtra(
                ""
            ) as IOTCMerchantsAds
        // Copies the saved ad into the fields before setupForm, because setupForm reads tokenType,
        // currency and priceSource.
        adsId = otcMerchantsAds.id
        tokenType = otcMerchantsAds.tokenType
        platform = otcMerchantsAds.platform
        showBm = otcMerchantsAds.showBm.toString()
        showRefer = otcMerchantsAds.showRefer.toString()
        totalAmount = otcMerchantsAds.totalAmount
        minPay = otcMerchantsAds.minPay
        remark = otcMerchantsAds.remark
        currency = otcMerchantsAds.currency
        // Any other platform value keeps the current priceSource, which defaults to HUOBI.
        priceSource = when (otcMerchantsAds.platform) {
            1 -> PriceSource.COINMARKETCAP
            2 -> PriceSource.BINANCE
            3 -> PriceSource.HUOBI
            else -> priceSource
        }
        // setupForm's own calls (rate mode, price source, currency) run first; the setText calls
        // below then overwrite what they filled.
        setupForm()
        publish_type_title.text = tokenType
        trade_remark.setText(otcMerchantsAds.remark)
        trade_remark.setSelection(otcMerchantsAds.remark.length)
        // Sets the counter directly because the text watcher is only registered inside setupForm,
        // before this setText, and this keeps it equal to the saved remark's length.
        English_number.text = "${otcMerchantsAds.remark.length}/255"
        only_trusted.isChecked =
            otcMerchantsAds.showBm == 1
        only_Refuse_to_trust.isChecked =
            otcMerchantsAds.showRefer == 1
        // The asset and the ad side cannot be changed while editing, so both pickers are disabled
        // and their arrows hidden.
        select_channel.isEnabled = false
        select_type.isEnabled = false

        select_channel_arrow.visibility = View.GONE
        select_type_arrow.visibility = View.GONE
        // A saved type of 1 means sell; any other value is treated as buy.
        if (otcMerchantsAds.type == 1) {
            applyAdsType(OrderSide.SELL)
        } else {
            applyAdsType(OrderSide.BUY)
        }
        priceInput.setText(otcMerchantsAds.price)
        // The limit price is only restored for floating ads; fixed ads leave the limit input as
        // setupForm left it.
        if (otcMerchantsAds.rate != "fixed") {
            maxPriceInput.setText(otcMerchantsAds.limitPrice)
        }

        minAmountInput.setText(otcMerchantsAds.minPay)
        totalAmountInput.setText(otcMerchantsAds.totalAmount)

        payment = otcMerchantsAds.payment
        // Pulls the id from each segment: a payment of "x-11%y-22" gives ids "11" and "22".
        otcMerchantsAds.payment.split("%")
            .forEachIndexed { _, s ->
                paymentList.add(s.split("-").last())
            }
        // Only enabled methods (isOn) whose id matches are kept, in payment order;
        // onActivityResult does the same matching without the isOn check.
        paymentList.forEachIndexed { index, s ->
            gatherList.forEach {
                if (it.isOn && it.id == s) {
                    gatherChooseList.add(it)
                }
            }
        }
        gatherTypeContainer.visibility = View.VISIBLE
        // Rows must be inflated before showGatherDetails, which fills container children by index.
        showGatherTypes()
        showGatherDetails()
        updatePublishButton()
    }

    private fun setupForm() {
        // Requires a logo whose symbol equals tokenType; the !! throws if none is found.
        val asset = logoList.firstOrNull {
            it.symbol == tokenType
        }
        publish_type_logo.loadCoinIcon(pickByTheme(asset!!.logoDefault, asset.logoWhitet))
        // When a new asset is picked, the icon, title, price source, amount unit and scale change
        // first, and then loadCurrencyList resets currency to the first symbol quoted for that
        // asset.
        select_channel.setOnClickListener {
            OtcAssetSelectDialog(
                this,
                tokenType,
                logoList,
                otcMarkets
            ) {
                publish_type_logo.loadCoinIcon(
                    pickByTheme(it.logoDefault, it.logoWhitet)
                )  //  币种图标（亮色 | 暗色）
                publish_type_title.text = it.symbol
                publish_type_branch.text = it.fullName // 交易对
                tokenType = it.symbol
                // Re-runs the valuation for the new token so the reference prices and the
                // prefilled price match it.
                setPriceSource(priceSource, tokenType, formulaRate)
                totalAmountInput.find<TextView>(R.id.rightUnit).text = tokenType
                totalAmountInput.scale = (
                    otcMarkets.find { market ->
                        market.assetSymbol == tokenType
                    }!!.assetScale
                )
                loadCurrencyList()
                updateRateOptions()
            }.show()
        }
        // Built once and reused; the label lambda maps each side to its string, and the choice
        // goes to applyAdsType.
        val adsTypePicker = SingleChoiceDialog(
            this,
            arrayOf(OrderSide.BUY, OrderSide.SELL),
            { item ->
                when (item) {
                    OrderSide.BUY -> getString(R.string.asset_detail_buy_order)
                    OrderSide.SELL -> getString(R.string.asset_detail_sell_order)
                }
            },
            {
                applyAdsType(it)
            },
        )

        select_type.setOnClickListener {
            adsTypePicker.show()
        }
        //币种
        //  单价 / 溢价
        priceInput.apply {
            // The fiat inputs use the scale of the current currency, so currency must already be
            // set and quoted by some market, or the !! throws.
            scale = (otcMarkets.find {
                it.currencySymbol == currency
            }!!.currencyScale)
            bindInputListener(this, PriceField.PRICE)
            find<TextView>(R.id.rightAction).setOnClickListener { onRightActionClick() }
        }
        // The premium rate takes three decimals and shows a "%" unit.
        premiumRateInput.also {
            it.scale = (3)
            bindInputListener(it, PriceField.PREMIUMRATE)
            it.find<TextView>(R.id.rightUnit).text = "%"
        }
        // 最大、最小价格
        maxPriceInput.also {
            it.scale = (
                otcMarkets.find { market ->
                    market.currencySymbol == currency
                }!!.currencyScale
            )
            bindInputListener(it, PriceField.MAXPRICE)
        }
        minAmountInput.also { inputView ->
            inputView.scale = (
                otcMarkets.find { it.currencySymbol == currency }!!.currencyScale
            )
            bindInputListener(inputView, PriceField.MINAMOUNT)
            inputView.editText.let {
                it.hint = getString(R.string.otc_merchants_default_one_hundred, currency)
            }
        }
        // 交易数量
        totalAmountInput.also { inputView ->
            inputView.scale = (
                otcMarkets.find { it.assetSymbol == tokenType }!!.assetScale
            )
            bindInputListener(inputView, PriceField.TOTALAMOUNT)
            inputView.find<TextView>(R.id.rightUnit).text = tokenType
        }
        // 估价平台
        val standardPriceDialog = SingleChoiceDialog(
            this,
            arrayOf(PriceSource.HUOBI, PriceSource.COINMARKETCAP, PriceSource.BINANCE),
            { it.name },
            {
                setPriceSource(it, tokenType, formulaRate)
            },
        )
        select_source.setOnClickListener {
            standardPriceDialog.show()
        }
        // 固定还是浮动
        fixed_rate.setOnClickListener { onFixedRateClick() }
        floating_rate.setOnClickListener { onFloatingRateClick() }
        // A new ad starts as fixed; an edited ad restores its saved mode, and the clicks run the
        // same handlers as a tap.
        if (0 == adsWay) {
            fixed_rate.callOnClick()
        } else {
            if (otcMerchantsAds.rate == "fixed") {
                fixed_rate.callOnClick()
            } else {
                floating_rate.callOnClick()
            }
        }
        //选择支付方式
        collection_select.setOnClickListener { onGatherClick() }
        //浮动比例说明
        confirmation_suggest.setOnClickListener { onStandardInfoClick() }
        //备注
        trade_remark.setOnFocusChangeListener { v, hasFocus -> onRemarkFocusChanged(v, hasFocus) }
        // Starts remark as the hint text, so an ad whose remark box is never changed is sent with
        // the hint as its remark.
        remark = trade_remark.hint.toString()
        trade_remark.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Text over 255 characters is cut; the setText call runs this watcher again
                    // with the shorter text, which then updates the counter and remark.
                    if (s.toString().isNotBlank()) {
                        if (s.toString().length > 255) {
                            trade_remark.setText(s.toString().substring(0, 255))
                            trade_remark.setSelection(s.toString().substring(0, 255).length)
                        }
                        English_number.text = "${trade_remark.text.length}/255"
                        remark = trade_remark.text.toString()
                    } else {
                        English_number.text = "0/255"
                        remark = ""
                    }
                }
            })
        // 余额
        balance_title.text = getString(R.string.contract_available_balance) + ""
        // Shows the balance from the intent's account list at first; fetchAccounts replaces the
        // list on each resume.
        refreshAccountBalance()
        transferImaForm.setOnClickListener { onTransferClick() }
        // 只对认证用户显示
        only_Refuse_to_trust.setOnCheckedChangeListener { _, isChecked ->
            showRefer = if (isChecked) "1" else "0"
        }
        only_trusted.setOnCheckedChangeListener { _, isChecked ->
            showBm = if (isChecked) "1" else "0"
        }
        // Listeners only fire on later changes, so the flags are read once here from the current
        // checkbox state.
        showRefer = if (only_Refuse_to_trust.isChecked) "1" else "0"
        showBm = if (only_trusted.isChecked) "1" else "0"
        publish.setOnClickListener {
            onSubmitClick()
        }
        // The source is applied first so the reference price and formula exist; selectCurrency
        // then sets scales and may force fixed pricing.
        setPriceSource(priceSource, tokenType, formulaRate)
        selectCurrency(currency)
    }

    /** 选择估值策略 */
    private fun setPriceSource(source: PriceSource, token: String, formulaRate: String) {
        // Each branch sets the label, priceSource, platform and formula, then refills the price
        // input; BINANCE, for example, gives platform 2 and reads index 2 of the token's price
        // array.
        when (source) {
            PriceSource.HUOBI -> {
                select_source.setStandardPrice("")
                priceSource = PriceSource.HUOBI
                platform = 3
                showValuationFormula(token, 3, formulaRate)
                bindPriceInputs(token, platform, adsWay)
            }
            PriceSource.COINMARKETCAP -> {
                select_source.setStandardPrice("Coinmarketcap")
                priceSource = PriceSource.COINMARKETCAP
                platform = 1
                showValuationFormula(token, 1, formulaRate)
                bindPriceInputs(token, platform, adsWay)
            }
            PriceSource.BINANCE -> {
                select_source.setStandardPrice("Binance")
                priceSource = PriceSource.BINANCE
                platform = 2
                showValuationFormula(token, 2, formulaRate)
                bindPriceInputs(token, platform, adsWay)
            }
        }
    }

    /** 显示估值公式与参考价 */
    private fun showValuationFormula(token: String, index: Int, formulaRate: String) {
        // Known tokens take the price at the given index, with "-" when it is empty; any other
        // token gives "0".
        val standardPriceUnitStr = when (token) {
            "BTC" -> if (!TextUtils.isEmpty(assetPrice.btc[index])) assetPrice.btc[index] else "-"
            "EOS" -> if (!TextUtils.isEmpty(assetPrice.eos[index])) assetPrice.eos[index] else "-"
            "ETH" -> if (!TextUtils.isEmpty(assetPrice.eth[index])) assetPrice.eth[index] else "-"
            "USDT" -> if (!TextUtils.isEmpty(assetPrice.usdt[index])) assetPrice.usdt[index] else "-"
            else -> "0"
        }
        // Shows the reference price times formulaRate, formatted by toScaleString(2): "7.10" times
        // "1.000" is 7.10000 before formatting. A non-numeric price makes BigDecimal throw
        // NumberFormatException.
        select_source.setSecondaryText(
            if (standardPriceUnitStr != "-") {
                BigDecimal(standardPriceUnitStr).multiply(BigDecimal(formulaRate)).toScaleString(2)
            } else {
                "-"
            },
            currency
        )
        // The currency and multiplier are added to the formula only when the usdt entry at this
        // index is non-empty, whatever the token is.
        if (TextUtils.isEmpty(assetPrice.usdt[index])) {
            valuation_formula_text.text = valuationFormula + standardPriceUnitStr
        } else {
            valuation_formula_text.text = valuationFormula + standardPriceUnitStr + " " + currency + "*" + formulaRate
        }
    }

    /**
     * get price by asset
     */
    private fun bindPriceInputs(token: String, priceIndex: Int, adsWay: Int) {
        // Index 0 is shown as the current price and index 1 as the second mark, both labelled with
        // currency; priceIndex (the platform) decides what goes into the price input.
        current_channel_price_cnyi.let { currentPriceText ->
            val prices = if (token == "BTC") assetPrice.btc
            else if (token == "EOS") assetPrice.eos
            else if (token == "ETH") assetPrice.eth
            else if (token == "USDT") assetPrice.usdt
            else null
            prices?.also { tokenPrices ->
                currentPriceText.text = if (TextUtils.isEmpty(tokenPrices[0])) "-" else tokenPrices[0]
                current_channel_price_currency_title.text = currency
                usdtMark.text = if (TextUtils.isEmpty(tokenPrices[1])) "-" else tokenPrices[1]
                usdtCurrencyMark.text = currency
                // New ads take the platform's reference price; edited fixed ads keep their saved
                // price; edited floating ads take the reference price. An empty reference leaves
                // the input untouched in every case.
                if (adsWay == 0) {
                    if (!TextUtils.isEmpty(tokenPrices[priceIndex])) {
                        priceInput.setText(tokenPrices[priceIndex])
                    }
                } else {
                    if (otcMerchantsAds.rate == "fixed") {
                        if (!TextUtils.isEmpty(tokenPrices[priceIndex])) {
                            priceInput.setText(otcMerchantsAds.price)
                        }
                    } else {
                        if (!TextUtils.isEmpty(tokenPrices[priceIndex])) {
                            priceInput.setText(tokenPrices[priceIndex])
                        }
                    }
                }
            } ?: run {
                // For a token with no price array, new and floating ads get "0" and fixed edits
                // keep the saved price.
                if (adsWay == 0) {
                    priceInput.setText("0")
                } else {
                    if (otcMerchantsAds.rate == "fixed") {
                        priceInput.setText(otcMerchantsAds.price)
                    } else {
                        priceInput.setText("0")
                    }
                }

            }
        }
    }

    private fun onRightActionClick() {
        fillReferencePrice()
    }

    /**
     *  以当前参考价填入单价
     */
    private fun fillReferencePrice() {
        (when (tokenType) {
            "BTC" -> {
                assetPrice.btc
            }
            "EOS" -> {
                assetPrice.eos
            }
            "ETH" -> {
                assetPrice.eth
            }
            "USDT" -> {
                assetPrice.usdt
            }
            else -> {
                null
            }
        })?.let {
            // Fills the price from index 0, the current price, not from the platform's index; a
            // blank entry leaves the input as it is, and a token without prices sets "0".
            if (!it[0].isNullOrBlank()) {
                priceInput.setText(it[0])
            }
        } ?: run {
            priceInput.setText("0")
        }
    }

    /** 输入框内容变化时同步对应的广告参数 */
    private fun bindInputListener(inputView: InputView, field: PriceField) {
        // Each input writes its own field; a price change also recomputes the premium rate, and
        // every change re-checks the publish button.
        inputView.textChangeListener = { text: String ->
            when (field) {
                PriceField.PRICE -> {
                    adjustment = text
                    refreshPremiumRate()
                }
                PriceField.PREMIUMRATE -> rate = text
                PriceField.MAXPRICE -> limitPrice = text
                PriceField.MINAMOUNT -> minPay = text
                PriceField.TOTALAMOUNT -> totalAmount = text
            }
            updatePublishButton()
        }
    }

    /** 固定费率 */
    private fun onFixedRateClick() {
        fixed_rate.isSelected = true
        floating_rate.isSelected = false
        exchange_rate.visibility = View.VISIBLE
        float_rate.visibility = View.GONE
        // Marks fixed pricing and shows the exchange-rate section in place of the floating
        // section.
        rate = "fixed"
        updatePublishButton()
    }

    /** 浮动 */
    private fun onFloatingRateClick() {
        fixed_rate.isSelected = false
        floating_rate.isSelected = true
        exchange_rate.visibility = View.GONE
        float_rate.visibility = View.VISIBLE
        // Starts from "0" and, when editing a floating ad, restores its saved rate; the setText
        // below fires the premium input's listener, which writes the same value back to rate.
        rate = "0"
        if (adsWay != 0) {
            if (otcMerchantsAds.rate != "fixed") {
                rate = otcMerchantsAds.rate
            }
        }
        updatePublishButton()
        premiumRateInput.setText(rate)
    }

    /**
     *  get gather type
     */
    private fun onGatherClick() {
        // The chosen methods come back through onActivityResult, which does not check the request
        // code 0x77 and handles any OK result that carries data.
        startActivityForResult(
            Intent(this, MerchantsSelectGatherTypeActivity::class.java).also {
                it.putExtra("payment", payment)
            },
            0x77
        )
    }

    /** 价格浮动建议对话框 */
    private fun onStandardInfoClick() {
        // Shows an informational dialog with a single acknowledge button; nothing is stored.
        DialogUtils.showTipsDialogWithCancel(
            this,
            getString(R.string.hint_str),
            getString(R.string.otc_merchants_standard_dialog_message),
            getString(R.string.str_i_know),
            null,
            "",
            null
        )
    }

    /**
     *  备注为空时获得焦点，填入提示文字
     */
    private fun onRemarkFocusChanged(view: View, hasFocus: Boolean) {
        // When the box gets focus while blank, it is filled with the hint and the cursor goes to
        // the end; the text watcher then copies it into remark.
        if (hasFocus) {
            if (trade_remark.text == null || trade_remark.text.isBlank()) {
                trade_remark.setText(trade_remark.hint)
                trade_remark.setSelection(trade_remark.text.length)
            }
        }
    }


    private fun onTransferClick() {
        // Opens the OTC transfer flow for the current token; onResume then fetches accounts again,
        // so the balance updates when the user comes back.
        TransferHelper.openTransfer(
            this,
            TransferType.OTC, tokenType, ""
        )
    }

    /** 发布广告 */
    private fun onSubmitClick() {
        // Nothing is sent until the user confirms; the callback then picks the create or edit
        // request from adsWay.
        MerchantsPublishDialog(
            this,
            if (adsWay == 0) getString(R.string.otc_merchants_advertising)
            else getString(R.string.otc_merchants_edit_ads)
        ) {
            if (adsWay == 0) submitNewAds() else submitEditAds()
        }.show()
    }

    /**
     * new ads
     */

    private fun submitNewAds() {
        // Returns at once while another request holds the shared busy flag.
        if (requesting) return
        // The blocking calls run on an IO thread; doOnSubscribe sits below subscribeOn and so runs
        // on the subscribing main thread, where the busy flag and loading dialog are set.
        addDisposable(
            Observable.create(ObservableOnSubscribe<List<OTCMarkets>> { emitter ->
                publishAdsRequest(emitter)
            })
                .share()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    requesting = true
                    loadingDialog.show()
                }
                .doFinally {
                    requesting = false
                    loadingDialog.dismiss()
                }.subscribe({ adsList ->
                    showMyAdsActivity(adsList)
                }, {
                    onPublishError(it)
                })
        )
    }

    private fun publishAdsRequest(emitter: ObservableEmitter<List<OTCMarkets>>) {
        // Sends every form field as a string, with null for the ad id because the ad is new; an
        // exception here reaches the error callback, since Observable.create routes thrown errors
        // to onError.
        JaltanoConfig.getOtcApi().publishAds(
            currency,
            null,
            minPay,
            payment,
            platform,
            adjustment,
            rate,
            remark,
            showBm,
            showRefer,
            tokenType,
            totalAmount,
            adsType
        )
        // After publishing, reloads the market list so MyAdsActivity opens with current data; the
        // result of publishAds itself is not used.
        val marketList = JaltanoApi.getInstance().getOTCMarkets()
        if (!emitter.isDisposed) {
            emitter.onNext(marketList)
        }
    }

    private fun showMyAdsActivity(adsList: List<OTCMarkets>) {
        // Passes logos, the ad side and the reloaded markets to MyAdsActivity, then finishes so
        // going back skips this form.
        startActivity(
            Intent(this, MyAdsActivity::class.java).also {
                it.putExtra("logo", logoList)
                it.putExtra("type", adsType)
                it.putExtra("otcMarkets", adsList as Serializable)
            }
        )
        finish()
    }

    private fun onPublishError(error: Throwable) {
        // Shows the error first; the minimum-amount input is marked as in error only when the
        // token-expiry handler did not take the error and the OTC error code is 200007.
        OTCErrorHandler.showError(error, this)
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            if (error is OTCApiException && error.errorCode == 200007) {
                minAmountInput.applyErrorState(true)
            }
        }
    }


    private lateinit var otcMarkets: List<OTCMarkets>

    private fun updatePublishButton() {
        // Publishing needs the active price input enabled (priceInput for fixed, premiumRateInput
        // for floating), a total amount, a side, a payment and publishable; if any check fails the
        // button is disabled.
        val disabled = if (rate == "fixed") {
            priceInput.isEnabled.not() ||
                    totalAmountInput.hasText().not() || TextUtils.isEmpty(adsType) || TextUtils.isEmpty(payment) || publishable.not()
        } else {
            premiumRateInput.isEnabled.not() ||
                    totalAmountInput.hasText().not() || TextUtils.isEmpty(adsType) || TextUtils.isEmpty(payment) || publishable.not()
        }
        publish.isEnabled = (disabled.not())
        // isSelected follows isEnabled, so the button's selected style matches whether it can be
        // used.
        publish.isSelected = publish.isEnabled
    }

    /**
     * change buy or sell
     */
    private fun applyAdsType(side: OrderSide) {
        // Sets the label, colour, adsType and limit title for the side; buy clears any amount
        // error.
        when (side) {
            OrderSide.BUY -> {
                publish_type_text.textResource = R.string.asset_detail_buy_order
                publish_type_text.setTextColor(pickTrendColor(true))
                adsType = "buy"
                maxPriceInput.setTitle(R.string.otc_merchants_accept_max_price)
                totalAmountInput.applyErrorState(false)
            }
            OrderSide.SELL -> {
                publish_type_text.textResource = R.string.asset_detail_sell_order
                publish_type_text.setTextColor(pickTrendColor(false))
                adsType = "sell"
                maxPriceInput.setTitle(R.string.otc_merchants_accept_min_price)
                // For sell, a total above the available balance of tokenType is marked as an
                // error, with a missing account counted as zero: a total of 5 against 3.2
                // available is flagged. A total within the balance does not clear an earlier
                // error.
                if (!totalAmountInput.find<EditText>(R.id.editText).text.isNullOrBlank() &&
                    BigDecimal(totalAmountInput.getText()) > (accountList.find {
                        it.asset.symbol == tokenType
                    }?.availableBalance ?: BigDecimal.ZERO)
                ) {
                    totalAmountInput.applyErrorState(true)
                }
            }
        }
        // The limit-price section is shown only for sell ads.
        max_containter.visibility = if (adsType == "sell") View.VISIBLE else View.GONE
        updatePublishButton()
    }

    /**
     *  edit　ads
     */
    private fun submitEditAds() {
        // Same pipeline as submitNewAds, but calls editAds with the saved adsId; success and error
        // are handled inline the same way.
        if (requesting) return
        addDisposable(
            Observable.create(ObservableOnSubscribe<List<OTCMarkets>> { emitter ->
                JaltanoConfig.getOtcApi().editAds(
                    currency,
                    adsId,
                    minPay,
                    payment,
                    platform,
                    adjustment,
                    rate,
                    remark,
                    showBm,
                    showRefer,
                    tokenType,
                    totalAmount,
                    adsType
                )
                val marketList = JaltanoApi.getInstance().getOTCMarkets()
                if (!emitter.isDisposed) {
                    emitter.onNext(marketList)
                }
            })
                .share()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    requesting = true
                    loadingDialog.show()
                }
                .doFinally {
                    requesting = false
                    loadingDialog.dismiss()
                }.subscribe({ adsList ->
                    startActivity(
                        Intent(this, MyAdsActivity::class.java).also {
                            it.putExtra(
                                "logo", logoList
                            )
                            it.putExtra("type", adsType)
                            it.putExtra("otcMarkets", adsList as Serializable)
                        }
                    )
                    finish()
                }, {
                    OTCErrorHandler.showError(it, this)
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        if (it is OTCApiException && it.errorCode == 200007) {
                            minAmountInput.applyErrorState(true)
                        }
                    }
                })
        )
    }


    /** 帐号余额 */
    private fun refreshAccountBalance() {
        // A missing account shows "0"; the amount and symbol are joined with no space, as in
        // "3.2BTC".
        val availableBalance = accountList.find {
            it.asset.symbol == tokenType
        }?.availableBalance ?: "0"
        publish_balance.text = "$availableBalance$tokenType"
    }

    /**  计算溢价率 */
    private fun refreshPremiumRate() {
        // Premium is (price - reference) / reference, rounded to 4 places HALF_UP, times 100:
        // price 7.20 against reference 7.00 gives 0.0286, then 2.8600, formatted by
        // toScaleString(2).
        val prices = when (tokenType) {
            "BTC" -> assetPrice.btc
            "EOS" -> assetPrice.eos
            "ETH" -> assetPrice.eth
            "USDT" -> assetPrice.usdt
            else -> null
        }
        if (prices != null) {
            // Shows "-" when the reference or the price is blank; a reference of zero makes divide
            // throw ArithmeticException, and a non-numeric price makes BigDecimal throw
            // NumberFormatException.
            premium_rate_value.text = if (!prices[platform].isNullOrBlank()) {
                if (!priceInput.getText().isNullOrBlank()) {
                    val premiumRate = BigDecimal(priceInput.getText())
                        .subtract(BigDecimal(prices[platform]))
                        .divide(BigDecimal(prices[platform]), 4, RoundingMode.HALF_UP)
                        .multiply(BigDecimal("100"))
                    premiumRate.toScaleString(2)
                } else {
                    "-"
                }
            } else {
                "-"
            }
        }
        // Refreshes the balance on every price change, including for tokens without a price array.
        refreshAccountBalance()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data is ignored, as is any result that is not OK.
        if (data == null) return
        if (resultCode == Activity.RESULT_OK) {
            payment = data.getStringExtraOrEmpty("payment")
            gatherList = data.getSerializableExtra(
                "paymentList"
            ) as List<IOTCGather>
            // Replaces the previous selection entirely; both lists are cleared before they are
            // rebuilt from the new payment string.
            paymentList.clear()
            gatherChooseList.clear()
            // With no methods or a blank payment, the rows are hidden, and the empty payment then
            // disables publishing.
            if (gatherList.isNotEmpty() && payment.isNotBlank()) {
                gatherTypeContainer.visibility = View.VISIBLE
                payment.split("%")
                    .forEachIndexed { _, s ->
                        paymentList.add(s.split("-").last())
                    }

                paymentList.forEachIndexed { index, s ->
                    gatherList.forEach {
                        if (it.id == s) {
                            gatherChooseList.add(it)
                        }
                    }
                }
                showGatherTypes()
                showGatherDetails()
            } else {
                gatherTypeContainer.visibility = View.GONE
            }
            updatePublishButton()
        }
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        // Runs on every resume, so the balance is fetched again after returning from the transfer
        // or payment screens.
        fetchAccounts()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    private fun fetchAccounts() {
        // Skipped while a submit holds the busy flag, so the balance is not refreshed in that
        // case.
        if (requesting) return
        addDisposable(
            Observable.create(ObservableOnSubscribe<List<ValuatedAccount>> { emitter ->
                fetchAccountList(emitter)
            })
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    requesting = true
                    loadingDialog.show()
                }.doFinally {
                    requesting = false
                    loadingDialog.dismiss()
                }
                .subscribe({
                    // Replaces accountList, which applyAdsType uses for the sell-amount check,
                    // then redraws the balance.
                    accountList = it
                    refreshAccountBalance()
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        // Errors taken by the token-expiry handler are not toasted; all others
                        // are.
                        ErrorToaster.showError(it, this, null)
                    }
                })
        )
    }

    private fun fetchAccountList(emitter: ObservableEmitter<List<ValuatedAccount>>) {
        // Blocking account request, run on the IO thread chosen by subscribeOn in fetchAccounts.
        val accountList = JaltanoApi.getInstance().otcValuatedAccounts.accounts
        if (!emitter.isDisposed) {
            emitter.onNext(accountList)
        }
    }

    private lateinit var loadingDialog: LoadingDialog

    /**
     *  显示收款人详情
     */
    private fun showGatherDetails() {
        // Fills the row at the same index that showGatherTypes inflated for each chosen method;
        // these two calls must run in that order.
        gatherChooseList.forEachIndexed { index, ele ->
            val gatherView = gatherTypeContainer.getChildAt(index)
            if (index < gatherChooseList.size) {
                val gatherTypeIma =
                    gatherView.findViewById<ImageView>(R.id.gatherTypeIma)
                val gatherType = gatherView.findViewById<TextView>(R.id.gatherType)
                val gatherNumber = gatherView.findViewById<TextView>(R.id.gatherNumber)

                val paymentMethodId = ele.paymentMethodId
                when {
                    // Bank accounts are shown through groupByFour, PIX entries show taxNum, and
                    // the other types show accountId as it is; an unmatched type leaves the row's
                    // default text.
                    paymentMethodId == Constants.OTCPaymentType.BANK.value -> {
                        gatherType.setText(R.string.otc_trade_pay_bank)
                        gatherTypeIma.setImageResource(R.drawable.ic_payment_bank)
                        gatherNumber.text = ele.accountId.groupByFour()
                    }
                    paymentMethodId == Constants.OTCPaymentType.ALIPAY.value -> {
                        gatherType.setText(R.string.otc_trade_pay_alipay)
                        gatherTypeIma.setImageResource(R.drawable.ic_payment_alipay)
                        gatherNumber.text = ele.accountId
                    }
                    paymentMethodId == Constants.OTCPaymentType.WECHAT.value -> {
                        gatherType.setText(R.string.wechat)
                        gatherTypeIma.setImageResource(R.drawable.ic_payment_wechat)
                        gatherNumber.text = ele.accountId
                    }
                    paymentMethodId == Constants.OTCPaymentType.PIX.value -> {
                        gatherType.setText(R.string.otc_gather_payment_pix)
                        gatherTypeIma.setImageResource(R.drawable.ic_gather_pix)
                        gatherNumber.text = ele.taxNum
                    }
                }
                gatherView.visibility = View.VISIBLE
            } else {
                gatherView.visibility = View.GONE
            }
        }
    }

    /**
     * 显示收款方式
     */
    private fun showGatherTypes() {
        // Clears the old rows, then inflates exactly one row per chosen method: a size of 3 runs
        // the loop with i at 1, 2 and 3. A size of 0 adds no rows.
        if (gatherTypeContainer.childCount > 0) {
            gatherTypeContainer.removeAllViews()
        }
        var i = 0
        val size = gatherChooseList.size
        if (size > 0) {
            do {
                ++i
                layoutInflater.inflate(
                    R.layout.view_otc_merchants_ads_gather_type,
                    gatherTypeContainer,
                    true
                )
            } while (i < size)
        }
    }

    private enum class OrderSide {
        /**
         * Used only in this activity to pick the buy or sell branch in applyAdsType and to label
         * the side picker.
         */
        BUY, SELL
    }

    enum class PriceField {
        /**
         * Each constant names the field its input writes in bindInputListener; PREMIUMRATE writes
         * rate.
         */
        PRICE, PREMIUMRATE, MAXPRICE, MINAMOUNT, TOTALAMOUNT
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The restart, start and stop overrides only wrap the super calls with the tracing hooks.
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
    /**
     * Accessors for AdsInputChangeHandler, which updates this screen's ad values from outside the
     * class.
     */
    companion object {
        /**
         * Each accessor takes the activity explicitly and reaches its private fields; the setters
         * only write values, so callers must call refreshPremiumRate or refreshPublishButton to
         * update the screen.
         */
        fun setAdjustment(a: PublishAndEditAdsActivity, value: String) { a.adjustment = value }
        fun setLimitPrice(a: PublishAndEditAdsActivity, value: String) { a.limitPrice = value }
        fun refreshPremiumRate(a: PublishAndEditAdsActivity) = a.refreshPremiumRate()
        fun setFormulaRate(a: PublishAndEditAdsActivity, value: String) { a.formulaRate = value }
        fun getFormulaRate(a: PublishAndEditAdsActivity): String = a.formulaRate
        /**
         * Runs the whole setPriceSource, which also refills the price input from the reference
         * price.
         */
        fun applyPriceSource(a: PublishAndEditAdsActivity, source: PriceSource, token: String, formulaRate: String) =
            a.setPriceSource(source, token, formulaRate)
        fun getPriceSource(a: PublishAndEditAdsActivity): PriceSource = a.priceSource
        fun getTokenType(a: PublishAndEditAdsActivity): String = a.tokenType
        fun setRate(a: PublishAndEditAdsActivity, value: String) { a.rate = value }
        fun getRate(a: PublishAndEditAdsActivity): String = a.rate
        fun setMinPay(a: PublishAndEditAdsActivity, value: String) { a.minPay = value }
        /**
         * The only way publishable changes; setting it to false keeps the publish button disabled
         * at its next re-check.
         */
        fun setPublishable(a: PublishAndEditAdsActivity, value: Boolean) { a.publishable = value }
        fun getAccountList(a: PublishAndEditAdsActivity): List<ValuatedAccount> = a.accountList
        fun getAdsType(a: PublishAndEditAdsActivity): String = a.adsType
        fun setTotalAmount(a: PublishAndEditAdsActivity, value: String) { a.totalAmount = value }
        fun refreshPublishButton(a: PublishAndEditAdsActivity) = a.updatePublishButton()
    }
}
