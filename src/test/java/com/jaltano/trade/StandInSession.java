package com.jaltano.trade;

import android.app.Activity;

import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.standin.ExchangeServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import one.big.R;

import static com.jaltano.StandInTest.idle;
import static com.jaltano.StandInTest.idleUntil;
import static com.jaltano.StandInTest.texts;
import static org.junit.Assert.fail;

/** The trading tests' way in: the app pointed at a stand-in exchange, the seeded user logged in, and their wait. */
final class StandInSession {

    private StandInSession() {
    }

    /**
     * Points the app's hosts at the server and logs the seeded user in (StandInTest).
     * The app reads its host setting once per run, so a test class started after another one's
     * server sets the hosts again here, after the app has started.
     */
    static void logIn(ExchangeServer server) {
        StandInTest.pointAt(server);
        StandInTest.logIn();
    }

    /**
     * A new user's way to trade: the main screen's Trade tab, then the login screen in front of it
     * (the seeded user logged in meanwhile), then back on the tab.
     */
    static ActivityController<MainActivity> tradeTab(ExchangeServer server) {
        StandInTest.pointAt(server);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        StandInTest.tap(main.get().findViewById(R.id.tab_trade));
        idle();
        main.pause().stop();
        StandInTest.logIn();
        main.restart().resume();
        idle();
        return main;
    }

    /** Waits as idleUntil does; on failure tells what the screen showed meanwhile. */
    static void await(BooleanSupplier done, Activity screen) {
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        if (!idleUntil(() -> {
            seen.add(texts(screen.getWindow().getDecorView()));
            return done.getAsBoolean();
        })) fail("the screen showed: " + seen);
    }
}
