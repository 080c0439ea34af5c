package com.jaltano.trade;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.standin.ExchangeServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import one.big.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trading tests' way in: the app pointed at a stand-in exchange, the seeded user logged in, waits. */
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
     * (the seeded user logged in meanwhile), then back on the tab. The tab makes the market socket's
     * client, which connects once the app comes to the foreground again.
     */
    static ActivityController<MainActivity> tradeTab(ExchangeServer server) {
        StandInTest.pointAt(server);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main.get().findViewById(R.id.tab_trade).performClick();
        idle();
        main.pause().stop();
        StandInTest.logIn();
        main.restart().resume();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Runs the main looper until done holds (at most about 30 s: a market socket whose first connection
     * fails retries after Scarlet's backoff, up to 10 s); on failure tells what the screen showed meanwhile.
     */
    static void await(BooleanSupplier done, Activity screen) {
        long end = System.currentTimeMillis() + 30_000;
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            seen.add(texts(screen.getWindow().getDecorView()));
            Thread.interrupted();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // a dialog's cancelled request may interrupt; keep waiting
            }
        }
        assertTrue("the screen showed: " + seen, done.getAsBoolean());
    }

    static boolean textShown(View view, String text) {
        return texts(view).contains(text);
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }
}
