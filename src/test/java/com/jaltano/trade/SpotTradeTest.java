package com.jaltano.trade;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.model.AssetPair;
import com.jaltano.model.Order;
import com.jaltano.model.TradeRecord;
import com.jaltano.model.TradingPair;
import com.jaltano.ui.XNTradeCreateOrderView;
import com.jaltano.ui.order.AllOrdersActivity;
import com.jaltano.ui.order.CoinLoanFragment;
import com.jaltano.ui.order.HistoryEntrustFragment;
import com.jaltano.ui.order.PresentEntrustFragment;
import com.jaltano.ui.order.SpotOrderHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.List;

import one.big.R;

import static com.jaltano.trade.StandInSession.await;
import static com.jaltano.trade.StandInSession.idle;
import static org.junit.Assert.assertEquals;

/**
 * Spot trading against the stand-in exchange, logged in: a limit order placed from the Trade tab's
 * order form stays open on the server with its funds locked; the orders screen lists the open
 * orders and cancels one or all of them, and lists the closed orders and the fills.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotTradeTest extends StandInTest {

    private static final String USER = "u0000001";
    private static final String BTC_USDT = "p0000001-0000-4000-8000-000000000001";

    @Test
    public void limitOrderFromTheTradeTabStaysOpenWithItsFundsLocked() {
        StandInSession.logIn(server);
        BigDecimal available = usdt("balance"), locked = usdt("locked_balance");
        int open = open().size();
        // the trade page opened on the market, as ActivityNavigator.openMainTradePage does
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("open_trade_page", true)
                .putExtra("asset_pair", new TradingPair(new Gson().fromJson(server.exchange.pair(BTC_USDT), AssetPair.class)))
                .putExtra("is_buy", true));
        idle();
        MainActivity main = controller.get();
        XNTradeCreateOrderView form = main.findViewById(R.id.createOrderView);
        ((EditText) form.getChildAt(2)).setText("40000");
        ((EditText) form.getChildAt(3)).setText("0.5");
        form.getChildAt(form.getChildCount() - 1).performClick();

        await(() -> open().size() == open + 1, main);
        JsonObject order = open().get(0).getAsJsonObject();
        assertEquals("BID", order.get("side").getAsString());
        assertEquals(0, new BigDecimal("40000").compareTo(order.get("price").getAsBigDecimal()));
        assertEquals(0, available.subtract(new BigDecimal("20000")).compareTo(usdt("balance")));
        assertEquals(0, locked.add(new BigDecimal("20000")).compareTo(usdt("locked_balance")));
    }

    @Test
    public void openOrdersAreListedAndOneIsCancelledFromTheList() {
        StandInSession.logIn(server);
        placeLimit("30000");
        placeLimit("31000");
        AllOrdersActivity orders = openOrders(AllOrdersActivity.EntrustTab.Present);
        Fragment present = page(orders, PresentEntrustFragment.class);
        await(() -> rows(present).size() == open().size(), orders);
        int before = open().size();

        RecyclerView list = list(present.requireView());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cancel_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        await(() -> open().size() == before - 1, orders);
        await(() -> rows(present).size() == before - 1, orders);
    }

    @Test
    public void allOpenOrdersAreCancelledFromTheList() {
        StandInSession.logIn(server);
        placeLimit("30000");
        placeLimit("31000");
        AllOrdersActivity orders = openOrders(AllOrdersActivity.EntrustTab.Present);
        Fragment present = page(orders, PresentEntrustFragment.class);
        await(() -> rows(present).size() == open().size(), orders);

        present.requireView().findViewById(R.id.lev_orders_manage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        await(() -> open().size() == 0 && rows(present).isEmpty() && !ShadowDialog.getLatestDialog().isShowing(), orders);
    }

    @Test
    public void ordersScreenListsTheClosedOrdersAndTheFills() {
        StandInSession.logIn(server);
        JsonObject filled = new JsonObject();
        filled.addProperty("asset_pair_uuid", BTC_USDT);
        filled.addProperty("side", "BID");
        filled.addProperty("type", "MARKET");
        filled.addProperty("amount", "0.1");
        server.exchange.placeOrder(USER, filled);
        placeLimit("30000");

        AllOrdersActivity orders = openOrders(AllOrdersActivity.EntrustTab.History);
        Fragment history = page(orders, HistoryEntrustFragment.class), fills = page(orders, SpotOrderHistoryFragment.class);
        int closed = server.exchange.orders(USER, BTC_USDT, "CLOSED", 0).size(), fillsSeen = server.exchange.myTrades(USER, BTC_USDT).size();
        await(() -> rows(history).size() == closed && rows(fills).size() == fillsSeen, orders);
        assertEquals(Order.OrderState.FILLED, ((Order) rows(history).get(0)).getState());
        assertEquals("0.1", ((TradeRecord) rows(fills).get(0)).getAmount());
    }

    private static Fragment page(AllOrdersActivity orders, Class<? extends Fragment> type) {
        for (Fragment f : orders.getSupportFragmentManager().getFragments()) {
            if (f instanceof CoinLoanFragment) {
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) return page;
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the orders screen");
    }

    /** The rows of the fragment's list. */
    private static List<?> rows(Fragment page) {
        return ((BaseQuickAdapter<?, ?>) list(page.requireView()).getAdapter()).getData();
    }

    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof BaseQuickAdapter) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static BigDecimal usdt(String field) {
        return server.exchange.account(USER, "USDT").get(field).getAsBigDecimal();
    }

    private static void placeLimit(String price) {
        JsonObject order = new JsonObject();
        order.addProperty("asset_pair_uuid", BTC_USDT);
        order.addProperty("side", "BID");
        order.addProperty("type", "LIMIT");
        order.addProperty("price", price);
        order.addProperty("amount", "0.1");
        server.exchange.placeOrder(USER, order);
    }

    /** The orders screen of the market, as ActivityNavigator.openAllOrders opens it. */
    private static AllOrdersActivity openOrders(AllOrdersActivity.EntrustTab tab) {
        AllOrdersActivity orders = Robolectric.buildActivity(AllOrdersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllOrdersActivity.class)
                        .putExtra("uuid", BTC_USDT).putExtra("base_name", "BTC").putExtra("quote_name", "USDT")
                        .putExtra("current", tab)
                        .putExtra("orderType", AllOrdersActivity.OrderType.Coin)).setup().get();
        idle();
        return orders;
    }

    private static JsonArray open() {
        return server.exchange.orders(USER, BTC_USDT, "PENDING", 0);
    }
}
