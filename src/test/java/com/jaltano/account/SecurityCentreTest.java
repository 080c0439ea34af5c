package com.jaltano.account;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;

import androidx.core.graphics.ColorUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltano.JaltanoConfig;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.dialog.PinFormDialog;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.VerificationResult;
import com.jaltano.standin.AccountDesk;
import com.jaltano.standin.Exchange;
import com.jaltano.standin.ExchangeServer;
import com.jaltano.ui.account.AssetPinActivity;
import com.jaltano.ui.account.AssetPinInfoActivity;
import com.jaltano.ui.account.BindEmailPhoneActivity;
import com.jaltano.ui.account.BindGAActivity;
import com.jaltano.ui.account.ChangePhoneOrEmailActivity;
import com.jaltano.ui.account.ClassicInputView;
import com.jaltano.ui.account.LoginPasswordActivity;
import com.jaltano.ui.account.SecurityCenterActivity;
import com.jaltano.ui.account.VerificationCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import one.big.R;

import static com.jaltano.StandInTest.*;
import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The security centre against the stand-in, from the drawer's entry: it shows the server's profile; from
 * it the login password is changed with an SMS code (and the session ends), a wrong old password is
 * told and changes nothing, Google Authenticator is bound with the secret the server hands out (a
 * mistyped authenticator code is refused and leaves the SMS code good; a login then takes the second
 * step, whose screen sends a code to the phone), the asset PIN screen opens
 * with the server's verification channels (without a phone or authenticator, a dialog offers to set
 * either, in its words, and the phone is bound there with codes to it and to the e-mail), and the phone
 * number is changed with codes sent to the new and the old number; the PIN form reports a PIN typed in full.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityCentreTest extends AccountScreens {

    @Before
    public void logInFirst() {
        logIn();
    }

    @Test
    public void securityCentreShowsTheServersProfile() {
        SecurityCenterActivity centre = centre();
        assertEquals(MOBILE, text(centre, R.id.changePhoneNum));
        assertEquals(EMAIL, text(centre, R.id.changeEmailAddress));
        assertEquals(centre.getString(R.string.account_not_set), text(centre, R.id.gaStatus));
    }

    @Test
    public void loginPasswordChangedWithAnSmsCodeEndsTheSession() {
        String token = JaltanoConfig.getToken();
        LoginPasswordActivity screen = openPasswordScreen();
        String code = smsCode(screen.findViewById(R.id.phoneCodeInputView).findViewById(R.id.rightAction));
        type(screen.findViewById(R.id.oldAssetPinInputView), PASSWORD);
        type(screen.findViewById(R.id.newAssetPinInputView), "newSecret456");
        type(screen.findViewById(R.id.etConfirmPin), "newSecret456");
        type(screen.findViewById(R.id.phoneCodeInputView), code);
        tap(screen.findViewById(R.id.tvConfirm));
        idleUntil(() -> !AccountSessionManager.getInstance().isLoggedIn());

        assertFalse("logged out after the change", AccountSessionManager.getInstance().isLoggedIn());
        server.exchange.login(EMAIL, "newSecret456");
        assertRefused(() -> server.exchange.login(EMAIL, PASSWORD));
        assertRefused(() -> server.exchange.userOf("Bearer " + token));
    }

    @Test
    public void wrongOldPasswordIsToldAndChangesNothing() {
        LoginPasswordActivity screen = openPasswordScreen();
        String code = smsCode(screen.findViewById(R.id.phoneCodeInputView).findViewById(R.id.rightAction));
        type(screen.findViewById(R.id.oldAssetPinInputView), "notMyPassword");
        type(screen.findViewById(R.id.newAssetPinInputView), "newSecret456");
        type(screen.findViewById(R.id.etConfirmPin), "newSecret456");
        type(screen.findViewById(R.id.phoneCodeInputView), code);
        tap(screen.findViewById(R.id.tvConfirm));
        String told = screen.getString(R.string.pw_old_erro);
        idleUntil(() -> textShown(screen.getWindow().getDecorView(), told));

        assertTrue(textShown(screen.getWindow().getDecorView(), told));
        // what was typed reads on its field: the theme's text colour against the field's fill
        View old = screen.findViewById(R.id.oldAssetPinInputView);
        int fill = ((GradientDrawable) old.findViewById(R.id.rlInputBackground).getBackground()).getColor().getDefaultColor();
        assertTrue(ColorUtils.calculateContrast(((EditText) old.findViewById(R.id.etInputValue)).getCurrentTextColor(), fill) >= 4.5);
        assertTrue(AccountSessionManager.getInstance().isLoggedIn());
        server.exchange.login(EMAIL, PASSWORD);
    }

    @Test
    public void googleAuthenticatorBoundWithTheSecretTheServerHandsOutThenAsksAtLogin() {
        SecurityCenterActivity centre = centre();
        tap(centre.findViewById(R.id.otp));
        idleUntil(() -> shadowOf(centre).peekNextStartedActivity() != null);
        Intent intent = next(centre, BindGAActivity.class);
        String secret = intent.getStringExtra("secret");

        BindGAActivity screen = open(BindGAActivity.class, intent);
        assertEquals(secret, text(screen, R.id.secretView));
        String code = smsCode(screen.findViewById(R.id.smsValidateCode).findViewById(R.id.rightAction));
        type(screen.findViewById(R.id.smsValidateCode), code);
        // a mistyped authenticator code is refused and leaves the SMS code good
        String right = AccountDesk.totp(secret, System.currentTimeMillis());
        type(screen.findViewById(R.id.gaValidateCode), right.substring(0, 5) + (right.charAt(5) == '0' ? '1' : '0'));
        tap(screen.findViewById(R.id.submitButton));
        ClassicInputView ga = screen.findViewById(R.id.gaValidateCode);
        idleUntil(ga::isError);
        assertTrue("the wrong authenticator code is told", ga.isError());
        type(screen.findViewById(R.id.gaValidateCode), AccountDesk.totp(secret, System.currentTimeMillis()));
        tap(screen.findViewById(R.id.submitButton));
        idleUntil(screen::isFinishing);

        assertTrue("the screen closes once bound", screen.isFinishing());
        assertTrue(server.exchange.profile("u0000001").get("is_otp_enabled").getAsBoolean());

        VerificationCodeActivity step = open(VerificationCodeActivity.class, secondStep(EMAIL, PASSWORD, "captcha-token"));
        String gaLabel = step.getString(R.string.account_ga_verification);
        assertTrue(texts(step.getWindow().getDecorView()), textShown(step.getWindow().getDecorView(), gaLabel));
        tap(step.findViewById(R.id.phoneCodeView).findViewById(R.id.rightAction));
        idleUntil(() -> server.accounts.codeSentTo(MOBILE) != null);
        assertTrue("the step's code reaches the phone", server.accounts.codeSentTo(MOBILE) != null);
    }

    /**
     * The login's answer for an account with a second factor, and the second step's screen as the
     * login screen opens it with the answer (its own request can't be sent here: RsaUtils' key is blank).
     */
    private static Intent secondStep(String identity, String password, String captcha) {
        VerificationResult answer = com.jaltano.JaltanoApi.getInstance().login(captcha,
                new LoginRequest.LoginRequestBuilder().setIdentity(identity).setPassword(password).build());
        assertFalse("the login asks for the second step", answer.getTwoFaVerified());
        return new Intent().putExtra("identity", identity).putExtra("password", password).putExtra("nation_code", (String) null)
                .putExtra("verification_token", answer.getVerificationToken()).putExtra("gt3_validation", captcha)
                .putExtra("login_result", answer);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void assetPinScreenOpensWithTheServersChannels() {
        SecurityCenterActivity centre = centre();
        tap(centre.findViewById(R.id.layoutModifyAsset));
        idleUntil(() -> shadowOf(centre).peekNextStartedActivity() != null);
        // the seeded trader has set an asset PIN: its page offers to change it
        AssetPinInfoActivity info = open(AssetPinInfoActivity.class, next(centre, AssetPinInfoActivity.class));
        tap(info.findViewById(R.id.modifyPinLayout));
        idleUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
        Intent intent = next(info, AssetPinActivity.class);
        List<VerificationResult.VerificationChannel> channels =
                (List<VerificationResult.VerificationChannel>) intent.getSerializableExtra("two_factor");

        assertEquals("SMS", channels.get(0).getSymbol().name());
        open(AssetPinActivity.class, intent);
    }

    @Test
    public void assetPinWithNeitherPhoneNorAuthenticatorOffersToSetEither() throws Exception {
        noPhone();
        SecurityCenterActivity centre = centre();
        String phone = centre.getString(R.string.otc_status_bind_mobile), ga = centre.getString(R.string.otc_status_turn_on_google_auth);

        tap(centre.findViewById(R.id.layoutModifyAsset));
        tap(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ga));
        idleUntil(() -> shadowOf(centre).peekNextStartedActivity() != null);
        next(centre, BindGAActivity.class);

        tap(centre.findViewById(R.id.layoutModifyAsset));
        tap(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), phone));
        idleUntil(() -> shadowOf(centre).peekNextStartedActivity() != null);
        BindEmailPhoneActivity bind = open(BindEmailPhoneActivity.class, next(centre, BindEmailPhoneActivity.class));
        assertEquals(bind.getString(R.string.account_bind_phone), text(bind, R.id.titleText));
        assertTrue("a phone bind", bind.findViewById(R.id.phoneInputView).isShown());

        // a new number bound, the second factor a code to the e-mail, the trader's one channel
        type(bind.findViewById(R.id.phoneInputView), "9161234567");
        codeSent(bind.findViewById(R.id.phoneCodeInputView), "9161234567");
        codeSent(bind.findViewById(R.id.verifyEmailCodeInputView), EMAIL);
        tap(bind.findViewById(R.id.submitButton));
        idleUntil(bind::isFinishing);
        assertEquals("9161234567", text(centre(), R.id.changePhoneNum));
    }

    /** The stand-in in place of the test's own, its trader without a phone, and the trader logged in there. */
    private void noPhone() throws Exception {
        server.stop();
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                Exchange.class.getResourceAsStream("/standin/exchange.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonArray("users").get(0).getAsJsonObject().remove("mobile");
        server = new ExchangeServer(new Exchange(seed)).start(0);
        pointAt(server);
        logIn();
    }

    @Test
    public void phoneNumberChangedWithCodesToTheNewAndTheOldNumber() throws Exception {
        SecurityCenterActivity centre = centre();
        tap(centre.findViewById(R.id.changePhoneNum));
        ChangePhoneOrEmailActivity change = open(ChangePhoneOrEmailActivity.class, next(centre, ChangePhoneOrEmailActivity.class));
        tap(change.findViewById(R.id.changePhoneRow));
        idleUntil(() -> shadowOf(change).peekNextStartedActivity() != null);
        BindEmailPhoneActivity bind = open(BindEmailPhoneActivity.class, next(change, BindEmailPhoneActivity.class));

        type(bind.findViewById(R.id.phoneInputView), "9161234567");
        codeSent(bind.findViewById(R.id.phoneCodeInputView), "9161234567");
        codeSent(bind.findViewById(R.id.verifyPhoneCodeInputView), MOBILE);
        tap(bind.findViewById(R.id.submitButton));
        idleUntil(bind::isFinishing);

        assertTrue("the screen closes once bound", bind.isFinishing());
        assertEquals("9161234567", server.exchange.profile("u0000001").get("mobile").getAsString());
    }

    /** A code asked for by the field's send action (past the captcha) and typed into it, as sent to the stand-in's `to`. */
    private void codeSent(View field, String to) throws Exception {
        tap(field.findViewById(R.id.rightAction));
        passCaptcha();
        idleUntil(() -> server.accounts.codeSentTo(to) != null);
        idleUntilLoaded();
        type(field, server.accounts.codeSentTo(to));
    }

    @Test
    public void pinTypedInThePinFormIsReported() {
        SecurityCenterActivity centre = centre();
        String[] entered = new String[1];
        PinFormDialog form = new PinFormDialog(centre, new PinFormDialog.PinFormListener() {
            @Override public void onPinCodeEntered(String pinCode) {
                entered[0] = pinCode;
            }

            @Override public void onBottomTextClick() {
            }
        }) { };
        form.show();
        idle();
        type(form.findViewById(R.id.ghost_edit_text), "135790");

        assertEquals("135790", entered[0]);
        assertTrue("the spinner shows while the PIN is checked", form.findViewById(R.id.loading_progress).isShown());
    }

    /** The security centre, from the drawer's entry. */
    private static SecurityCenterActivity centre() {
        return open(SecurityCenterActivity.class, fromDrawer(R.id.securityCenterItem, SecurityCenterActivity.class));
    }

    private LoginPasswordActivity openPasswordScreen() {
        SecurityCenterActivity centre = centre();
        tap(centre.findViewById(R.id.assetPin));
        idleUntil(() -> shadowOf(centre).peekNextStartedActivity() != null);
        return open(LoginPasswordActivity.class, next(centre, LoginPasswordActivity.class));
    }

    /** Asks for a code to the phone and reads it there, once the screen has its answer. */
    private String smsCode(android.view.View send) {
        tap(send);
        idleUntil(() -> server.accounts.codeSentTo(MOBILE) != null);
        idleUntilLoaded();
        return server.accounts.codeSentTo(MOBILE);
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("the server still accepts it");
        } catch (Exchange.Failure expected) {
            assertEquals(401, expected.status);
        }
    }
}
