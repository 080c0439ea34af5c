package com.jaltano.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.jaltano.activity.WithdrawActivity;
import com.jaltano.model.CreateWithdrawalInput;

import com.jaltano.ui.withdraw.WithDrawResultActivity;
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
 * from the spot balance and lists it, and the result screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest extends WalletStandIn {

    private static final String ADDRESS = "0x00000000000000000000000000000000000000aa";
    /** The withdraw form as the wallet opens it for the spot account's USDT. */
    private static WithdrawActivity form() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.openWithdraw(host, "USDT", null, CreateWithdrawalInput.WithdrawalAccountType.SPOT, null);
        WalletStandIn.idleUntil("the withdraw form is started", () -> shadowOf(host).peekNextStartedActivity() != null);
        WithdrawActivity form = Robolectric.buildActivity(WithdrawActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        WalletStandIn.idle();
        return form;
    }

    @Test
    public void moreThanTheBalanceCannotBeRequested() {
        WithdrawActivity form = form();
        ((EditText) form.findViewById(R.id.et_address_value)).setText(ADDRESS);
        ((EditText) form.findViewById(R.id.et_amount_value)).setText("100");
        WalletStandIn.idle();
        assertTrue("a covered amount can be requested", form.findViewById(R.id.tv_request_withdrawal).isEnabled());
        ((EditText) form.findViewById(R.id.et_amount_value)).setText("50001");
        WalletStandIn.idle();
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
        WalletStandIn.idleUntil("the whitelist is listed", () -> WalletStandIn.textView(addresses, ADDRESS) != null);
        WalletStandIn.clickRow(addresses, ADDRESS);
        whitelist.finish();
        shadowOf(form).receiveResult(pick, shadowOf(whitelist).getResultCode(), shadowOf(whitelist).getResultIntent());
        assertEquals(ADDRESS, ((EditText) form.findViewById(R.id.et_address_value)).getText().toString());

        ((EditText) form.findViewById(R.id.et_amount_value)).setText("100");
        WalletStandIn.idle();
        form.findViewById(R.id.tv_request_withdrawal).performClick();
        WalletStandIn.idleUntil("the confirm dialog is shown", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.withdraw_confirm) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("0", server.exchange.withdrawals(WalletStandIn.USER, WalletStandIn.USDT).size() + "");
        confirm.findViewById(R.id.withdraw_confirm).performClick();

        WalletStandIn.idleUntil("the result screen is started", () -> shadowOf(form).peekNextStartedActivity() != null);
        Intent result = shadowOf(form).getNextStartedActivity();
        assertEquals(WithDrawResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(ADDRESS, result.getStringExtra("address"));
        assertEquals("100", result.getStringExtra("amount"));
        assertEquals("49900", server.exchange.account(WalletStandIn.USER, "USDT").get("balance").getAsString());
        assertEquals(1, server.exchange.withdrawals(WalletStandIn.USER, WalletStandIn.USDT).size());
        assertNotNull(Robolectric.buildActivity(WithDrawResultActivity.class, result).setup().get());
    }
}
