package com.jaltano;

import com.jaltano.basefex.BFWS;
import com.jaltano.basefex.BFWSDataListener;
import com.jaltano.basefex.BaseFexApi;
import com.jaltano.basefex.Cash;
import com.jaltano.basefex.OrderInput;
import com.jaltano.basefex.OrdersOpening;
import com.jaltano.model.Account;
import com.jaltano.model.CreateOrderInput;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.Order;
import com.jaltano.model.OrderSide;
import com.jaltano.model.TickerPatch;
import com.jaltano.model.VerificationResult;
import com.jaltano.otc.IOTCAd;
import com.jaltano.otc.IOTCOrder;
import com.jaltano.otc.OTCApi;
import com.jaltano.standin.Exchange;
import com.jaltano.standin.ExchangeServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.os.Looper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own clients against the stand-in exchange: through the REST facade a login, then an
 * order placed and cancelled, each seen in the spot balance; through the spot socket a ticker
 * pushed when the price moves; through the OTC client an order against an ad taking from and
 * giving back the ad's amount; through the contract client an order placed and cancelled, its
 * held margin pushed on the contract socket's cash topic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StandInExchangeTest {

    private static ExchangeServer server;
    private static final String BTC_USDT = "550b34db-696e-4434-a126-196f827d9172";

    @BeforeClass
    public static void start() throws Exception {
        server = new ExchangeServer(Exchange.seeded()).start(0);
        JaltanoConfig.setScheme("http");
        JaltanoConfig.setApiKey(server.host());
        JaltanoConfig.setChannel(server.host());
        JaltanoConfig.setDeviceId(server.host());
        JaltanoConfig.setToken2("");
        JaltanoConfig.setAccountId("StandInTest/1.0");
        JaltanoConfig.setClientSecret("en");
        JaltanoConfig.setLocale("standin-device");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void loginThenOrderPlacedAndCancelledMovesTheBalance() throws Exception {
        JaltanoApi api = JaltanoApi.getInstance();
        try {
            api.getBankAccount(null, new LoginRequest.LoginRequestBuilder()
                    .setIdentity("trader@example.com").setPassword("wrong").build());
            fail("a wrong password logs in");
        } catch (HttpStatusException e) {
            assertEquals(401, e.getStatusCode());
        }
        VerificationResult login = api.getBankAccount(null, new LoginRequest.LoginRequestBuilder()
                .setIdentity("trader@example.com").setPassword("secret123").build());
        JaltanoConfig.setToken2(login.getToken());

        assertEquals("50000", api.getInviteInfo("USDT").getBalance());

        AtomicReference<Order> placed = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        api.createOrderAsync(new CreateOrderInput.CreateOrderInputBuilder().withAssetPairUuid(BTC_USDT)
                .withSide(OrderSide.BID).withType(Order.OrderType.LIMIT).withPrice("40000").withAmount("0.5").build(),
                new ResultCallback<Order>() {
                    @Override
                    public void onSuccess(Order data) {
                        placed.set(data);
                        done.countDown();
                    }

                    @Override
                    public void onFailure(JaltanoException error) {
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Order.OrderState.PENDING, placed.get().getState());
        Account locked = api.getInviteInfo("USDT");
        assertEquals("30000.0", locked.getBalance());
        assertEquals("20000.0", locked.getLockedBalance());

        CountDownLatch cancelled = new CountDownLatch(1);
        api.cancelOrderAsync(placed.get().getOrderId(), new RequestCallback() {
            @Override
            public void onSuccess() {
                cancelled.countDown();
            }

            @Override
            public void onFailure(JaltanoException error) {
            }
        });
        assertTrue(cancelled.await(10, TimeUnit.SECONDS));
        Account back = api.getInviteInfo("USDT");
        assertEquals("50000.0", back.getBalance());
        assertEquals("0.0", back.getLockedBalance());
    }

    @Test
    public void spotSocketPushesTheTickerWhenThePriceMoves() throws Exception {
        // a socket client left by an earlier test class follows that class's application: start one for this one
        MarketSocketClient.instance = null;
        MarketSocketClient socket = MarketSocketClient.getInstance(RuntimeEnvironment.getApplication());
        // the socket connects while an activity of the app is in the foreground
        Robolectric.buildActivity(Activity.class).setup();
        List<String> closes = new CopyOnWriteArrayList<>();
        socket.subscribeTickers(
                Collections.singletonList("BTC-USDT"),
                new MarketSocketClient.SubscriptionCallback<List<TickerPatch>, TickerPatch>() {
                    @Override
                    public void onSnapshot(List<TickerPatch> tickers) {
                        closes.add("snapshot " + tickers.get(0).getClose());
                    }

                    @Override
                    public void onUpdate(TickerPatch ticker) {
                        closes.add("update " + ticker.getClose());
                    }

                    @Override
                    public void onError(JaltanoException e) {
                        closes.add("error " + e.getMessage());
                    }
                });
        awaitSize(closes, 1);
        assertEquals("snapshot 42000.00", closes.get(0));

        server.exchange.setPrice(BTC_USDT, "43000.50");
        awaitSize(closes, 2);
        assertEquals("update 43000.50", closes.get(1));
    }

    @Test
    public void otcOrderAgainstAnAdTakesItsAmountUntilCancelled() {
        JaltanoConfig.setOtcToken(login());
        OTCApi otc = JaltanoConfig.getOtcApi();
        assertEquals("20000", remainOf(otc, "ad1"));

        IOTCOrder order = otc.createBuyOrder("ad1", "100", "710", null, null);
        assertEquals("710.00", order.getTotalPrice());
        assertEquals("19900", remainOf(otc, "ad1"));

        otc.cancelOrder(order.getOrderNumber());
        assertEquals("20000", remainOf(otc, "ad1"));
    }

    @Test
    public void contractOrderPlacedAndCancelledMovesTheCashPushedOnTheContractSocket() throws Exception {
        JaltanoConfig.setToken2(login());
        BFWS.Companion.setMInstance(null);
        BFWS socket = BFWS.Companion.getInstance(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        List<String> available = new CopyOnWriteArrayList<>();
        socket.cash("USDT", new BFWSDataListener<Cash, Cash>() {
            @Override
            public void snapshot(Cash cash) {
                available.add("snapshot " + new BigDecimal(cash.getAvailable()).stripTrailingZeros().toPlainString());
            }

            @Override
            public void update(Cash cash) {
                available.add("update " + new BigDecimal(cash.getAvailable()).stripTrailingZeros().toPlainString());
            }
        });
        awaitSize(available, 1);
        assertEquals("snapshot 10000", available.get(0));

        BaseFexApi.INSTANCE.createOrder(new OrderInput("1", "BTCUSD", "LIMIT", "BUY", "40000", false, null, null, null));
        List<OrdersOpening> open = BaseFexApi.INSTANCE.getOrdersOpening(null, null, 10);
        assertEquals(1, open.size());
        awaitSize(available, 2);
        assertEquals("update 8000", available.get(1));

        BaseFexApi.INSTANCE.deleteOrder(open.get(0).getId());
        assertTrue(BaseFexApi.INSTANCE.getOrdersOpening(null, null, 10).isEmpty());
        awaitSize(available, 3);
        assertEquals("update 10000", available.get(2));
    }

    private static String login() {
        return JaltanoApi.getInstance().getBankAccount(null, new LoginRequest.LoginRequestBuilder()
                .setIdentity("trader@example.com").setPassword("secret123").build()).getToken();
    }

    private static String remainOf(OTCApi otc, String adId) {
        for (IOTCAd ad : otc.getAds(1, 20, "USDT", "sell", "", "", "CNY").getList()) {
            if (ad.getId().equals(adId)) return ad.getRemainAmount();
        }
        throw new AssertionError("no ad " + adId);
    }

    /** Waits up to 30 s: a socket whose first connection fails retries after Scarlet's backoff (up to 10 s). */
    private static void awaitSize(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 600 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("got " + list, list.size() >= size);
    }
}
