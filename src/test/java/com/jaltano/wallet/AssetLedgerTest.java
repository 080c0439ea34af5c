package com.jaltano.wallet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaltano.model.AccountBalance2;
import com.jaltano.ui.asset.spot.SpotAssetDetailActivity;
import com.jaltano.util.ActivityNavigator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ledger of a spot account: opened as the wallet's asset list opens it, it lists the
 * stand-in's changes of that asset's balance with the balance each left.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetLedgerTest extends WalletStandIn {

    /** Runs after the base class has started the server. */
    @BeforeClass
    public static void seedWithdrawal() {
        JsonObject withdrawal = new JsonObject();
        withdrawal.addProperty("asset_uuid", WalletStandIn.USDT);
        withdrawal.addProperty("amount", "300");
        withdrawal.addProperty("target_address", "0x00000000000000000000000000000000000000aa");
        server.exchange.withdraw(WalletStandIn.USER, withdrawal);
    }

    @Test
    public void theSpotLedgerListsTheAssetsBalanceChanges() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // the spot account as acct/v1/me/spot/valuated_accounts serves it
        AccountBalance2 usdt = new Gson().fromJson(server.exchange.account(WalletStandIn.USER, "USDT"), AccountBalance2.class);
        ActivityNavigator.openSpotAssetDetail(host, usdt);
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(SpotAssetDetailActivity.class.getName(), detail.getComponent().getClassName());

        SpotAssetDetailActivity screen = Robolectric.buildActivity(SpotAssetDetailActivity.class, detail).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_list);
        WalletStandIn.idleUntil("the ledger is listed", () -> WalletStandIn.textView(list, "-300") != null);
        // the user scrolls down to the older entries
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        WalletStandIn.idle();
        assertNotNull("the seeded deposit", WalletStandIn.textView(list, "+2500"));
        View row = WalletStandIn.textView(list, "-300");
        while (row.getParent() != list) row = (View) row.getParent();
        assertEquals("the balance the withdrawal left", "49700",
                ((android.widget.TextView) row.findViewById(R.id.tvAmount)).getText().toString());
        assertNull("no other asset's changes", WalletStandIn.textView(list, "+1.5"));
    }
}
