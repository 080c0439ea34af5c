package com.jaltano.wallet;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltano.ui.wallet.WalletFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static org.junit.Assert.assertEquals;

/**
 * The wallet tab's overview: the total worth in BTC of the stand-in's balances (spot, OTC and
 * contract cash at the last prices), and the eye toggle that hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletOverviewTest extends WalletStandIn {

    /** The wallet tab's page, as the main screen adds it (hosted alone: the other tabs are other parts'). */
    private static View walletTab() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WalletFragment()).commitNow();
        View root = host.getWindow().getDecorView();
        // spot 1.5 BTC + 20 ETH at 0.052381 + 50000 USDT at 42000; OTC 0.2 BTC + 1 ETH + 1000 USDT; contract 10000 USDT
        WalletStandIn.idleUntil("the total is shown", () -> WalletStandIn.textView(root, "4.25238194") != null);
        return root;
    }

    @Test
    public void totalIsTheWorthOfAllAccountsInBtc() {
        View root = walletTab();
        assertEquals("4.25238194", ((android.widget.TextView) root.findViewById(R.id.totalBTCTv)).getText().toString());
    }

    @Test
    public void theEyeHidesTheTotal() {
        View root = walletTab();
        root.findViewById(R.id.hideLayout).performClick();
        WalletStandIn.idle();
        assertEquals(View.GONE, root.findViewById(R.id.totalBTCTv).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.totalBTCHideTv).getVisibility());
        // the setting is kept: shown again for the other tests
        root.findViewById(R.id.hideLayout).performClick();
        WalletStandIn.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.totalBTCTv).getVisibility());
    }
}
