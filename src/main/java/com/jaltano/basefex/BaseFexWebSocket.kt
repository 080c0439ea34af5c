package com.jaltano.basefex

import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation
import com.jaltano.JaltanoConfig
import com.jaltano.internal.Logger
import com.tinder.scarlet.g.a_2
import com.tinder.scarlet.l

import io.c.b.b_2
import io.c.d.e_2
import io.c.f_2

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Every WebSocketService call is delegated to service, and lifecycle drives connect and
 * disconnect. Only createStream enables pinging.
 */
class BaseFexWebSocket private constructor(private val lifecycle: WebSocketLifecycle, private val service: WebSocketService, private val enablePing: Boolean = false) : WebSocketService {

    private var mPingIntervalDisposable: b_2? = null

    init {
        // Every event is logged, and a ping timer is managed only when enablePing is set.
        service.observeWebSocketEvent().c(e_2 {
            Logger.debug("BaseFexWebSocket", "event: $it")
            if (enablePing) {
                intervalPing(it)
            }
        })
    }


    fun connect() = lifecycle.connect()

    fun disconnect() = lifecycle.disconnect()

    /**
     * On d_2 the old timer is disposed first, so repeated d_2 events never leave two timers
     * running. Pings start after 10 s and repeat every 10 s. The b_2, a_3 and c_2 events stop
     * pinging.
     */
    private fun intervalPing(event: l.a_2) {
        if (event is l.a_2.d_2) {
            mPingIntervalDisposable?.b()

            mPingIntervalDisposable =
                io.c.l.a(10, 10, TimeUnit.SECONDS)
                    .b(e_2<Long> { _ ->
                        val timestamp = System.currentTimeMillis()
                        val deviceId = JaltanoConfig.getDeviceID()
                        // A null device ID throws here, inside the timer callback.
                        service.sendPing(PingPong(timestamp, deviceId!!))
                    })
        } else if (event is l.a_2.b_2 || event is l.a_2.a_3 || event is l.a_2.c_2) {
            mPingIntervalDisposable?.b()
        }
    }

    @a_2
    override fun observeCandleSticks(): f_2<List<CandleStick>> {
        return service.observeCandleSticks()
    }

    @a_2
    override fun observeDepth(): f_2<Depth> {
        return service.observeDepth()
    }

    @a_2
    override fun observeInstruments(): f_2<List<Instrument>> {
        return service.observeInstruments()
    }

    @a_2
    override fun observeStream(): f_2<Stream> {
        return service.observeStream()
    }

    @a_2
    override fun observeTrades(): f_2<List<Trade>> {
        return service.observeTrades()
    }

    @a_2
    override fun observeWebSocketEvent(): f_2<l.a_2> {
        return service.observeWebSocketEvent()
    }

    @com.tinder.scarlet.g.b_2
    override fun sendPing(ping: PingPong) {
        service.sendPing(ping)
    }

    companion object {

        private const val INSTRUMENT = "instruments"
        private const val TRADE = "trades"
        private const val DEPTH = "depth"
        private const val CANDLESTICKS = "candlesticks"
        private const val STREAM = "stream"

        fun createInstruments(symbol: String? = null): BaseFexWebSocket {
            // A null symbol gives the path "instruments", and "BTCUSD" gives "instruments@BTCUSD".
            val (lifecycle, service) = initWebSocketClient("$INSTRUMENT${symbol?.let { "@$it" } ?: ""}")
            return BaseFexWebSocket(lifecycle, service)
        }

        fun createCandlesticks(symbol: String, type: CandleStick.Type): BaseFexWebSocket {
            val (lifecycle, service) = initWebSocketClient("$CANDLESTICKS/$type@$symbol")
            return BaseFexWebSocket(lifecycle, service)
        }

        fun createDepth(symbol: String): BaseFexWebSocket {
            val (lifecycle, service) = initWebSocketClient("$DEPTH@$symbol")
            return BaseFexWebSocket(lifecycle, service)
        }

        fun createTrade(symbol: String): BaseFexWebSocket {
            val (lifecycle, service) = initWebSocketClient("$TRADE@$symbol")
            return BaseFexWebSocket(lifecycle, service)
        }

        fun createStream(token: String): BaseFexWebSocket {
            // The token travels as the JWT query parameter, together with the device ID.
            val (lifecycle, service) = initWebSocketClient("$STREAM?JWT=${token}&x-device-id=${JaltanoConfig.getDeviceID()}")
            return BaseFexWebSocket(lifecycle, service, true)
        }

        /**
         * Each call builds its own lifecycle and OkHttpClient builder, so sockets share no
         * connection state. The host comes from JaltanoConfig.getApiKey(), whereas the REST client
         * uses getContractDomain().
         */
        private fun initWebSocketClient(path: String): Pair<WebSocketLifecycle, WebSocketService> {
            val lifecycle = WebSocketLifecycle()
            val builder = com.tinder.scarlet.f_2.a_2()
            val okHttpClient = OkHttpClient.Builder()
            val service = builder
                    .a(com.tinder.scarlet.f.a.a_2.a(NBSOkHttp3Instrumentation.builderInit(okHttpClient), "wss://${JaltanoConfig.getApiKey()}/ws/contract/v1/$path"))
                    .a(lifecycle)
                    .a(com.tinder.scarlet.b.b.a_2.a_3())
                    .a(com.tinder.scarlet.d.b.c_2())
                    .a()
                    .a(WebSocketService::class.java)

            return Pair(lifecycle, service)
        }

    }

}
