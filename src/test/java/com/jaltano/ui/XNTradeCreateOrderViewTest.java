package com.jaltano.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaltano.model.TradingPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.jaltano.StandInTest.tap;
import static org.robolectric.Shadows.shadowOf;

/**
 * The spot order form of the Trade tab: a limit order can be sent only with a price, an amount and
 * an open market; the side switch relabels the submit button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XNTradeCreateOrderViewTest {

    private static final String PAIR_JSON = "{\"asset_pair\":{\"uuid\":\"550b34db-696e-4434-a126-196f827d9172\","
            + "\"name\":\"BTC-USDT\",\"base_scale\":6,\"quote_scale\":2,"
            + "\"base_asset_uuid\":\"0df9c3c3-255a-46d7-ab82-dedae169fba9\","
            + "\"quote_asset_uuid\":\"17082d1c-0195-4fb6-8779-2cdbcb9eeb3c\"},"
            + "\"base_name\":\"BTC\",\"quote_name\":\"USDT\"}";

    @Test
    public void limitOrderNeedsPriceAmountAndOpenMarket() {
        XNTradeCreateOrderView view = new XNTradeCreateOrderView(RuntimeEnvironment.getApplication());
        view.setAssetPair(new Gson().fromJson(PAIR_JSON, TradingPair.class));
        Button submit = (Button) view.getChildAt(view.getChildCount() - 1);

        assertFalse(submit.isEnabled());
        view.setLimitPriceValue("100.5");
        assertFalse(submit.isEnabled());
        view.setAmountValue("2");
        assertTrue(submit.isEnabled());

        view.setOpenStatus(1);
        assertFalse(submit.isEnabled());
        view.onTradingOpened();
        assertTrue(submit.isEnabled());
    }

    @Test
    public void sideSwitchRelabelsSubmit() {
        XNTradeCreateOrderView view = new XNTradeCreateOrderView(RuntimeEnvironment.getApplication());
        view.setAssetPair(new Gson().fromJson(PAIR_JSON, TradingPair.class));
        Button submit = (Button) view.getChildAt(view.getChildCount() - 1);

        assertTrue(view.isBuy());
        assertEquals("Buy", submit.getText().toString());
        view.setBuy(false);
        assertFalse(view.isBuy());
        assertEquals("Sell", submit.getText().toString());
    }

    @Test
    public void marketSideSwitchRecomputesTheTotal() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        XNTradeCreateOrderView view = new XNTradeCreateOrderView(screen);
        screen.setContentView(view);
        view.setAssetPair(new Gson().fromJson(PAIR_JSON, TradingPair.class));
        view.setLatestPrice("42000");
        shadowOf(Looper.getMainLooper()).idle();
        TextView total = (TextView) view.getChildAt(4);

        tap(((ViewGroup) view.getChildAt(1)).getChildAt(1));
        ((EditText) view.getChildAt(3)).setText("0.1");
        // a market buy's amount is the USDT it spends
        assertEquals("Total 0.10 USDT", total.getText().toString());
        tap(((ViewGroup) view.getChildAt(0)).getChildAt(1));
        // a market sell's amount is BTC, at the latest price 42000
        assertEquals("Total 4200.00 USDT", total.getText().toString());
    }
}
