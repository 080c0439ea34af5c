package com.jaltano.internal

import com.jaltano.JaltanoConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Replaces the host of every request with the configured domain.
 */
class DomainInterceptor:Interceptor{
    /**
     * Only the host (and a port configured with it) changes; scheme, path and query are kept. The domain is read on every
     * request, so a change applies to the next call.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val baseUrl = chain.request().url
        val builder = baseUrl.newBuilder()
        val domain = JaltanoConfig.getDomain()
        // A port written with the domain (a local stand-in server) replaces the port too.
        val port = JaltanoConfig.getPort()
        val build = (if (port > 0) builder.host(domain).port(port) else builder.host(domain)).build()
        val request = chain.request().newBuilder()
            .url(build)
            .build()
        return chain.proceed(request)
    }
}
