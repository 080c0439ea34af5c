package com.jaltano.internal;

import com.jaltano.model.TickerPatch;
import com.tinder.scarlet.Message;
import com.tinder.scarlet.MessageAdapter;
import com.tinder.scarlet.messageadapter.protobuf.ProtobufMessageAdapter;

import org.junit.Test;

import java.lang.annotation.Annotation;

import static org.junit.Assert.assertEquals;

/**
 * A binary ticker frame of the spot socket goes through the message adapter MarketSocketClient
 * gives Scarlet and through ProtoMapper, as MarketSocketClient.subscribeTickers handles it.
 */
public class TickerFrameTest {

    @Test
    public void tickerSnapshotFrameBecomesTickerPatches() {
        WebSocketProtos.Ticker ticker = WebSocketProtos.Ticker.newBuilder()
                .setMarket("BTC-USDT")
                .setOpen("9000.1")
                .setHigh("9500")
                .setLow("8800.5")
                .setClose("9400.2")
                .setVolume("12.75")
                .setDailyChange("400.1")
                .setDailyChangePerc("4.44")
                .build();
        byte[] frame = WebSocketProtos.Response.newBuilder()
                .setRequestId("subscribe_tickers/42")
                .setTickersSnapshot(WebSocketProtos.TickersSnapshot.newBuilder().addTickers(ticker))
                .build()
                .toByteArray();

        @SuppressWarnings("unchecked")
        MessageAdapter<WebSocketProtos.Response> adapter = (MessageAdapter<WebSocketProtos.Response>)
                new ProtobufMessageAdapter.Factory().create(WebSocketProtos.Response.class, new Annotation[0]);
        WebSocketProtos.Response response = adapter.fromMessage(new Message.Bytes(frame));

        assertEquals("subscribe_tickers/42", response.getRequestId());
        assertEquals(WebSocketProtos.Response.PayloadCase.TICKERS_SNAPSHOT, response.getPayloadCase());
        assertEquals(1, response.getTickersSnapshot().getTickersCount());

        TickerPatch patch = ProtoMapper.mapTicker(response.getTickersSnapshot().getTickers(0));
        assertEquals("BTC-USDT", patch.getAssetPairName());
        assertEquals("9000.1", patch.getOpen());
        assertEquals("9500", patch.getHigh());
        assertEquals("8800.5", patch.getLow());
        assertEquals("9400.2", patch.getClose());
        assertEquals("12.75", patch.getVolume());
        assertEquals("4.44", patch.getDailyChangePercent());
    }
}
