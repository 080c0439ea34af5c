/*
 * Keeps one shared realtime websocket to the contract server and turns its text frames into typed,
 * per-topic feeds. Each subscribe method queues a SubscriptionRequest, raises a reference count
 * for its key, opens its own filtered view of the incoming message stream and sends a subscribe
 * frame. Disposing the returned subscription lowers the count and sends unsubscribe only when the
 * count reaches zero. Connection events, handled on the main thread, replay the queue: public
 * requests once a ping is accepted after the socket opens, private ones only after the server
 * confirms authorization. The token, auth flag and connection flag live in the companion and
 * decide which frames may be sent.
 */
package com.jaltano.basefex

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.jaltano.JaltanoConfig
import com.tinder.scarlet.Scarlet
import com.tinder.scarlet.WebSocket
import com.tinder.scarlet.websocket.okhttp.newWebSocketFactory
import io.reactivex.functions.Predicate
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The constructor is private, so instances come from getInstance, which builds one on the first
 * call and returns it afterwards; the Application passed on later calls is not used.
 */
class BFWS private constructor(application: Application) {

    companion object {
        private const val TOPIC_INSTRUMENT = "instruments"
        private const val TOPIC_TRADE = "trades"
        private const val TOPIC_ORDERBOOK = "orderBookL2"
        private const val TOPIC_CANDLE = "candlesticks"
        private const val TOPIC_AUTH = "authorization"
        private const val TOPIC_ORDER = "orders"
        private const val TOPIC_EXECUTION = "executions"
        private const val TOPIC_CASH = "cash"
        private const val TOPIC_POSITIONS = "positions"
        private const val TOPIC_PROFITS = "profits"
        private const val OP_SUBSCRIBE = "subscribe"
        private const val OP_UNSUBSCRIBE = "unsubscribe"
        var mInstance:BFWS? = null
        fun getInstance(application: Application):BFWS{
            if (mInstance == null) mInstance = BFWS(application)
            return mInstance!!
        }
        /**
         * Last non-blank token given to setToken, or "" for none; the connection-opened handler
         * reads it to authorize again after every reconnect.
         */
        var mToken = ""
        /**
         * Set only by a successful authorization reply and cleared on closing, closed, failed or a
         * blank token. Private subscribe methods send their frame at once only while it is true.
         */
        var mAuthSuccess = false
        /**
         * True from connection opened until closing, closed or failed; a pending ping retry that
         * finds it false stops without running its callback.
         */
        var mConnected = false
    }

    /**
     * A null or blank token after a non-blank one reconnects and drops all private requests and
     * counts, then clears the token and auth flag. A non-blank token is stored and an auth frame
     * is sent straight away; if the socket is not open yet, the open handler sends it again from
     * mToken. Existing private requests are kept and are sent again on the next auth success.
     */
    fun setToken(token:String?){
        if (token == null || token.isBlank()){
            if (mToken.isNotBlank()) removeAuthRequestAndReconnect()
            mToken = ""
            mAuthSuccess = false
        } else {
            mToken = token
            auth(token)
        }
    }

    /**
     * Emits Stopped.AndAborted and then Started, so Scarlet closes the socket and opens a new one;
     * the open handler then authorizes and replays the queued requests.
     */
    fun requestReconnect(){
        mLifecycle.stop()
        mLifecycle.start()
    }

    /**
     * One topic subscription with optional string arguments. The class is not a data class, so
     * equality is by identity: two requests for the same topic and symbol are separate entries in
     * mRequests, and remove takes out only the given instance. The random id never goes into the
     * JSON.
     */
    private class SubscriptionRequest(private val topic: String,
                                      private val args: Map<String, String> = emptyMap(),
                                      private val id: String = UUID.randomUUID().toString(),
                                      private val isPrivate: Boolean = false) {

        /**
         * Chooses the replay path: private requests wait for an auth success, public ones are sent
         * when the socket opens.
         */
        val isPrivateData get() = isPrivate

        /**
         * For topic "trades" with no args this gives
         * {"op":"subscribe","args":[{"topic":"trades"}]}.
         */
        fun toSubscribeJson(): String {
            return """{"op":"$OP_SUBSCRIBE","args":[${buildArgsJson()}]}"""
        }

        fun toUnsubscribeJson(): String {
            return """{"op":"$OP_UNSUBSCRIBE","args":[${buildArgsJson()}]}"""
        }

        /**
         * Example: topic "trades" with args {symbol=BTCUSD} gives
         * {"topic":"trades","symbol":"BTCUSD"}; each pair is appended after the topic in the map's
         * iteration order.
         */
        private fun buildArgsJson(): String {
            return if (args.isEmpty()) {
                """{"topic":"$topic"}"""
            } else {
                val sub = args.map { "\"${it.key}\":\"${it.value}\"" }
                val mid = """"topic":"$topic""""
                sub.fold(mid) { acc, e -> "$acc,$e" }.let { "{$it}" }
            }
        }

    }

    /**
     * Scarlet builds the implementation at runtime from these annotations. observeState carries
     * the connection events, observeMessages carries incoming text frames, and the Boolean
     * returned by sendMessage is what the ping loop checks to see whether the socket took the
     * frame.
     */
    private interface SocketService {
        @com.tinder.scarlet.ws.Receive
        fun observeState(): io.reactivex.Flowable<WebSocket.Event>

        @com.tinder.scarlet.ws.Send
        fun sendMessage(message: String): Boolean

        @com.tinder.scarlet.ws.Receive
        fun observeMessages(): io.reactivex.Flowable<String>
    }

    /**
     * Every live request, public and private, kept so it can be sent again after a reconnect or a
     * new auth. subscribe methods add to it and cancelRequest removes from it.
     */
    private val mRequests = mutableListOf<SubscriptionRequest>()
    private val mService: SocketService
    private val mGson = Gson()
    /**
     * Posts ping retries to the main looper, the same thread on which the state and auth handlers
     * read mRequests and the flags.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    // Reference counts per subscription key; unsubscribe is sent only when the last one is cancelled.
    private val mInstrumentMark = mutableMapOf<String, Int>()
    private val mOrderBookMark = mutableMapOf<String, Int>()
    private val mTradeMark = mutableMapOf<String, Int>()
    private val mCandleMark = mutableMapOf<String, Int>()
    private val mPositionMark = mutableMapOf<String, Int>()
    private val mCashMark = mutableMapOf<String, Int>()
    private val mProfitMark = mutableMapOf<String, Int>()
    private val mOrderMark = mutableMapOf<String, Int>()
    private val mExecutionMark = mutableMapOf<String, Int>()

    /**
     * A lifecycle that this class switches on and off by hand. It begins in Started, so the socket
     * can connect as soon as the combined lifecycle given to Scarlet allows it.
     */
    private class LifecycleController : com.tinder.scarlet.Lifecycle {
        private val stateSubject = com.tinder.scarlet.lifecycle.LifecycleRegistry(0L)

        init {
            stateSubject.onNext(com.tinder.scarlet.Lifecycle.State.Started)
        }

        override fun subscribe(observer: org.reactivestreams.Subscriber<in com.tinder.scarlet.Lifecycle.State>) {
            stateSubject.subscribe(observer)
        }

        fun start() {
            stateSubject.onNext(com.tinder.scarlet.Lifecycle.State.Started)
        }

        fun stop() {
            stateSubject.onNext(com.tinder.scarlet.Lifecycle.State.Stopped.AndAborted)
        }

        // Combination goes through the same registry, so start and stop here still reach the
        // lifecycle handed to Scarlet in init.
        override fun combineWith(vararg others: com.tinder.scarlet.Lifecycle): com.tinder.scarlet.Lifecycle {
            return stateSubject.combineWith(*others)
        }
    }

    private val mLifecycle = LifecycleController()

    init {
        val okhttp = OkHttpClient.Builder()
                .addInterceptor(com.datadog.android.DatadogInterceptor())
                .eventListenerFactory(com.datadog.android.DatadogEventListener.Factory())
                .build()
        // The socket URL is built inside createRequest from the current scheme and contract domain
        // rather than cached here. The lifecycle is this controller combined with the
        // application's foreground state, so the connection also follows the app moving in and out
        // of the foreground.
        mService = Scarlet.Builder()
                .webSocketFactory(okhttp.newWebSocketFactory(object : com.tinder.scarlet.websocket.okhttp.request.RequestFactory {
                    override fun createRequest(): Request =
                            Request.Builder().url("${JaltanoConfig.getSocketScheme()}://${JaltanoConfig.getContractDomain()}/ws/contract/v3/realtime").build()
                }))
                .lifecycle(mLifecycle.combineWith(com.tinder.scarlet.lifecycle.android.AndroidLifecycle.ofApplicationForeground(application)))
                .addMessageAdapterFactory(com.tinder.scarlet.messageadapter.builtin.BuiltInMessageAdapterFactory())
                .addStreamAdapterFactory(com.tinder.scarlet.streamadapter.rxjava2.RxJava2StreamAdapterFactory())
                .build().create(SocketService::class.java)

        // An opened event does not yet mean sendMessage will succeed, so auth and replay wait
        // until a ping frame is accepted.
        mService.observeState().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            if (it is WebSocket.Event.OnConnectionOpened<*>) {
                mConnected = true
                makerSureWebSocketEstablish {
                    if (mToken.isNotBlank()) auth(mToken)
                    // Only public requests are replayed here; private ones need the server's auth
                    // reply and are sent by the handler below.
                    mRequests.filterNot { it.isPrivateData }.forEach {
                        mService.sendMessage(it.toSubscribeJson())
                    }
                }
            }
            // Authorization belongs to one connection, so the flag is cleared and must be earned
            // again after the next open.
            if (it is WebSocket.Event.OnConnectionClosing || it is WebSocket.Event.OnConnectionClosed || it is WebSocket.Event.OnConnectionFailed){
                mConnected = false
                mAuthSuccess = false
            }
        }

        // A separate stream for auth replies only: a frame passes when success is true and
        // arg.topic is the auth topic; a missing success field reads as false.
        mService.observeMessages().map {body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            body.optBoolean("success", false) && testTopic(body, TOPIC_AUTH)
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            mAuthSuccess = true
            // Each auth success sends every queued private request, including ones already sent
            // earlier on the same connection.
            mRequests.filter { it.isPrivateData }.forEach {
                mService.sendMessage(it.toSubscribeJson())
            }
        }
    }

    /**
     * Single-instrument feed keyed by symbol in mInstrumentMark.
     */
    fun instrument(symbol: String, listener: BFWSDataListener<Instrument, Instrument>?): BFWSSubscription {
        val args = mapOf("symbol" to symbol)
        val request = SubscriptionRequest(TOPIC_INSTRUMENT, args)
        // Public topics are sent (below, once the answers are observed) even when the socket may be
        // down. Queuing in mRequests covers the replay.
        mRequests.add(request)
        addMark(mInstrumentMark, symbol)
        // Each call subscribes a new chain to observeMessages, so every incoming frame is parsed
        // and filtered once per active subscription. doFinally runs on dispose or termination and
        // releases the count and the queued request.
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            testAction(body) && testTopic(body, TOPIC_INSTRUMENT) && testArgField(body, "symbol" to symbol)
        }).map { body ->
            val data = body.optJSONArray("data")
            // A missing or empty data array, or a Gson failure, gives null, which fills both slots
            // of the pair with null so the frame reaches no listener.
            val item = if (data != null && data.length() > 0) {
                data.toString().let {
                    try { mGson.fromJson(it, Array<Instrument>::class.java).toList() } catch (e:Exception) { null }
                }
            } else null
            val isSnapshot = isSnapshot(body)
            // First slot is for snapshot frames, second for updates. Example: a snapshot carrying
            // two instruments gives (list of 2, null), and the subscriber calls snapshot twice,
            // once per item.
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mInstrumentMark, symbol)
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            // Exceptions from the listener are caught here, so a failing callback does not turn
            // into an error on the Rx stream.
            try {
                if (it.first != null){
                    for (value in it.first!!){
                        listener?.snapshot(value)
                    }
                } else if (it.second != null){
                    for (value in it.second!!){
                        listener?.update(value)
                    }
                }
            } catch (e:Exception){}
        }
        mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * All-instruments feed; it shares mInstrumentMark under the key "_ALL", so its count is
     * separate from the per-symbol counts. The filter accepts frames whose arg has no symbol
     * (optString reads it as "") or a symbol that reads as "null".
     */
    fun instruments(listener: BFWSDataListener<List<Instrument>, List<Instrument>>?): BFWSSubscription {
        val request = SubscriptionRequest(TOPIC_INSTRUMENT)
        mRequests.add(request)
        addMark(mInstrumentMark, "_ALL")
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            testAction(body) && testTopic(body, TOPIC_INSTRUMENT) &&
                    (testArgField(body, "symbol" to "") || testArgField(body, "symbol" to "null"))
        }).map { body ->
            val data = body.optJSONArray("data")
            val item = if (data != null && data.length() > 0) {
                data.toString().let {
                    try { mGson.fromJson(it, Array<Instrument>::class.java).toList() } catch (e:Exception) { null }
                }
            } else null
            val isSnapshot = isSnapshot(body)
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mInstrumentMark, "_ALL")
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    listener?.update(it.second!!)
                }
            } catch (e:Exception){}
        }
        mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * Order book feed. Here data is one object, not an array, so there is no length check: an
     * empty {} object is still passed to Gson.
     */
    fun orderBook(symbol: String, listener: BFWSDataListener<Depth, Depth>?): BFWSSubscription {
        val args = mapOf("symbol" to symbol)
        val request = SubscriptionRequest(TOPIC_ORDERBOOK, args)
        mRequests.add(request)
        addMark(mOrderBookMark, symbol)
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            testAction(body) && testTopic(body, TOPIC_ORDERBOOK) && testArgField(body, "symbol" to symbol)
        }).map { body ->
            val data = body.optJSONObject("data")
            val item = if (data != null) {
                data.toString().let {
                    try { mGson.fromJson(it, Depth::class.java) } catch (e:Exception) { null }
                }
            } else null
            val isSnapshot = isSnapshot(body)
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mOrderBookMark, symbol)
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    listener?.update(it.second!!)
                }
            } catch (e:Exception){}
        }
        // Sent once the answers are observed: the snapshot that comes back at once is not missed.
        mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * Trade feed for one symbol; each frame's list goes to the listener whole.
     */
    fun trade(symbol: String, listener: BFWSDataListener<List<Trade>, List<Trade>>?): BFWSSubscription {
        val args = mapOf("symbol" to symbol)
        val request = SubscriptionRequest(TOPIC_TRADE, args)
        mRequests.add(request)
        addMark(mTradeMark, symbol)
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            testAction(body) && testTopic(body, TOPIC_TRADE) && testArgField(body, "symbol" to symbol)
        }).map { body ->
            val data = body.optJSONArray("data")
            val item = if (data != null && data.length() > 0) {
                data.toString().let {
                    try { mGson.fromJson(it, Array<Trade>::class.java).toList() } catch (e:Exception) { null }
                }
            } else null
            val isSnapshot = isSnapshot(body)
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mTradeMark, symbol)
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    listener?.update(it.second!!)
                }
            } catch (e:Exception){}
        }
        mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * Candle feed. The count key is "symbol@type", so two intervals of the same symbol are counted
     * and unsubscribed separately.
     */
    fun candle(symbol: String, type: CandleStick.Type, listener: BFWSDataListener<List<CandleStick>, CandleStick>?): BFWSSubscription {
        val args = mapOf("symbol" to symbol, "type" to "$type")
        val request = SubscriptionRequest(TOPIC_CANDLE, args)
        mRequests.add(request)
        val queryMark = "$symbol@$type"
        addMark(mCandleMark, queryMark)
        // The filter lets only update frames through, and the map always yields (null, list), so
        // every decoded candle reaches the listener through update, one call per candle.
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            isUpdate(body) && testTopic(body, TOPIC_CANDLE) && testArgField(body, "symbol" to symbol) && testArgField(body, "type" to "$type")
        }).map { body ->
            val item = body.optJSONArray("data")?.let { json ->
                if (json.length() > 0) {
                    json.toString().let {
                        try { mGson.fromJson(it, Array<CandleStick>::class.java).toList() } catch (e:Exception) { null }
                    }
                } else null
            }
            Pair<List<CandleStick>?, List<CandleStick>?>(null, item)
        }.doFinally { ->
            cancelRequest(request, mCandleMark, queryMark)
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    it.second!!.forEach { candleStick -> listener?.update(candleStick) }
                }
            } catch (e:Exception){}
        }
        mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * Private feed for orders. The frame goes out now only if already authorized; otherwise the
     * request waits in mRequests until the auth handler sends it.
     */
    fun orders(listener: BFWSDataListener<List<OrdersOpening>, List<OrdersOpening>>?): BFWSSubscription {
        val args = mapOf<String, String>()
        val request = SubscriptionRequest(TOPIC_ORDER, args, isPrivate = true)
        mRequests.add(request)
        addMark(mOrderMark, "_ALL")
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            testAction(body) && testTopic(body, TOPIC_ORDER)
        }).map { body ->
            val data = body.optJSONArray("data")
            val isSnapshot = isSnapshot(body)
            val item = if (data != null && data.length() > 0) {
                data.toString().let {
                    try { mGson.fromJson(it, Array<OrdersOpening>::class.java).toList() } catch (e:Exception) { null }
                }
            } else null
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mOrderMark, "_ALL")
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    listener?.update(it.second!!)
                }
            } catch (e:Exception){}
        }
        if (mAuthSuccess) mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * The filter accepts only update frames, so isSnapshot is always false here and data always
     * goes to update.
     */
    fun executions(listener: BFWSDataListener<List<Trade>, List<Trade>>?): BFWSSubscription {
        val args = mapOf<String, String>()
        val request = SubscriptionRequest(TOPIC_EXECUTION, args, isPrivate = true)
        mRequests.add(request)
        addMark(mExecutionMark, "_ALL")
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            isUpdate(body) && testTopic(body, TOPIC_EXECUTION)
        }).map { body ->
            val data = body.optJSONArray("data")
            val isSnapshot = isSnapshot(body)
            val item = if (data != null && data.length() > 0) {
                data.toString().let {
                    try { mGson.fromJson(it, Array<Trade>::class.java).toList() } catch (e:Exception) { null }
                }
            } else null
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mExecutionMark, "_ALL")
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    listener?.update(it.second!!)
                }
            } catch (e:Exception){}
        }
        if (mAuthSuccess) mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * Cash feed keyed by currency; only the first element of the data array is decoded and
     * delivered.
     */
    fun cash(currency: String, listener: BFWSDataListener<Cash, Cash>?): BFWSSubscription {
        val args = mapOf("currency" to currency)
        val request = SubscriptionRequest(TOPIC_CASH, args, isPrivate = true)
        mRequests.add(request)
        addMark(mCashMark, currency)
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            testAction(body) && testTopic(body, TOPIC_CASH) && testArgField(body, "currency" to currency)
        }).map { body ->
            val data = body.optJSONArray("data")
            val isSnapshot = isSnapshot(body)
            val item = if (data != null && data.length() > 0) {
                data.toString().let {
                    try { mGson.fromJson(it, Array<Cash>::class.java).firstOrNull() } catch (e:Exception) { null }
                }
            } else null
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mCashMark, currency)
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    listener?.update(it.second!!)
                }
            } catch (e:Exception){}
        }
        if (mAuthSuccess) mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * Both positions and position use mPositionMark, this one under "_ALL" and position under each
     * symbol, and both use the positions topic; the symbol test in each filter decides which
     * frames each one takes.
     */
    fun positions(listener: BFWSDataListener<List<Position>, List<Position>>?): BFWSSubscription {
        val args = mapOf<String, String>()
        val request = SubscriptionRequest(TOPIC_POSITIONS, args, isPrivate = true)
        mRequests.add(request)
        addMark(mPositionMark, "_ALL")
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            testAction(body) && testTopic(body, TOPIC_POSITIONS) &&
                    (testArgField(body, "symbol" to "") || testArgField(body, "symbol" to "null"))
        }).map { body ->
            val data = body.optJSONArray("data")
            val isSnapshot = isSnapshot(body)
            val item = if (data != null && data.length() > 0) {
                data.toString().let {
                    try { mGson.fromJson(it, Array<Position>::class.java).toList() } catch (e:Exception) { null }
                }
            } else null
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mPositionMark, "_ALL")
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    listener?.update(it.second!!)
                }
            } catch (e:Exception){}
        }
        if (mAuthSuccess) mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * Single-symbol position feed; only the first element of the data array is delivered.
     */
    fun position(symbol:String,listener:BFWSDataListener<Position, Position>?): BFWSSubscription {
        val args = mapOf("symbol" to symbol)
        val request = SubscriptionRequest(TOPIC_POSITIONS, args, isPrivate = true)
        mRequests.add(request)
        addMark(mPositionMark, symbol)
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            testAction(body) && testTopic(body, TOPIC_POSITIONS) && testArgField(body, "symbol" to symbol)
        }).map { body ->
            val data = body.optJSONArray("data")
            val isSnapshot = isSnapshot(body)
            val item = if (data != null && data.length() > 0) {
                data.toString().let {
                    try { mGson.fromJson(it, Array<Position>::class.java).firstOrNull() } catch (e:Exception) { null }
                }
            } else null
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mPositionMark, symbol)
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    listener?.update(it.second!!)
                }
            } catch (e:Exception){}
        }
        if (mAuthSuccess) mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    fun profits(listener: BFWSDataListener<List<Profit>, List<Profit>>?): BFWSSubscription {
        val args = mapOf<String, String>()
        val request = SubscriptionRequest(TOPIC_PROFITS, args, isPrivate = true)
        mRequests.add(request)
        addMark(mProfitMark, "_ALL")
        val disposable = mService.observeMessages().map { body ->
            safeJSONObject(body)
        }.filter(Predicate<JSONObject> { body ->
            testAction(body) && testTopic(body, TOPIC_PROFITS)
        }).map { body ->
            val data = body.optJSONArray("data")
            val isSnapshot = isSnapshot(body)
            // Unlike the other feeds there is no length check, so an empty data array decodes to
            // an empty list and is delivered to the listener.
            val item = if (data != null) {
                data.toString().let {
                    try { mGson.fromJson(it, Array<Profit>::class.java).toList() } catch (e:Exception) { null }
                }
            } else null
            Pair(if (item != null && isSnapshot) item else null, if (item != null && !isSnapshot) item else null)
        }.doFinally { ->
            cancelRequest(request, mProfitMark, "_ALL")
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            try {
                if (it.first != null){
                    listener?.snapshot(it.first!!)
                } else if (it.second != null){
                    listener?.update(it.second!!)
                }
            } catch (e:Exception){}
        }
        if (mAuthSuccess) mService.sendMessage(request.toSubscribeJson())
        return BFWSSubscription(disposable)
    }

    /**
     * Example: a first subscribe for "BTCUSD" stores 1; a second raises it to 2.
     */
    private fun addMark(bucket: MutableMap<String, Int>, name: String) {
        val ref = bucket[name] ?: 0
        bucket[name] = ref + 1
    }

    /**
     * Example: 2 becomes 1 and returns 1; 1 becomes 0, the key is removed and 0 is returned; a
     * missing key becomes -1, is removed and also returns 0, so the caller still sends
     * unsubscribe.
     */
    private fun removeMark(bucket: MutableMap<String, Int>, name: String): Int {
        var ref = bucket[name] ?: 0
        ref -= 1
        if (ref <= 0) {
            bucket.remove(name)
            return 0
        } else {
            bucket[name] = ref
        }
        return ref
    }

    /**
     * Authorization frame with the token and device id. The reply comes back as a frame whose
     * arg.topic is "authorization" and is handled by the auth stream in init.
     */
    private fun auth(token: String) {
        mService.sendMessage("""{"op":"authorization","args":[{"type":"Basic","token":"$token","deviceId":"${JaltanoConfig.getDeviceId()}"}]}""")
    }

    /**
     * The socket is stopped before the private requests and counts are cleared and started again
     * afterwards, so the open handler on the new connection finds only public requests. Public
     * counts and requests are left as they were.
     */
    private fun removeAuthRequestAndReconnect(){
        mLifecycle.stop()
        mRequests.removeAll { it.isPrivateData }
        mOrderMark.clear()
        mExecutionMark.clear()
        mCashMark.clear()
        mPositionMark.clear()
        mProfitMark.clear()
        mLifecycle.start()
    }

    /**
     * Always removes this request instance from the queue, but sends unsubscribe only when the
     * key's count reaches zero. Example: two trade subscriptions for one symbol; the first dispose
     * takes the count from 2 to 1 and sends nothing, the second takes it to 0 and sends
     * unsubscribe.
     */
    private fun cancelRequest(request: SubscriptionRequest, bucket: MutableMap<String, Int>, name: String) {
        val ref = removeMark(bucket, name)
        if (ref <= 0) mService.sendMessage(request.toUnsubscribeJson())
        mRequests.remove(request)
    }

    /**
     * A frame that is not a JSON object becomes an empty object, which has no action and no arg,
     * so every filter rejects it.
     */
    private fun safeJSONObject(json: String): JSONObject {
        return try {
            JSONObject(json)
        } catch (e:Exception){
            JSONObject()
        }
    }

    // Sends a ping until the socket accepts it, then runs the callback; retries every 350 ms, at most 32 times, while connected.
    private fun makerSureWebSocketEstablish(callback: () -> Unit){
        // Ping frame carrying the current time in milliseconds; a true result means the socket
        // accepted it and the callback runs at once.
        val isSend = mService.sendMessage("""{"op":"ping","args":[{"ts":"${System.currentTimeMillis()}"}]}""")
        var retryCount = 0
        if (!isSend){
            makerSureWebSocketEstablishRetry(retryCount, isSend, callback)
        } else {
            callback.invoke()
        }
    }

    /**
     * Each call posts one delayed attempt 350 ms ahead, carrying the next count.
     */
    private fun makerSureWebSocketEstablishRetry(retryCount: Int, isSend: Boolean,callback: () -> Unit){
        var retryCount1 = retryCount + 1
        var isSend1 = isSend
        mHandler.postDelayed({
            // Once the connection is gone the chain ends quietly; the next opened event starts a
            // new chain.
            if (!mConnected) return@postDelayed
            isSend1 = mService.sendMessage("""{"op":"ping","args":[{"ts":"${System.currentTimeMillis()}"}]}""")
            if (isSend1) {
                callback.invoke()
            } else if (!isSend1 && retryCount1 < 32){
                // Attempts run with counts 1 to 32; after the 32nd fails nothing more is posted,
                // about 32 × 350 ms = 11.2 s after the first failure, and the callback never runs.
                makerSureWebSocketEstablishRetry(retryCount1, isSend, callback)
            }
        }, 350)
    }

    /**
     * utils
     */
    private fun getAction(json: JSONObject):String{
        // A missing action reads as "", which is neither snapshot nor update.
        return json.optString("action")
    }

    private fun isSnapshot(json: JSONObject):Boolean{
        return getAction(json) == "snapshot"
    }

    private fun isUpdate(json: JSONObject):Boolean{
        return getAction(json) == "update"
    }

    private fun testAction(json:JSONObject):Boolean{
        return isSnapshot(json) || isUpdate(json)
    }

    private fun testTopic(json:JSONObject, topic: String):Boolean{
        // A frame without an arg object gives null, which never equals a topic, so it fails.
        return json.optJSONObject("arg")?.optString("topic") == topic
    }

    private fun testArgField(json:JSONObject, field:Pair<String,String>):Boolean{
        // A missing field reads as "", so the pair ("symbol", "") matches frames whose arg has no
        // symbol.
        return json.optJSONObject("arg")?.optString(field.first) == field.second
    }

}
