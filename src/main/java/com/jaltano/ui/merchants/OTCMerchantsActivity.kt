/*
 * Shows an OTC merchant's summary and per-asset balances, and links to the my-ads, orders,
 * gathering, transfer, detail and publish-ad screens. onCreate reads the merchant summary, account
 * list and market list from the launching intent's "bundle" extra, fills the header and the list,
 * and builds logoList from the accounts. Pull-to-refresh and the empty view's button reload
 * accounts on an IO thread and replace both the list and accountList. The publish button fetches
 * asset prices and markets before opening the publish screen, and both loads share the isLoading
 * flag, so while one runs the other returns at once.
 */
package com.jaltano.ui.merchants

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseViewHolder
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import one.big.R.id
import com.jaltano.activity.BaseActivity
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.AppTheme
import com.jaltano.app.DomainHolder
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AccountsResponse
import com.jaltano.model.ValuatedAccount
import com.jaltano.model.OTCMarkets
import com.jaltano.model.OTCMerchantsLogo
import com.jaltano.otc.IOTCSummaryData
import com.jaltano.otc.IPublishAdsAssetPrice
import com.jaltano.ui.gather.GatheringActivity
import com.jaltano.ui.trade.OTCOrdersActivity
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import com.jaltano.view.EmptyView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.startActivity

import java.io.Serializable

import one.big.R

class OTCMerchantsActivity : BaseActivity() {

    /**
     * Set in doOnSubscribe and cleared in doFinally of both loads, on the main thread; while true,
     * loadAccounts and openPublishAds return without doing anything.
     */
    private var isLoading = false

    private var sourceTag: String? = null

    private lateinit var adapter: AccountAdapter
    /**
     * Starts as the intent's list and is replaced by each successful reload; openPublishAds
     * forwards whichever list is current.
     */
    private lateinit var accountList: List<ValuatedAccount>
    private lateinit var otcMarkets: List<OTCMarkets>
    /**
     * One entry per account (symbol, default and white logo URLs, uuid), passed to MyAdsActivity
     * and PublishAndEditAdsActivity; entries are added in onCreate and again after each successful
     * reload.
     */
    private val logoList = ArrayList<OTCMerchantsLogo>()
    private lateinit var dataMerchant: IOTCSummaryData
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and ends with activityCreateEndIns at the end of
        // this method, so the measured span covers all setup below.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_merchants)

        val context = this
        loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)

        findViewById<ImageView>(id.ivBack).setImageDrawable(
            AppUtils.themedIcon(context, R.drawable.ic_back_arrow_left_white)
        )
        // Only the dark theme swaps the KYC icon and badge; in other themes the layout's drawables
        // stay.
        if (AppTheme.manager.isDarkTheme) {
            findViewById<ImageView>(id.ivKycIcon).setImageDrawable(getDrawable(R.drawable.ic_merchants_kyc_purple))
            findViewById<ImageView>(id.ivKycBadge).setImageDrawable(getDrawable(R.drawable.ic_merchants_kyc_purple))
        }

        findViewById<ImageView>(id.ivBack).setOnClickListener { onBackClicked(context, it) }

        sourceTag = intent.getStringExtraOrEmpty("")
        // Requires the launching intent to carry a "bundle" extra holding "merchant", "otcAccount"
        // and "otcMarkets"; a missing bundle or key throws at the !! and the activity fails to
        // start. The casts to List are unchecked, so element types are not verified here.
        dataMerchant =
            (intent.getBundleExtra("bundle")!!.getSerializable("merchant") as IOTCSummaryData?)!!
        accountList =
            (intent.getBundleExtra("bundle")!!.getSerializable("otcAccount") as List<ValuatedAccount>?)!!
        otcMarkets =
            (intent.getBundleExtra("bundle")!!.getSerializable("otcMarkets") as List<OTCMarkets>?)!!
        accountList.forEach {
            logoList.add(
                OTCMerchantsLogo(
                    it.asset.symbol, it.asset.logo.defaultUrl, it.asset.logo.whiteUrl, it.asset.uuid
                )
            )
        }

        //刷新
        findViewById<SuperSwipeRefreshLayout>(id.swipeRefresh).setHeaderView(
            LayoutInflater.from(this).inflate(R.layout.view_swipe_refresh, null, false)
        )
        findViewById<SuperSwipeRefreshLayout>(id.swipeRefresh).setTargetScrollWithLayout(true)
        findViewById<SuperSwipeRefreshLayout>(id.swipeRefresh).setOnPullRefreshListener(object :
            SuperSwipeRefreshLayout.OnPullRefreshListener {
            // Swaps the pull animation for the refreshing animation and icon, then reloads; if a
            // load is already running, loadAccounts returns and the header stays until that load's
            // doFinally calls setRefreshing(false).
            override fun onRefresh() {
                findViewById<LottieAnimationView>(id.refreshingAnim).visibility = View.VISIBLE
                findViewById<ImageView>(id.refreshIcon).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(id.pullAnim).visibility = View.GONE
                loadAccounts()
            }

            override fun onPullDistance(distance: Int) {
                // Maps pull distance to an animation frame as distance / 5 - 10: distance 50 gives
                // frame 0, 100 gives 10, 30 gives -4; negative distances leave the frame
                // unchanged.
                if (distance >= 0) {
                    findViewById<LottieAnimationView>(id.pullAnim).frame = distance / 5 - 10
                }
            }

            // Puts the header back into its pull state by hiding the refreshing views and showing
            // the pull animation.
            override fun onPullEnable(isRefreshing: Boolean) {
                findViewById<LottieAnimationView>(id.refreshingAnim).visibility = View.GONE
                findViewById<ImageView>(id.refreshIcon).visibility = View.GONE
                findViewById<LottieAnimationView>(id.pullAnim).visibility = View.VISIBLE
            }
        })

        adapter = AccountAdapter()
        adapter.bindToRecyclerView(findViewById(id.recyclerView))
        val emptyView = EmptyView.Builder(this)
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            emptyView.setIconId(R.drawable.ic_empty_purple)
        } else {
            emptyView.setIconId(R.drawable.ic_empty)
        }
        emptyView.setMessage(getString(R.string.str_have_no_data))
        // Shown only when the list is empty; its button triggers the same reload as pulling.
        emptyView.setButtonClickListener {
            loadAccountsAndHide()
        }
        adapter.emptyView = emptyView.build()

        findViewById<RecyclerView>(id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        // The position indexes the adapter's current data, which is the intent's accounts or the
        // last reload's accounts.
        adapter.setOnItemClickListener { adapter, view, position ->
            val acctBean = adapter.data[position] as ValuatedAccount
            ActivityNavigator.openOtcAssetDetail(
                this,
                acctBean
            )
        }

        // The first list comes from the intent with no network call; the data changes only on a
        // pull or the empty-view button.
        adapter.setNewData(accountList)

        findViewById<LinearLayout>(id.myAdsLayout).setOnClickListener {
            val intent = Intent(this, MyAdsActivity::class.java)
            intent.putExtra("logo", logoList)
            // otcMarkets came from getSerializable, so casting it back to Serializable holds at
            // runtime.
            intent.putExtra("otcMarkets", otcMarkets as Serializable)
            startActivity(intent)
        }

        findViewById<LinearLayout>(id.ordersLayout).setOnClickListener {
            startActivity<OTCOrdersActivity>()
        }

        findViewById<LinearLayout>(id.gatheringLayout).setOnClickListener {
            startActivity<GatheringActivity>()
        }

        findViewById<LinearLayout>(id.publishAdsLayout).setOnClickListener {
            // 点击发布广告
            openPublishAds()
        }

        findViewById<TextView>(id.transferText).setOnClickListener {
            TransferHelper.openTransfer(
                this,
                TransferType.OTC,
                "",
                ""
            )
        }

        findViewById<TextView>(id.detailText).setOnClickListener {
            // 点击详情
            ActivityNavigator.openWebUrl(
                this,
                "https://${DomainHolder.instance.currentHost}/accounts/detail?type=otc"
            )
        }

        // Runs after dataMerchant has been assigned above; calling it earlier would read an
        // uninitialized lateinit.
        showMerchantInfo()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun loadAccountsAndHide() {
        loadAccounts()
    }

    private fun showMerchantInfo() {
        findViewById<TextView>(id.userNameText).text = dataMerchant.userName
        findViewById<TextView>(id.buyTimesText).text = dataMerchant.buyTimes
        findViewById<TextView>(id.sellTimesText).text = dataMerchant.sellTimes
        findViewById<TextView>(id.finishRateText).text = dataMerchant.finishRate
        findViewById<TextView>(id.tradeTimesText).text = dataMerchant.tradeTimes
    }

    /**
     * Fetches the account list once on an IO thread and, on the main thread, replaces the list
     * data and accountList; failures go to the token-expiry handler first and otherwise show an
     * error toast.
     */
    private fun loadAccounts() {
        if (isLoading) {
            return
        }
        val context = this@OTCMerchantsActivity
        addDisposable(
            Observable.create<AccountsResponse> {
                val assets = JaltanoApi.getInstance().otcValuatedAccounts
                if (!it.isDisposed()) {
                    it.onNext(assets)
                }
            }
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { _ ->
                    context.isLoading = true
                    // doOnSubscribe sits downstream of subscribeOn, so it runs on the subscribing
                    // main thread; the spinner is started only when the user is not already
                    // pulling, so a manual refresh is not restarted.
                    if (!findViewById<SuperSwipeRefreshLayout>(id.swipeRefresh).isRefreshingOrPulling) {
                        findViewById<SuperSwipeRefreshLayout>(id.swipeRefresh).setRefreshing(true)
                    }
                }
                .doFinally {
                    // doFinally runs after success, error or disposal, so the spinner stops and
                    // the flag clears in each case.
                    findViewById<SuperSwipeRefreshLayout>(id.swipeRefresh).setRefreshing(false)
                    context.isLoading = false
                }
                .subscribe(
                    {
                        // The adapter and accountList end up holding the same new list object.
                        adapter.setNewData(it.accounts)
                        accountList = it.accounts
                        accountList.forEach {
                            logoList.add(
                                OTCMerchantsLogo(
                                    it.asset.symbol,
                                    it.asset.logo.defaultUrl,
                                    it.asset.logo.whiteUrl,
                                    it.asset.uuid
                                )
                            )
                        }
                    },
                    {
                        // The token-expiry handler gets the first chance; the toast appears only
                        // when it returns false.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, context, null)
                        }
                    })
        )
    }

    /**
     * Opens the publish screen only after current asset prices and markets are fetched, with a
     * modal loading dialog shown meanwhile.
     */
    private fun openPublishAds() {
        if (isLoading)
            return

        val context = this
        addDisposable(
            Observable.create<ArrayList<Any>> {
                // Both calls block one after the other on the IO thread; the order of add fixes
                // the indexes the subscriber reads: 0 is the asset price, 1 the markets. If either
                // call throws, no intent is started.
                val arrayList = ArrayList<Any>().apply {
                    add(JaltanoConfig.getOtcApi().getPublishAdsAssetPrice())
                    add(JaltanoApi.getInstance().getOTCMarkets(true))
                }
                if (!it.isDisposed) {
                    it.onNext(arrayList)
                }
            }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    isLoading = true
                    // The dialog cannot be dismissed by an outside touch (set in onCreate), so it
                    // stays up until doFinally.
                    loadingDialog.show()
                }
                .doFinally {
                    isLoading = false
                    loadingDialog.dismiss()
                }
                .subscribe(
                    {
                        val intent = Intent(this, PublishAndEditAdsActivity::class.java)
                        intent.putExtra("logo", logoList)
                        // These casts depend on the order the list was filled above.
                        intent.putExtra("assetPrice", it[0] as IPublishAdsAssetPrice)
                        intent.putExtra("account", accountList as Serializable)
                        intent.putExtra("", 0)
                        intent.putExtra("otcMarkets", it[1] as Serializable)
                        startActivity(intent)
                    },
                    {
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, context, null)
                        }
                    })
        )
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // Each lifecycle override wraps the super call in begin and end tracing calls, begin
        // before super and end after it.
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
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

    private fun onBackClicked(context: OTCMerchantsActivity, view: View) {
        context.finish()
    }

    /**
     * Binds one account per row of row_currency_list, showing the available, locked and total
     * amounts at the asset's own scale.
     */
    private class AccountAdapter : BaseAdapter<ValuatedAccount, BaseViewHolder>(R.layout.row_currency_list) {

        override fun convert(helper: BaseViewHolder, item: ValuatedAccount) {
            bindItem(helper, item as ValuatedAccount)
        }

        protected fun bindItem(
            helper: BaseViewHolder,
            item: ValuatedAccount
        ) {
            loadCoinIcon(
                helper.getView<View>(R.id.assetIcon) as ImageView,
                pickByTheme(
                    item.asset.logo.defaultUrl,
                    item.asset.logo.whiteUrl
                )
            )
            helper.setText(R.id.assetName, item.asset.name)
            // BigDecimal subtraction is exact: balance 1.239 and locked 0.2 give available 1.039.
            val availableBalance = item.balance.toBigDecimal()
                .subtract(item.lockedBalance.toBigDecimal())
            // Rounding mode 1 is BigDecimal.ROUND_DOWN, which truncates toward zero: 1.039 at
            // scale 2 shows "1.03"; toPlainString avoids exponent notation.
            helper.setText(
                R.id.availableCount,
                availableBalance.setScale(item.asset.scale, 1).toPlainString()
            )
            helper.setText(
                R.id.frozenCount,
                item.lockedBalance.toBigDecimal().setScale(item.asset.scale, 1).toPlainString()
            )
            helper.setText(R.id.fiatTitle, "${mContext.getString(R.string.str_order_form_all_amount)}")
            // Shows the total balance (available plus locked), truncated to the asset's scale,
            // under the all-amount label.
            helper.setText(
                R.id.fiatCount,
                item.balance.toBigDecimal().setScale(item.asset.scale, 1).toPlainString()
            )
        }
    }


}
