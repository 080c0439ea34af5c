package com.jaltano.markets;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.github.fujianlian.klinechart.KLineChartAdapter;
import com.github.fujianlian.klinechart.KLineChartView;
import com.jaltano.MainActivity;
import com.jaltano.basefex.Instrument;
import com.jaltano.kline.ContractKlineIndexSettingActivity;
import com.jaltano.ui.index.contract.ContractCreateOrderView;
import com.jaltano.ui.market.ContractKchartFullScreenActivity;
import com.jaltano.ui.market.ContractMarketDetailActivity;
import com.jaltano.util.AppUtils;
import com.jaltano.util.KlineSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /**
     * The detail opens with the sub indicator it draws (MACD) picked and no progress bar once the candles show; its
     * full-screen button opens the full-screen chart, on which a tapped interval and indicator switch the chart
     * and the price follows a move; the detail reopened after an interval picked there shows that interval.
     */
    @Test
    public void theFullScreenChartSwitchesToTheIntervalAndIndicatorTapped() {
        MainActivity main = ContractOrdersTest.openContractTab();
        ContractCreateOrderView form = main.findViewById(R.id.orderCreateView);
        await("the tab has the contract's instrument", main.getWindow().getDecorView(), () -> form.getMInstrument() != null);
        tap(main.findViewById(R.id.detailView));
        ContractMarketDetailActivity detail = ContractOrdersTest.started(main, ContractMarketDetailActivity.class);
        KLineChartView drawn = detail.findViewById(R.id.kLineChartView);
        await("the detail shows its candles", detail.getWindow().getDecorView(), () -> drawn.getAdapter().getCount() > 1);
        TextView macd = detail.findViewById(R.id.indexMACDTv);   // at opening the sub chart draws MACD, the default
        assertTrue("the drawn sub indicator reads picked", drawn.getChildDraw() == 0 && macd.isSelected());
        assertEquals("and blue", AppUtils.resolveThemeColor(detail, R.attr.b1_blue), macd.getCurrentTextColor());
        assertFalse("the progress bar is hidden once the candles show", detail.findViewById(R.id.pb_progress).isShown());
        tap(detail.findViewById(R.id.candle_time_full_screen));
        ContractKchartFullScreenActivity full = ContractOrdersTest.started(detail, ContractKchartFullScreenActivity.class);
        View root = full.getWindow().getDecorView();
        KLineChartAdapter candles = ((KLineChartView) full.findViewById(R.id.fullkLineChartView)).getAdapter();
        await("the chart shows 15-minute candles", root, () -> candles.getCount() > 1 && candles.getItem(1).getTime() - candles.getItem(0).getTime() == 15 * 60_000L);
        tap(full.findViewById(R.id.candle_time_1h));
        await("the chart shows hour candles", root, () -> candles.getCount() > 1 && candles.getItem(1).getTime() - candles.getItem(0).getTime() == 60 * 60_000L);
        tap(full.findViewById(R.id.kdjText));
        assertEquals("the sub chart draws KDJ", 1, ((KLineChartView) full.findViewById(R.id.fullkLineChartView)).getChildDraw());
        assertTrue("the picks are kept", KlineSettings.isContractKline1h() && KlineSettings.isContractKlineKdj());
        // the price, from the live candle: moved until the candles' subscription (made once they have loaded) has reached the server
        awaitThePriceMoved("the price shows the move", root, () -> ((TextView) full.findViewById(R.id.current_price)).getText().toString().startsWith("42100"));
        tap(full.findViewById(R.id.candle_time_12h));
        await("the chart shows 12-hour candles", root, () -> candles.getCount() > 1 && candles.getItem(1).getTime() - candles.getItem(0).getTime() == 12 * 3600_000L);
        tap(full.findViewById(R.id.candle_time_5m));
        full.finish();
        ContractMarketDetailActivity again = Robolectric.buildActivity(ContractMarketDetailActivity.class, detail.getIntent()).setup().get();   // the detail reopened
        KLineChartAdapter shown = ((KLineChartView) again.findViewById(R.id.kLineChartView)).getAdapter();
        await("the reopened detail shows 5-minute candles", again.getWindow().getDecorView(), () -> again.findViewById(R.id.candle_time_more).isSelected()
                && shown.getCount() > 1 && shown.getItem(1).getTime() - shown.getItem(0).getTime() == 5 * 60_000L);
        // dragged back (rightwards) as a finger does until the chart's start is reached, where the detail pages in older candles
        KLineChartView chart = again.findViewById(R.id.kLineChartView);
        long first = shown.getItem(0).getTime();
        await("the detail dragged back loads candles older than the first", again.getWindow().getDecorView(), () -> {
            if (shown.getItem(0).getTime() == first) drag(chart, chart.getWidth() / 2f);
            return shown.getItem(0).getTime() < first;
        });
        for (int i = 1; i < shown.getCount(); i++) {
            assertEquals("the older candles keep the 5-minute spacing", 5 * 60_000L, shown.getItem(i).getTime() - shown.getItem(i - 1).getTime());
        }
        assertTrue("the oldest candle has its MA", shown.getItem(0).ma[0] > 0);
    }

    /**
     * The detail's intervals, picked by touch (1h, then 30m from the More pop-up), open the full screen at
     * that interval; the indicator tapped shows blue, the others grey; Depth shows the depth chart in the K-line's place and a frame draws it; Indicators
     * opens the contract's indicator settings.
     */
    @Test
    public void thePickedIntervalOpensTheFullScreenAndDepthAndIndicatorsOpenTheirs() {
        Instrument btc = com.jaltano.JaltanoConfig.getBaseFexApi().getInstruments().stream().filter(i -> i.getSymbol().equals("BTCUSD")).findFirst().get();
        ContractMarketDetailActivity detail = Robolectric.buildActivity(ContractMarketDetailActivity.class,   // as a row opens it
                new Intent(RuntimeEnvironment.getApplication(), ContractMarketDetailActivity.class).putExtra("instrument", btc)).setup().get();
        View root = detail.getWindow().getDecorView();
        idle();
        ContractOrdersTest.tapOnPage(detail.findViewById(R.id.candle_time_1h));
        ContractOrdersTest.tapOnPage(detail.findViewById(R.id.candle_time_full_screen));
        ContractKchartFullScreenActivity full = ContractOrdersTest.started(detail, ContractKchartFullScreenActivity.class);
        int blue = AppUtils.resolveThemeColor(full, R.attr.b1_blue);
        assertEquals("the full screen opens at 1h", blue, ((TextView) full.findViewById(R.id.candle_time_1h)).getCurrentTextColor());
        full.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(detail);   // back on the detail
        idle();
        ContractOrdersTest.tapOnPage(detail.findViewById(R.id.candle_time_more_layout));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.candle_time_30m));
        ContractOrdersTest.tapOnPage(detail.findViewById(R.id.candle_time_full_screen));
        full = ContractOrdersTest.started(detail, ContractKchartFullScreenActivity.class);
        assertEquals("the full screen opens at 30m", blue, ((TextView) full.findViewById(R.id.candle_time_30m)).getCurrentTextColor());
        full.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(detail);
        idle();
        ContractOrdersTest.tapOnPage(detail.findViewById(R.id.indexKDJTv));
        assertEquals("the picked indicator is blue", blue, ((TextView) detail.findViewById(R.id.indexKDJTv)).getCurrentTextColor());
        assertEquals("an indicator not picked is grey", AppUtils.resolveThemeColor(detail, R.attr.b1_text_light_dark_gray),
                ((TextView) detail.findViewById(R.id.indexMACDTv)).getCurrentTextColor());

        ContractOrdersTest.tapOnPage(detail.findViewById(R.id.candle_depth_tv));
        frames(root);
        assertTrue("the depth chart is shown", detail.findViewById(R.id.depth_chart_view).isShown());
        assertFalse("the K-line is hidden", detail.findViewById(R.id.kLineChartView).isShown());

        ContractOrdersTest.tapOnPage(detail.findViewById(R.id.candle_time_index));
        assertEquals(ContractKlineIndexSettingActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** The detail opens in the theme the app is in (the dark one unless the user picked light). */
    @Test
    public void theDetailOpensInTheAppsTheme() {
        Instrument btc = com.jaltano.JaltanoConfig.getBaseFexApi().getInstruments().stream().filter(i -> i.getSymbol().equals("BTCUSD")).findFirst().get();
        ContractMarketDetailActivity detail = Robolectric.buildActivity(ContractMarketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContractMarketDetailActivity.class).putExtra("instrument", btc)).setup().get();
        int picked = com.jaltano.app.AppTheme.manager.isLightTheme() ? R.style.AppLightTheme : R.style.AppDarkTheme;
        int applied = shadowOf(detail).callGetThemeResId();
        assertEquals("the detail's theme is the app's", picked, applied);
    }

    /** The full-screen chart sent to the background and brought back shows the price from the live candle again. */
    @Test
    public void theFullScreenChartBroughtBackFollowsThePriceAgain() {
        Instrument btc = com.jaltano.JaltanoConfig.getBaseFexApi().getInstruments().stream().filter(i -> i.getSymbol().equals("BTCUSD")).findFirst().get();
        ContractMarketDetailActivity detail = Robolectric.buildActivity(ContractMarketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContractMarketDetailActivity.class).putExtra("instrument", btc)).setup().get();
        idle();
        ContractOrdersTest.tapOnPage(detail.findViewById(R.id.candle_time_full_screen));
        Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(detail).getNextStartedActivity()) != null));
        org.robolectric.android.controller.ActivityController<ContractKchartFullScreenActivity> screen =
                Robolectric.buildActivity(ContractKchartFullScreenActivity.class, next[0]).setup();
        ContractKchartFullScreenActivity full = screen.get();
        View root = full.getWindow().getDecorView();
        KLineChartAdapter candles = ((KLineChartView) full.findViewById(R.id.fullkLineChartView)).getAdapter();
        await("the chart shows its candles", root, () -> candles.getCount() > 1);
        idle();
        screen.pause().stop();   // the app sent to the background
        idle();
        screen.restart().start().resume();   // and brought back
        awaitThePriceMoved("the price shows the move", root, () -> ((TextView) full.findViewById(R.id.current_price)).getText().toString().startsWith("42100"));
    }

    /** A page of older candles that fails (the connection dropped as the detail is dragged back) leaves the chart following the price. */
    @Test
    public void theDetailFollowsThePriceAfterAPageOfOlderCandlesFailed() throws java.io.IOException {
        Instrument btc = com.jaltano.JaltanoConfig.getBaseFexApi().getInstruments().stream().filter(i -> i.getSymbol().equals("BTCUSD")).findFirst().get();
        ContractMarketDetailActivity detail = Robolectric.buildActivity(ContractMarketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContractMarketDetailActivity.class).putExtra("instrument", btc)).setup().get();
        View root = detail.getWindow().getDecorView();
        KLineChartView chart = detail.findViewById(R.id.kLineChartView);
        KLineChartAdapter shown = chart.getAdapter();
        await("the detail shows its candles", root, () -> shown.getCount() > 1);
        whileTheContractHostIsDown(down -> {
            await("the detail dragged back asks for older candles", root, () -> {
                if (down.getRequestCount() == 0) drag(chart, chart.getWidth() / 2f);
                return down.getRequestCount() > 0;
            });
            await("the failed page is done with", root, () -> !detail.findViewById(R.id.pb_progress).isShown());
        });
        awaitThePriceMoved("the last candle follows the price", root, () -> shown.getItem(shown.getCount() - 1).getClosePrice() == 42100f);
    }

    /** The full-screen chart whose interval failed to load (the connection dropped) goes on showing the price from the live candle. */
    @Test
    public void theFullScreenChartFollowsThePriceAfterAnIntervalFailedToLoad() throws java.io.IOException {
        Instrument btc = com.jaltano.JaltanoConfig.getBaseFexApi().getInstruments().stream().filter(i -> i.getSymbol().equals("BTCUSD")).findFirst().get();
        ContractKchartFullScreenActivity full = Robolectric.buildActivity(ContractKchartFullScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ContractKchartFullScreenActivity.class).putExtra("symbol", com.jaltano.symbol.SymbolCache.INSTANCE.getSymbolMap().get("BTCUSD")).putExtra("instrument", btc)).setup().get();
        View root = full.getWindow().getDecorView();
        KLineChartAdapter candles = ((KLineChartView) full.findViewById(R.id.fullkLineChartView)).getAdapter();
        await("the chart shows its candles", root, () -> candles.getCount() > 1);
        whileTheContractHostIsDown(down -> {
            tap(full.findViewById(R.id.candle_time_1h));
            await("the hour candles are asked for", root, () -> down.getRequestCount() > 0);
        });
        awaitThePriceMoved("the price shows the move", root, () -> ((TextView) full.findViewById(R.id.current_price)).getText().toString().startsWith("42100"));
    }

    /** Runs step while the app's contract host is one that drops each request unanswered (counting them), then sets the stand-in's host back. */
    private static void whileTheContractHostIsDown(java.util.function.Consumer<okhttp3.mockwebserver.MockWebServer> step) throws java.io.IOException {
        okhttp3.mockwebserver.MockWebServer down = new okhttp3.mockwebserver.MockWebServer();
        down.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return new okhttp3.mockwebserver.MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        down.start();
        com.jaltano.JaltanoConfig.setContractDomain("127.0.0.1:" + down.getPort());
        try {
            step.accept(down);
        } finally {
            com.jaltano.JaltanoConfig.setContractDomain(server.host());
            down.shutdown();
        }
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
