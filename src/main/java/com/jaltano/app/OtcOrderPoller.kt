package com.jaltano.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.model.OTCMarkets
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCOrder
import com.jaltano.otc.IOTCOrdersResult
import com.jaltano.ui.account.AccountActions
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable

object OtcOrderPoller {
    @JvmField
    val instance = this


    /**
     * pollDisposable drives the periodic fetch; refreshDisposable drives one-off fetches from
     * scheduleRefresh.
     */
    private var pollDisposable: Disposable? = null
    private var refreshDisposable: Disposable? = null
    private val ordersByUser = mutableMapOf<String, List<IOTCOrder>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var processingOrders: List<OTCMarkets>? = null

    fun startPolling() {
        // Only the first call starts polling; later calls do nothing until stopPolling().
        if (pollDisposable != null) return
        pollDisposable = Observable.interval(0L, 15L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.computation()).observeOn(Schedulers.io())
            .subscribe(Consumer<Long> { fetchOrders() })
    }

    fun stopPolling() {
        pollDisposable?.dispose()
        pollDisposable = null
    }

    fun scheduleRefresh() {
        val disposable = refreshDisposable
        // At most one one-off refresh at a time; a new one starts only when none exists or the
        // previous reports U_() true.
        if (disposable != null && !disposable.isDisposed()) return
        refreshDisposable = io.reactivex.Completable.fromRunnable(Runnable {
            fetchOrders()
        })
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun fetchOrders() {
        // Fetching requires a token, an OTC login status that isn't forbidden, and passed KYC.
        if (!AccountSessionManager.getInstance().hasToken()) return

        val loginStatus = AccountSessionManager.getInstance().otcLoginStatus
        if (loginStatus == null || AccountSessionManager.getInstance().isOtcDisabled() || !AccountActions.isKycPassed()) return

        // Read before the network calls, so results are filed under the user who requested them
        // even if the account changes meanwhile.
        val userId = AccountSessionManager.getInstance().userId
        try {
            // Set before getOrders, so markets update even if the orders call fails.
            processingOrders = JaltanoApi.getInstance().getOtcMarketList(true)
            val orders = JaltanoConfig.getOtcApi().getOrders(1, 2, Constants.OrderStatus.ORDER_PROCESS)
            // ordersByUser is only written on the main thread.
            mainHandler.post { storeOrders(userId, orders) }
        } catch (_: Exception) {
            // silently ignore
        }
    }

    private fun storeOrders(userId: String, orders: IOTCOrdersResult) {
        ordersByUser[userId] = orders.list
        LocalBroadcastManager.getInstance(AppHolder.getApp()).sendBroadcast(Intent("action_otc_new_process_order"))
    }

    fun getOrdersForCurrentUser(): List<IOTCOrder> {
        if (!AccountSessionManager.getInstance().hasToken()) return emptyList()
        return ordersByUser[AccountSessionManager.getInstance().userId] ?: emptyList()
    }

    fun getPendingOrders(): List<OTCMarkets>? {
        // Without a token this is empty; with one it is null until the first successful fetch.
        if (!AccountSessionManager.getInstance().hasToken()) return emptyList()
        return processingOrders
    }
}
