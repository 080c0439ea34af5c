package com.jaltano.wallet;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.JaltanoApi;
import com.jaltano.MainActivity;
import com.jaltano.activity.DepositActivity;
import com.jaltano.activity.WithdrawActivity;

import com.jaltano.ui.wallet.AccountListActivity;
import com.jaltano.ui.wallet.SummaryFragment;
import com.jaltano.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing an asset to deposit or withdraw (the wallet's Deposit and Withdraw), and the deposit
 * address: the asset list is the stand-in's, the chosen asset's deposit screen shows the user's
 * address on its chain and the exchange's tips, and sets a reminder of deposits to it; the
 * withdraw form opens for the trader, who has an asset PIN, with the tips and the accounts that
 * hold the asset to withdraw from; it is not opened for a user without an asset PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class DepositTest extends WalletStandIn {

    /** The asset list opened for an operation (extra operationType: 1 deposit, 2 withdraw), with a search typed in. */
    private static AccountListActivity searched(Intent opening, String query, String shown) {
        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, opening).setup().get();
        idleUntil("the assets are listed",
                () -> textView(list.findViewById(R.id.recyclerView), "Tether") != null);
        ((EditText) list.findViewById(R.id.searchEt)).setText(query);
        idle();
        RecyclerView results = list.findViewById(R.id.searchRecyclerView);
        WalletStandIn.clickRow(results, shown);
        return list;
    }

    @Test
    public void theChosenAssetsDepositScreenShowsTheUsersAddress() {
        MainActivity main = walletTab();
        View button = shown(main, SummaryFragment.class).requireView().findViewById(R.id.depositView);
        // the main button's white picture and words stand on the theme's blue
        assertEquals(AppUtils.resolveThemeColor(main, R.attr.b1_blue), ((ColorDrawable) button.getBackground()).getColor());
        tap(button);
        AccountListActivity list = searched(next(main, AccountListActivity.class), "eth", "Ethereum");
        Intent deposit = next(list, DepositActivity.class);
        assertEquals("ETH", deposit.getStringExtra("name"));
        assertEquals("a0000001-0000-4000-8000-000000000002", deposit.getStringExtra("asset_uuid"));

        DepositActivity screen = Robolectric.buildActivity(DepositActivity.class, deposit).setup().get();
        TextView address = screen.findViewById(R.id.address);
        idleUntil("the address is shown", () -> address.getText().length() > 0);
        assertEquals(server.exchange.addresses(WalletStandIn.USER, "ETH").get(0).getAsJsonObject().get("value").getAsString(),
                address.getText().toString());
        assertTrue(address.isShown());
        idleUntil("the deposit tips are shown", () -> textShown(screen.findViewById(R.id.tipsContainer), "12 network confirmations"));

        // a reminder of deposits to this address
        tap(screen.findViewById(R.id.subscribeLl));
        idleUntil("the reminder form is shown", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.subscribedTip) != null);
        assertTrue("the address stands apart from its label",
                ShadowDialog.getLatestDialog().findViewById(R.id.email2).getLeft() > ShadowDialog.getLatestDialog().findViewById(R.id.email1).getRight());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        idleUntil("the reminder is set", () -> JaltanoApi.getInstance().getSubscriptions().getSubscriptions().size() == 1);
        idleUntil("the reminder is told as set", () -> textShown(screen.getWindow().getDecorView(), screen.getString(R.string.str_set_cancel_success)));
        assertFalse("told as set, not as cancelled", textShown(screen.getWindow().getDecorView(), screen.getString(R.string.str_cancel_success)));
    }

    @Test
    public void theWithdrawButtonOpensTheFormWithTheAccountsHoldingTheAsset() {
        MainActivity main = walletTab();
        tap(shown(main, SummaryFragment.class).requireView().findViewById(R.id.withdrawView));
        AccountListActivity list = searched(next(main, AccountListActivity.class), "usdt", "Tether");
        WithdrawActivity form = Robolectric.buildActivity(WithdrawActivity.class, next(list, WithdrawActivity.class)).setup().get();
        idleUntil("the withdraw tips are shown", () -> textShown(form.findViewById(R.id.tipsContainer), "within 30 minutes"));

        // the fund account (500 USDT) first, the spot account offered beside it
        TextView account = form.findViewById(R.id.accountTv), available = form.findViewById(R.id.tv_active_value);
        idleUntil("the fund account's balance is shown", () -> available.getText().toString().replace(",", "").startsWith("500"));
        assertEquals(form.getString(R.string.str_fund_account), account.getText().toString());
        tap(form.findViewById(R.id.withdrawAccountRl));
        idleUntil("the accounts are offered", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), form.getString(R.string.exchange_account_str)));
        idleUntil("the spot account's balance is shown", () -> available.getText().toString().replace(",", "").startsWith("50000"));
        assertEquals(form.getString(R.string.exchange_account_str), account.getText().toString());
    }

    @Test
    public void withoutAnAssetPinTheWithdrawFormIsNotOpened() {
        logIn("merchant2@example.com", PASSWORD);
        AccountListActivity list = searched(new Intent().putExtra("operationType", 2), "usdt", "Tether");
        idle();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }
}
