package com.jaltano.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.activity.DepositActivity;

import com.jaltano.ui.wallet.AccountListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing an asset to deposit or withdraw, and the deposit address: the asset list is the
 * stand-in's, the chosen asset's deposit screen shows the user's address on its chain; a
 * withdrawal is not opened for a user without an asset PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class DepositTest extends WalletStandIn {

    /** The asset list for an operation (1 deposit, 2 withdraw), with a search typed in. */
    private static AccountListActivity searched(int operationType, String query, String shown) {
        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class,
                new Intent().putExtra("operationType", operationType)).setup().get();
        WalletStandIn.idleUntil("the assets are listed",
                () -> WalletStandIn.textView(list.findViewById(R.id.recyclerView), "Tether") != null);
        ((EditText) list.findViewById(R.id.searchEt)).setText(query);
        WalletStandIn.idle();
        RecyclerView results = list.findViewById(R.id.searchRecyclerView);
        WalletStandIn.clickRow(results, shown);
        return list;
    }

    @Test
    public void theChosenAssetsDepositScreenShowsTheUsersAddress() {
        AccountListActivity list = searched(1, "eth", "Ethereum");
        Intent deposit = shadowOf(list).getNextStartedActivity();
        assertEquals(DepositActivity.class.getName(), deposit.getComponent().getClassName());
        assertEquals("ETH", deposit.getStringExtra("name"));
        assertEquals("a0000001-0000-4000-8000-000000000002", deposit.getStringExtra("asset_uuid"));

        DepositActivity screen = Robolectric.buildActivity(DepositActivity.class, deposit).setup().get();
        TextView address = screen.findViewById(R.id.address);
        WalletStandIn.idleUntil("the address is shown", () -> address.getText().length() > 0);
        assertEquals(server.exchange.addresses(WalletStandIn.USER, "ETH").get(0).getAsJsonObject().get("value").getAsString(),
                address.getText().toString());
        assertEquals(View.VISIBLE, address.getVisibility());
    }

    @Test
    public void withoutAnAssetPinTheWithdrawFormIsNotOpened() {
        AccountListActivity list = searched(2, "usdt", "Tether");
        WalletStandIn.idle();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }
}
