/*
 * Shows the details of one OTC merchant ad that arrives through the intent, and offers an edit
 * button that opens PublishAndEditAdsActivity. onCreate reads four serializable extras and parses
 * the ad's payment string into account codes. It keeps the enabled gathers whose id matches a
 * code, inflates one row per match, fills the header and price fields, and only then binds the
 * rows by index. openEditAds loads accounts, the asset price and the market list on an io thread.
 * isLoading and a loading dialog cover that request, and on success it starts the edit screen and
 * closes this one.
 */
package com.jaltano.ui.merchants

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoConfig
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AccountsResponse
import com.jaltano.model.OTCMarkets
import com.jaltano.model.OTCMerchantsLogo
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCGather
import com.jaltano.otc.IOTCMerchantsAds
import com.jaltano.otc.IPublishAdsAssetPrice
import com.jaltano.util.ErrorToaster
import com.jaltano.util.formatTruncated
import com.jaltano.util.groupByFour
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import com.jaltano.util.themedIcon
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.math.BigDecimal
import kotlinx.android.synthetic.main.activity_otc_merchants_ads_detail.*
import one.big.R

class OTCMerchantsAdsDetail : BaseActivity() {
    /**
     * The ad being displayed; it is forwarded unchanged to the edit screen as "adsData".
     */
    private lateinit var otcMerchantsAds: IOTCMerchantsAds
    /**
     * Every gather from the "payments" extra. It is filtered into selectedGathers here and
     * forwarded whole to the edit screen.
     */
    private lateinit var otcGatherList: List<IOTCGather>
    private lateinit var logoList: ArrayList<OTCMerchantsLogo>
    /**
     * True from subscription until doFinally in openEditAds; while it is true, further edit taps
     * do nothing.
     */
    private var isLoading = false
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var otcMarkets: List<OTCMarkets>

    /**
     * Account codes parsed from the ad's payment string, in that string's order, with duplicates
     * kept.
     */
    private val paymentCodes = ArrayList<String>()

    /**
     * The order follows paymentCodes first and otcGatherList second, so a gather matched by two
     * codes appears, and gets a row, twice.
     */
    private val selectedGathers = ArrayList<IOTCGather>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing begins before super.onCreate and is closed by activityCreateEndIns at the end of
        // this method.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_merchants_ads_detail)

        loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)

        // All four extras must be present; a missing one yields null and the cast to a non-null
        // type throws.
        otcGatherList = intent.getSerializableExtra("payments") as List<IOTCGather>
        otcMerchantsAds = intent.getSerializableExtra("adsData") as IOTCMerchantsAds
        logoList = intent.getSerializableExtra("logo") as ArrayList<OTCMerchantsLogo>
        otcMarkets = intent.getSerializableExtra("otcMarkets") as List<OTCMarkets>

        this.buttonBack.setImageDrawable(themedIcon(this, R.drawable.ic_back_arrow_left_white))
        this.buttonBack.setOnClickListener {
            finish()
        }

        // put payment method code to a list
        val gatherPayments = otcMerchantsAds.payment
        // Entries ("methodId-accountId") are separated by "%", and the code is the account id
        // after the last "-"; for "1-a%2-b" the codes are "a" and "b".
        for (i in gatherPayments.split("%")) {
            // An entry without "-" becomes its own code, because last() of a one-element split
            // returns the whole entry.
            paymentCodes.add(i.split("-").last())
        }
        // gather type
        for (i in paymentCodes) {
            for (j in otcGatherList) {
                // Only switched-on gathers qualify; with codes ["a","b"] and only gather "b" on,
                // selectedGathers becomes [b].
                if (j.isOn) {
                    if (j.id == i) {
                        selectedGathers.add(j)
                    }
                }
            }
        }

        // This must run before bindGatherRows: it inflates one row per selected gather, and
        // bindGatherRows then reads those rows back by child index.
        inflateGatherRows()

        // The logo list must contain an entry for the ad's token type; otherwise the !! on the
        // next line throws.
        val otcMerchantsLogo = logoList.firstOrNull{ it.token == otcMerchantsAds.tokenType }
        logoIma.loadCoinIcon(pickByTheme(otcMerchantsLogo!!.logoDefault, otcMerchantsLogo.logoWhitet))

        this.adsId.text = "${getString(R.string.otc_merchants_ads_id)}\uff1a${otcMerchantsAds.id}"
        this.merchantsType.text = otcMerchantsAds.tokenType

        // Token types other than these four leave the remark with whatever text the layout sets.
        when (otcMerchantsAds.tokenType) {
            "EOS" -> this.merchantsTypeRemark.text = "EOS"
            "ETH" -> this.merchantsTypeRemark.text = "Ethereum"
            "BTC" -> this.merchantsTypeRemark.text = "Bitcoin"
            "USDT" -> this.merchantsTypeRemark.text = "Tether"
        }

        this.tokenPrice.text = otcMerchantsAds.price
        this.merchantsPriceType.text = otcMerchantsAds.currency

        // set rate
        if (otcMerchantsAds.rate != "fixed") {
            this.floatPriceType.text = getString(R.string.otc_merchants_float_price)
            this.floatRemark.visibility = View.VISIBLE
            this.layPriceChoose.visibility = View.VISIBLE
            this.layOutPriceType.visibility = View.VISIBLE
        } else {
            this.floatPriceType.text = getString(R.string.otc_merchants_fix_price)
            this.floatRemark.visibility = View.GONE
            this.layPriceChoose.visibility = View.GONE
            this.layOutPriceType.visibility = View.GONE
        }

        // set float price reference
        when (otcMerchantsAds.platform) {
            1 -> tvRefer.text = "CMC"
            2 -> tvRefer.text = "BINANCE"
            3 -> tvRefer.text = "HUOBI"
        }

        this.liquidityConsume.text = otcMerchantsAds.rate

        // Type 1 is a sell ad labelled with the minimum; every other value is treated as a buy ad
        // labelled with the maximum.
        if (otcMerchantsAds.type == 1) {
            this.tvTransaction.text = getString(R.string.asset_detail_sell_order)
            this.tvTransaction.isSelected = false
            this.tvAds.text = getString(R.string.otc_merchants_accept_min)
        } else {
            this.tvTransaction.text = getString(R.string.asset_detail_buy_order)
            this.tvTransaction.isSelected = true
            this.tvAds.text = getString(R.string.otc_merchants_accept_max)
        }

        this.tvAdsNumber.text = otcMerchantsAds.limitPrice

        // Shows the quantity range as "minimum-total". With minPay "100", price "7" and
        // totalAmount "5", the text is "14.28571429-5.00000000". A zero price makes divide throw,
        // and setScale(8) without a rounding mode throws if totalAmount has more than eight
        // decimals.
        this.merchantsQuantityNumer.text = "${BigDecimal(otcMerchantsAds.minPay).divide(BigDecimal(otcMerchantsAds.price), 8, BigDecimal.ROUND_HALF_UP)}" +
                "-${BigDecimal(otcMerchantsAds.totalAmount).setScale(8).toPlainString()}"
        this.merchantsQuantityType.text = otcMerchantsAds.tokenType
        this.merchantsQuantity.text = otcMerchantsAds.totalAmount.formatTruncated(precision = 8)
        this.merchantsQuantityCoin.text = otcMerchantsAds.tokenType

        // Must follow inflateGatherRows, because it reads the rows that method added.
        bindGatherRows()
        // set if show merchants information
        if (otcMerchantsAds.showRefer == 1) {
            this.showMerchantsType.text = getString(R.string.otc_merchants_show)
        } else {
            this.showMerchantsType.text = getString(R.string.otc_merchants_no_show)
        }
        // set if show merchants deal information
        if (otcMerchantsAds.showBm == 1) {
            this.showMerchantsDealType.text = getString(R.string.str_markets)
        } else {
            this.showMerchantsDealType.text = getString(R.string.otc_merchants_no_markets)
        }
        this.remarkContent.text = otcMerchantsAds.remark

        // Status 3 hides the edit button and its divider line; the click listener below is still
        // attached but cannot be reached.
        if (otcMerchantsAds.status == 3) {
            this.merchantsAdsEdit.visibility = View.GONE
            this.merchantsAdsBottomLine.visibility = View.GONE
        }

        this.merchantsAdsEdit.setOnClickListener{
            openEditAds()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }


    private fun openEditAds() {
        if (!isLoading) {
            // The three blocking calls run inside create on the io scheduler, and firstElement
            // turns the stream into a Maybe of the single emitted list.
            addDisposable(Observable.create(ObservableOnSubscribe<ArrayList<Any>> { emitter ->
                val list = ArrayList<Any>()
                val account: AccountsResponse = JaltanoApi.getInstance().getOtcValuatedAccounts()
                val assetPrice: IPublishAdsAssetPrice = JaltanoConfig.getOtcApi().getPublishAdsAssetPrice()
                val otcMarkets = JaltanoApi.getInstance().getOtcMarketList(true)
                list.add(account)
                list.add(assetPrice)
                list.add(otcMarkets)
                // Nothing is emitted after disposal. onComplete is never called, so firstElement
                // is what ends the stream after the one item.
                if (!emitter.isDisposed) {
                    emitter.onNext(list)
                }
            }).firstElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer {
                        isLoading = true
                        loadingDialog.show()
                    })
                    .doFinally(Action {
                        isLoading = false
                        loadingDialog.dismiss()
                    })
                    .subscribe(Consumer<ArrayList<Any>> {
                        // Index 0 holds the accounts, 1 the asset price and 2 the markets,
                        // following the order of the add calls above; reordering either side
                        // breaks these casts.
                        val intent = Intent(this, PublishAndEditAdsActivity::class.java)
                        intent.putExtra("adsWay", 1)
                        intent.putExtra("logo", logoList)
                        intent.putExtra("assetPrice", it[1] as IPublishAdsAssetPrice)
                        intent.putExtra("account", (it[0] as AccountsResponse).accounts as Serializable)
                        intent.putExtra("payments", otcGatherList as Serializable)
                        intent.putExtra("adsData", otcMerchantsAds)
                        intent.putExtra("otcMarkets", it[2] as Serializable)
                        startActivity(intent)
                        // Closing this screen means back navigation from the edit screen skips the
                        // old detail view.
                        finish()
                    }, Consumer<Throwable> {
                        // Token-expiry errors go to TokenExpiryHandler; only when it returns false
                        // is a generic error toast shown.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, this, null)
                    }))
        }
    }

    private fun inflateGatherRows() {
        for (i in selectedGathers) {
            // With attachToRoot set to true, each row is added straight to the container in
            // selectedGathers order, so child index n belongs to selectedGathers[n].
            layoutInflater.inflate(R.layout.view_otc_merchants_ads_gather_type, gatherTypeContainer as ViewGroup, true)
        }
    }

    private fun bindGatherRows() {
        for ((index, i) in selectedGathers.withIndex()) {
            // Child index matches the selectedGathers index only because inflateGatherRows inflated the
            // rows in the same order into this container.
            val layout = gatherTypeContainer.getChildAt(index)
            if (index < selectedGathers.size) {
                val ima = layout.findViewById(R.id.gatherTypeIma) as ImageView
                val text = layout.findViewById(R.id.gatherType) as TextView
                val number = layout.findViewById(R.id.gatherNumber) as TextView
                // A paymentMethodId that matches none of the four types leaves the row's default
                // icon and text, but the row is still made visible.
                when (i.paymentMethodId) {
                    Constants.OTCPaymentType.BANK.value -> {
                        text.setText(R.string.otc_trade_pay_bank)
                        ima.setImageResource(R.drawable.ic_payment_bank)
                        // Bank account numbers are shown in groups of four, while Alipay and
                        // WeChat show the raw accountId.
                        number.text = i.accountId.groupByFour()
                    }
                    Constants.OTCPaymentType.ALIPAY.value -> {
                        text.setText(R.string.otc_trade_pay_alipay)
                        ima.setImageResource(R.drawable.ic_payment_alipay)
                        number.text = i.accountId
                    }
                    Constants.OTCPaymentType.WECHAT.value -> {
                        text.setText(R.string.wechat)
                        ima.setImageResource(R.drawable.ic_payment_wechat)
                        number.text = i.accountId
                    }
                    Constants.OTCPaymentType.PIX.value -> {
                        text.setText(R.string.otc_gather_payment_pix)
                        ima.setImageResource(R.drawable.ic_gather_pix)
                        // PIX rows show the tax number instead of the account id.
                        number.text = i.taxNum
                    }
                }
                layout.setVisibility(View.VISIBLE)
            } else {
                layout.setVisibility(View.GONE)
            }

        }
    }

    /**
     * Only delegates to the superclass, so key handling is unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onStart() {
        // The state monitor is told before super.onStart, and the start measurement closes after
        // it.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onResume() {
        // Begin and end hooks wrap super.onResume so the measurement spans the whole resume.
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onRestart() {
        // Same begin-and-end pairing as onResume, around super.onRestart.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStop() {
        // Only the stop notification is sent; no end hook follows super.onStop.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
