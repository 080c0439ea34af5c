package com.jaltano.app

import com.jaltano.JaltanoConfig

/**
 * The server environment the app talks to (App.getEnvironmentManager(), read by CoinConstants): its
 * URLs follow the current domain and the configured scheme.
 */
object EnvironmentManager {
    val currentEnvironment: Environment
        get() = Environment(DomainHolder.currentHost)

    class Environment(private val host: String) {
        val baseUrl: String get() = "${JaltanoConfig.getScheme()}://$host/api/"
        val webUrl: String get() = "${JaltanoConfig.getScheme()}://$host/"
        val socketUrl: String get() = "${JaltanoConfig.getSocketScheme()}://$host/ws/v2"
        val cdnUrl: String get() = "${JaltanoConfig.getScheme()}://$host/"
    }
}
