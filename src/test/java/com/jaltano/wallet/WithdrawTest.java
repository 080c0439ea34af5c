package com.jaltano.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jaltano.activity.WithdrawActivity;
import com.jaltano.model.CreateWithdrawalInput;

import com.jaltano.ui.withdraw.WithDrawResultActivity;
import com.jaltano.ui.withdraw.WithdrawWhitelistAddActivity;
import com.jaltano.ui.withdraw.WithdrawWhitelistAddressActivity;
import com.jaltano.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Withdraw to a whitelisted address (the path that needs no PIN or 2FA): the address is picked
 * from the whitelist screen, the amount typed, the confirm dialog confirmed; the stand-in pays it
 * from the spot balance and lists it, and the result screen shows it. The form's networks are
 * offered; an address is added to the whitelist (with the 2FA code and PIN) and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest extends WalletStandIn {

    private static final String ADDRESS = "0x00000000000000000000000000000000000000aa";
    private static final String NEW_ADDRESS = "0x00000000000000000000000000000000000000bb";
    /** The withdraw form as the wallet opens it for the spot account's USDT. */
    private static WithdrawActivity form() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.openWithdraw(host, "USDT", null, CreateWithdrawalInput.WithdrawalAccountType.SPOT, null);
        idleUntil("the withdraw form is started", () -> shadowOf(host).peekNextStartedActivity() != null);
        WithdrawActivity form = Robolectric.buildActivity(WithdrawActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        return form;
    }

    @Test
    public void moreThanTheBalanceCannotBeRequested() {
        WithdrawActivity form = form();
        form.findViewById(R.id.networkValue).performClick();
        assertTrue("the networks are offered", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) form.findViewById(R.id.et_address_value)).setText(ADDRESS);
        ((EditText) form.findViewById(R.id.et_amount_value)).setText("100");
        idle();
        assertTrue("a covered amount can be requested", form.findViewById(R.id.tv_request_withdrawal).isEnabled());
        ((EditText) form.findViewById(R.id.et_amount_value)).setText("50001");
        idle();
        assertFalse(form.findViewById(R.id.tv_request_withdrawal).isEnabled());
    }

    @Test
    public void aWithdrawalToAWhitelistedAddressIsPaidAndListed() {
        WithdrawActivity form = form();

        form.findViewById(R.id.iv_address_right).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(WithdrawWhitelistAddressActivity.class.getName(), pick.getComponent().getClassName());
        WithdrawWhitelistAddressActivity whitelist = Robolectric.buildActivity(WithdrawWhitelistAddressActivity.class, pick).setup().get();
        android.view.ViewGroup addresses = whitelist.findViewById(R.id.address_list);
        idleUntil("the whitelist is listed", () -> textView(addresses, ADDRESS) != null);
        WalletStandIn.clickRow(addresses, ADDRESS);
        whitelist.finish();
        shadowOf(form).receiveResult(pick, shadowOf(whitelist).getResultCode(), shadowOf(whitelist).getResultIntent());
        assertEquals(ADDRESS, ((EditText) form.findViewById(R.id.et_address_value)).getText().toString());

        ((EditText) form.findViewById(R.id.et_amount_value)).setText("100");
        idle();
        form.findViewById(R.id.tv_request_withdrawal).performClick();
        idleUntil("the confirm dialog is shown", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.withdraw_confirm) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("0", server.exchange.withdrawals(WalletStandIn.USER, WalletStandIn.USDT).size() + "");
        confirm.findViewById(R.id.withdraw_confirm).performClick();

        idleUntil("the result screen is started", () -> shadowOf(form).peekNextStartedActivity() != null);
        Intent result = shadowOf(form).getNextStartedActivity();
        assertEquals(WithDrawResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(ADDRESS, result.getStringExtra("address"));
        assertEquals("100", result.getStringExtra("amount"));
        assertEquals("49900", server.exchange.account(WalletStandIn.USER, "USDT").get("balance").getAsString());
        assertEquals(1, server.exchange.withdrawals(WalletStandIn.USER, WalletStandIn.USDT).size());
        assertNotNull(Robolectric.buildActivity(WithDrawResultActivity.class, result).setup().get());
    }

    @Test
    public void anAddressIsWhitelistedAndDeleted() {
        WithdrawActivity form = form();
        form.findViewById(R.id.iv_address_right).performClick();
        WithdrawWhitelistAddressActivity whitelist = Robolectric.buildActivity(WithdrawWhitelistAddressActivity.class,
                next(form, WithdrawWhitelistAddressActivity.class)).setup().get();
        android.view.ViewGroup addresses = whitelist.findViewById(R.id.address_list);
        idleUntil("the whitelist is listed", () -> textView(addresses, ADDRESS) != null);

        whitelist.findViewById(R.id.btnAddWhiteAddress).performClick();
        Intent add = next(whitelist, WithdrawWhitelistAddActivity.class);
        WithdrawWhitelistAddActivity form2 = Robolectric.buildActivity(WithdrawWhitelistAddActivity.class, add).setup().get();
        ((EditText) form2.findViewById(R.id.addressInput)).setText(NEW_ADDRESS);
        ((EditText) form2.findViewById(R.id.addressNameInput)).setText("Savings");
        form2.findViewById(R.id.confirmButton).performClick();
        idleUntil("the code and PIN are asked", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.pinInput) != null);
        Dialog verify = ShadowDialog.getLatestDialog();
        ((EditText) verify.findViewById(R.id.phoneInput).findViewById(R.id.editInput)).setText("123456");
        ((EditText) verify.findViewById(R.id.pinInput).findViewById(R.id.editInput)).setText("135790");
        verify.findViewById(R.id.confirmButton).performClick();
        idleUntil("the add screen closes", form2::isFinishing);
        returnResult(whitelist, add, form2);
        idleUntil("the new address is listed", () -> textView(addresses, NEW_ADDRESS) != null);

        View row = textView(addresses, NEW_ADDRESS);
        while (row.getParent() != addresses) row = (View) row.getParent();
        row.findViewById(R.id.delete).performClick();
        idleUntil("the delete is to be confirmed", () -> ShadowDialog.getLatestDialog() != verify
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idleUntil("the address is gone", () -> textView(addresses, NEW_ADDRESS) == null);
        assertEquals(1, server.exchange.whitelist(WalletStandIn.USER, WalletStandIn.USDT, null).get(0).getAsJsonObject()
                .getAsJsonArray("addresses").size());
    }
}
