package com.jaltano.otc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jaltano.JaltanoApi;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.OtcPaymentAccount;
import com.jaltano.ui.gather.GatherTypeActivity;
import com.jaltano.ui.gather.GatheringActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment accounts the user is paid to: adding one, the list and its on/off switch. */
@RunWith(RobolectricTestRunner.class)
public class OtcPaymentsTest extends OtcScreens {

    private static OtcPaymentAccount account(String number) {
        for (OtcPaymentAccount a : JaltanoApi.getInstance().getPaymentAccounts()) {
            if (a.getAccountId().equals(number)) return a;
        }
        return null;
    }

    private static void type(View input, String text) {
        ((EditText) input.findViewById(R.id.etInputValue)).setText(text);
    }

    @Test
    public void aBankCardAddedOnTheEditorIsSavedOnTheServer() {
        Activity list = Robolectric.buildActivity(GatheringActivity.class).setup().get();
        idle();
        list.findViewById(R.id.addButton).performClick();
        idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent editorIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(GatherTypeActivity.class.getName(), editorIntent.getComponent().getClassName());

        Activity editor = Robolectric.buildActivity(GatherTypeActivity.class, editorIntent).setup().get();
        idle();
        // the name comes from the profile
        assertEquals("Trader", ((EditText) editor.findViewById(R.id.nameInputView).findViewById(R.id.etInputValue)).getText().toString());
        type(editor.findViewById(R.id.CardNumberInputView), "6222020200009876");
        type(editor.findViewById(R.id.openBack), "Stand-in Bank");
        type(editor.findViewById(R.id.openBackInputView), "Main branch");
        ((EditText) editor.findViewById(R.id.verificationNumberInputView).findViewById(R.id.editInput)).setText("123456");
        assertTrue(editor.findViewById(R.id.submitButton).isEnabled());
        editor.findViewById(R.id.submitButton).performClick();
        idleUntil(editor::isFinishing);

        assertTrue(editor.isFinishing());
        OtcPaymentAccount saved = account("6222020200009876");
        assertNotNull(saved);
        assertEquals(1, saved.getPaymentMethodId());
        assertEquals("Trader", saved.getAccountName());
        assertEquals("Stand-in Bank", saved.getBank());
        assertTrue(saved.isOn());
    }

    @Test
    public void theListShowsTheAccountsAndItsSwitchTurnsOneOff() {
        JaltanoApi.getInstance().addPaymentAccount("Trader", "trader@alipay.example", "", "", "123456", "", "",
                OtcPaymentAccount.PaymentMethodType.ALIPAY, LoginRequest.TwoFaChannel.SMS);
        Activity list = Robolectric.buildActivity(GatheringActivity.class).setup().get();
        idleUntil(() -> shows(list, "trader@alipay.example"));
        assertTrue(texts(list.getWindow().getDecorView()), shows(list, "trader@alipay.example"));

        View row = (View) viewShowing(list.getWindow().getDecorView(), "trader@alipay.example").getParent();
        while (row.findViewById(R.id.fingerprint_login_switch_container) == null) row = (View) row.getParent();
        row.findViewById(R.id.fingerprint_login_switch_container).performClick();
        idleUntil(() -> !account("trader@alipay.example").isOn());

        assertFalse(account("trader@alipay.example").isOn());
    }
}
