/*
 * Chooses the server domain the app talks to and persists the choice with Hawk. refreshDomains()
 * fetches the served endpoint list, stores it, and starts speedTest(). speedTest() pings every
 * domain in parallel and hands the first reachable one to applyDomain(). applyDomain() writes the
 * choice to Hawk and JaltanoConfig, posts DomainChangedEvent when the API host differs, and can
 * restart the process. Fetches and pings run on io threads, and their results are handled on the
 * main thread.
 */
package com.jaltano.app

import android.os.Handler
import android.os.Looper
import com.google.gson.annotations.SerializedName
import com.jakewharton.processphoenix.ProcessPhoenix
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import com.jaltano.model.AppConfig
import com.jaltano.util.AppUtils
import com.jaltano.util.LogUtils
import com.jaltano.util.postEvent
import com.orhanobut.hawk.Hawk
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

object DomainHolder {
    @JvmField
    val instance = this

    /**
     * value is the host passed to JaltanoConfig.setApiHost and to ping, h5 feeds currentHost and
     * verifyUrl, and contract goes to JaltanoConfig.setContractDomain.
     */
    data class Domain(
            @SerializedName("name") var name: String,
            @SerializedName("value") val value: String,
            @SerializedName("h5") val h5: String? = null,
            @SerializedName("contract") val contract: String? = null
    )

    private data class SpeedResult(val domain: Domain, val rtt: Long) {
        override fun toString(): String {
            return "${domain.value} $rtt ms"
        }
    }

    private val defaultDomain = Domain("World Host 3", "h5.tertiary.example", "h5.tertiary.example", "h5.tertiary.example")
    val betaDomain = Domain("BETA", "beta.staging.example", "beta.staging.example", "beta.staging.example")

    private var h5Host = defaultDomain.h5!!

    /**
     * A HostSetting domain gives a one-item list; otherwise the Hawk-stored list is used, or the
     * three built-in hosts on first run. lastDomain follows the same order.
     */
    var domainList: List<Domain> = HostSetting.domain()?.let { listOf(it) } ?: Hawk.get(
            "domain_list_v2",
            listOf<Domain>(
                    Domain("World Host 1", "primary.example", "www.primary.example", "www.primary.example"),
                    Domain("World Host 2", "www.secondary.example", "www.secondary.example", "www.secondary.example"),
                    defaultDomain
            )
    )
        private set
    var lastDomain: Domain = HostSetting.domain() ?: Hawk.get("domain_last_v2", defaultDomain)
        private set
    private var refreshDisposable: Disposable? = null

    val currentHost: String
        get() {
            // When AppUtils.isDomainHolderReady() is true, the beta domain's value is returned;
            // otherwise the h5 host of lastDomain, or of defaultDomain when that is null.
            return if (AppUtils.isDomainHolderReady()) {
                betaDomain.value
            } else {
                lastDomain.h5 ?: defaultDomain.h5!!
            }
        }

    val otcHost: String
        get() {
            HostSetting.host?.let { return it }
            // The stored OTC host is used unless it is missing, empty or blank, in which case the
            // built-in OTC host is returned; HostSetting.host overrides both.
            return (Hawk.get<String?>("domain_otc_last", "otc.tertiary.example") ?: "").let { it.ifEmpty { "otc.tertiary.example" }.ifBlank { "otc.tertiary.example" } }
        }

    fun applyDomain(domain: Domain, restart: Boolean = false) {
        lastDomain = domain
        Hawk.put("domain_last_v2", domain)

        // Compared before setApiHost overwrites it, so the event fires only when the host actually
        // changes, not when the same domain is applied again.
        if (JaltanoConfig.getApiHost() != domain.value) {
            postEvent(DomainChangedEvent())
        }

        JaltanoConfig.setApiHost(domain.value)
        JaltanoConfig.setContractDomain(domain.contract)
        LogUtils.logMessage("Domain", "changed to ==> ${domain.value}")

        if (restart) {
            // The restart is posted to the main looper to run 500 ms later rather than inline, so
            // applyDomain returns first.
            Handler(Looper.getMainLooper()).postDelayed({
                restartApp()
            }, 500)
        }
    }

    private fun restartApp() {
        ProcessPhoenix.triggerRebirth(AppHolder.app)
    }

    val verifyUrl: String
        get() {
            return if (AppUtils.isDomainHolderReady()) {
                "https://${DomainHolder.betaDomain.h5}/wv-verify"
            } else {
                "https://${DomainHolder.currentHost}/wv-verify"
            }
        }

    fun refreshDomains() {
        if (refreshDisposable != null && !refreshDisposable!!.isDisposed()) {
            return
        }
        refreshDisposable = Single.create(SingleOnSubscribe<AppConfig> {
            fetchDomainInfo(it)
        })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<AppConfig> {
                    handleDomainInfo(it)
                }, Consumer<Throwable> { e ->
                    LogUtils.logMessage("Domain", "refresh failed: ${e.message}")
                })
    }

    private fun fetchDomainInfo(emitter: SingleEmitter<AppConfig>) {
        // The blocking fetch runs on the io thread; if it throws, Single.create routes the
        // exception to onError, where it is logged and the stored list stays unchanged.
        emitter.onSuccess(JaltanoApi.getInstance().fetchAvailableEndpoints())
    }

    private fun handleDomainInfo(info: AppConfig) {
        // The host setting (HostSetting) wins over the served host list.
        if (HostSetting.host != null) return
        val apiEndPoints = info.apiEndpoints
        // A null or empty endpoint list keeps the current domainList and skips the speed test.
        if (apiEndPoints != null && apiEndPoints.isNotEmpty()) {
            val res = ArrayList<Domain>(apiEndPoints.size)
            for (data in apiEndPoints) {
                val d = Domain(data.name, data.host, data.h5Host, data.contractHost)
                res.add(d)
            }

            domainList = res
            Hawk.put("domain_list_v2", domainList)
            Hawk.put("domain_otc_last", info.otcData)
            speedTest()
        }
    }

    private var speedTestDisposable: Disposable? = null

    // Pings every known domain; the first one to answer becomes the current domain.
    private fun speedTest() {
        if (speedTestDisposable != null && !speedTestDisposable!!.isDisposed()) {
            return
        }

        val list = ArrayList<Observable<SpeedResult>>(domainList.size)
        for (domain in domainList) {
            list.add(Single.create(SingleOnSubscribe<SpeedResult> {
                pingDomain(domain, it)
            }).toObservable().subscribeOn(Schedulers.io()))
        }

        // merge emits results in the order they finish, so the first to arrive comes from the
        // fastest domain. Failed pings still emit a result, so one failure does not end the merge.
        speedTestDisposable = Observable.merge(list)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SpeedResult> { result ->
                    onSpeedResult(result)
                }, Consumer<Throwable> { e ->
                    onSpeedTestError(e)
                }, {
                    onSpeedTestComplete()
                })
    }

    private fun pingDomain(domain: Domain, emitter: SingleEmitter<SpeedResult>) {
        val startTime = System.currentTimeMillis()
        try {
            JaltanoApi.getInstance().ping(domain.value)
            emitter.onSuccess(SpeedResult(domain, System.currentTimeMillis() - startTime))
        } catch (e: Exception) {
            LogUtils.logMessage("Domain", "${domain.value} failed after ${System.currentTimeMillis() - startTime} ms")
            // A failure is reported as a success with rtt Long.MAX_VALUE, so onSpeedResult skips
            // it while the other pings continue.
            emitter.onSuccess(SpeedResult(domain, Long.MAX_VALUE))
        }
    }

    private fun onSpeedResult(result: SpeedResult) {
        if (result.rtt != Long.MAX_VALUE) {
            LogUtils.logMessage("Domain", "Got it! $result")
            // Disposing after the first reachable result cancels the remaining pings, so each test
            // applies at most one domain.
            speedTestDisposable!!.dispose()
            // The found domain is applied only when isDomainHolderReady() is false, and it is
            // applied without a restart.
            if (AppUtils.isDomainHolderReady().not()) {
                applyDomain(result.domain)
            }
        }
    }

    private fun onSpeedTestError(e: Throwable) {
    }

    private fun onSpeedTestComplete() {
    }

    fun setDomain(domain: Domain) {
        applyDomain(domain)
    }
}
