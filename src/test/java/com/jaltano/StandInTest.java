package com.jaltano;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.account.session.store.AccountCredentials;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.VerificationResult;
import com.jaltano.standin.Exchange;
import com.jaltano.standin.ExchangeServer;
import com.jaltano.ui.account.AccountActions;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests against the stand-in exchange share, as their base (or through their part's
 * support class): the stand-in, started before the class's Application is created (the app reads
 * its host setting once a process, as it starts; surefire runs each class in its own JVM) and
 * stopped after the class, the login as the login screen makes it, and waiting for and finding what
 * the screens show.
 */
public abstract class StandInTest {

    public static final String EMAIL = "trader@example.com", PASSWORD = "secret123";

    public static ExchangeServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ExchangeServer(Exchange.seeded()).start(0);
        System.setProperty("jaltano.host", "http://" + server.host());
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.stop();
        server = null;
    }

    /** A freshly seeded stand-in with the app's hosts pointed at it (after the app has read its host setting). */
    public static ExchangeServer standIn() throws IOException {
        ExchangeServer fresh = new ExchangeServer(Exchange.seeded()).start(0);
        pointAt(fresh);
        return fresh;
    }

    /** Points the app's API, OTC and contract hosts at the server, as the host setting does when the app starts. */
    public static void pointAt(ExchangeServer server) {
        JaltanoConfig.setScheme("http");
        JaltanoConfig.setApiKey(server.host());
        JaltanoConfig.setChannel(server.host());
        JaltanoConfig.setDeviceId(server.host());
    }

    /** Logs the seeded trader in; returns the token. */
    public static String logIn() {
        return logIn(EMAIL, PASSWORD);
    }

    /**
     * Logs in as LoginActivity does once the server has answered (its request can't be made here:
     * RsaUtils' key is blank), the OTC login status refreshed in the foreground; returns the token.
     */
    public static String logIn(String identity, String password) {
        VerificationResult result = JaltanoApi.getInstance().getBankAccount(null,
                new LoginRequest.LoginRequestBuilder().setIdentity(identity).setPassword(password).build());
        JaltanoConfig.setToken2(result.getToken());
        AccountSessionManager.getInstance().login(new AccountCredentials(result.getCustomer(), result.getToken()));
        AccountActions.refreshLoginStatus(result.getToken(), true, true, true, false);
        return result.getToken();
    }

    /** Runs the main looper for 2 s of its time (a message the app shows in a long snackbar stays 2.75 s). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Runs the main looper until done holds (the server answers on other threads), at most about 30 s:
     * a market socket whose first connection fails retries after Scarlet's backoff, up to 10 s. Once
     * done holds it is not asked again (it may take what it found, such as the next started activity).
     */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.interrupted();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // a dialog's cancelled request may interrupt; keep waiting
            }
        }
        return done.getAsBoolean();
    }

    /** The shown text view under view whose text, thousands commas left out, holds text, or null. */
    public static TextView textView(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().replace(",", "").contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean textShown(View view, String text) {
        return textView(view, text) != null;
    }

    /** The texts shown under view, in order, each followed by " | " (for failure messages, and a row's texts together). */
    public static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView && view.isShown()) all.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
