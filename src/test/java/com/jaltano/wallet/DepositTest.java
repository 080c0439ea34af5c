package com.jaltano.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.JaltanoApi;
import com.jaltano.MainActivity;
import com.jaltano.activity.DepositActivity;

import com.jaltano.ui.wallet.AccountListActivity;
import com.jaltano.ui.wallet.SummaryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing an asset to deposit (the wallet's Deposit) or withdraw, and the deposit address: the
 * asset list is the stand-in's, the chosen asset's deposit screen shows the user's address on its
 * chain and sets a reminder of deposits to it; a withdrawal is not opened for a user without an
 * asset PIN.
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
        shown(main, SummaryFragment.class).requireView().findViewById(R.id.depositView).performClick();
        AccountListActivity list = searched(next(main, AccountListActivity.class), "eth", "Ethereum");
        Intent deposit = next(list, DepositActivity.class);
        assertEquals("ETH", deposit.getStringExtra("name"));
        assertEquals("a0000001-0000-4000-8000-000000000002", deposit.getStringExtra("asset_uuid"));

        DepositActivity screen = Robolectric.buildActivity(DepositActivity.class, deposit).setup().get();
        TextView address = screen.findViewById(R.id.address);
        idleUntil("the address is shown", () -> address.getText().length() > 0);
        assertEquals(server.exchange.addresses(WalletStandIn.USER, "ETH").get(0).getAsJsonObject().get("value").getAsString(),
                address.getText().toString());
        assertEquals(View.VISIBLE, address.getVisibility());

        // a reminder of deposits to this address
        screen.findViewById(R.id.subscribeLl).performClick();
        idleUntil("the reminder form is shown", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.subscribedTip) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        idleUntil("the reminder is set", () -> JaltanoApi.getInstance().getSecurity().getSubscriptions().size() == 1);
    }

    @Test
    public void withoutAnAssetPinTheWithdrawFormIsNotOpened() {
        AccountListActivity list = searched(new Intent().putExtra("operationType", 2), "usdt", "Tether");
        idle();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }
}
