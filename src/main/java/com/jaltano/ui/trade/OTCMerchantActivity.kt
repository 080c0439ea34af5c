/*
 * Shows one OTC merchant's summary figures and that merchant's buy or sell ads, and starts a trade
 * from a tapped ad. onCreate reads the merchant, cid, type and currency from the intent, sets up
 * the list and tab styling, then binds listeners, fills the summary and runs the first loadAds.
 * The tabs change adsType and reload, and loadAds and loadAccount share one loading dialog and
 * hand their subscriptions to addDisposable. A tap on an ad's child view passes through login,
 * user status, price confirmation and trade limit steps in that order before a trade dialog opens,
 * and the buy side first looks up the user's account with loadAccount.
 */
package com.jaltano.ui.trade

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoConfig
import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.IOTCAccount
import com.jaltano.otc.IOTCAd
import com.jaltano.otc.IOTCSummaryData
import com.jaltano.otc.OTCAccount
import com.jaltano.ui.OTCTradeDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.view.EmptyView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal

import one.big.R

class OTCMerchantActivity : BaseActivity() {
    /**
     * Set once in onCreate from the serialized merchant and read only by bindMerchantSummary, so
     * that call must come after the assignment.
     */
    private lateinit var dataMerchant: IOTCSummaryData
    /**
     * Sent with the ad query and with the price check, so ads and prices stay in the currency the
     * screen was opened with.
     */
    private var currency = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		NBSTraceEngine.startTracing(this.javaClass.name)
		super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_merchant)
        // The merchant sits in a nested Bundle under "bundle". If that Bundle or its "merchant"
        // entry is absent, onCreate throws and the screen never opens.
        val merchant = intent.getBundleExtra("bundle")?.getSerializable("merchant")
            ?: throw NullPointerException("null cannot be cast to non-null type com.jaltano.otc.IOTCSummaryData")
        // An object of any other serialized type fails here with a ClassCastException.
        dataMerchant = merchant as IOTCSummaryData
        // adsCid limits the ad query to this merchant. adsType picks the starting tab and the
        // trade direction.
        adsCid = intent.getStringExtraOrEmpty("cid")
        adsType = intent.getStringExtraOrEmpty("type")
        currency = intent.getStringExtraOrEmpty("currency")
        findViewById<ImageView>(R.id.iv_otc_merchant_back).setImageDrawable(
            AppUtils.themedIcon(
                this,
                R.drawable.ic_back_arrow_left_white
            )
        )
        // One dialog serves both loadAds and loadAccount. Touches outside it do not dismiss it.
        loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        adapter = MerChantAdapter(this)
        adapter.bindToRecyclerView(findViewById(R.id.rv_otc_merchant_content))
        adapter.setEmptyView(
            EmptyView.Builder(this).apply {
                if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                    setIconId(R.drawable.ic_empty_purple)
                } else {
                    setIconId(R.drawable.ic_empty)
                }
                setMessage(getString(R.string.str_have_no_data))
                // The empty view's button retries loadAds with whatever adsType is current at the
                // time of the tap.
                setButtonClickListener {
                    loadAds()
                }
            }.build()
        )
        findViewById<RecyclerView>(R.id.rv_otc_merchant_content).layoutManager =
            LinearLayoutManager(this)
        adapter.setOnItemChildClickListener { adapter, view, position ->
            onItemChildClick(adapter, view, position)
        }

        // Any type other than "buy", including an empty one, enlarges and selects the sell tab.
        if (adsType == "buy") {
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_buy).textSize = 20F
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_buy).isSelected = true

            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_sell).textSize = 14F
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_sell).isSelected = false
        } else {
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_buy).textSize = 14F
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_buy).isSelected = false

            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_sell).textSize = 20F
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_sell).isSelected = true
        }

        // These run after the tab state and adsType are set, so the first request uses the side
        // that is shown.
        bindClickListeners()
        bindMerchantSummary()
        loadAds()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Either "buy" or "sell" once a tab has been tapped. It chooses the ads fetched, the adapter
     * mode and the trade direction.
     */
    private lateinit var adsCid: String

    private lateinit var adsType: String
    private lateinit var adapter: MerChantAdapter

    /**
     * Each step runs inside the previous one's callback, so a trade dialog opens only when login,
     * user status, price confirmation and quota loading all get through.
     */
    private fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        addDisposable(OTCTradeFragment.requireOtcLogin(this) {
            // Returning from the lambda ends the chain with no dialog when the status check fails.
            if (!OTCTradeFragment.checkOtcUserStatus(this)) {
                return@requireOtcLogin
            }
            // True only for "sell". Any other adsType is treated as the buy direction.
            val sell = adsType == "sell"
            val assetType = (this.adapter.data[position] as IOTCAd).tokenType
            val assetPriceStr = (this.adapter.data[position] as IOTCAd).price

            // The trailing block is handed to the price check together with the ad's token type,
            // price and currency.
            OTCTradeFragment.checkPriceAndConfirm(
                this,
                sell,
                assetType,
                assetPriceStr,
                currency
            ) {
                // The quota is loaded for the current direction and passed unchanged into
                // whichever trade dialog opens.
                TradeLimitDialogs.loadTradeLimit(this, adsType == "sell") { otcQuota ->
                    val adItem = this.adapter.data[position] as IOTCAd
                    val otcLoginStatus = AccountSessionManager.getInstance().otcLoginStatus
                    // Own ads and ads closed to role 2 users can't be traded
                    when {
						adItem.cid == otcLoginStatus.cid -> showErrorMessageRes(R.string.otc_trade_can_not_trade_yourself, 1)
						adItem.tradeWithBM == "0" && otcLoginStatus.role == 2 -> showErrorMessageRes(
							R.string.otc_trade_can_not_trade_bm,
							1
						)
                        // On the sell side the dialog gets null in place of an account.
                        adsType == "sell" -> OTCTradeDialog(
                            this,
                            adItem,
                            adsType,
                            null,
                            otcQuota
                        ).show()
                        // Buying from a merchant needs the user's own account for the asset
                        else -> loadAccount(adItem.tokenType) { actData ->
                            OTCTradeDialog(
                                this,
                                adItem,
                                adsType,
                                actData,
                                otcQuota
                            ).show()
                        }
                    }
                }
            }
        })

    }

    /**
     * isLoading is true from subscription until doFinally. adsRequest holds the most recent ad
     * subscription, so loadAds can dispose it.
     */
    private var isLoading = false
    private var adsRequest: Disposable? = null

    private fun bindMerchantSummary() {
        findViewById<TextView>(R.id.tv_otc_merchant_name).text =
            dataMerchant.userName
        findViewById<TextView>(R.id.tv_otc_merchant_done_rate).text =
            dataMerchant.finishRate
        findViewById<TextView>(R.id.tv_otc_merchant_trxs).text =
            dataMerchant.tradeTimes
        findViewById<TextView>(R.id.tv_otc_merchant_buys).text =
            dataMerchant.buyTimes
        findViewById<TextView>(R.id.tv_otc_merchant_sells).text =
            dataMerchant.sellTimes

    }

    private lateinit var loadingDialog: LoadingDialog

    private fun loadAds() {
        // Only one ad request runs at a time. A call made while isLoading is true drops the
        // pending request and starts a new one.
        if (isLoading) {
            adsRequest?.dispose()
        }
        // Observable.create emits the single list and firstOrError turns it into a Single that
        // takes the first value. An exception thrown inside create reaches the error handler
        // below.
        addDisposable(Observable.create<Any> {
            // A blocking call that runs on the io scheduler because of subscribeOn below.
            val response = JaltanoConfig.getOtcApi().getAds(
                1,
                25,
                "ALL",
                adsType,
                "",
                adsCid,
                currency
            )

            // If the subscription was disposed while the call ran, the response is dropped.
            if (!it.isDisposed) {
                it.onNext(response.list)
            }
        }.firstOrError().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Runs at subscription time, before the io work starts, so the flag and dialog are
                // set before any result can arrive.
                adsRequest = it
                isLoading = true
                loadingDialog.show()
            }.doFinally {
                isLoading = false
                loadingDialog.dismiss()
            }
            .subscribe({
                // Replaces the whole list, then tells the adapter which side the rows belong to.
                adapter.setNewData(it as List<IOTCAd>)
                adapter.setAdsType(adsType)
            }, {
                // Errors go to the token expiry handler first, and a toast is shown only if it
                // does not take them.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this@OTCMerchantActivity, null)
                }
            })
        )
    }

    /**
     * Finds the user's OTC balance for the asset and builds an OTCAccount whose available amount
     * is balance minus locked balance, e.g. "10.5" and "2" give "8.5". Failures go through the
     * same token-expiry-then-toast path as loadAds.
     */
    private fun loadAccount(asset: String, callback: ((acctData: IOTCAccount) -> Unit)?) {
        addDisposable(
            Observable.create<Any> {
                // Fetched synchronously on the io thread. A non-numeric balance makes BigDecimal
                // throw, and that lands in the error handler.
                val balances = JaltanoApi.getInstance().otcAccounts
                // Symbols are compared without regard to case, and the first match wins if several
                // accounts share a symbol.
                val accountData = balances.firstOrNull { item ->
                    (item.asset.symbol).equals(
                        asset,
                        ignoreCase = true
                    )
                }?.let { otcAccountData ->
                    OTCAccount(
                        otcAccountData.asset.uuid,
                        otcAccountData.asset.symbol,
                        "",
                        otcAccountData.asset.scale,
                        BigDecimal(otcAccountData.balance).subtract(
                            BigDecimal(
                                otcAccountData.lockedBalance
                            )
                        ).toPlainString(),
                        otcAccountData.lockedBalance,
                        "",
                        ""
                    )
                }
                if (!it.isDisposed) {
                    if (accountData != null) {
                        it.onNext(accountData)
                    } else {
                        // With no matching account the subscriber gets an error naming the asset,
                        // so no trade dialog opens.
                        it.onError(RuntimeException("Cant find asset $asset"))
                    }
                }
            }.firstOrError().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
                // The cancel listener is set anew on each subscription, so it always disposes the
                // newest lookup.
                loadingDialog.show()
                // Cancelling the dialog drops the pending lookup
                loadingDialog.setOnCancelListener { dialog ->
                    if (!it.isDisposed) {
                        it.dispose()
                    }
                }
            }.doFinally {
                loadingDialog.dismiss()
            }.subscribe({
                // With a null callback the account is fetched but not used.
                callback?.invoke(it as IOTCAccount)
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this@OTCMerchantActivity, null)
                }
            })
        )
    }

    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_otc_merchant_back).setOnClickListener {
            finish()
        }

        findViewById<DittoTextView>(R.id.tv_otc_merchant_select_buy).setOnClickListener {
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_buy).textSize = 20F
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_buy).isSelected = true

            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_sell).textSize = 14F
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_sell).isSelected = false
            // adsType changes before loadAds, so the query and setAdsType both use the new side.
            adsType = "buy"
            loadAds()
        }

        findViewById<DittoTextView>(R.id.tv_otc_merchant_select_sell).setOnClickListener {
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_buy).textSize = 14F
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_buy).isSelected = false

            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_sell).textSize = 20F
            findViewById<DittoTextView>(R.id.tv_otc_merchant_select_sell).isSelected = true
            adsType = "sell"
            // The same order as the buy tab: the sell side is styled and stored, then loaded.
            loadAds()
        }
    }

	/**
	 * Only delegates to the superclass, so key handling stays the default.
	 */
	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		return super.onKeyDown(keyCode, event)
	}

    public override fun onRestart() {
        // Instrumentation begin and end calls wrap each super lifecycle call to time it.
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

    companion object
}
