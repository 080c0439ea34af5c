/*
 * Declares a Scarlet socket API in which each @Receive method streams incoming messages decoded
 * into its element type, and sendPing writes a PingPong message out.
 */
package com.jaltano.basefex

import com.tinder.scarlet.ws.Send
import com.tinder.scarlet.WebSocket
import com.tinder.scarlet.ws.Receive
import io.reactivex.Flowable

interface WebSocketService {

    /**
     * Streams the connection's own open, message and close events rather than decoded payloads.
     */
    @Receive
    fun observeWebSocketEvent(): Flowable<WebSocket.Event>


    @Receive
    fun observeCandleSticks(): Flowable<List<CandleStick>>

    @Receive
    fun observeInstruments(): Flowable<List<Instrument>>

    @Receive
    fun observeDepth(): Flowable<Depth>

    @Receive
    fun observeTrades(): Flowable<List<Trade>>

    @Send
    fun sendPing(ping:PingPong)

    @Receive
    fun observeStream(): Flowable<Stream>

}
