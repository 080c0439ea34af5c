package com.jaltano.wallet;

import android.view.View;

import com.jaltano.ui.wallet.SummaryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static org.junit.Assert.assertEquals;

/**
 * The wallet tab's overview: the total worth in BTC of the stand-in's balances (spot, OTC, fund
 * and contract cash at the last prices), and the eye toggle that hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletOverviewTest extends WalletStandIn {

    private static final String TOTAL = "4.26428670";

    /** The wallet's overview, as the main screen's Wallet tab shows it. */
    private static View overview() {
        View root = shown(walletTab(), SummaryFragment.class).requireView();
        // spot 1.5 BTC + 20 ETH at 0.052381 + 50000 USDT at 42000; OTC 0.2 BTC + 1 ETH + 1000 USDT; contract 10000 USDT; fund 500 USDT
        idleUntil("the total is shown", () -> textView(root, TOTAL) != null);
        return root;
    }

    @Test
    public void totalIsTheWorthOfAllAccountsInBtc() {
        View root = overview();
        assertEquals(TOTAL, ((android.widget.TextView) root.findViewById(R.id.totalBTCTv)).getText().toString());
    }

    @Test
    public void theEyeHidesTheTotal() {
        View root = overview();
        root.findViewById(R.id.hideLayout).performClick();
        idle();
        assertEquals(View.GONE, root.findViewById(R.id.totalBTCTv).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.totalBTCHideTv).getVisibility());
        // the setting is kept: shown again for the other tests
        root.findViewById(R.id.hideLayout).performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.totalBTCTv).getVisibility());
    }
}
