/*
 * Wraps a Scarlet WebSocket service for one contract stream path and pairs it with the lifecycle
 * that opens and closes the socket. Companion factories build the path, set up a Scarlet service
 * with its lifecycle, and hand both to the private constructor. Every observe and send method
 * forwards to that service. Socket events are logged as they arrive. On the stream socket, which
 * alone enables pinging, open and close events start and stop a ping timer.
 */
package com.jaltano.basefex

import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation
import com.jaltano.JaltanoConfig
import com.jaltano.internal.Logger
import com.tinder.scarlet.ws.Receive
import com.tinder.scarlet.WebSocket
import com.tinder.scarlet.websocket.okhttp.newWebSocketFactory

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Flowable

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Implements WebSocketService only by forwarding to service; enablePing defaults to false, so only
 * sockets built with true send pings.
 */
class BaseFexWebSocket private constructor(private val lifecycle: WebSocketLifecycle, private val service: WebSocketService, private val enablePing: Boolean = false) : WebSocketService {

    /**
     * Holds the running ping timer, or null before the first open; close events dispose it but
     * don't reset it to null.
     */
    private var mPingIntervalDisposable: Disposable? = null

    init {
        // The subscription is made once in init and its Disposable is not kept, so it lasts as
        // long as the service's event stream.
        service.observeWebSocketEvent().subscribe(Consumer {
            Logger.debug("BaseFexWebSocket", "event: $it")
            if (enablePing) {
                intervalPing(it)
            }
        })
    }


    /**
     * connect and disconnect drive the same lifecycle object that initWebSocketClient gives to
     * Scarlet.
     */
    fun connect() = lifecycle.connect()

    fun disconnect() = lifecycle.disconnect()

    /**
     * On OnConnectionOpened the old timer is disposed first, so repeated OnConnectionOpened events
     * never leave two timers running. Pings start after 10 s and repeat every 10 s. The
     * OnConnectionClosing, OnConnectionClosed and OnConnectionFailed events stop pinging.
     */
    private fun intervalPing(event: WebSocket.Event) {
        if (event is WebSocket.Event.OnConnectionOpened<*>) {
            mPingIntervalDisposable?.dispose()

            mPingIntervalDisposable =
                io.reactivex.Observable.interval(10, 10, TimeUnit.SECONDS)
                    .subscribe(Consumer<Long> { _ ->
                        val timestamp = System.currentTimeMillis()
                        val deviceId = JaltanoConfig.getDeviceId()
                        // No error consumer is given, so a null device id failing at !! ends up in
                        // RxJava's global error handler.
                        service.sendPing(PingPong(timestamp, deviceId!!))
                    })
        } else if (event is WebSocket.Event.OnConnectionClosing || event is WebSocket.Event.OnConnectionClosed || event is WebSocket.Event.OnConnectionFailed) {
            mPingIntervalDisposable?.dispose()
        }
    }

    @Receive
    override fun observeCandleSticks(): Flowable<List<CandleStick>> {
        // Each observe method returns the service's Flowable as it is, with no buffering or
        // filtering.
        return service.observeCandleSticks()
    }

    @Receive
    override fun observeDepth(): Flowable<Depth> {
        return service.observeDepth()
    }

    @Receive
    override fun observeInstruments(): Flowable<List<Instrument>> {
        return service.observeInstruments()
    }

    @Receive
    override fun observeStream(): Flowable<Stream> {
        return service.observeStream()
    }

    @Receive
    override fun observeTrades(): Flowable<List<Trade>> {
        return service.observeTrades()
    }

    @Receive
    override fun observeWebSocketEvent(): Flowable<WebSocket.Event> {
        return service.observeWebSocketEvent()
    }

    @com.tinder.scarlet.ws.Send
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
            // A null symbol gives the bare path "instruments", while "SYM" gives
            // "instruments@SYM".
            val (lifecycle, service) = initWebSocketClient("$INSTRUMENT${symbol?.let { "@$it" } ?: ""}")
            return BaseFexWebSocket(lifecycle, service)
        }

        fun createCandlesticks(symbol: String, type: CandleStick.Type): BaseFexWebSocket {
            // type is inserted as its toString(), which gives "candlesticks/<type>@<symbol>".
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
            // The token and device id are interpolated into the query string as given, with no
            // escaping here; only this socket passes enablePing = true.
            val (lifecycle, service) = initWebSocketClient("$STREAM?JWT=${token}&x-device-id=${JaltanoConfig.getDeviceId()}")
            return BaseFexWebSocket(lifecycle, service, true)
        }

        /**
         * Each call builds its own lifecycle and OkHttpClient builder, so sockets share no
         * connection state. The host comes from JaltanoConfig.getApiHost(), whereas the REST client
         * uses getContractDomain().
         */
        private fun initWebSocketClient(path: String): Pair<WebSocketLifecycle, WebSocketService> {
            val lifecycle = WebSocketLifecycle()
            val builder = com.tinder.scarlet.Scarlet.Builder()
            val okHttpClient = OkHttpClient.Builder()
            // Gson decodes each message into the requested type, and the RxJava2 adapter turns the
            // streams into the Flowable results of WebSocketService.
            val service = builder
                    .webSocketFactory(NBSOkHttp3Instrumentation.builderInit(okHttpClient).newWebSocketFactory("${JaltanoConfig.getSocketScheme()}://${JaltanoConfig.getApiHost()}/ws/contract/v1/$path"))
                    .lifecycle(lifecycle)
                    .addMessageAdapterFactory(com.tinder.scarlet.messageadapter.gson.GsonMessageAdapter.Factory())
                    .addStreamAdapterFactory(com.tinder.scarlet.streamadapter.rxjava2.RxJava2StreamAdapterFactory())
                    .build()
                    .create(WebSocketService::class.java)

            return Pair(lifecycle, service)
        }

    }

}
