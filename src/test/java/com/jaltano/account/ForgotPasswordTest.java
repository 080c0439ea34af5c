package com.jaltano.account;

import android.content.Intent;

import com.jaltano.JaltanoApi;
import com.jaltano.model.CreateSendVerificationCodeInput;
import com.jaltano.ui.account.ForgetSafePasswordActivity;
import com.jaltano.ui.account.SettingNewPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;

import one.big.R;

import static com.jaltano.StandInTest.*;
import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Forgotten login password, from the step after the captcha of the first screen (a web page the
 * stand-in does not serve): the code sent to the account's e-mail and an SMS code give the reset
 * token that the new-password screen is opened with; a wrong e-mail code is told and the codes
 * are cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends AccountScreens {

    @Test
    public void emailAndSmsCodesGiveTheResetToken() {
        ForgetSafePasswordActivity screen = open(ForgetSafePasswordActivity.class, afterCaptcha());
        type(screen.findViewById(R.id.input_phone_verification), code(screen.findViewById(R.id.input_phone_verification), EMAIL));
        type(screen.findViewById(R.id.input_account_code), code(screen.findViewById(R.id.input_account_code), MOBILE));
        tap(screen.findViewById(R.id.tv_next_step));
        idleUntil(screen::isFinishing);

        Intent next = next(screen, SettingNewPasswordActivity.class);
        assertFalse(next.getStringExtra("token").isEmpty());
        // the new password's show-password toggle shows it as typed
        SettingNewPasswordActivity reset = open(SettingNewPasswordActivity.class, next);
        type(reset.findViewById(R.id.et_new_password_entry), "newSecret456");
        tap(reset.findViewById(R.id.et_new_password_entry).findViewById(R.id.passwordVisibility));
        android.widget.EditText field = reset.findViewById(R.id.et_new_password_entry).findViewById(R.id.etInputValue);
        assertEquals("newSecret456", field.getTransformationMethod().getTransformation(field.getText(), field).toString());
    }

    @Test
    public void aWrongEmailCodeGivesNoResetToken() {
        ForgetSafePasswordActivity screen = open(ForgetSafePasswordActivity.class, afterCaptcha());
        String right = code(screen.findViewById(R.id.input_phone_verification), EMAIL);
        type(screen.findViewById(R.id.input_phone_verification), right.equals("000000") ? "111111" : "000000");
        type(screen.findViewById(R.id.input_account_code), code(screen.findViewById(R.id.input_account_code), MOBILE));
        tap(screen.findViewById(R.id.tv_next_step));
        String told = screen.getString(R.string.account_verify_code_error);
        idleUntil(() -> textShown(screen.getWindow().getDecorView(), told));

        assertTrue(textShown(screen.getWindow().getDecorView(), told));
        assertTrue("the codes are cleared for new ones", text(screen.findViewById(R.id.input_account_code)).isEmpty());
        assertFalse(screen.isFinishing());
    }

    /** What the first screen hands on once the captcha is passed and the server named the channels. */
    private static Intent afterCaptcha() {
        return new Intent()
                .putExtra("loginResult", (Serializable) JaltanoApi.getInstance().getVerificationsWithValidation("captcha-token",
                        CreateSendVerificationCodeInput.VerificationCodeType.reset_password, null, EMAIL))
                .putExtra("channel", "EMAIL")
                .putExtra("nationCode", "")
                .putExtra("turingToken", "captcha-token")
                .putExtra("mobileOrEmail", EMAIL);
    }

    private static String text(android.view.View input) {
        return ((android.widget.EditText) input.findViewById(R.id.editInput)).getText().toString();
    }

    /** Taps the send action of the input and reads the code where it arrives, once the screen has its answer. */
    private String code(android.view.View input, String arrivesAt) {
        tap(input.findViewById(R.id.rightAction));
        idleUntil(() -> server.accounts.codeSentTo(arrivesAt) != null);
        idleUntilLoaded();
        return server.accounts.codeSentTo(arrivesAt);
    }
}
