package com.jaltano;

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

/**
 * What the tests against the stand-in exchange share, as their base (or through their part's
 * support class): the stand-in, started before the class's Application is created (the app reads
 * its host setting once a process, as it starts; surefire runs each class in its own JVM) and
 * stopped after the class, and the login as the login screen makes it.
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
}
