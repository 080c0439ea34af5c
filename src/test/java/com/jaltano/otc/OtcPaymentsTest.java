package com.jaltano.otc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.jaltano.JaltanoApi;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.OtcPaymentAccount;
import com.jaltano.ui.gather.GatherTypeActivity;
import com.jaltano.ui.gather.GatheringActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    /** The payment accounts as the user opens them: the OTC home's payment methods. */
    private static ActivityController<GatheringActivity> openList() {
        Activity home = openOtcHome();
        tap(home.findViewById(R.id.tvGathering));
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(GatheringActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GatheringActivity> list = Robolectric.buildActivity(GatheringActivity.class, intent).setup();
        idle();
        return list;
    }

    private static void type(View input, String text) {
        ((EditText) input.findViewById(R.id.etInputValue)).setText(text);
    }

    @Test
    public void aBankCardAddedOnTheEditorIsSavedOnTheServerAndListed() {
        ActivityController<GatheringActivity> controller = openList();
        Activity list = controller.get();
        tap(list.findViewById(R.id.addButton));
        Activity editor = next(list, GatherTypeActivity.class);
        controller.pause().stop();
        // the name comes from the profile
        assertEquals("Trader", ((EditText) editor.findViewById(R.id.nameInputView).findViewById(R.id.etInputValue)).getText().toString());
        type(editor.findViewById(R.id.CardNumberInputView), "6222020200009876");
        type(editor.findViewById(R.id.openBack), "Stand-in Bank");
        type(editor.findViewById(R.id.openBackInputView), "Main branch");
        // the code the phone gets from the send button
        tap(editor.findViewById(R.id.verificationNumberInputView).findViewById(R.id.rightAction));
        idleUntilLoaded();
        ((EditText) editor.findViewById(R.id.verificationNumberInputView).findViewById(R.id.editInput)).setText(server.accounts.codeSentTo("13800000000"));
        tap(editor.findViewById(R.id.submitButton));
        idleUntil(editor::isFinishing);

        assertTrue(editor.isFinishing());
        OtcPaymentAccount saved = account("6222020200009876");
        assertNotNull(saved);
        assertEquals(1, saved.getPaymentMethodId());
        assertEquals("Trader", saved.getAccountName());
        assertEquals("Stand-in Bank", saved.getBank());
        assertTrue(saved.isOn());
        // back on the list, which reloads
        controller.restart().resume();
        idleUntil(() -> shows(list, "6222 0202 0000 9876"));
        assertTrue(texts(list.getWindow().getDecorView()), shows(list, "6222 0202 0000 9876"));
    }

    @Test
    public void theListShowsTheAccountsAndItsSwitchTurnsOneOffAndOnAgain() {
        JaltanoApi.getInstance().addPaymentAccount("Trader", "trader@alipay.example", "", "", paymentCode(), "", "",
                OtcPaymentAccount.PaymentMethodType.ALIPAY, LoginRequest.TwoFaChannel.SMS);
        Activity list = openList().get();
        idleUntil(() -> shows(list, "trader@alipay.example"));
        assertTrue(texts(list.getWindow().getDecorView()), shows(list, "trader@alipay.example"));

        tap(switchOf(list, "trader@alipay.example"));
        idleUntil(() -> !account("trader@alipay.example").isOn() && !latestDialog().isShowing());
        assertFalse(account("trader@alipay.example").isOn());
        // the list reloads the account as off, and its switch turns it on again
        idleUntil(() -> !((Switch) switchOf(list, "trader@alipay.example").findViewById(R.id.fingerprint_login_switch)).isChecked());
        tap(switchOf(list, "trader@alipay.example"));
        idleUntil(() -> account("trader@alipay.example").isOn());
        assertTrue(account("trader@alipay.example").isOn());
    }

    /** The on/off switch of the row that shows the account. */
    private static View switchOf(Activity list, String account) {
        View row = (View) textView(list.getWindow().getDecorView(), account).getParent();
        while (row.findViewById(R.id.fingerprint_login_switch_container) == null) row = (View) row.getParent();
        return row.findViewById(R.id.fingerprint_login_switch_container);
    }
}
