/*
 * Keeps app settings fetched from JaltanoApi and persists them with Hawk under
 * app_settings_cache_data. Each setting is served through a getter with a built-in fallback. The
 * cache starts from the Hawk copy when the object is first used. refresh() fetches on an io thread
 * and replaces the cache on the main thread when the fetch succeeds. Failed fetches leave the
 * cache as it was, so getters keep returning the last good values or their defaults.
 */
package com.jaltano.app

import com.jaltano.JaltanoApi
import com.jaltano.model.AppSettingsResult
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Consumer
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import com.orhanobut.hawk.Hawk

object AppSettingsCache {
    @JvmField
    val instance = this

    /**
     * Null until a stored copy exists or a refresh succeeds; while it is null, every getter
     * returns its default.
     */
    private var cachedSettings: AppSettingsResult? = Hawk.get<AppSettingsResult?>("app_settings_cache_data", null)

    private var refreshDisposable: Disposable? = null

    fun refresh() {
        // A refresh still in flight is not started again; once the previous subscription ends or
        // is disposed, a new one may start.
        if (refreshDisposable != null && !refreshDisposable!!.isDisposed()) {
            return
        }
        refreshDisposable = Single.create(SingleOnSubscribe<AppSettingsResult> {
            fetchSettings(it)
        })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<AppSettingsResult> {
                    onSettingsFetched(it)
                }, Consumer<Throwable> {
                    // Keep the previously cached settings when the request fails.
                })
    }

    private fun fetchSettings(emitter: SingleEmitter<AppSettingsResult>) {
        val result = JaltanoApi.getInstance().appSettings
        // The result is dropped if the subscriber was disposed while the blocking call ran.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(result)
        }
    }

    private fun onSettingsFetched(result: AppSettingsResult) {
        cachedSettings = result
        Hawk.put("app_settings_cache_data", result)
    }

    val zendeskDomain: String
        get() {
            // ifBlank turns an empty or whitespace-only value into null, so blank server values
            // fall back to the default just like missing ones.
            return cachedSettings?.appSetting?.zendeskDomain?.ifBlank { null } ?: "support.helpdesk.example"
        }

    val mixinUrl: String
        get() {
            return cachedSettings?.appSetting?.mixinUrl?.ifBlank { null } ?: "mixin-www.zeromesh.net"
        }

    val leverageProtocolUrl: String
        get() {
            return cachedSettings?.appSetting?.leverageProtocolUrl?.ifBlank { null } ?: "https://support.helpdesk.example/hc/zh-cn/articles/360034723514"
        }

    val contractProtocolUrl: String
        get() {
            return cachedSettings?.appSetting?.contractProtocolUrl?.ifBlank { null } ?: "https://support.helpdesk.example/hc/zh-cn/articles/900000376246"
        }

    val etfProtocolUrl: String
        get() {
            return cachedSettings?.appSetting?.etfProtocolUrl?.ifBlank { null } ?: "https://support.helpdesk.example/hc/zh-cn/articles/900002691506"
        }

    val couponUrl: String
        get() {
            // Unlike the URL getters above, a blank couponUrl is returned as it is; only a missing
            // one becomes an empty string.
            return cachedSettings?.appSetting?.couponUrl ?: ""
        }

    val isShowPricePush: Boolean
        get() {
            return cachedSettings?.appSetting?.isShowPricePush ?: true
        }

    val upgradePath: String
        get() {
            val upgradePath = cachedSettings?.appSetting?.upgradePath
            return if (upgradePath == null) "" else if (upgradePath.isBlank()) upgradePath else "https://$zendeskDomain$upgradePath"
        }

    val isShowProfitLossWarning: Boolean
        get() {
            return cachedSettings?.appSetting?.isShowProfitLossWarning ?: false
        }

    val isLocalManMachine: Boolean
        get() {
            return cachedSettings?.appSetting?.isLocalManMachine ?: true
        }

    /**
     * The help-center page (a path on the help-center host) that announces module status notices:
     * suspended trading, deposits or withdrawals and maintenance.
     */
    fun statusNoticeUrl(): String = "hc/zh-cn/sections/status-notice"
}
