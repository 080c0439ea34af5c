package com.jaltano;

import com.jaltano.model.AssetPair;
import com.jaltano.model.CreateOrderInput;
import com.jaltano.model.Order;
import com.jaltano.model.OrderSide;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The REST facade against a local server: JaltanoConfig points the API host at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JaltanoApiTest {

    private static MockWebServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        JaltanoConfig.setScheme("http");
        JaltanoConfig.setApiHost("127.0.0.1:" + server.getPort());
        JaltanoConfig.setToken("session-token");
        JaltanoConfig.setDeviceId("device-1");
        JaltanoConfig.setUserAgent("JaltanoTest/1.0");
        JaltanoConfig.setLanguage("en");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void fetchesAssetPairsWithTheirTickers() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(
                "{\"data\":[{\"uuid\":\"p-1\",\"name\":\"BTC-USDT\",\"base_scale\":6,\"quote_scale\":2,"
                        + "\"ticker\":{\"close\":\"9400.2\"}},"
                        + "{\"uuid\":\"p-2\",\"name\":\"ETH-USDT\",\"base_scale\":4,\"quote_scale\":2}]}"));

        List<AssetPair> pairs = JaltanoApi.getInstance().getAssetPairs(new String[]{"p-1", "p-2"});

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        assertEquals("/api/xn/v1/asset_pairs?asset_pair_uuids=p-1%2Cp-2", request.getPath());
        assertEquals("Bearer session-token", request.getHeader("Authorization"));
        assertEquals("device-1", request.getHeader("X-DEVICE-ID"));
        assertEquals("JaltanoTest/1.0", request.getHeader("User-Agent"));
        assertEquals("en", request.getHeader("Accept-Language"));

        assertEquals(2, pairs.size());
        assertEquals("BTC-USDT", pairs.get(0).getName());
        assertEquals(Integer.valueOf(6), pairs.get(0).getBaseScale());
        assertNotNull(pairs.get(0).getTicker());
        assertEquals("ETH-USDT", pairs.get(1).getName());
        assertNull(pairs.get(1).getTicker());
    }

    @Test
    public void placesAnOrder() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(
                "{\"data\":{\"id\":\"o-77\",\"price\":\"9000\",\"amount\":\"0.5\",\"side\":\"BID\","
                        + "\"state\":\"PENDING\",\"type\":\"LIMIT\"}}"));
        CreateOrderInput input = new CreateOrderInput.CreateOrderInputBuilder()
                .withAssetPairUuid("p-1")
                .withSide(OrderSide.BID)
                .withType(Order.OrderType.LIMIT)
                .withPrice("9000")
                .withAmount("0.5")
                .build();

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Order> placed = new AtomicReference<>();
        final AtomicReference<JaltanoException> failed = new AtomicReference<>();
        JaltanoApi.getInstance().createOrderAsync(input, new ResultCallback<Order>() {
            @Override
            public void onSuccess(Order data) {
                placed.set(data);
                done.countDown();
            }

            @Override
            public void onFailure(JaltanoException error) {
                failed.set(error);
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/api/xn/v1/me/orders", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("\"asset_pair_uuid\":\"p-1\""));
        assertTrue(body, body.contains("\"side\":\"BID\""));
        assertTrue(body, body.contains("\"type\":\"LIMIT\""));
        assertTrue(body, body.contains("\"price\":\"9000\""));
        assertTrue(body, body.contains("\"amount\":\"0.5\""));

        assertNull(failed.get());
        assertEquals("o-77", placed.get().getOrderId());
        assertEquals(Order.OrderState.PENDING, placed.get().getState());
        assertEquals("0.5", placed.get().getAmount());
    }

    @Test
    public void anErrorAnswerBecomesHttpStatusException() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(422).setHeader("Content-Type", "application/json")
                .setBody("{\"code\":10013,\"message\":\"Insufficient balance\"}"));

        try {
            JaltanoApi.getInstance().getAssetPair("p-1");
            fail("an error answer must throw");
        } catch (HttpStatusException e) {
            assertEquals(422, e.getStatusCode());
            assertEquals(10013, e.getErrorCode());
            assertEquals("Insufficient balance", e.getErrorMessage());
        }
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/xn/v1/asset_pairs/p-1", request.getPath());
    }
}
