package com.jaltano.account;

import android.content.Intent;

import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoApi;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.activity.SettingsActivity;
import com.jaltano.model.LoginRequest;
import com.jaltano.ui.ValidationDialog;
import com.jaltano.ui.account.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Logging in and out against the stand-in. The login screen first puts up the captcha page
 * (ValidationDialog) and sends nothing before it answers; the login itself goes through the facade
 * as the screen's callback does, and the session holds the server's profile. Logging out from the
 * settings ends the session on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountScreens {

    @Test
    public void loginScreenAsksForTheCaptchaBeforeSendingAnything() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login.findViewById(R.id.accountInput), EMAIL);
        type(login.findViewById(R.id.passwordInput), PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        idle();

        assertEquals(ValidationDialog.class, ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getClass());
        assertFalse(AccountSessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void loginWithTheRightPasswordHoldsTheServersProfileAndAWrongOneIsRefused() {
        try {
            JaltanoApi.getInstance().getBankAccount(null,
                    new LoginRequest.LoginRequestBuilder().setIdentity(EMAIL).setPassword("wrong").build());
            fail("a wrong password logs in");
        } catch (HttpStatusException e) {
            assertEquals(401, e.getStatusCode());
        }
        logIn();

        assertTrue(AccountSessionManager.getInstance().isLoggedIn());
        assertEquals(MOBILE, AccountSessionManager.getInstance().getCustomer().getMobile());
        assertEquals(EMAIL, JaltanoApi.getInstance().getAccount().getEmail());
    }

    @Test
    public void logOutFromTheSettingsEndsTheSessionOnTheServer() {
        logIn();
        String token = AccountSessionManager.getInstance().getToken();
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.exit).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idleUntil(() -> !AccountSessionManager.getInstance().isLoggedIn());

        assertFalse(AccountSessionManager.getInstance().isLoggedIn());
        try {
            server.exchange.userOf("Bearer " + token);
            fail("the server still knows the session");
        } catch (com.jaltano.standin.Exchange.Failure expected) {
            assertEquals(401, expected.status);
        }
    }
}
