package com.jaltano.wallet;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltano.standin.Exchange;
import com.jaltano.standin.ExchangeServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the wallet tests share, as their base: the stand-in exchange the app starts against, the
 * seeded user's login as the login screen makes it before each test, and waiting for and finding
 * what a screen shows.
 */
abstract class WalletStandIn {

    static final String USER = "u0000001";
    static final String BTC = "a0000001-0000-4000-8000-000000000001";
    static final String USDT = "a0000001-0000-4000-8000-000000000003";

    static ExchangeServer server;

    /** Before the Application is created: the app reads its host setting while it starts. */
    @org.junit.BeforeClass
    public static void startServer() throws Exception {
        server = new ExchangeServer(Exchange.seeded()).start(0);
        System.setProperty("jaltano.host", "http://" + server.host());
    }

    @org.junit.AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @org.junit.Before
    public void login() {
        login(server);
    }

    /**
     * Points the app's hosts at this class's server (the host setting is read once a JVM, by the
     * first test class there) and logs in as LoginActivity does once the server has answered.
     */
    static void login(ExchangeServer server) {
        com.jaltano.JaltanoConfig.setScheme("http");
        com.jaltano.JaltanoConfig.setApiKey(server.host());
        com.jaltano.JaltanoConfig.setChannel(server.host());
        com.jaltano.JaltanoConfig.setDeviceId(server.host());
        com.jaltano.model.VerificationResult result = com.jaltano.JaltanoApi.getInstance().getBankAccount(null,
                new com.jaltano.model.LoginRequest.LoginRequestBuilder().setIdentity("trader@example.com")
                        .setPassword("secret123").build());
        com.jaltano.JaltanoConfig.setToken2(result.getToken());
        com.jaltano.account.session.AccountSessionManager.getInstance()
                .login(new com.jaltano.account.session.store.AccountCredentials(result.getCustomer(), result.getToken()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Lets the main looper and the app's background requests run until done holds (or 10 s pass). */
    static void idleUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The shown text view under root whose text holds text, or null. */
    static TextView textView(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = textView(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row of a list (a direct child of list) that shows text, as a tap on it would. */
    static void clickRow(ViewGroup list, String text) {
        TextView shown = textView(list, text);
        assertTrue("the list shows " + text, shown != null);
        View row = shown;
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        idle();
    }
}
