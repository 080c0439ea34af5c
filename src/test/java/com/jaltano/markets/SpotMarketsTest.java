package com.jaltano.markets;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.github.fujianlian.klinechart.KLineChartView;
import com.jaltano.MainActivity;
import com.jaltano.kline.KLineChartFullScreenActivity;
import com.jaltano.kline.KlineIndexEmaActivity;
import com.jaltano.kline.KlineIndexMaActivity;
import com.jaltano.kline.KlineIndexSettingActivity;
import com.jaltano.kline.MarketTradeDetailActivity;
import com.jaltano.util.AppUtils;
import com.jaltano.util.KlineSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The spot markets against the stand-in exchange: the pair detail draws the server's candles, its
 * BOLL tab switches the chart and shows blue, its coin-info tab shows the coin from the info service, and it opens the full-screen chart with the pair; the MA settings store the periods typed, capped at 1000; a pair made favourite on its detail is kept on the server, and taken off
 * there again; the manage screen removes a favourite and its dialog adds one found by name; the search (the markets tab's button) lists the pairs whose base name holds what is typed; the concept boards
 * show the server's concepts and a board opens with its coins; a ticker the server pushes changes
 * the price on the pair's row of the spot list (under its labelled sort headers), of the
 * favourites (or, with none, of the recommended pairs) and of the detail's pair selector (which show the last price), the app's own socket connecting as it starts; the trade tab shows the market's
 * trading rules and the list of all, and the margin page the user's fee rates.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotMarketsTest extends StandIn {

    /** The list (found anew: a reload of the markets makes the pages anew) laid out as on a phone's screen, showing the text. */
    private static boolean listShows(View root, int listId, String text) {
        View list = root.findViewById(listId);
        if (list == null) return false;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return textShown(list, text);
    }

    /**
     * BTC-USDT's price moved on the server twice shows on the list's row; the first may come in the
     * subscription's snapshot, the second only pushed. The seeded price is put back for the other tests.
     */
    private static void pushedPricesShowOn(View root, int listId) {
        await("the row shows the seeded price", root, () -> listShows(root, listId, "42000.00"));
        try {
            StandIn.exchange.setPrice(StandIn.BTC_USDT, "43125.50");
            await("the new price is shown on the row", root, () -> listShows(root, listId, "43125.50"));
            StandIn.exchange.setPrice(StandIn.BTC_USDT, "43250.75");
            await("the pushed price is shown on the row", root, () -> listShows(root, listId, "43250.75"));
        } finally {
            StandIn.exchange.setPrice(StandIn.BTC_USDT, "42000.00");
        }
    }

    @Test
    public void aTickerPushedAfterTheListIsShownChangesTheRowsPrice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.tab_markets));
        idle();
        androidx.viewpager.widget.ViewPager pages = main.findViewById(R.id.viewpager);
        idleUntil(() -> pages.getAdapter() != null);   // the tabs show once the market list has come
        tap(((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).view);
        frames(main.getWindow().getDecorView());
        pushedPricesShowOn(main.getWindow().getDecorView(), R.id.rc_market_list);   // the USDT group's list
        // the list's sort headers name what they sort by
        assertEquals("Coin", ((android.widget.TextView) main.findViewById(R.id.sort_name)).getText().toString());
        assertEquals("Price", ((android.widget.TextView) main.findViewById(R.id.sort_price)).getText().toString());
        assertEquals("Change", ((android.widget.TextView) main.findViewById(R.id.sort_change)).getText().toString());
    }

    @Test
    public void aTickerPushedReachesTheFavouritesRow() {
        StandIn.exchange.addFavourites(StandIn.USER, java.util.Collections.singletonList(StandIn.BTC_USDT));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            tap(main.findViewById(R.id.tab_markets));   // the favourites are the markets tab's first page
            pushedPricesShowOn(main.getWindow().getDecorView(), R.id.favMarketRv);
        } finally {
            StandIn.exchange.removeFavourite(StandIn.USER, StandIn.BTC_USDT);
        }
    }

    @Test
    public void aTickerPushedReachesTheRecommendedRowOfAUserWithoutFavourites() {
        // the app started from its launcher, which loads the pairs recommended for the favourites
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(com.jaltano.activity.LauncherActivity.class).setup();
        idleUntil(() -> !com.jaltano.manager.MarketFavouriteManager.getInstance().getRecommendedFavouriteMarkets().isEmpty());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.tab_markets));   // the favourites page shows the recommendations
        pushedPricesShowOn(main.getWindow().getDecorView(), R.id.recommendRv);
    }

    /** BTC-USDT's detail, as a markets row opens it. */
    private static MarketTradeDetailActivity btcUsdtDetail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketTradeDetailActivity.class)
                .putExtra("asset_pair_json", StandIn.pairJson(StandIn.BTC_USDT));
        return Robolectric.buildActivity(MarketTradeDetailActivity.class, intent).setup().get();
    }

    @Test
    public void thePairDetailDrawsTheServersCandlesAndOpensTheFullScreenChart() {
        MarketTradeDetailActivity detail = btcUsdtDetail();
        KLineChartView chart = detail.findViewById(R.id.kLineChartView);
        assertTrue("the candles are drawn", idleUntil(() -> chart.getAdapter().getCount() >= 100));
        BigDecimal lastClose = chart.getAdapter().getItem(chart.getAdapter().getCount() - 1).getClose();
        assertEquals(0, new BigDecimal("42000").compareTo(lastClose));

        View boll = shownText(detail.getWindow().getDecorView(), "BOLL");
        assertTrue("the BOLL indicator tab is shown", boll != null);
        tap(boll);
        assertTrue("the tab shown switches the chart to BOLL", boll.isSelected() && KlineSettings.isKlineBoll());
        assertEquals("the picked indicator is blue", AppUtils.resolveThemeColor(detail, R.attr.b1_blue), ((android.widget.TextView) boll).getCurrentTextColor());
        assertEquals("an indicator not picked is grey", AppUtils.resolveThemeColor(detail, R.attr.b1_text_light_dark_gray),
                ((android.widget.TextView) detail.findViewById(R.id.indexMATv)).getCurrentTextColor());

        // the coin-info tab shows once the info service has answered; it shows the coin's facts
        View coinTab = detail.findViewById(R.id.switch_asset_detail);
        assertTrue("the coin-info tab is shown", idleUntil(coinTab::isShown));
        tap(coinTab);
        View coinInfo = detail.findViewById(R.id.asset_detail_area);
        await("the coin's info is shown", coinInfo, () -> textShown(coinInfo, "https://bitcoin.org") && textShown(coinInfo, "2009-01-03"));

        tap(detail.findViewById(R.id.candle_time_full_screen));
        Intent full = shadowOf(detail).getNextStartedActivity();
        assertEquals(KLineChartFullScreenActivity.class.getName(), full.getComponent().getClassName());
        KLineChartFullScreenActivity fullScreen = Robolectric.buildActivity(KLineChartFullScreenActivity.class, full).setup().get();
        KLineChartView fullChart = fullScreen.findViewById(R.id.fullkLineChartView);
        assertTrue("the full-screen chart draws the same pair", idleUntil(() -> fullChart.getAdapter().getCount() >= 100));
    }

    /** The full-screen chart switched to 1m takes the live candle of the next minute as a new candle. */
    @Test
    public void theFullScreenChartAt1mAddsTheNextMinutesLiveCandle() {
        long minute = 1_800_000_300_000L;   // five minutes into a quarter hour
        StandIn.exchange.candleTime = minute;
        try {
            KLineChartFullScreenActivity full = Robolectric.buildActivity(KLineChartFullScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    KLineChartFullScreenActivity.class).putExtra("asset_pair_json", StandIn.pairJson(StandIn.BTC_USDT))).setup().get();
            View root = full.getWindow().getDecorView();
            com.github.fujianlian.klinechart.KLineChartAdapter candles = ((KLineChartView) full.findViewById(R.id.fullkLineChartView)).getAdapter();
            tap(full.findViewById(R.id.candle_time_1m));
            await("the chart shows minute candles", root, () -> candles.getCount() > 1 && candles.getItem(1).getTime() - candles.getItem(0).getTime() == 60_000L);
            int count = candles.getCount();
            StandIn.exchange.candleTime = minute + 60_000L;
            // pushed once the 1m subscription has reached the server
            StandIn.awaitThePriceMoved("the next minute's candle is added", root, () -> candles.getCount() == count + 1);
        } finally {
            StandIn.exchange.candleTime = 0;
        }
    }

    @Test
    public void thePairSelectorOfTheDetailShowsTheLastPriceAndItsPushes() {
        MarketTradeDetailActivity detail = btcUsdtDetail();
        idle();
        tap(detail.findViewById(R.id.selectorIv));
        // found by its type: a screen an earlier test left open may show a dialog meanwhile, which would be the latest
        android.app.Dialog selector = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof com.jaltano.ui.index.SpotMarketSelectorDialog).findFirst().get();
        pushedPricesShowOn(selector.getWindow().getDecorView(), R.id.marketRv);
    }

    @Test
    public void thePairDetailsDepthTabShowsTheDepthChart() {
        MarketTradeDetailActivity detail = btcUsdtDetail();
        idle();
        tap(detail.findViewById(R.id.candle_depth_tv));
        frames(detail.getWindow().getDecorView());
        assertTrue("the depth chart is shown", detail.findViewById(R.id.depth_chart_view).isShown());
        assertTrue("the K-line is hidden", !detail.findViewById(R.id.kLineChartView).isShown());
    }

    @Test
    public void theMaSettingsStoreThePeriodsTypedCappedAt1000() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KlineIndexMaActivity.class)
                .putExtra("asset_pair_json", StandIn.pairJson(StandIn.BTC_USDT));
        KlineIndexMaActivity settings = Robolectric.buildActivity(KlineIndexMaActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.maShortInput)).setText("7");
        ((EditText) settings.findViewById(R.id.maLongInput)).setText("5000");
        assertEquals("1000", ((EditText) settings.findViewById(R.id.maLongInput)).getText().toString());
        tap(settings.findViewById(R.id.confirmButton));

        assertEquals(7, KlineSettings.getKlineMaI());
        assertEquals(1000, KlineSettings.getKlineMaIII());
        assertEquals(KlineIndexSettingActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEmaSettingsCapALongNumberTypedAt1000() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KlineIndexEmaActivity.class)
                .putExtra("asset_pair_json", StandIn.pairJson(StandIn.BTC_USDT));
        KlineIndexEmaActivity settings = Robolectric.buildActivity(KlineIndexEmaActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.emaLongInput)).setText("12345678901");
        assertEquals("1000", ((EditText) settings.findViewById(R.id.emaLongInput)).getText().toString());
    }

    @Test
    public void thePairDetailTakesTheAppsTheme() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MarketTradeDetailActivity detail = btcUsdtDetail();
        assertEquals("the detail's background is the app's", AppUtils.resolveThemeColor(main, R.attr.b1_background),
                AppUtils.resolveThemeColor(detail, R.attr.b1_background));
    }

    @Test
    public void theTimeSharingPickedInTheMorePopupLoadsItsCandles() {
        MarketTradeDetailActivity detail = btcUsdtDetail();
        KLineChartView chart = detail.findViewById(R.id.kLineChartView);
        assertTrue("the candles are drawn", idleUntil(() -> chart.getAdapter().getCount() >= 100));
        tap(detail.findViewById(R.id.candle_time_more_layout));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.fenText));
        assertTrue("the time-sharing chart is drawn once its candles have come", idleUntil(() -> !chart.isLoading()));
    }

    @Test
    public void aPairMadeFavouriteOnItsDetailIsKeptOnTheServer() {
        MarketTradeDetailActivity detail = btcUsdtDetail();
        idle();
        tap(detail.findViewById(R.id.market_collection_button));
        assertTrue("the favourite reaches the server", idleUntil(() -> StandIn.exchange.favourites(StandIn.USER).toString().contains(StandIn.BTC_USDT)));
        // the message shown over the title bar goes before the user taps again
        idleUntil(() -> !textShown(detail.getWindow().getDecorView(), detail.getString(R.string.str_add_favourite_success)));
        tap(detail.findViewById(R.id.market_collection_button));
        assertTrue("the removal reaches the server", idleUntil(() -> StandIn.exchange.favourites(StandIn.USER).size() == 0));

    }

    @Test
    public void theSearchListsThePairsByBaseName() {
        // the markets tab's search button, once the home tab has loaded the search's configuration
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> com.jaltano.index.IndexRepository.getInstance().getMidButtonConfig() != null);
        tap(main.findViewById(R.id.tab_markets));
        idle();
        tap(main.findViewById(R.id.iv_search_button));
        Intent[] started = new Intent[1];
        assertTrue("the search screen opens", idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        com.jaltano.ui.index.SearchMarketActivity search = Robolectric.buildActivity(com.jaltano.ui.index.SearchMarketActivity.class, started[0]).setup().get();
        ((EditText) search.findViewById(R.id.searchEt)).setText("eth");
        RecyclerView results = search.findViewById(R.id.searchRecyclerview);
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 1080, 1920);
        assertTrue(texts(results), textShown(results, "ETH/USDT"));
        assertTrue(textShown(results, "ETH/BTC"));
        assertTrue(!textShown(results, "BTC/USDT"));
    }

    /** The text view shown with exactly this text, as a user finds it. */
    private static View shownText(View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown() && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = shownText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static android.widget.GridView firstGrid(View view) {
        if (view instanceof android.widget.GridView && view.isShown()) return (android.widget.GridView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.GridView grid = firstGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }

    @Test
    public void theConceptBoardsOpenABoardWithItsCoins() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.tab_markets));
        idle();
        androidx.viewpager.widget.ViewPager pages = main.findViewById(R.id.viewpager);
        idleUntil(() -> pages.getAdapter() != null);   // the tabs show once the market list has come
        // the boards' tab, tapped; the pages slide over as frames are drawn
        tap(((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).view);
        frames(main.getWindow().getDecorView());
        View root = main.getWindow().getDecorView();
        await("the server's concepts are shown", root, () -> textShown(root, "Smart contracts") && firstGrid(root) != null);

        tap(firstGrid(root).getChildAt(0));
        Intent board = shadowOf(main).getNextStartedActivity();
        assertEquals(com.jaltano.ui.index.ConceptDetailActivity.class.getName(), board.getComponent().getClassName());
        com.jaltano.ui.index.ConceptDetailActivity detail = Robolectric.buildActivity(com.jaltano.ui.index.ConceptDetailActivity.class, board).setup().get();
        View detailRoot = detail.getWindow().getDecorView();
        await("the board shows its coins", detailRoot, () -> textShown(detailRoot, "Store of value") && textShown(detailRoot, "BTC"));
    }

    @Test
    public void theFavouritesAreRemovedAndAddedOnTheManageScreen() {
        StandIn.exchange.addFavourites(StandIn.USER, java.util.Collections.singletonList(StandIn.BTC_USDT));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the home tab loads the search's configuration the add button's dialog needs
            idleUntil(() -> com.jaltano.index.IndexRepository.getInstance().getMidButtonConfig() != null);
            tap(main.findViewById(R.id.tab_markets));
            View root = main.getWindow().getDecorView();
            await("the favourite is listed", root, () -> listShows(root, R.id.favMarketRv, "BTC"));
            tap(main.findViewById(R.id.favEditIv));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(com.jaltano.widget.MarketManageActivity.class.getName(), intent.getComponent().getClassName());
            com.jaltano.widget.MarketManageActivity manage = Robolectric.buildActivity(com.jaltano.widget.MarketManageActivity.class, intent).setup().get();
            View manageRoot = manage.getWindow().getDecorView();
            await("the manage screen lists the favourite", manageRoot, () -> listShows(manageRoot, R.id.rw_markets, "/USDT"));
            tap(((RecyclerView) manage.findViewById(R.id.rw_markets)).getChildAt(0).findViewById(R.id.iv_market_remove));
            assertTrue("the removal reaches the server", idleUntil(() -> StandIn.exchange.favourites(StandIn.USER).size() == 0));

            tap(manage.findViewById(R.id.tv_add_market));
            android.app.Dialog search = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((EditText) search.findViewById(R.id.searchEt)).setText("eth");
            View searchRoot = search.getWindow().getDecorView();
            assertTrue(texts(searchRoot), listShows(searchRoot, R.id.searchResultRv, "ETH/USDT"));
            tap(((RecyclerView) search.findViewById(R.id.searchResultRv)).getChildAt(0).findViewById(R.id.item_search_result));
            assertTrue("the pair added reaches the server", idleUntil(() -> StandIn.exchange.favourites(StandIn.USER).size() == 1));
        } finally {
            for (com.google.gson.JsonElement pair : StandIn.exchange.favourites(StandIn.USER)) {
                StandIn.exchange.removeFavourite(StandIn.USER, pair.getAsJsonObject().get("uuid").getAsString());
            }
        }
    }

    /** The manage screen's add dialog closed by its back arrow, and opened again closed by its cancel word, goes; the manage screen opens anew under it. */
    @Test
    public void theManageScreensAddDialogClosesByItsBackArrowAndItsCancelWord() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // the home tab loads the search's configuration the add button's dialog needs
        idleUntil(() -> com.jaltano.index.IndexRepository.getInstance().getMidButtonConfig() != null);
        com.jaltano.widget.MarketManageActivity manage = Robolectric.buildActivity(com.jaltano.widget.MarketManageActivity.class).setup().get();
        for (int close : new int[] {R.id.backIv, R.id.cancelTv}) {
            tap(manage.findViewById(R.id.tv_add_market));
            android.app.Dialog search = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue("the add dialog shows", search.isShowing());
            tap(search.findViewById(close));
            assertFalse("the dialog goes", search.isShowing());
            assertEquals(com.jaltano.widget.MarketManageActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // words measured as drawn: a tab too narrow for its word wraps it
    public void theTradeTabShowsTheMarketsTradingRulesAndFees() {
        // the app started from its launcher, which loads the market groups the rules list
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(com.jaltano.activity.LauncherActivity.class).setup();
        idleUntil(() -> !com.jaltano.manager.MarketFavouriteManager.getInstance().getMarketGroups().isEmpty());
        // the trade page opened on BTC-USDT, as ActivityNavigator.openMainTradePage does
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_trade_page", true)
                .putExtra("asset_pair", new com.jaltano.model.TradingPair(new com.google.gson.Gson().fromJson(StandIn.exchange.pair(StandIn.BTC_USDT), com.jaltano.model.AssetPair.class))));
        idle();
        MainActivity main = controller.get();
        tap(main.findViewById(R.id.tradeRulesIv));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tradeRulesTv));
        java.util.function.Supplier<android.app.Dialog> rulesDialog = () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(shown -> shown instanceof com.jaltano.ui.TradeRulesDialog && shown.isShowing()).findFirst().orElse(null);
        if (!idleUntil(() -> rulesDialog.get() != null)) {
            fail("the market's rules are shown; latest toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                    + "; latest dialog: " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + "; shown: " + texts(main.getWindow().getDecorView()));
        }
        android.app.Dialog rules = rulesDialog.get();
        assertEquals("0.000001 BTC", ((android.widget.TextView) rules.findViewById(R.id.ruleMinQuantity)).getText().toString());
        assertEquals("0.01 USDT", ((android.widget.TextView) rules.findViewById(R.id.ruleMinPrice)).getText().toString());

        tap(rules.findViewById(R.id.ruleDetail));
        Intent all = shadowOf(main).getNextStartedActivity();
        com.jaltano.ui.index.XNTradeRulesActivity screen = Robolectric.buildActivity(com.jaltano.ui.index.XNTradeRulesActivity.class, all).setup().get();
        View screenRoot = screen.getWindow().getDecorView();
        await("the USDT markets' rules are listed", screenRoot, () -> listShows(screenRoot, R.id.rvList, "ETH/USDT") && listShows(screenRoot, R.id.rvList, "10000000 USDT"));
        assertEquals("its market tabs read in one line", 1, textView(screen.findViewById(R.id.tabLayout), "USDT").getLineCount());

        // the margin page's fee button shows the user's fee rates for the market
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_margin_page", true)
                .putExtra("margin_asset_pair", com.jaltano.JaltanoApi.getInstance().getMarginAssetPairs().get(0)));
        idle();
        // a user first closes the margin agreement the page shows, and again the one its pair's refresh shows as it
        // restarts the page over the first, the top one first
        java.util.function.Supplier<java.util.List<android.app.Dialog>> agreements = () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(shown -> shown instanceof com.jaltano.ui.ComplianceDialog && shown.isShowing()).collect(java.util.stream.Collectors.toList());
        await("the margin agreement is shown twice", main.getWindow().getDecorView(), () -> agreements.get().size() == 2);
        tap(agreements.get().get(1).findViewById(R.id.closeTv));
        tap(agreements.get().get(0).findViewById(R.id.closeTv));
        assertEquals("the agreements are closed", 0, agreements.get().size());
        tap(main.findViewById(R.id.tradeRate));
        java.util.function.Supplier<android.app.Dialog> feeDialog = () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(shown -> shown instanceof com.jaltano.ui.VipRateDialog && shown.isShowing()).findFirst().orElse(null);
        await("the fee rates are shown", main.getWindow().getDecorView(), () -> feeDialog.get() != null);
        android.app.Dialog fees = feeDialog.get();
        assertEquals("VIP 1", ((android.widget.TextView) fees.findViewById(R.id.vip_title)).getText().toString());
        assertEquals("0.00%", ((android.widget.TextView) fees.findViewById(R.id.vip_rate_taker)).getText().toString());
    }
}
