package com.jaltano.internal

import com.jaltano.JaltanoConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Replaces the host of every request with the configured domain.
 */
class DomainInterceptor:Interceptor{
    /**
     * The host (with a port configured with it) and the scheme come from the config; path and
     * query are kept. They are read on every request, so a change applies to the next call.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val baseUrl = chain.request().url
        val builder = baseUrl.newBuilder()
        val domain = JaltanoConfig.getDomain()
        // A port written with the domain (a local stand-in server) replaces the port too, and the
        // configured scheme the base URL's.
        val port = JaltanoConfig.getPort()
        val build = (if (port > 0) builder.host(domain).port(port) else builder.host(domain))
            .scheme(JaltanoConfig.getScheme()).build()
        val request = chain.request().newBuilder()
            .url(build)
            .build()
        return chain.proceed(request)
    }
}
