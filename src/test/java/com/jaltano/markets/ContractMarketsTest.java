package com.jaltano.markets;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jaltano.MainActivity;
import com.jaltano.basefex.Instrument;
import com.jaltano.ui.market.ContractMarketDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contract markets against the stand-in's contract server: the markets tab's contract page lists
 * the server's instruments, a row opens the contract's detail with its instrument, and the detail
 * shows the contract's price, its size from the server's spec and, on its tab, the order book; with euro picked, the page
 * values a contract in euro.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractMarketsTest extends StandIn {

    @Before
    public void loadTheContractSymbols() {
        StandIn.loadContractSymbols();
    }

    @Test
    public void theContractPageListsTheInstrumentsAndARowOpensTheContractsDetail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.tab_markets));
        idle();
        ViewPager pages = main.findViewById(R.id.viewpager);
        idleUntil(() -> pages.getAdapter() != null);   // the tabs show once the market list has come
        // the markets tab's own tabs, in its top bar (the pager's pages hold tab layouts of their own: the spot page's)
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tabLayout);
        View root = main.getWindow().getDecorView();
        int[] at = new int[2];
        // the contracts page, tapped again when the market list's second load (the tab's and the app's) puts its pages back to the first
        await("the contracts page is on the screen and lists the server's contracts", root, () -> {
            if (pages.getCurrentItem() != 2) tap(tabs.getTabAt(2).view);
            pages.computeScroll();   // the pager's scroll to the page goes on as the screen draws, which Robolectric does not
            LinearLayout shown = main.findViewById(R.id.usdtContainer);
            if (shown == null) return false;
            shown.getLocationInWindow(at);
            return at[0] == 0 && textShown(shown, "BTCUSD") && textShown(root, "ETHUSD");
        });
        LinearLayout rows = main.findViewById(R.id.usdtContainer);
        tap(rows.getChildAt(0));
        Intent[] started = new Intent[1];
        assertTrue(idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(ContractMarketDetailActivity.class.getName(), started[0].getComponent().getClassName());
        Instrument instrument = (Instrument) started[0].getSerializableExtra("instrument");
        assertNotNull(instrument);
        assertEquals("BTCUSD", instrument.getSymbol());

        ContractMarketDetailActivity detail = Robolectric.buildActivity(ContractMarketDetailActivity.class, started[0]).setup().get();
        View detailRoot = detail.getWindow().getDecorView();
        assertTrue("the latest price is shown", idleUntil(() -> textShown(detailRoot, "42000")));
        TextView spec = detail.findViewById(R.id.tv_spec721);
        assertTrue("the contract size comes from the spec", idleUntil(() -> spec.getText().toString().endsWith("= 1 BTC")));
        // the order book, on its tab: the market's best ask and bid, 0.1% either side of 42000
        ContractOrdersTest.tapOnPage(detail.findViewById(R.id.tab_depth));
        await("the order book shows the asks and bids", detailRoot, () -> textShown(detail.findViewById(R.id.sell_container), "42042")
                && textShown(detail.findViewById(R.id.buy_container), "41958"));
    }

    @Test
    public void withEuroPickedAContractIsValuedAtItsPriceInUsdtInEuro() {
        com.jaltano.app.FiatPriceManager fiat = com.jaltano.app.FiatPriceManager.INSTANCE;
        com.jaltano.model.LocaleInfo before = fiat.getCurrentFiatPriceEntity();
        fiat.setCurrentFiatPriceEntity(fiat.getFiatPriceList().stream().filter(f -> f.getName().equals("EUR")).findFirst().get());   // as the settings pick it
        try {
            idleUntil(() -> fiat.convertAmount("USDT", "1") != null);   // the rate the app asks the server for
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            tap(main.findViewById(R.id.tab_markets));
            ViewPager pages = main.findViewById(R.id.viewpager);
            com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tabLayout);
            // BTCUSD's 42000 USD over USDT's 1 USD is 42000 USDT, at the stand-in's 0.92 EUR a USDT
            await("the contracts page values BTCUSD in euro", main.getWindow().getDecorView(), () -> {
                if (pages.getAdapter() != null && pages.getCurrentItem() != 2) tap(tabs.getTabAt(2).view);
                LinearLayout rows = main.findViewById(R.id.usdtContainer);
                return rows != null && rows.getChildCount() > 0 && textShown(rows.getChildAt(0), "≈ 38640.00 EUR");
            });
        } finally {
            fiat.setCurrentFiatPriceEntity(before);
        }
    }
}
