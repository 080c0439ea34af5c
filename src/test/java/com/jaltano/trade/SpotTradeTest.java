package com.jaltano.trade;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jaltano.JaltanoException;
import com.jaltano.MainActivity;
import com.jaltano.MarketSocketClient;
import com.jaltano.SimpleCallback;
import com.jaltano.StandInTest;
import com.jaltano.model.Order;
import com.jaltano.model.OrderPatch;
import com.jaltano.model.TradeRecord;
import com.jaltano.ui.WrapContentTabLayout;
import com.jaltano.ui.XNTradeCreateOrderView;
import com.jaltano.ui.XNTradeOrderListView;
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Spot trading against the stand-in exchange: a new user on the main screen's Trade tab (logging in
 * from there) trades the tab's own BTC-USDT with the order form, which shows the USDT available; a
 * market buy spends the USDT total given; limit orders lock their funds and are listed under the
 * form, where one is cancelled; ETH searched for in the pair selector (its selected tab
 * underlined), a tap on its row brings the tab back on ETH-USDT. The orders screen lists the open
 * orders and cancels one or all of them; opened from "show all" under the form, it lists the closed
 * orders, the older ones once the list is scrolled to its end, and the fills, and its status filter
 * reloads the list. A user logged in after another one keeps the orders stream of the market the
 * former one's stream also followed, once that one ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotTradeTest extends StandInTest {

    private static final String USER = "u0000001";
    private static final String BTC_USDT = "550b34db-696e-4434-a126-196f827d9172";

    @Test
    public void tradeTabFormTradesItsBtcUsdtAndListsTheOrders() {
        BigDecimal usdt = usdt("balance"), btc = server.exchange.account(USER, "BTC").get("balance").getAsBigDecimal();
        int open = open().size();
        ActivityController<MainActivity> controller = StandInSession.tradeTab(server);
        MainActivity main = controller.get();
        XNTradeCreateOrderView form = main.findViewById(R.id.createOrderView);
        XNTradeOrderListView list = main.findViewById(R.id.orderListView);
        await(() -> textShown(form, available(usdt)), main);

        // a market buy spends the USDT total given: 4200 USDT buy 0.1 BTC at 42000
        tap(((ViewGroup) form.getChildAt(1)).getChildAt(1));
        ((EditText) form.getChildAt(3)).setText("4200");
        assertTrue(textShown(form, "Total 4200.00 USDT"));
        submit(form, null, "4200");
        await(() -> textShown(form, available(usdt.subtract(new BigDecimal("4200")))), main);
        assertEquals(0, btc.add(new BigDecimal("0.1")).compareTo(server.exchange.account(USER, "BTC").get("balance").getAsBigDecimal()));
        tap(list.findViewById(R.id.tab_order_history));
        await(() -> row(list, R.id.llHistoryOrder, "4200 USDT") != null, main);

        // two limit buys lock 20000 and 3900 USDT; the older is cancelled from the list under the form
        tap(((ViewGroup) form.getChildAt(1)).getChildAt(0));
        submit(form, "40000", "0.5");
        await(() -> open().size() == open + 1 && ((EditText) form.getChildAt(3)).getText().length() == 0, main);
        submit(form, "39000", "0.1");
        tap(list.findViewById(R.id.tab_current_order));
        await(() -> textShown(form, available(usdt.subtract(new BigDecimal("28100")))) && row(list, R.id.llCurrentOrder, "40000 USDT") != null
                && row(list, R.id.llCurrentOrder, "39000 USDT") != null, main);
        tap(scrolledTo(row(list, R.id.llCurrentOrder, "40000 USDT").findViewById(R.id.cancel_tv)));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        await(() -> open().size() == open + 1 && textShown(form, available(usdt.subtract(new BigDecimal("8100"))))
                && row(list, R.id.llCurrentOrder, "40000 USDT") == null && row(list, R.id.llCurrentOrder, "39000 USDT") != null, main);

        // the pair selector: ETH searched for, a tap on its row brings the tab back on ETH-USDT
        tap(main.findViewById(R.id.assetPairLayout));
        Dialog selector = ShadowDialog.getLatestDialog();
        RecyclerView pairs = selector.findViewById(R.id.marketRv);
        EditText search = selector.findViewById(R.id.searchEt);
        await(() -> textShown(pairs, "ETH") && textShown(pairs, "BTC"), main);
        WrapContentTabLayout tabs = selector.findViewById(R.id.tabLayout);
        View line = ((ViewGroup) tabs.getChildAt(0)).getChildAt(tabs.getMCurrentIndex()).findViewById(R.id.line);
        assertTrue("the selected tab's line is shown", line.isShown() && line.getWidth() > 0);
        tap(search);
        search.setText("ETH");
        await(() -> textShown(pairs, "ETH") && !texts(pairs).contains("BTC | /USDT"), main);
        tap((View) textView(pairs, "/USDT").getParent());
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        await(() -> textShown(main.findViewById(R.id.assetPairName), "ETH/USDT"), main);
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
        tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cancel_tv));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        await(() -> open().size() == before - 1, orders);
        await(() -> rows(present).size() == before - 1, orders);
    }

    @Test
    public void theOrderTappedIsCancelledThoughTheListIsReloadedBeforeTheConfirm() {
        StandInSession.logIn(server);
        placeLimit("30000");
        placeLimit("31000");
        AllOrdersActivity orders = openOrders(AllOrdersActivity.EntrustTab.Present);
        PresentEntrustFragment present = (PresentEntrustFragment) page(orders, PresentEntrustFragment.class);
        await(() -> rows(present).size() == open().size(), orders);
        int before = open().size();
        String tapped = ((Order) rows(present).get(0)).getOrderId();

        tap(list(present.requireView()).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cancel_tv));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // a new order comes in and the list is reloaded while the confirm dialog is open
        placeLimit("32000");
        present.loadData();
        await(() -> rows(present).size() == before + 1, orders);
        tap(confirm.findViewById(R.id.ok));
        await(() -> open().size() == before, orders);
        for (int i = 0; i < open().size(); i++) {
            assertTrue(!tapped.equals(open().get(i).getAsJsonObject().get("id").getAsString()));
        }
        await(() -> rows(present).size() == before, orders);
    }

    @Test
    public void allOpenOrdersAreCancelledFromTheList() {
        StandInSession.logIn(server);
        placeLimit("30000");
        placeLimit("31000");
        AllOrdersActivity orders = openOrders(AllOrdersActivity.EntrustTab.Present);
        Fragment present = page(orders, PresentEntrustFragment.class);
        await(() -> rows(present).size() == open().size(), orders);

        tap(present.requireView().findViewById(R.id.lev_orders_manage));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        await(() -> open().size() == 0 && rows(present).isEmpty() && !ShadowDialog.getLatestDialog().isShowing(), orders);
    }

    @Test
    public void orderHistoryFromTheTradeTabListsTheClosedOrdersPageByPageAndTheFillsAndReloads() {
        for (int i = 0; i < 6; i++) place("MARKET", null, "420");
        // 23 closed orders: a page of 20, then the 3 older ones
        for (int i = 0; i < 17; i++) server.exchange.cancelOrder(USER, place("LIMIT", "30000", "0.1").get("id").getAsString());
        int closed = server.exchange.orders(USER, BTC_USDT, "CLOSED", null, 0).size(), filled = server.exchange.orders(USER, BTC_USDT, "FILLED", null, 0).size();
        int fillsSeen = server.exchange.myTrades(USER, BTC_USDT).size();
        MainActivity main = StandInSession.tradeTab(server).get();
        XNTradeOrderListView list = main.findViewById(R.id.orderListView);
        tap(list.findViewById(R.id.tab_order_history));
        View showAll = list.findViewById(R.id.historyShowAll);
        await(showAll::isShown, main);
        tap(scrolledTo(showAll));
        AllOrdersActivity orders = Robolectric.buildActivity(AllOrdersActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        Fragment history = page(orders, HistoryEntrustFragment.class), fills = page(orders, SpotOrderHistoryFragment.class);
        await(() -> rows(history).size() == 20 && rows(fills).size() == fillsSeen, orders);
        assertEquals(Order.OrderState.CANCELLED, ((Order) rows(history).get(0)).getState());
        // 420 USDT at 42000
        assertEquals(0, new BigDecimal("0.01").compareTo(new BigDecimal(((TradeRecord) rows(fills).get(0)).getAmount())));

        // scrolling the list to its end loads the older orders
        RecyclerView historyList = list(history.requireView());
        historyList.scrollToPosition(historyList.getAdapter().getItemCount() - 1);
        await(() -> rows(history).size() == closed, orders);

        // the status filter loads the list again: unchecked the filled orders, checked the closed ones
        place("MARKET", null, "420");
        CheckBox status = history.requireView().findViewById(R.id.statusCheckBox);
        tap(status);
        await(() -> rows(history).size() == filled + 1 && ((Order) rows(history).get(0)).getState() == Order.OrderState.FILLED, orders);
        tap(status);
        await(() -> rows(history).size() == 20 && rows(history).stream().anyMatch(o -> ((Order) o).getState() == Order.OrderState.CANCELLED), orders);
    }

    @Test
    public void theOrdersOfAUserLoggedInAfterAnotherGoOnOnceTheFormerUsersStreamOfTheMarketEnds() {
        logIn("merchant2@example.com", PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MarketSocketClient client = MarketSocketClient.getInstance(RuntimeEnvironment.getApplication());
        SimpleCallback former = client.subscribeOrders("BTC-USDT", null);
        StandInSession.logIn(server);
        placeLimit("30000");
        Seen orders = new Seen(), accounts = new Seen();
        client.subscribeOrders("BTC-USDT", orders);
        await(() -> orders.stream().anyMatch(o -> o instanceof List && !((List<?>) o).isEmpty()), main);
        former.onFinish();
        // answered once the socket has taken what the former stream's end sent
        client.subscribeAccounts(accounts);
        await(() -> !accounts.isEmpty(), main);
        placeLimit("31000");
        await(() -> orders.stream().anyMatch(o -> o instanceof OrderPatch), main);
    }

    /** What a socket stream hands its callback, in order. */
    @SuppressWarnings("rawtypes")
    private static final class Seen extends java.util.concurrent.CopyOnWriteArrayList<Object> implements MarketSocketClient.SubscriptionCallback {
        public void onSnapshot(Object o) { add(o); }
        public void onUpdate(Object o) { add(o); }
        public void onError(JaltanoException e) { add(e); }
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

    /** The view, once the page is scrolled until it is on the screen, as a user's swipe does. */
    private static View scrolledTo(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        return view;
    }

    /** "Available" on the order form's buy side. */
    private static String available(BigDecimal usdt) {
        return "Available " + usdt.setScale(2, java.math.RoundingMode.DOWN).toPlainString() + " USDT";
    }

    private static BigDecimal usdt(String field) {
        return server.exchange.account(USER, "USDT").get(field).getAsBigDecimal();
    }

    private static void placeLimit(String price) {
        place("LIMIT", price, "0.1");
    }

    /** A buy of the user's on the stand-in (a market buy's amount is its USDT total). */
    private static JsonObject place(String type, String price, String amount) {
        JsonObject order = new JsonObject();
        order.addProperty("asset_pair_uuid", BTC_USDT);
        order.addProperty("side", "BID");
        order.addProperty("type", type);
        if (price != null) order.addProperty("price", price);
        order.addProperty("amount", amount);
        return server.exchange.placeOrder(USER, order);
    }

    /** Fills in the order form (the price only when given) and submits it. */
    private static void submit(XNTradeCreateOrderView form, String price, String amount) {
        if (price != null) ((EditText) form.getChildAt(2)).setText(price);
        ((EditText) form.getChildAt(3)).setText(amount);
        tap(form.getChildAt(form.getChildCount() - 1));
    }

    /** The row of the order list's section (current or history) that shows the figure and unit, or null. */
    private static View row(XNTradeOrderListView list, int section, String text) {
        ViewGroup rows = list.findViewById(section);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // the list keeps a figure and its unit together with a no-break space
            if (textShown(rows.getChildAt(i), text.replace(' ', '\u00a0'))) return rows.getChildAt(i);
        }
        return null;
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
        return server.exchange.orders(USER, BTC_USDT, "PENDING", null, 0);
    }
}
