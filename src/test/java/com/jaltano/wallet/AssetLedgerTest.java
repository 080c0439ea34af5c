package com.jaltano.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jaltano.MainActivity;
import com.jaltano.ui.asset.fund.FundAssetDetailActivity;
import com.jaltano.ui.asset.spot.SpotAssetDetailActivity;
import com.jaltano.ui.wallet.AssetListFragment;
import com.jaltano.ui.wallet.SummaryFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ledgers of the wallet's accounts, as a user reaches them: the overview's card, the account
 * list (its total), the asset's row. The spot ledger lists the stand-in's changes of that asset's
 * balance with the balance each left; the fund ledger lists the transfers that moved the fund
 * account.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetLedgerTest extends WalletStandIn {

    /** Runs after the base class has started the server. */
    @BeforeClass
    public static void seedWithdrawalAndTransfer() {
        JsonObject withdrawal = new JsonObject();
        withdrawal.addProperty("asset_uuid", WalletStandIn.USDT);
        withdrawal.addProperty("amount", "300");
        withdrawal.addProperty("target_address", "0x00000000000000000000000000000000000000aa");
        server.exchange.withdraw(WalletStandIn.USER, withdrawal);
        transferAtServer("100", "FUND", "SPOT");
    }

    /** The asset's row on the list the overview's card opens, tapped, and the ledger screen it starts. */
    private static <T extends android.app.Activity> T ledger(int card, Class<T> screen, String total) {
        MainActivity main = walletTab();
        tap(shown(main, SummaryFragment.class).requireView().findViewById(card));
        // the card's page slides in
        frames(main.getWindow().getDecorView());
        RecyclerView accounts = shown(main, AssetListFragment.class).requireView().findViewById(R.id.recyclerView);
        idleUntil("the accounts' total is shown", () -> textView(accounts, total) != null);
        // the user scrolls down past the list's header until the asset's row is in view
        while (accounts.canScrollVertically(1)
                && (textView(accounts, "Tether") == null || row(accounts, "Tether").getBottom() > accounts.getHeight())) {
            accounts.scrollBy(0, accounts.getHeight() / 2);
            idle();
        }
        clickRow(accounts, "Tether");
        return Robolectric.buildActivity(screen, next(main, screen)).setup().get();
    }

    @Test
    public void theSpotLedgerListsTheAssetsBalanceChanges() {
        // the Trade card's spot accounts: 1.5 BTC + 20 ETH + 49800 USDT in BTC
        SpotAssetDetailActivity screen = ledger(R.id.spotCard, SpotAssetDetailActivity.class, "3.73333428");
        RecyclerView list = screen.findViewById(R.id.rv_list);
        idleUntil("the ledger is listed", () -> textView(list, "-300") != null);
        // the user scrolls down to the older entries
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        assertNotNull("the seeded deposit", textView(list, "+2500"));
        assertNotNull("the transfer in", textView(list, "+100"));
        View row = textView(list, "-300");
        while (row.getParent() != list) row = (View) row.getParent();
        assertEquals("the balance the withdrawal left", "49700",
                ((TextView) row.findViewById(R.id.tvAmount)).getText().toString());
        assertNull("no other asset's changes", textView(list, "+1.5"));
        tap(screen.findViewById(R.id.iv_back));
        assertTrue("the back button closes the page", screen.isFinishing());
    }

    @Test
    public void theSpotLedgerIsDrawnBeforeAFilterIsPicked() {
        SpotAssetDetailActivity screen = ledger(R.id.spotCard, SpotAssetDetailActivity.class, "3.73333428");
        RecyclerView list = screen.findViewById(R.id.rv_list);
        idleUntil("the ledger is listed", () -> textView(list, "-300") != null);
        // the time and type filters hold no text and no hint until one is picked
        assertTrue(screen.findViewById(R.id.tvTime).isShown());
        frames(screen.getWindow().getDecorView());
        assertNotNull("the ledger is still listed", textView(list, "-300"));
    }

    @Test
    public void theFundLedgerListsTheTransfers() {
        // the fund card's accounts: 400 USDT in BTC
        FundAssetDetailActivity screen = ledger(R.id.fundingCard, FundAssetDetailActivity.class, "0.00952380");
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        idleUntil("the transfer is listed", () -> textView(list, "-100") != null);
        assertNotNull("the balance it left", textView(list, "400"));
        tap(screen.findViewById(R.id.back));
        assertTrue("the back button closes the page", screen.isFinishing());
    }
}
