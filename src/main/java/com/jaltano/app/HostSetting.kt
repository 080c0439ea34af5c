package com.jaltano.app

import java.util.Properties

/**
 * The setting that points the app's API, OTC, contract, H5 and socket hosts at one server, e.g.
 * the stand-in servers on this machine ("localhost:8443"). Read once: the JVM system property
 * "jaltano.host" first, then the key "host" of assets/hosts.properties. Empty or absent: the
 * built-in hosts of DomainHolder are used.
 */
object HostSetting {
    const val PROPERTY = "jaltano.host"

    val host: String? by lazy {
        System.getProperty(PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: readAssetHost()
    }

    private fun readAssetHost(): String? {
        return try {
            AppHolder.getApp().assets.open("hosts.properties").use { stream ->
                val props = Properties()
                props.load(stream)
                props.getProperty("host")?.trim()?.takeIf { it.isNotEmpty() }
            }
        } catch (e: Exception) {
            null
        }
    }

    /** The one domain that the setting names, or null when it names none. */
    fun domain(): DomainHolder.Domain? = host?.let { DomainHolder.Domain("Local", it, it, it) }
}
