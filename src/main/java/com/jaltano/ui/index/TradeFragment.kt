/*
 * Runs the trade screen's tab bar. The XN and margin tabs swap two child fragments inside one
 * container, while the OTC and liquidity tabs fetch data on an IO thread and then open another
 * activity. Clicks, login events and the deferred start-up step all route through switchTab. A
 * call made before the fragment is attached is stored in pendingTab and replayed by a posted
 * callback. Each network load shows a loading dialog whose cancel disposes the request, and
 * failures go to token-expiry handling first and a toast otherwise.
 */
package com.jaltano.ui.index

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.jaltano.JaltanoApi
import com.jaltano.account.event.LoginEvent
import com.jaltano.account.event.LogoutEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.FeeRate
import com.jaltano.model.LevelResponse
import com.jaltano.model.OTCMarkets
import com.jaltano.model.YieldProduct
import com.jaltano.ui.VipRateDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.trade.OTCActivity
import com.jaltano.util.ErrorToaster
import com.jaltano.util.isCustomerWithdrawOnly
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_trade.*
import com.jaltano.manager.MarketFavouriteManager
import one.big.R
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import java.io.Serializable

class TradeFragment : AbsFragment() {
    private var currentTab = Tab.XN
    /**
     * Created once and reused on every switch, so the isAdded checks in switchTab add each child
     * to the container at most once.
     */
    val xnFragment by lazy { XNTradeFragment() }
    val marginFragment by lazy { MarginTradeFragment() }
    /**
     * Shared by the liquidity and OTC loads; it is assigned in onActivityCreated, so neither load
     * may start before that.
     */
    private lateinit var loadingDialog: LoadingDialog
    override fun getLayoutId()= R.layout.fragment_trade
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingDialog = LoadingDialog(activity).apply {
            setCanceledOnTouchOutside(false)
        }
        // Add the XN fragment hidden; the first tab switch shows it
        childFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, xnFragment)
            .hide(xnFragment)
            .commit()
        // Accounts with the customer flag lose both the margin and OTC entries. For other
        // accounts, the OTC entry needs a token and must not be withdraw-only.
        if (AccountSessionManager.getInstance().hasCustomerFlag()) {
            tvMargin.visibility = View.GONE
            iv_otc_tip.visibility = View.GONE
        } else {
            iv_otc_tip.visibility =
                if (AccountSessionManager.getInstance().hasToken() && !isCustomerWithdrawOnly()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
        ivXnTradePrinciple.setOnClickListener { onXnTabClick(it) }
        tvMargin.setOnClickListener { onMarginTabClick(it) }
        iv_otc_tip.setOnClickListener { onOtcTabClick(it) }
        tvLiquidityTrade.setOnClickListener { onLiquidityTabClick(it) }

        // Posted so it runs after the current setup has finished, once isAdded is true, which lets
        // a tab requested earlier take effect.
        ivXnTradePrinciple.post { applyPendingTab() }
    }

    private fun onXnTabClick(view: View) {
        switchTab(Tab.XN)
    }

    private fun onMarginTabClick(view: View) {
        switchTab(Tab.MARGIN)
    }

    private fun onOtcTabClick(view: View) {
        switchTab(Tab.OTC)
    }

    private fun onLiquidityTabClick(view: View) {
        switchTab(Tab.LIQUIDITY)
    }

    private var pendingTab: Tab? = null

    /**
     * With no pending tab, this falls back to an XN click, which shows the xnFragment that was
     * added hidden.
     */
    private fun applyPendingTab() {
        if (pendingTab != null) {
            switchTab(pendingTab!!)
            pendingTab = null
        } else {
            ivXnTradePrinciple.callOnClick()
        }
    }

    /**
     * Only the child currently shown resumes its updates; a hidden child reports isVisible false
     * and stays stopped.
     */
    override fun dispatchVisible() {
        super.dispatchVisible()
        if (xnFragment.isAdded && xnFragment.isVisible) {
            xnFragment.startTrade()
        }
        if (marginFragment.isAdded && marginFragment.isVisible) {
            marginFragment.startMarginUpdates()
        }
    }

    /**
     * Mirrors dispatchVisible, so only the shown child is asked to stop.
     */
    override fun dispatchInvisible() {
        super.dispatchInvisible()
        if (xnFragment.isAdded && xnFragment.isVisible) {
            xnFragment.stopTrade()
        }
        if (marginFragment.isAdded && marginFragment.isVisible) {
            marginFragment.stopMarginUpdates()
        }
    }


    @Subscribe
    fun onUserLoginEvent(event: LoginEvent) {
        // After a login with the customer flag the margin and OTC tabs become unreachable, so the
        // view is forced back to XN.
        if (AccountSessionManager.getInstance().hasCustomerFlag()) {
            tvMargin.visibility = View.GONE
            iv_otc_tip.visibility = View.GONE
            switchTab(Tab.XN)
        } else {
            tvMargin.visibility = View.VISIBLE
            iv_otc_tip.visibility = if (!isCustomerWithdrawOnly()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    @Subscribe
    fun onUserLogoutEvent(event: LogoutEvent) {
        // The margin tab reappears for a logged-out user, but the OTC entry stays hidden because
        // it needs a token.
        tvMargin.visibility = View.VISIBLE
        iv_otc_tip.visibility = View.GONE
    }

    /**
     * Switches the visible trade tab; before the fragment is added the tab is kept as pending.
     */
    fun switchTab(tab: Tab) {
        // Accounts with the customer flag cannot open the margin or OTC tabs.
        if (AccountSessionManager.getInstance().hasCustomerFlag() && (tab == Tab.MARGIN || tab == Tab.OTC)) {
            // This check runs before the pending check, so a blocked tab is never stored as
            // pending either.
            return
        }

        if (!isAdded) {
            // Only the most recent request is kept; applyPendingTab replays it and then clears it.
            pendingTab = tab
            return
        }
        val transaction = childFragmentManager.beginTransaction()

        when (tab) {
            Tab.XN -> {
                // The selected tab is drawn at size 20 and the other at 16. The other fragment is
                // hidden, then this one is added if needed and shown, all in one transaction.
                ivXnTradePrinciple.isSelected = true
                ivXnTradePrinciple.setTextSize(20f)
                tvMargin.isSelected = false
                tvMargin.setTextSize(16f)
                transaction.hide(marginFragment)
                if (!xnFragment.isAdded) {
                    transaction.add(R.id.fragmentContainer, xnFragment)
                }
                transaction.show(xnFragment).commit()
                currentTab = Tab.XN
            }

            Tab.MARGIN -> {
                ivXnTradePrinciple.isSelected = false
                ivXnTradePrinciple.setTextSize(16f)
                tvMargin.isSelected = true
                tvMargin.setTextSize(20f)
                transaction.hide(xnFragment)
                if (!marginFragment.isAdded) {
                    transaction.add(R.id.fragmentContainer, marginFragment)
                }
                transaction.show(marginFragment).commit()
            }
            Tab.OTC -> {
                // OTC and liquidity do not change the selected tab or the shown fragment; while
                // the otc module is under maintenance, tapping OTC does nothing.
                if (!ModuleStatusMonitor.isUnderMaintenance("otc")) {
                    loadOtcMarkets()
                }
            }

            Tab.LIQUIDITY -> {
                // An AMM pair first passes the security and login check, then has its liquidity
                // loaded; any other pair opens the liquidity market list directly.
                if (xnFragment.assetPair.assetPair.isAmm) {
                    AccountActions.checkSecurityAndLogin(parentAct) {
                        loadLiquidity()
                    }
                } else {
                    requireActivity().startActivity<LiquidityMarketActivity>()
                }

            }

        }
    }

    /**
     * Adds the spot pair shown in the XN tab to the favourites, or removes it when it is one
     * already. A uuid other than that pair's is ignored.
     */
    fun toggleFavorite(uuid: String) {
        val pair = xnFragment.assetPair
        if (pair.assetPairUuid != uuid) return
        val favourites = MarketFavouriteManager.getInstance()
        // The check and the removal go by the pair's name, while the addition takes the whole pair
        // object.
        if (favourites.isFavourite(pair.name)) {
            favourites.removeFavourite(pair.name)
        } else {
            favourites.addFavourite(pair)
        }
    }

    /**
     * Uses its own dialog, not the shared one. The result array holds the fee rate at index 0 and
     * the VIP level at index 1, and showRateDialog casts in that order. Failures take the same
     * token-expiry-then-toast path as OTC.
     */
    fun fetchRateDialog(uuid: String) {
        val loadingDialog = LoadingDialog(parentAct).apply {
            setCanceledOnTouchOutside(false)
        }
        return Observable.create<Array<Any>> { emitRateInfo(uuid, it) }
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showRateLoading(loadingDialog, it) }
            .doFinally { dismissRateLoading(loadingDialog) }
            .subscribe(this::showRateDialog, this::showOtcError)
            .let { addDisposable(it); Unit }
    }

    /**
     * Both API calls block on the IO thread. An exception from either reaches the error handler
     * through Observable.create.
     */
    private fun emitRateInfo(uuid: String, emitter: ObservableEmitter<Array<Any>>) {
        val rate = JaltanoApi.getInstance().getTradingFee(uuid)
        val vipInfo = JaltanoApi.getInstance().vipLevel
        // If the user cancelled the dialog during the blocking calls, the result is dropped rather
        // than delivered.
        if (!emitter.isDisposed) {
            emitter.onNext(arrayOf(rate, vipInfo))
        }
    }

    /**
     * Cancelling the dialog disposes the subscription. doFinally also runs on dispose, so the
     * dialog is dismissed after success, error or cancel alike.
     */
    private fun showRateLoading(loadingDialog: LoadingDialog, disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    private fun dismissRateLoading(dialog: LoadingDialog) {
        dialog.dismiss()
    }

    private fun showRateDialog(it: Array<Any>) {
        val data = it[0] as FeeRate
        val level = it[1] as LevelResponse
        VipRateDialog(parentAct, data, level).show()
    }


    private fun loadLiquidity() {
        addDisposable(Observable.create<YieldProduct> {
            emitLiquidity(it)
        }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showLiquidityLoading)
                .doFinally(this::dismissLiquidityLoading)
                .subscribe(this::openLiquidityActivity, this::showLiquidityError))
    }

    private fun emitLiquidity(emitter: ObservableEmitter<YieldProduct>) {
        // Reads the XN fragment's current pair on the IO thread; openLiquidityActivity reads that
        // uuid again when it opens the activity.
        val data = JaltanoApi.getInstance().getLiquidity(xnFragment.assetPair.assetPair.uuid)
        if (!emitter.isDisposed) {
            emitter.onNext(data)
        }
    }

    private fun showLiquidityLoading(disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    private fun dismissLiquidityLoading(){
        loadingDialog.dismiss()
    }

    private fun openLiquidityActivity(data : YieldProduct){
        // The activity receives the pair uuid under "uuid" and the fetched product under
        // "liquidity".
        startActivity(Intent(activity, LiquidityActivity::class.java).apply {
            putExtra("uuid", xnFragment.assetPair.assetPair.uuid)
            putExtra("liquidity", data)
        })
    }

    private fun showLiquidityError(e: Throwable){
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            ErrorToaster.showError(e, activity, null)
        }
    }

    /**
     * Follows the same create, firstElement, IO-then-main-thread pattern as loadLiquidity,
     * including the shared loading dialog.
     */
    private fun loadOtcMarkets() {
        addDisposable(Observable.create<List<OTCMarkets>> { emitOtcMarkets(it) }
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(this::showOtcLoading)
            .doFinally(this::dismissOtcLoading)
            .subscribe(this::openOtcActivity, this::showOtcError))
    }

    private fun emitOtcMarkets(emitter: ObservableEmitter<List<OTCMarkets>>) {
        val otcMarket = JaltanoApi.getInstance().getOtcMarketList(true)
        if (!emitter.isDisposed) {
            emitter.onNext(otcMarket)
        }
    }

    private fun showOtcLoading(disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    private fun dismissOtcLoading() {
        loadingDialog.dismiss()
    }

    private fun openOtcActivity(otcMarkets: List<OTCMarkets>) {
        val otcIntent = Intent(activity, OTCActivity::class.java)
        // The market list is passed under the extra key "otcMarkets".
        startActivity(otcIntent.putExtra("otcMarkets", otcMarkets as Serializable))
    }

    private fun showOtcError(e: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            ErrorToaster.showError(e, activity, null)
        }
    }

    enum class Tab {
        XN, MARGIN, LIQUIDITY, OTC
    }
}
