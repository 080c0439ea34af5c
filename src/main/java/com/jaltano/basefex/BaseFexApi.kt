/*
 * Builds one Retrofit client for the contract REST API when the object is first used, then exposes
 * blocking calls that each run a Services request and unwrap it through handleRspSync. Every
 * request passes the OkHttp interceptors in the order added: the Datadog interceptor, header
 * rewriting, host swapping, an optional cache interceptor, and body logging in debug mode.
 * Timeout, scheme, base URL, the cache interceptor and debug logging are read from JaltanoConfig
 * once, in init, so JaltanoConfig must be set up before first access. The token, device id and
 * contract domain are read again for each request. Failures surface as BaseFexApiException or as
 * the exception thrown by the call.
 */
package com.jaltano.basefex

import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation
import com.jaltano.Ipv4FirstDns
import com.jaltano.JaltanoConfig

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object BaseFexApi {

    /**
     * Logs full request and response bodies with the Authorization header value redacted; it is
     * only added to the client when debug mode is on at init.
     */
    private val HTTP_LOGGER: HttpLoggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
            .apply { redactHeader("Authorization") };

    private val services: Services

    init {
        val httpClient = OkHttpClient.Builder().apply {
            // callTimeout bounds the whole call, from connecting to reading the body, in
            // milliseconds; in OkHttp a value of zero means no timeout.
            callTimeout(JaltanoConfig.getTimeout(), TimeUnit.MILLISECONDS)
            dns(Ipv4FirstDns())
            addInterceptor(com.datadog.android.DatadogInterceptor())
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    // Headers with these three names are removed before they are added, so each
                    // request carries exactly one of each, whatever the Services annotations set.
                    val newRequest = chain.request().newBuilder().apply {
                        removeHeader("Accept")
                        removeHeader("Authorization")
                        removeHeader("x-device-id")
                        val token = JaltanoConfig.getToken()
                        // A null or blank token sends the request with no Authorization header
                        // rather than with an empty bearer value.
                        if (!token.isNullOrBlank()) {
                            addHeader("Authorization", "Bearer ${JaltanoConfig.getToken()}")
                        }
                        addHeader("Accept", "application/json")
                        addHeader("x-device-id", JaltanoConfig.getDeviceId())
                    }.build()
                    return chain.proceed(newRequest)
                }
            })

            // Only the host is swapped, and it is read on every request. A contract domain change
            // after init takes effect without rebuilding the client, while scheme, path and query
            // still come from the base URL. A port written with the domain (a local stand-in
            // server) replaces the port too.
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val domain = JaltanoConfig.getContractDomain()
                    val builder = chain.request().url.newBuilder()
                    // Only the first colon splits the domain: "host:8443" gives host "host" and
                    // port 8443. A non-numeric port makes toInt throw NumberFormatException, and
                    // the request fails.
                    val url = (if (domain.contains(':')) builder.host(domain.substringBefore(':')).port(domain.substringAfter(':').toInt())
                               else builder.host(domain)).build()
                    val request = chain.request().newBuilder().url(url).build()
                    return chain.proceed(request)
                }
            })

            // This interceptor is added after the host swap, so it sees the final URL.
            JaltanoConfig.getCacheInterceptor()?.let {
                addInterceptor(it)
            }

            if (JaltanoConfig.isDebugMode()) {
                addInterceptor(HTTP_LOGGER)
            }
            eventListenerFactory(com.datadog.android.DatadogEventListener.Factory())
        }

        // The base URL fixes the scheme and path prefix for all Services endpoints; the
        // interceptor above overwrites its host on each request, so the domain here only has to
        // form a valid URL.
        services = Retrofit.Builder()
                .baseUrl("${JaltanoConfig.getScheme()}://${JaltanoConfig.getContractDomain()}/api/contract/v1/")
                .client(NBSOkHttp3Instrumentation.builderInit(httpClient))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Services::class.java)
    }

    fun getSymbols(): List<Symbol> {
        return services.getSymbols().handleRspSync()
    }

    fun getInstruments(): List<Instrument> {
        return services.getInstruments().handleRspSync()
    }

    fun getSpec(symbol: String): Spec {
        return services.getSpec(symbol).handleRspSync()
    }

    /**
     * There are two overloads: one passes a count limit and the other a from/to range; type is
     * sent as its toString().
     */
    fun getCandlesticks(symbol: String, type: CandleStick.Type, limit: Int): List<CandleStick> {
        return services.getCandlesticks(type.toString(), symbol, limit).handleRspSync()
    }

    fun getCandlesticks(symbol: String, type: CandleStick.Type, from: String, to: String): List<CandleStick> {
        return services.getCandlesticks(type.toString(), symbol, from, to).handleRspSync()
    }

    fun getOrdersOpening(symbol: String? = null, id: String? = null, limit: Int): List<OrdersOpening> {
        return services.getOrdersOpening(symbol, id, limit).handleRspSync()
    }

    fun getOrders(symbol: String? = null, id: String? = null, status: String? = null, limit: Int): List<OrdersOpening> {
        return services.getOrders(symbol, id, status, limit).handleRspSync()
    }

    fun getTrades(symbol: String? = null, side: String? = null, orderId: String? = null, id: String? = null, limit: Int): List<Trade> {
        return services.getTrades(symbol, side, orderId, id, limit).handleRspSync()
    }

    fun getOrderDetail(id: String): OrdersOpening {
        return services.getOrderDetail(id).handleRspSync()
    }

    /**
     * The response body is discarded, but handleRspSync still requires one.
     */
    fun deleteOrder(id: String) {
        services.deleteOrder(id).handleRspSync()
    }

    fun deleteAllOrders(symbol: String? = null) {
        services.deleteAllOrders(symbol).handleRspSync()
    }

    fun getOrdersOpeningCount(symbol: String? = null): Count {
        return services.getOrdersOpeningCount(symbol).handleRspSync()
    }

    fun getOrdersCount(status: String): Count {
        return services.getOrdersCount(status).handleRspSync()
    }


    fun getCost(input: CostInput): Cost {
        return services.getCost(input).handleRspSync()
    }

    fun getEstimation(symbol: String, isCross: Boolean, leverage: String? = null, margin: String? = null): Estimation {
        return services.getEstimation(symbol, EstimationInput(isCross, leverage, margin)).handleRspSync()
    }

    /**
     * symbol is sent both in the path and inside MarginInput.
     */
    fun changeMargin(symbol: String, isCross: Boolean, leverage: String? = null, margin: String? = null): MarginResult {
        return services.changeMargin(symbol, MarginInput(symbol, leverage, isCross, margin)).handleRspSync()
    }

    fun createOrder(input: OrderInput): Any {
        return services.createOrder(input).handleRspSync()
    }

    fun closePosition(symbol: String, price: String?, size: String): Any {
        return services.closePosition(symbol, price, size).handleRspSync()
    }

    fun changeRiskLimit(symbol: String, risk: String) {
        services.changeRiskLimit(symbol, RiskLimitInput(symbol, risk)).handleRspSync()
    }

    fun getStopLossProfit(symbol: String, stopPrice: String, lossPrice: String): StopLossProfit {
        return services.getStopLossProfit(StopLossProfitInput(symbol, stopPrice, lossPrice)).handleRspSync()
    }

    fun changeStopLoss(symbol: String, type: String, stopPrice: String, lossPrice: String,
                       stopPriceType: String,
                       lossPriceType: String,
                       stopOrderPrice: String? = null,
                       lossOrderPrice: String? = null,
                       protectionLevel: Int? = null): ChangeStopLossResult {
        return services.changeStopLoss(StopLossInput(symbol,
                stopPrice,
                lossPrice,
                type,
                type,
                stopPriceType,
                lossPriceType,
                stopOrderPrice,
                lossOrderPrice,
                protectionLevel))
                .handleRspSync()
    }

    fun getPNL(symbol: String, price: String?, size: Int): ClosePositionPNL {
        return services.getPNL(symbol, ClosePositionPNLInput(price, size))
                .handleRspSync()
    }

    fun getADLRanking(symbol: String): ADLRanking {
        return services.getADLRanking(symbol).handleRspSync()
    }

    fun getAllADLRanking(): List<ADLRanking> {
        return services.getAllADLRanking().handleRspSync()
    }

    fun getPositionAccount(): List<PositionAccount> {
        return services.getPositionAccounts().handleRspSync()
    }

    fun getProfitEstimation(input: ProfitEstimation): ProfitEstimation {
        return services.getProfitEstimation(input).handleRspSync()
    }

    /**
     * Runs the call on the calling thread with execute() and blocks until a response arrives or
     * the call timeout ends. A 2xx response returns its body, and a null body throws
     * NullPointerException at !!. Any other status becomes a BaseFexApiException with the code as
     * text, so 404 gives httpCode "404".
     */
    private fun <T> Call<T>.handleRspSync(): T {
        return try {
            val rsp = execute()
            if (rsp.isSuccessful) {
                val body = rsp.body()
                body!!
            } else {
                val bfException = rsp.errorBody()?.let {
                    // Reads the bytes already held in the error body's buffer through a clone,
                    // which leaves the original buffer unconsumed. With no error body the JSON
                    // text is empty, and anomaly ends up empty.
                    BaseFexApiException(rsp.code().toString(), it.source().buffer.clone().readUtf8())
                }
                throw bfException ?: BaseFexApiException(rsp.code().toString(), "")
            }
        } catch (e: Exception) {
            // Rethrows unchanged, so IOExceptions from execute() and the exceptions above reach
            // the caller as they are.
            throw e
        }
    }

}
