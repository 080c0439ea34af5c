package com.jaltano.shell;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.jaltano.activity.MarketTradePriceWarningActivity;
import com.jaltano.activity.SettingsActivity;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.model.LocaleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static org.junit.Assert.assertEquals;

/** Prices shown in the fiat picked in the settings, at the server's rate (uc/v2/price). */
@RunWith(RobolectricTestRunner.class)
public class FiatPriceTest extends ShellTestSupport {

    private static final String BTC_USDT = "550b34db-696e-4434-a126-196f827d9172";

    @Test
    public void aMarketsPriceIsShownInThePickedFiat() {
        FiatPriceManager fiat = FiatPriceManager.INSTANCE;
        LocaleInfo before = fiat.getCurrentFiatPriceEntity();
        try {
            login();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            tap(settings.findViewById(R.id.fiat_price));
            pick(ShadowDialog.getLatestDialog(), R.id.fiat_container, row -> text(row, R.id.name).endsWith("EUR"));
            tap(settings.findViewById(R.id.back));

            // the price alert screen of BTC-USDT, with the pair its K-line page hands it
            JsonObject pair = new JsonObject();
            pair.add("asset_pair", server.exchange.pair(BTC_USDT));
            pair.addProperty("base_name", "BTC");
            pair.addProperty("quote_name", "USDT");
            Intent open = new Intent(RuntimeEnvironment.getApplication(), MarketTradePriceWarningActivity.class)
                    .putExtra("asset_pair_json", pair.toString());
            // its first opening asks the server for the USDT price in EUR; the next shows it
            Robolectric.buildActivity(MarketTradePriceWarningActivity.class, open).setup().pause().stop().destroy();
            idleUntil(() -> fiat.convertAmount("USDT", "1", "EUR", false, false) != null);
            MarketTradePriceWarningActivity alerts = Robolectric.buildActivity(MarketTradePriceWarningActivity.class, open).setup().get();

            assertEquals("≈ 38640.00 EUR", text(alerts.getWindow().getDecorView(), R.id.tv_market_cny));
        } finally {
            fiat.setCurrentFiatPriceEntity(before);
        }
    }
}
