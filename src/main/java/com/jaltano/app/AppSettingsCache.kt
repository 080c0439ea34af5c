package com.jaltano.app

import com.jaltano.JaltanoApi
import com.jaltano.model.AppSettingsResult

object AppSettingsCache {
    /**
     * Same key as onSettingsFetched writes, so the last fetched settings are reused until a new
     * fetch succeeds.
     */
    private var cachedSettings: AppSettingsResult? = com.c.a.g.b<AppSettingsResult?>("app_settings_cache_data", null)

    private var refreshDisposable: io.c.b.b_2? = null

    fun refresh() {
        if (refreshDisposable != null && !refreshDisposable!!.U_()) {
            return
        }
        refreshDisposable = io.c.q.a(io.c.t<AppSettingsResult> {
            fetchSettings(it)
        })
                .a()
                .b(io.c.i.a_2.b())
                .a(io.c.a.b.a_2.a())
                .b(io.c.d.e_2<AppSettingsResult> {
                    onSettingsFetched(it)
                })
    }

    private fun fetchSettings(emitter: io.c.r<AppSettingsResult>) {
        val result = JaltanoApi.getInstance().appSettingsResult
        if (!emitter.U_()) {
            emitter.a(result)
        }
    }

    private fun onSettingsFetched(result: AppSettingsResult) {
        cachedSettings = result
        com.c.a.g.a("app_settings_cache_data", result)
    }

    val zendeskDomain: String
        get() {
            // A blank value is turned into null, so blank and absent settings both give the
            // default host.
            return cachedSettings?.appSetting?.zendeskDomain?.ifBlank { null } ?: "support.helpdesk.example"
        }

    val mixinUrl: String
        get() {
            // The fallback is a bare host with no scheme, unlike the protocol URLs below.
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
            // No blank check and no default: an absent value gives "" and a blank one is returned
            // as is.
            return cachedSettings?.appSetting?.couponUrl ?: ""
        }

    val isShowPricePush: Boolean
        get() {
            // Shown by default until a setting says otherwise; the profit/loss warning below
            // defaults to hidden.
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
}
