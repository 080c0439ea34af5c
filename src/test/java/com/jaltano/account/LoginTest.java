package com.jaltano.account;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoApi;
import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.activity.SettingsActivity;
import com.jaltano.model.LoginRequest;
import com.jaltano.ui.ValidationDialog;
import com.jaltano.ui.WithdrawOnlyAlertDialog;
import com.jaltano.ui.account.AccountInputView;
import com.jaltano.ui.account.LoginActivity;
import com.jaltano.ui.account.PasswordActivity;
import com.jaltano.ui.account.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static com.jaltano.StandInTest.*;
import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in and out against the stand-in. The login screen first puts up the captcha page
 * (ValidationDialog) and sends nothing before it answers; the login itself goes through the facade
 * as the screen's callback does, and the session holds the server's profile. Logging out from the
 * settings ends the session on the server. Signing up from the login screen: the code sent to the new
 * e-mail, once the captcha page has answered, gives the verification token the password step takes,
 * also after a mistyped one was refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountScreens {

    @Test
    public void loginScreenAsksForTheCaptchaBeforeSendingAnything() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login.findViewById(R.id.accountInput), EMAIL);
        type(login.findViewById(R.id.passwordInput), PASSWORD);
        // the show-password toggle shows the typed password as it is
        tap(login.findViewById(R.id.passwordInput).findViewById(R.id.passwordVisibility));
        EditText password = login.findViewById(R.id.passwordInput).findViewById(R.id.editInput);
        assertEquals(PASSWORD, password.getTransformationMethod().getTransformation(password.getText(), password).toString());
        tap(login.findViewById(R.id.loginButton));
        idle();

        assertEquals(ValidationDialog.class, ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getClass());
        assertFalse(AccountSessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void loginWithTheRightPasswordHoldsTheServersProfileAndAWrongOneIsRefused() {
        try {
            JaltanoApi.getInstance().login(null,
                    new LoginRequest.LoginRequestBuilder().setIdentity(EMAIL).setPassword("wrong").build());
            fail("a wrong password logs in");
        } catch (HttpStatusException e) {
            assertEquals(401, e.getStatusCode());
        }
        // the login lands on the screen the login screen was opened from
        MainActivity main = open(MainActivity.class, new Intent());
        logIn();

        assertTrue(AccountSessionManager.getInstance().isLoggedIn());
        assertEquals(MOBILE, AccountSessionManager.getInstance().getCustomer().getMobile());
        assertEquals(EMAIL, JaltanoApi.getInstance().getProfile().getEmail());
        idle();
        assertFalse("the trader may trade: no withdraw-only alert", ShadowDialog.getLatestDialog() instanceof WithdrawOnlyAlertDialog);

        // a user the exchange holds to withdrawals only is told so over the screen after the login; the alert's button closes it
        StandInTest.logIn("withdraw@example.com", PASSWORD);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WithdrawOnlyAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.withdraw_only_alert), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.com_content)).getText().toString());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.com_confirm));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logOutFromTheSettingsEndsTheSessionOnTheServer() {
        logIn();
        String token = AccountSessionManager.getInstance().getToken();
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        tap(settings.findViewById(R.id.exit));
        idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        idleUntil(() -> !AccountSessionManager.getInstance().isLoggedIn());

        assertFalse(AccountSessionManager.getInstance().isLoggedIn());
        try {
            server.exchange.userOf("Bearer " + token);
            fail("the server still knows the session");
        } catch (com.jaltano.standin.Exchange.Failure expected) {
            assertEquals(401, expected.status);
        }
    }

    @Test
    public void signUpCodeSentToTheNewEmailGivesTheVerificationToken() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        tap(login.findViewById(R.id.tv_account_header_text));
        RegisterActivity register = open(RegisterActivity.class, next(login, RegisterActivity.class));
        type(register.findViewById(R.id.registerAccountInput), "new@example.com");
        tap(register.findViewById(R.id.registerCodeInput).findViewById(R.id.rightAction));
        idle();
        passCaptcha();
        idleUntil(() -> server.accounts.codeSentTo("new@example.com") != null);
        idleUntilLoaded();
        String code = server.accounts.codeSentTo("new@example.com");

        // a mistyped code is refused and leaves the sent one good
        type(register.findViewById(R.id.registerCodeInput), code.equals("000000") ? "111111" : "000000");
        tap(register.findViewById(R.id.registerNextButton));
        AccountInputView codeInput = register.findViewById(R.id.registerCodeInput);
        idleUntil(codeInput::isError);
        assertTrue("the wrong code is told", codeInput.isError());
        assertEquals(null, shadowOf(register).peekNextStartedActivity());

        type(register.findViewById(R.id.registerCodeInput), code);
        tap(register.findViewById(R.id.registerNextButton));
        idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent password = next(register, PasswordActivity.class);
        assertEquals("new@example.com", password.getStringExtra("email"));
        assertFalse(password.getStringExtra("verification_token").isEmpty());
    }
}
