package com.jaltano.markets;

import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.jaltano.StandInTest;
import com.jaltano.standin.Exchange;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in exchange for the markets and contracts tests (as their base class: started before the
 * class, the login before each test), the login the login screen makes, and taps and waits on the main
 * looper: the stand-in of StandInTest.
 */
public abstract class StandIn extends StandInTest {

    static final String USER = "u0000001";
    static final String BTC_USDT = "550b34db-696e-4434-a126-196f827d9172";

    static Exchange exchange;

    @BeforeClass
    public static void startStandIn() {
        exchange = server.exchange;
    }

    @Before
    public void logInToTheStandIn() {
        login();
    }

    /**
     * The app closed at the test's end, as the process's end closes it. Left open, its sockets go on
     * taking the stand-in's pushes for this app's screens (whose banners can replace the one a later
     * test awaits: the app shows one at a time), and the next app's start authorizes its contract
     * socket again, whose answer sets the authorized flag the process shares; its windows go on
     * drawing what the app still posts to them (pushes, the funding countdown's tick each second):
     * such a frame ran while the next test's app was being set up, and failed. The contract
     * socket's close is awaited: it clears the shared connected and authorized flags.
     */
    @After
    public void closeTheApp() throws ReflectiveOperationException {
        java.lang.reflect.Field spot = com.jaltano.MarketSocketClient.class.getDeclaredField("instance"), gate = com.jaltano.MarketSocketClient.class.getDeclaredField("sessionGate");
        spot.setAccessible(true);
        gate.setAccessible(true);
        if (spot.get(null) != null) ((com.jaltano.internal.ScarletLifecycle) gate.get(spot.get(null))).stop();
        Object contract = com.jaltano.basefex.BFWS.Companion.getMInstance();
        if (contract != null) {
            java.lang.reflect.Field lifecycle = contract.getClass().getDeclaredField("mLifecycle");
            lifecycle.setAccessible(true);
            java.lang.reflect.Method stop = lifecycle.getType().getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(lifecycle.get(contract));
            idleUntil(() -> !com.jaltano.basefex.BFWS.Companion.getMConnected());
        }
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) windows.removeView(windows.getRootView(name), true);
    }

    /**
     * Logs in as the login screen does once the server has answered. Each test starts the app
     * anew, so what an earlier test's app left in the process is dropped first, as a new process
     * would not have it: the socket clients (which follow that app's foreground state) and the
     * screens the activity tracker counts, so that this app's first screen is its launch, when
     * the app makes its socket clients.
     */
    static void login() {
        try {
            java.lang.reflect.Field spot = com.jaltano.MarketSocketClient.class.getDeclaredField("instance");
            spot.setAccessible(true);
            spot.set(null, null);
            com.jaltano.app.ActivityTracker tracker = com.jaltano.app.ActivityTracker.getInstance();
            for (String count : new String[] {"createdCount", "startedCount"}) {
                java.lang.reflect.Field screens = com.jaltano.app.ActivityTracker.class.getDeclaredField(count);
                screens.setAccessible(true);
                screens.setInt(tracker, 0);
            }
            tracker.getActivities().clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        com.jaltano.basefex.BFWS.Companion.setMInstance(null);
        com.jaltano.basefex.BFWS.Companion.setMAuthSuccess(false);
        com.jaltano.basefex.BFWS.Companion.setMConnected(false);
        StandInTest.logIn();
    }

    /** The contract symbols, loaded as the launcher loads them when the app starts. */
    static void loadContractSymbols() {
        com.jaltano.symbol.SymbolCache.INSTANCE.refreshSymbols(null, null);
        idleUntil(com.jaltano.symbol.SymbolCache.INSTANCE::getLoaded);
    }

    /** A pair as the market list hands it on: the server's asset pair in a TradingPair, as JSON. */
    static String pairJson(String uuid) {
        JsonObject pair = exchange.pair(uuid), trading = new JsonObject();
        String[] names = pair.get("name").getAsString().split("-");
        trading.add("asset_pair", pair);
        trading.addProperty("base_name", names[0]);
        trading.addProperty("quote_name", names[1]);
        return trading.toString();
    }

    /** Waits until done holds; fails naming what was awaited and the texts the view then shows. */
    static void await(String what, View shown, BooleanSupplier done) {
        if (!idleUntil(done)) org.junit.Assert.fail(what + "; shown: " + texts(shown));
    }

    /** Waits until shows holds while BTC/USDT's price is moved to 42100.00 (moved again on each check), then sets the price back. */
    static void awaitThePriceMoved(String what, View root, BooleanSupplier shows) {
        try {
            await(what, root, () -> {
                exchange.setPrice(BTC_USDT, "42100.00");
                return shows.getAsBoolean();
            });
        } finally {
            exchange.setPrice(BTC_USDT, "42000.00");
        }
    }
}
