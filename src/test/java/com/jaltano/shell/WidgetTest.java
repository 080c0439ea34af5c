package com.jaltano.shell;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jaltano.widget.ListAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen ticker widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends ShellTestSupport {

    private static final String BTC_USDT = "550b34db-696e-4434-a126-196f827d9172";

    @Test
    public void autoRefreshFillsTheRowsWithTheServersTickers() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(ListAppWidgetProvider.class, R.layout.widget_list_core);
        server.exchange.setPrice(BTC_USDT, "43210.00");

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ListAppWidgetProvider.ACTION_REFRESH_AUTO)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), ListAppWidgetProvider.class)));
        idleUntil(() -> row(widgets.getViewFor(id), "BTC-USDT").contains("43210"));

        View widget = widgets.getViewFor(id);
        String change = server.exchange.ticker(BTC_USDT).get("daily_change_perc").getAsString();
        assertEquals("BTC-USDT   43210.00   " + change + "%", row(widget, "BTC-USDT"));
        com.google.gson.JsonObject eth = server.exchange.ticker("ETH-USDT");
        assertEquals("ETH-USDT   " + eth.get("close").getAsString() + "   " + eth.get("daily_change_perc").getAsString() + "%",
                row(widget, "ETH-USDT"));
        assertEquals(View.GONE, widget.findViewById(R.id.widgetEmpty).getVisibility());
        assertTrue(((TextView) widget.findViewById(R.id.widgetUpdated)).getText().length() > 0);
    }

    /** The text of the row that shows the pair, or "" when none does. */
    private static String row(View widget, String pair) {
        for (int rowId : new int[]{R.id.widgetRow1, R.id.widgetRow2, R.id.widgetRow3, R.id.widgetRow4, R.id.widgetRow5}) {
            TextView row = widget.findViewById(rowId);
            if (row.getVisibility() == View.VISIBLE && row.getText().toString().startsWith(pair + " ")) return row.getText().toString();
        }
        return "";
    }
}
