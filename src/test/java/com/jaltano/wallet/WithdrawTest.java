package com.jaltano.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltano.MainActivity;
import com.jaltano.activity.WithdrawActivity;
import com.jaltano.model.CreateWithdrawalInput;
import com.jaltano.ui.wallet.AccountListActivity;
import com.jaltano.ui.wallet.SummaryFragment;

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
 * from the account the form withdraws from (the fund account, first of the two holding USDT) and
 * lists it, and the result screen shows it; one to a new address asks the code sent by SMS and the
 * PIN in the verification dialog, whose one Confirm they enable. The form's network picker lists the
 * asset's networks with their fees, and the fee hint names the picked one's; an address is added to
 * the whitelist with the PIN and the 2FA code sent by SMS (a wrong code refused), and deleted. The
 * wallet's Withdraw opens the form for an asset the fund account doesn't hold, its row tapped in the asset
 * list (no history yet: no clear icon), and the form's limit reads the balance as a plain number.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest extends WalletStandIn {

    private static final String ADDRESS = "0x00000000000000000000000000000000000000aa";
    private static final String NEW_ADDRESS = "0x00000000000000000000000000000000000000bb";
    private static final String OTHER_ADDRESS = "0x00000000000000000000000000000000000000cc";
    private static final String MOBILE = "13800000000";

    /**
     * The withdraw form as the wallet opens it for the spot account's USDT, once its loader is gone: the
     * loader covers the form (a user taps nothing under it); the first answer dismisses it, the networks'
     * reminders, which the network picker is handed, may still be coming.
     */
    private static WithdrawActivity form() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.openWithdraw(host, "USDT", null, CreateWithdrawalInput.WithdrawalAccountType.SPOT, null);
        idleUntil("the withdraw form is started", () -> shadowOf(host).peekNextStartedActivity() != null);
        WithdrawActivity form = Robolectric.buildActivity(WithdrawActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        idleUntilLoaded();
        return form;
    }

    /** The latest dialog, once it is shown and holds the view given. */
    private static Dialog dialogWith(String what, int view) {
        idleUntil(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(view) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The form's network picker opened by a tap, USDT picked in it once it lists the networks with their fees. */
    private static Dialog pickUsdt(WithdrawActivity form) {
        tap(form.findViewById(R.id.networkValue));
        Dialog picker = dialogWith("the networks are offered", R.id.networkContainer);
        ViewGroup networks = picker.findViewById(R.id.networkContainer);
        idleUntil("the networks are listed with their fees", () -> textShown(networks, "1 USDT"));
        WalletStandIn.clickRow(networks, "USDT");
        return picker;
    }

    @Test
    public void moreThanTheBalanceCannotBeRequested() {
        WithdrawActivity form = form();
        Dialog picker = pickUsdt(form);
        assertFalse("the picked network closes the picker", picker.isShowing());
        ((EditText) form.findViewById(R.id.et_address_value)).setText(ADDRESS);
        ((EditText) form.findViewById(R.id.et_amount_value)).setText("100");
        idle();
        assertTrue("a covered amount can be requested", form.findViewById(R.id.tv_request_withdrawal).isEnabled());
        View tip = form.findViewById(R.id.tv_service_charge_tip);
        assertTrue("the fee hint names the network's fee", textShown(tip, form.getString(R.string.str_withdraw_poundage_hint, "1", "USDT", "USDT"))
                && !textShown(tip, form.getString(R.string.str_withdraw_poundage_hint)));
        ((EditText) form.findViewById(R.id.et_amount_value)).setText("501");
        idle();
        assertFalse(form.findViewById(R.id.tv_request_withdrawal).isEnabled());
    }

    @Test
    public void aLoneDecimalPointIsNoAmountAndTheFormGoesOn() {
        WithdrawActivity form = form();
        pickUsdt(form);
        ((EditText) form.findViewById(R.id.et_address_value)).setText(ADDRESS);
        ((EditText) form.findViewById(R.id.et_amount_value)).setText(".");
        idle();
        assertFalse(form.findViewById(R.id.tv_request_withdrawal).isEnabled());
        ((EditText) form.findViewById(R.id.et_amount_value)).setText("100");
        idle();
        assertTrue("the amount typed next can be requested", form.findViewById(R.id.tv_request_withdrawal).isEnabled());
    }

    @Test
    public void theWalletsWithdrawOpensTheFormForAnAssetTheFundAccountDoesNotHold() {
        MainActivity main = walletTab();
        tap(shown(main, SummaryFragment.class).requireView().findViewById(R.id.withdrawView));
        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, next(main, AccountListActivity.class)).setup().get();
        idleUntil("the assets are listed", () -> textView(list.findViewById(R.id.recyclerView), "Ethereum") != null);
        assertFalse("no history, no clear icon", list.findViewById(R.id.clearIv).isShown());
        tap(list.findViewById(R.id.walletTv));
        assertTrue("the Wallet page opens", next(list, MainActivity.class).getBooleanExtra("open_wallet_page", false));
        WalletStandIn.clickRow(list.findViewById(R.id.recyclerView), "Ethereum");
        WithdrawActivity form = Robolectric.buildActivity(WithdrawActivity.class, next(list, WithdrawActivity.class)).setup().get();
        idle();
        idleUntilLoaded();
        // the fund account holds no ETH; the spot account's 20 ETH
        tap(form.findViewById(R.id.withdrawAccountRl));
        idleUntil("the accounts are offered", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), form.getString(R.string.exchange_account_str)));
        idleUntil("the spot account's balance is shown", () -> ((TextView) form.findViewById(R.id.tv_active_value)).getText().toString().startsWith("20"));
        assertEquals(form.getString(R.string.withdraw_amount, "20") + " ETH", ((TextView) form.findViewById(R.id.limit_tip_text)).getText().toString());
    }

    @Test
    public void aWithdrawalToAWhitelistedAddressIsPaidAndListed() {
        WithdrawActivity form = form();

        tap(form.findViewById(R.id.iv_address_right));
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
        idleUntilLoaded(); // the picked address is checked (POST uc/v2/me/inspect_address) under the loader
        tap(form.findViewById(R.id.tv_request_withdrawal));
        Dialog confirm = dialogWith("the confirm dialog is shown", R.id.withdraw_confirm);
        assertEquals("0", server.exchange.withdrawals(WalletStandIn.USER, WalletStandIn.USDT).size() + "");
        tap(confirm.findViewById(R.id.withdraw_confirm));

        idleUntil("the result screen is started", () -> shadowOf(form).peekNextStartedActivity() != null);
        Intent result = shadowOf(form).getNextStartedActivity();
        assertEquals(WithDrawResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(ADDRESS, result.getStringExtra("address"));
        assertEquals("100", result.getStringExtra("amount"));
        assertEquals("paid from the fund account", "400", server.exchange.transferable(WalletStandIn.USER, "USDT")
                .getAsJsonObject("funding").get("transferable_amount").getAsString());
        assertEquals("50000", server.exchange.account(WalletStandIn.USER, "USDT").get("balance").getAsString());
        assertEquals(1, server.exchange.withdrawals(WalletStandIn.USER, WalletStandIn.USDT).size());
        assertNotNull(Robolectric.buildActivity(WithDrawResultActivity.class, result).setup().get());

        // to an address not on the whitelist: the verification dialog asks the SMS code and the PIN and
        // shows one Confirm (none of the OTC dialog's views that share its layout), the one the code and
        // PIN enable; the confirmed withdrawal's request can't be sent here (RsaUtils' key is blank)
        WithdrawActivity form2 = form();
        pickUsdt(form2);
        ((EditText) form2.findViewById(R.id.et_address_value)).setText(OTHER_ADDRESS);
        ((EditText) form2.findViewById(R.id.et_amount_value)).setText("100");
        idle();
        idleUntilLoaded();
        tap(form2.findViewById(R.id.tv_request_withdrawal));
        tap(dialogWith("the confirm dialog is shown", R.id.withdraw_confirm).findViewById(R.id.withdraw_confirm));
        Dialog verify = dialogWith("the code and PIN are asked", R.id.pinInput);
        idleUntilLoaded();
        String shown = texts(verify.getWindow().getDecorView()), confirmWord = form2.getString(R.string.str_confirm);
        assertEquals("one Confirm: " + shown, shown.indexOf(confirmWord + " | "), shown.lastIndexOf(confirmWord + " | "));
        tap(verify.findViewById(R.id.phoneInput).findViewById(R.id.rightAction));
        idleUntil("the code is sent", () -> server.accounts.codeSentTo(MOBILE) != null);
        idleUntilLoaded();
        ((EditText) verify.findViewById(R.id.phoneInput).findViewById(R.id.editInput)).setText(server.accounts.codeSentTo(MOBILE));
        ((EditText) verify.findViewById(R.id.pinInput).findViewById(R.id.editInput)).setText("135790");
        tap(textView(verify.getWindow().getDecorView(), confirmWord));
    }

    @Test
    public void aWhitelistedAddressEditedToAnotherAsksTheCodeAndPin() {
        WithdrawActivity form = form();
        tap(form.findViewById(R.id.iv_address_right));
        Intent pick = next(form, WithdrawWhitelistAddressActivity.class);
        WithdrawWhitelistAddressActivity whitelist = Robolectric.buildActivity(WithdrawWhitelistAddressActivity.class, pick).setup().get();
        android.view.ViewGroup addresses = whitelist.findViewById(R.id.address_list);
        idleUntil("the whitelist is listed", () -> textView(addresses, ADDRESS) != null);
        WalletStandIn.clickRow(addresses, ADDRESS);
        whitelist.finish();
        shadowOf(form).receiveResult(pick, shadowOf(whitelist).getResultCode(), shadowOf(whitelist).getResultIntent());
        assertEquals(ADDRESS, ((EditText) form.findViewById(R.id.et_address_value)).getText().toString());

        // the user types another address over the picked one
        ((EditText) form.findViewById(R.id.et_address_value)).setText(OTHER_ADDRESS);
        ((EditText) form.findViewById(R.id.et_amount_value)).setText("100");
        idle();
        idleUntilLoaded();
        tap(form.findViewById(R.id.tv_request_withdrawal));
        tap(dialogWith("the confirm dialog is shown", R.id.withdraw_confirm).findViewById(R.id.withdraw_confirm));
        dialogWith("the code and PIN are asked", R.id.pinInput);
    }

    @Test
    public void anAddressIsWhitelistedWithTheSmsCodeAndDeleted() {
        WithdrawActivity form = form();
        tap(form.findViewById(R.id.iv_address_right));
        WithdrawWhitelistAddressActivity whitelist = Robolectric.buildActivity(WithdrawWhitelistAddressActivity.class,
                next(form, WithdrawWhitelistAddressActivity.class)).setup().get();
        android.view.ViewGroup addresses = whitelist.findViewById(R.id.address_list);
        idleUntil("the whitelist is listed", () -> textView(addresses, ADDRESS) != null);

        tap(whitelist.findViewById(R.id.btnAddWhiteAddress));
        Intent add = next(whitelist, WithdrawWhitelistAddActivity.class);
        WithdrawWhitelistAddActivity form2 = Robolectric.buildActivity(WithdrawWhitelistAddActivity.class, add).setup().get();
        ((EditText) form2.findViewById(R.id.addressInput)).setText(NEW_ADDRESS);
        ((EditText) form2.findViewById(R.id.addressNameInput)).setText("Savings");
        tap(form2.findViewById(R.id.confirmButton));
        Dialog verify = dialogWith("the code and PIN are asked", R.id.pinInput);
        EditText code = verify.findViewById(R.id.phoneInput).findViewById(R.id.editInput);
        EditText pin = verify.findViewById(R.id.pinInput).findViewById(R.id.editInput);
        pin.setText("135790");
        android.text.method.TransformationMethod shownAs = pin.getTransformationMethod();
        assertFalse("the PIN is shown masked", "135790".equals(shownAs == null ? pin.getText().toString()
                : shownAs.getTransformation(pin.getText(), pin).toString()));

        // a code that was never sent is refused
        code.setText("123456");
        tap(verify.findViewById(R.id.confirmButton));
        idleUntil("the code is refused", () -> textShown(verify.findViewById(R.id.phoneInput),
                form2.getString(R.string.account_verify_code_error)));
        assertFalse("the add screen stays", form2.isFinishing());
        assertEquals(1, server.exchange.whitelist(WalletStandIn.USER, WalletStandIn.USDT, null).get(0).getAsJsonObject()
                .getAsJsonArray("addresses").size());

        // the code the phone gets
        tap(verify.findViewById(R.id.phoneInput).findViewById(R.id.rightAction));
        idleUntil("the code is sent", () -> server.accounts.codeSentTo(MOBILE) != null);
        idleUntilLoaded();
        code.setText(server.accounts.codeSentTo(MOBILE));
        tap(verify.findViewById(R.id.confirmButton));
        idleUntil("the add screen closes", form2::isFinishing);
        returnResult(whitelist, add, form2);
        idleUntil("the new address is listed", () -> textView(addresses, NEW_ADDRESS) != null);

        // the row slides left to show its delete button
        swipeLeft(WalletStandIn.row(addresses, NEW_ADDRESS));
        tap(WalletStandIn.row(addresses, NEW_ADDRESS).findViewById(R.id.delete));
        idleUntil("the delete is to be confirmed", () -> ShadowDialog.getLatestDialog() != verify
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        idleUntil("the address is gone", () -> textView(addresses, NEW_ADDRESS) == null);
        assertEquals(1, server.exchange.whitelist(WalletStandIn.USER, WalletStandIn.USDT, null).get(0).getAsJsonObject()
                .getAsJsonArray("addresses").size());
    }

    /** A finger's quick swipe to the left across the view, through its window. */
    private static void swipeLeft(View view) {
        drag(view, -view.getResources().getDisplayMetrics().density * 70);
        idle();
    }
}
