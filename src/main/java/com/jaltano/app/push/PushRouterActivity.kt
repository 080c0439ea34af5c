/*
 * Routes a tapped push notification to the screen named by its JSON "type" field. Launcher.launch
 * parses the payload into shared companion state, sets routePending only for routable types, and
 * then either relaunches the app's launcher intent, starts this translucent activity with the
 * payload as extras, or brings the existing task to the front. When the activity is created,
 * routeByType clears the pending flag and picks a destination from the type extra. Async branches
 * show a loading dialog, and dismissing or cancelling that dialog finishes the activity.
 */
package com.jaltano.app.push

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.activity.RechargeHistoryActivity
import com.jaltano.app.ActivityTracker
import com.jaltano.app.AppTheme
import com.jaltano.app.DomainHolder
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.MarginMarket
import com.jaltano.model.TradingPair
import com.jaltano.otc.OTCApiException
import com.jaltano.symbol.SymbolCache
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.loan.LoanHistoryActivity
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.replaceCurrentHost

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import one.big.R

import org.json.JSONObject

class PushRouterActivity : BaseActivity() {

    /**
     * Companion state is shared by the whole process, so a later launch() overwrites the payload
     * and type of an earlier one.
     */
    companion object Launcher {
        // Set by launch(); consumed by the next routeByType() call.
        var routePending = false
        /**
         * Holds the last successfully parsed payload; a parse failure leaves the previous object
         * in place.
         */
        var extraJson = JSONObject()
        /**
         * Type of the most recent launch() call; the activity itself reads its type from the
         * intent extra instead.
         */
        var currentType = ""

        /**
         * Types whose routing opens url_path on the current host for logged-in users.
         */
        private val urlPathCodes = setOf(
            "6101", "6102", "6103", "6104", "6105", "6106", "6107", "6108"
        )

        /**
         * Loan types; 6122 and 6125 are in the set but never open a page in routeByType.
         */
        private val loanCodes = setOf("6121", "6124", "6123", "6122", "6125")

        /**
         * Order types merged into routableCodes; routeByType handles 3101 to 3104 and 3105 in
         * separate branches.
         */
        private val orderCodes = setOf("3101", "3102", "3103", "3104", "3105")

        private val dismissCodes = setOf("4000", "4001", "4002", "4003", "")

        /**
         * Types whose payload carries an identifier that is resolved before navigating.
         */
        private val uuidCodes = setOf("4004", "5000", "1004", "5001", "7003", "7000", "7002", "7001", "7004")

        /**
         * Union of every type that marks a route as pending; a duplicate entry collapses because
         * this is a Set.
         */
        private val routableCodes = setOf(
            "1100", "1101", "1102", "1103", "1104", "1001", "1002", "1003", "2100", "2101", "2102", "1105", "1106", "3101",
            "", "", "", ""
        )
            .plus(urlPathCodes)
            .plus(loanCodes)
            .plus(dismissCodes)
            .plus(uuidCodes)
            .plus("996")
            .plus(orderCodes)

        /**
         * Must run before the activity is created, since routeByType only acts when this call has
         * set routePending.
         */
        fun launch(context: Context, json: String) {
            // A malformed JSON string is caught and yields an empty type rather than throwing.
            currentType = try {
                extraJson = JSONObject(json)
                extraJson.optString("type")
            } catch (e: Exception) {
                ""
            }

            // Whether the tracked current page is the main page decides between relaunching the
            // app and starting this router directly.
            val inMain = ActivityTracker.getInstance().isMainPage
            when (currentType) {
                in routableCodes -> {
                    // Set before any startActivity so that the next routeByType call, wherever it
                    // runs, consumes it exactly once.
                    routePending = true
                    if (inMain) {
                        // The launcher intent brings up the app's own entry activity; the payload
                        // is not attached to it, only the companion state remains.
                        context.startActivity(
                            context.packageManager.getLaunchIntentForPackage(context.packageName)
                        )
                    } else {
                        // NEW_TASK is required because the context may not be an Activity, for
                        // example when called from a notification handler.
                        context.startActivity(
                            Intent(context, PushRouterActivity::class.java)
                                .putExtra("json_str", json)
                                .putExtra("type", currentType)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
                else -> {
                    // Types that are not routable only bring the app forward and never mark a
                    // route as pending.
                    if (inMain) {
                        context.startActivity(
                            context.packageManager.getLaunchIntentForPackage(context.packageName)
                        )
                    } else {
                        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        // MOVE_TASK_WITH_HOME places the home screen behind the tracked task, so
                        // back from it leads home.
                        activityManager.moveTaskToFront(ActivityTracker.getInstance().taskId, ActivityManager.MOVE_TASK_WITH_HOME)
                    }
                }
            }
        }
    }

    /**
     * Parsed lazily from the json_str extra; bad or missing JSON becomes an empty object, so every
     * optString lookup returns an empty string.
     */
    private val extra by lazy {
        try {
            JSONObject(intent.getStringExtraOrEmpty("json_str"))
        } catch (e: Exception) {
            JSONObject()
        }
    }

    private val type by lazy {
        intent.getStringExtraOrEmpty("type")
    }

    /**
     * Initialised in onCreate before routeByType, which several branches rely on when they show
     * it.
     */
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
         NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        // Both listeners turn the end of any loading step into the end of this activity; the
        // isFinishing check avoids a second finish when a branch has already finished.
        loadingDialog.setOnCancelListener {
            if (!isFinishing) {
                finish()
            }
        }
        loadingDialog.setOnDismissListener {
            if (!isFinishing) {
                finish()
            }
        }
        // Any exception thrown while routing is logged and closes the router instead of leaving an
        // empty screen up.
        try {
            routeByType()
        } catch (e: Exception) {
            e.printStackTrace()
            if (!isFinishing) {
                finish()
            }
        }
         NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Picks the router style to match the app's light or dark setting.
     */
    override fun resolveTheme(themeResId: Int) =
        when (AppTheme.manager.isLightTheme) {
            true -> R.style.PushRouterActivityLight
            false -> R.style.PushRouterActivityDark
        }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here can trigger the dismiss listener, but isFinishing is already true, so
        // finish is not called again.
        loadingDialog.dismiss()
    }

    private fun routeByType() {
        // Returns without finishing when no launch is pending, for example when the activity is
        // recreated after the flag was consumed.
        if (!routePending) {
            return
        }
        routePending = false

        // Login is judged only by a stored token; several branches silently skip navigation when
        // it is absent.
        val isLogin = AccountSessionManager.getInstance().hasToken()
        when (type) {
            "996" -> {
                // A non-empty url_path takes priority over url_link; the path is appended directly
                // after the host, so it must begin with a slash.
                val urlPath = extra.optString("url_path").takeIf { it.isNotEmpty() }
                if (urlPath != null) {
                    ActivityNavigator.openWebUrl(this, "https://${DomainHolder.instance.currentHost}$urlPath")
                } else {
                    val urlLink = extra.optString("url_link")
                    if (urlLink.isNotEmpty()) {
                        // The absolute link has its host swapped for the current domain before it
                        // is opened.
                        ActivityNavigator.openWebUrl(this, urlLink.replaceCurrentHost())
                    }
                }
                finish()
            }
            "1100" -> {
                ActivityNavigator.openMarginPage(this, null, true)
                finish()
            }
            "1101", "1102", "1103", "1104" -> {
                if (isLogin) {
                    ActivityNavigator.openWalletPage(this)
                }
                finish()
            }
            "1001", "1002", "1003" -> {
                ActivityNavigator.openMainTradePage(this, null, true)
                finish()
            }
            "2100", "2101", "2102" -> {
                ActivityNavigator.openContractPage(this, null, true)
                finish()
            }
            "1105", "1106" -> {
                // routeToMarket decides when to finish, because finishing may wait for a network
                // lookup.
                routeToMarket(this)
            }
            in urlPathCodes -> {
                if (isLogin) {
                    val urlPath = extra.optString("url_path")
                    if (!TextUtils.isEmpty(urlPath)) {
                        ActivityNavigator.openWebUrl(this, "https://${DomainHolder.instance.currentHost}$urlPath")
                    }
                }
                finish()
            }
            in loanCodes -> {
                // Even for logged-in users, 6122 and 6125 open nothing and only finish.
                if (isLogin && type != "6122" && type != "6125") {
                    val url = extra.optString("url_path")
                    // Unlike the url path branch, a whitespace-only path is also skipped here.
                    if (!url.isNullOrBlank()) {
                        ActivityNavigator.openWebUrl(this, "https://${DomainHolder.instance.currentHost}$url")
                    }
                }
                finish()
            }
            "3101", "3102", "3103", "3104" -> {
                if (isLogin) {
                    routeToOtcOrder(this)
                } else {
                    finish()
                }
            }
            "3105" -> {
                if (isLogin) {
                    val serial = extra.optString("order_serial")
                    if (!TextUtils.isEmpty(serial)) {
                        // The chat opens only after AccountActions.request succeeds; either
                        // outcome dismisses the dialog, which finishes the activity.
                        loadingDialog.show()
                        addDisposable(AccountActions.request({
                            ActivityNavigator.openOtcOrderChat(
                                this,
                                JaltanoConfig.getOtcToken(),
                                AccountSessionManager.getInstance().otcLoginStatus.cid,
                                serial
                            )
                            loadingDialog.dismiss()
                        }, {
                            loadingDialog.dismiss()
                        }))
                    }
                } else {
                    finish()
                }
            }
            in dismissCodes -> {
                // A security and login check comes first, then the identity screen, and the router
                // finishes from the identity callback.
                AccountActions.checkSecurityAndLogin(this) {
                    ActivityNavigator.openIdentityWithCallback(this) {
                        finish()
                    }
                }
            }
            "4004", "5000" -> {
                val uuid = extra.optString("uuid")
                if (!TextUtils.isEmpty(uuid)) {
                    // openAssetPair may call back at once from the favourites cache or later after
                    // a fetch.
                    openAssetPair(uuid) {
                        ActivityNavigator.openMainTradePage(this, it, true)
                        finish()
                    }
                } else {
                    finish()
                }
            }
            "1004", "5001" -> {
                val uuid = extra.optString("uuid")
                if (!TextUtils.isEmpty(uuid)) {
                    openTradeDetail(uuid) {
                        ActivityNavigator.openMarginPage(this, it, true)
                        finish()
                    }
                } else {
                    finish()
                }
            }
            "7000", "7001", "7002", "7003", "7004" -> {
                var symbol = extra.optString("symbol")
                // Android's optString returns the text "null" for a JSON null, so that value is
                // treated like a missing symbol.
                if (TextUtils.isEmpty(symbol) || symbol == "null") {
                    symbol = ""
                }
                if (!TextUtils.isEmpty(symbol)) {
                    openSymbol(symbol) {
                        ActivityNavigator.openContractPage(this, it, true)
                        finish()
                    }
                } else {
                    finish()
                }
            }
            "","" -> {
                AccountActions.checkSecurityAndLogin(this) {
                    val isPayback = type == ""
                    // The isPayback value computed above is not passed on; the recharge history
                    // screen receives no extras.
                    startActivity(Intent(this, RechargeHistoryActivity::class.java))
                    finish()
                }
            }
            "" -> {
                AccountActions.checkSecurityAndLogin(this) {
                    val uuid = extra.optString("uuid")
                    if (!TextUtils.isEmpty(uuid)) {
                        // The flag tells the loan history screen which list to show, and
                        // market_uuid selects the market.
                        val isPayback = type == ""
                        startActivity(
                            Intent(this, LoanHistoryActivity::class.java)
                                .putExtra("isPayback", isPayback)
                                .putExtra("market_uuid", uuid)
                        )
                        finish()
                    }
                }
            }
        }
    }

    /**
     * A missing market_uuid finishes at once; otherwise finishing comes from the dialog's dismiss
     * listener after a fetch.
     */
    private fun routeToMarket(activity: Activity) {
        val marketUUID = extra.optString("market_uuid")
        if (TextUtils.isEmpty(marketUUID)) {
            finish()
            return
        }
        openAssetPair(marketUUID) {
            // On a cache hit no dialog is shown, so this path opens the trade page without
            // finishing the router.
            ActivityNavigator.openMainTradePage(activity, it, true)
        }
    }

    private fun routeToOtcOrder(activity: Activity) {
        // The dialog stays up until the order detail has loaded and its Runnable dismisses it.
        loadingDialog.show()
        addDisposable(AccountActions.request({
            val serial = extra.optString("order_serial")
            ActivityNavigator.loadOrderAndOpenDetail(activity, serial, true, false, Runnable {
                loadingDialog.dismiss()
            })
        }, {
            // For these two error codes the stored OTC login status and token are cleared, so
            // later OTC requests need a fresh login.
            if (it is OTCApiException && (it.errorCode == 400001 || it.errorCode == 400002)) {
                AccountSessionManager.getInstance().setOtcLoginStatus(null, true)
                JaltanoConfig.setOtcToken(null)
            }
            // Dismissing on failure finishes the activity through the dismiss listener.
            loadingDialog.dismiss()
        }))
    }

    /**
     * The identifier is looked up first in the favourites cache, which avoids a network call and
     * the loading dialog.
     */
    private fun openAssetPair(symbol: String, onOpen: (TradingPair) -> Unit) {
        val market = MarketFavouriteManager.getInstance().getMarketBySymbol(symbol)
        if (market != null) {
            onOpen.invoke(market)
        } else {
            addDisposable(Observable.create<TradingPair> { emitter ->
                val assetPair = JaltanoApi.getInstance().getAssetPair(symbol)
                // Skips emitting when the subscription was disposed while the request was in
                // flight.
                if (!emitter.isDisposed) {
                    emitter.onNext(TradingPair(assetPair))
                }
            }.hide().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {
                    loadingDialog.show()
                })
                .doFinally(Action {
                    // doFinally dismisses on success, error or dispose, and that dismissal
                    // finishes the router activity.
                    loadingDialog.dismiss()
                })
                .subscribe { market ->
                    onOpen.invoke(market)
                })
        }
    }

    /**
     * Always fetches from the network; there is no cache lookup for margin markets.
     */
    private fun openTradeDetail(uuid: String, onOpen: (MarginMarket) -> Unit) {
        addDisposable(Observable.create<MarginMarket> { emitter ->
            val device = JaltanoApi.getInstance().getLoanAssetPair(uuid)
            if (!emitter.isDisposed) {
                if (device != null) {
                    emitter.onNext(device)
                } else {
                    // A null response becomes an error, so onOpen is skipped and only the dialog
                    // dismissal finishes the activity.
                    emitter.onError(Throwable())
                }
            }
        }.hide().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> {
                loadingDialog.show()
            })
            .doFinally(Action {
                loadingDialog.dismiss()
            })
            .subscribe { market ->
                onOpen.invoke(market)
            })
    }

    private fun openSymbol(symbol: String, onOpen: (Symbol) -> Unit) {
        // A cache miss refreshes the whole symbol list once and then looks the symbol up again.
        val symbolBySymbol = SymbolCache.getSymbol(symbol)
        if (symbolBySymbol != null) {
            onOpen.invoke(symbolBySymbol)
            return
        }
        loadingDialog.show()
        SymbolCache.refreshSymbols({
            val refreshed = SymbolCache.getSymbol(symbol)
            // If the symbol is still unknown after the refresh, nothing opens, but the dismissal
            // below still finishes the activity.
            refreshed?.let { onOpen.invoke(it) }
            loadingDialog.dismiss()
        }, {
            loadingDialog.dismiss()
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override brackets the super call with the monitoring agent's begin and end
     * hooks.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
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
