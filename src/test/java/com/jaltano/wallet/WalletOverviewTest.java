package com.jaltano.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.jaltano.JaltanoConfig;
import com.jaltano.MainActivity;
import com.jaltano.basefex.OrderInput;
import com.jaltano.ui.asset.contract.ContractAssetDetailActivity;
import com.jaltano.ui.wallet.AssetListFragment;
import com.jaltano.ui.wallet.ContractAccountsFragment;
import com.jaltano.ui.wallet.SummaryFragment;
import com.jaltano.ui.wallet.WalletTradeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

import java.math.BigDecimal;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The wallet tab's overview: the total worth in BTC of the stand-in's balances (spot, OTC, fund
 * and contract cash at the last prices), and the eye toggle that hides it; the contract page's
 * figures with a position open and an order waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletOverviewTest extends WalletStandIn {

    private static final String TOTAL = "4.26428670";
    private static final String BTC_USDT = "550b34db-696e-4434-a126-196f827d9172";

    /** The wallet's overview, as the main screen's Wallet tab shows it. */
    private static View overview() {
        View root = shown(walletTab(), SummaryFragment.class).requireView();
        // spot 1.5 BTC + 20 ETH at 0.052381 + 50000 USDT at 42000; OTC 0.2 BTC + 1 ETH + 1000 USDT; contract 10000 USDT; fund 500 USDT
        idleUntil("the total is shown", () -> textView(root, TOTAL) != null);
        return root;
    }

    /**
     * Taps a page's tab (of the wallet's tabs or a page's own), as the user picks the page, once
     * all its tabs are there (the wallet's Mixin tab comes once the wallet is found authorized);
     * the pager slides to the page as frames are drawn.
     */
    static void tapTab(View page, int tabLayout, int tabs, int index) {
        idleUntil("the tabs are there", () -> ((TabLayout) page.findViewById(tabLayout)).getTabCount() == tabs);
        idle();
        tap(((TabLayout) page.findViewById(tabLayout)).getTabAt(index).view);
        frames(page);
        idle();
    }

    private static BigDecimal amount(View root, int id) {
        String text = ((TextView) root.findViewById(id)).getText().toString().replace(",", "");
        return text.matches("-?[0-9.]+") ? new BigDecimal(text) : null;
    }

    private static void assertAmount(String expected, View root, int id) {
        assertEquals(((TextView) root.findViewById(id)).getText().toString(), 0, new BigDecimal(expected).compareTo(amount(root, id)));
    }

    @Test
    public void totalIsTheWorthOfAllAccountsInBtc() {
        View root = overview();
        assertEquals(TOTAL, ((android.widget.TextView) root.findViewById(R.id.totalBTCTv)).getText().toString());
    }

    @Test
    public void theEyeHidesTheTotal() {
        View root = overview();
        tap(root.findViewById(R.id.hideLayout));
        idle();
        assertEquals(View.GONE, root.findViewById(R.id.totalBTCTv).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.totalBTCHideTv).getVisibility());
        String hidden = root.getContext().getString(R.string.str_hide_text);
        assertEquals(hidden, ((TextView) root.findViewById(R.id.totalBTCHideTv)).getText().toString());
        for (int id : new int[] {R.id.totalFiatHideTv, R.id.fundingHideView, R.id.spotHideView, R.id.cofferHideView}) {
            assertTrue(texts(root.findViewById(id)), textShown(root.findViewById(id), hidden));
        }
        // the setting is kept: shown again for the other tests
        tap(root.findViewById(R.id.hideLayout));
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.totalBTCTv).getVisibility());
    }

    @Test
    public void theContractPageAndAccountShowTheOpenPositionAndTheOrdersMargin() {
        // a position of 1 bought at 42000 (2100 USDT of margin at 20x) and a buy at 40000 waiting (2000), as the Contract tab places them
        JaltanoConfig.getBaseFexApi().createOrder(new OrderInput("1", "BTCUSD", "MARKET", "BUY", null, false, null, null, null));
        JaltanoConfig.getBaseFexApi().createOrder(new OrderInput("1", "BTCUSD", "LIMIT", "BUY", "40000", false, null, null, null));
        server.exchange.setPrice(BTC_USDT, "43000.00");   // the position is worth 43000 USDT and has gained 1000
        try {
            MainActivity main = walletTab();
            tapTab(main.getWindow().getDecorView(), R.id.wallet_tab_layout, 5, 2);
            tapTab(shown(main, WalletTradeFragment.class).requireView(), R.id.tabLayout, 4, 2);
            View page = shown(main, ContractAccountsFragment.class).requireView();
            idleUntil("the positions' value is shown", () -> amount(page, R.id.contractPositionValueTv) != null);
            assertAmount("1", page, R.id.contractPositionValueTv);            // 43000 USDT at 43000 a BTC
            assertAmount("0.02325581", page, R.id.contractUnPNLTv);          // 1000 USDT
            assertAmount("2100", page, R.id.positionMarginTv);
            assertAmount("2000", page, R.id.orderMarginTv);
            assertAmount("1000", page, R.id.unrealizedPNLTv);

            clickRow(page.findViewById(R.id.recyclerView), "USDT");
            Intent detail = next(main, ContractAssetDetailActivity.class);
            ContractAssetDetailActivity account = Robolectric.buildActivity(ContractAssetDetailActivity.class, detail).setup().get();
            View screen = account.getWindow().getDecorView();
            assertAmount("2100", screen, R.id.asset_margin_tv);
            assertAmount("2000", screen, R.id.asset_order_margin_tv);
            assertAmount("1000", screen, R.id.asset_unearned_pnl_tv);
            assertAmount("11000", screen, R.id.asset_margin_balance_tv);
        } finally {
            server.exchange.setPrice(BTC_USDT, "42000.00");
        }
    }

    @Test
    public void aClosedWalletsSpotListIsLetGo() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(main.get().findViewById(R.id.tab_wallet));
        idle();
        tap(shown(main.get(), SummaryFragment.class).requireView().findViewById(R.id.spotCard));
        frames(main.get().getWindow().getDecorView());
        WeakReference<AssetListFragment> spot = new WeakReference<>(shown(main.get(), AssetListFragment.class));
        main.pause().stop().destroy();
        main = null;
        // the list's module receiver, registered with the app's broadcast manager, no longer holds it
        idleUntil("the closed list is let go", () -> {
            System.gc();
            return spot.get() == null;
        });
    }
}
