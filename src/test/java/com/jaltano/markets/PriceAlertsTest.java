package com.jaltano.markets;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jaltano.activity.MarketTradePriceWarningActivity;
import com.jaltano.activity.MarketTradeWarningActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Price alerts for a pair, against the stand-in exchange: an alert set on the alert screen reaches
 * the server and is shown, its delete removes it there; a rise alert at or below the market price
 * is refused before any request; "my alerts" lists the server's alerts and deletes one.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceAlertsTest extends StandIn {

    @Before
    public void logInWithNoAlerts() {
        for (com.google.gson.JsonElement alert : alerts()) {
            StandIn.exchange.deleteAlert(StandIn.USER, alert.getAsJsonObject().get("id").getAsString());
        }
    }

    private static JsonArray alerts() {
        return StandIn.exchange.alerts(StandIn.USER, null);
    }

    private static MarketTradePriceWarningActivity openAlertScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketTradePriceWarningActivity.class)
                .putExtra("asset_pair_json", StandIn.pairJson(StandIn.BTC_USDT));
        MarketTradePriceWarningActivity screen = Robolectric.buildActivity(MarketTradePriceWarningActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    @Test
    public void aRiseAlertIsSetShownAndDeleted() {
        MarketTradePriceWarningActivity screen = openAlertScreen();
        assertEquals("42000.00", ((TextView) screen.findViewById(R.id.tv_market_price)).getText().toString().replace(",", ""));

        tap(screen.findViewById(R.id.price_rise));
        ((EditText) screen.findViewById(R.id.price_input)).setText("43000");
        tap(screen.findViewById(R.id.add_rl));

        assertTrue("the alert reaches the server", idleUntil(() -> alerts().size() == 1));
        JsonObject alert = alerts().get(0).getAsJsonObject();
        assertEquals("43000", alert.get("price").getAsString());
        assertEquals("RISE", alert.get("type").getAsString());
        assertEquals("BTC-USDT", alert.get("asset_pair_name").getAsString());
        LinearLayout rows = screen.findViewById(R.id.ll_contain);
        await("the alert is listed", rows, () -> textShown(rows, "43000.00"));

        tap(rows.getChildAt(0).findViewById(R.id.deleteIma));
        assertTrue("the delete reaches the server", idleUntil(() -> alerts().size() == 0));
        assertTrue(idleUntil(() -> screen.findViewById(R.id.remind_rl).getVisibility() == View.GONE
                || rows.getChildAt(0).getVisibility() == View.GONE));
    }

    @Test
    public void aRiseAlertNotAboveTheMarketPriceIsRefused() {
        MarketTradePriceWarningActivity screen = openAlertScreen();
        tap(screen.findViewById(R.id.price_rise));
        ((EditText) screen.findViewById(R.id.price_input)).setText("42000");
        tap(screen.findViewById(R.id.add_rl));
        idle();

        assertEquals(screen.getString(R.string.market_trade_price_low), ShadowToast.getTextOfLatestToast());
        assertEquals(0, alerts().size());
    }

    @Test
    public void myAlertsListsTheServersAlertsAndDeletesOne() {
        JsonObject in = new JsonObject();
        in.addProperty("asset_pair_uuid", StandIn.BTC_USDT);
        in.addProperty("price", "40000");
        in.addProperty("type", "FALL");
        StandIn.exchange.addAlert(StandIn.USER, in);
        in.addProperty("price", "45000");
        in.addProperty("type", "RISE");
        StandIn.exchange.addAlert(StandIn.USER, in);

        MarketTradePriceWarningActivity alertScreen = openAlertScreen();
        tap(alertScreen.findViewById(R.id.tv_my_warning));
        Intent next = shadowOf(alertScreen).getNextStartedActivity();
        assertEquals(MarketTradeWarningActivity.class.getName(), next.getComponent().getClassName());

        MarketTradeWarningActivity list = Robolectric.buildActivity(MarketTradeWarningActivity.class, next).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        await("both alerts are listed", rows, () -> textShown(rows, "40000.00") && textShown(rows, "45000.00"));

        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        tap(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_delete));
        assertTrue("the delete reaches the server", idleUntil(() -> alerts().size() == 1));
        assertTrue("the list follows the server", idleUntil(() -> !textShown(rows, "40000.00")));
    }
}
