package com.jaltano.app

import java.util.Properties

/**
 * The setting that points the app's API, OTC, contract, H5 and socket hosts at one server, e.g.
 * the stand-in servers on this machine ("localhost:8443", or "http://127.0.0.1:8080" for a
 * server without TLS). Read once: the JVM system property "jaltano.host" first, then the key
 * "host" of assets/hosts.properties. Empty or absent: the built-in hosts of DomainHolder are used.
 */
object HostSetting {
    const val PROPERTY = "jaltano.host"

    private val setting: String? by lazy {
        System.getProperty(PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: readAssetHost()
    }

    /** host[:port], without the scheme the setting may start with */
    val host: String? by lazy { setting?.substringAfter("://") }

    /** the scheme the setting starts with ("http" or "https"), or null for the default */
    val scheme: String? by lazy { setting?.takeIf { it.contains("://") }?.substringBefore("://") }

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
