package com.jaltano.markets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.JaltanoConfig;
import com.jaltano.MainActivity;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.activity.WebViewActivity;
import com.jaltano.app.AppSettingsCache;
import com.jaltano.app.AppTheme;
import com.jaltano.basefex.BaseFexApi;
import com.jaltano.basefex.OrderInput;
import com.jaltano.basefex.OrdersOpening;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.ui.ContractInputView;
import com.jaltano.ui.index.contract.ContractAmountInputView;
import com.jaltano.ui.index.contract.ContractCreateOrderView;
import com.jaltano.ui.index.contract.ContractOrderConfirmDialog;
import com.jaltano.ui.index.contract.OrderConfirmCallback;
import com.jaltano.ui.index.contract.OrderErrorHandler;
import com.jaltano.ui.order.AllOrdersActivity;
import com.jaltano.ui.order.TreatyOrderDetailActivity;
import com.jaltano.util.CommonExtKt;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contract orders against the stand-in's contract server, as a user takes them: a limit order past a
 * long whose margin, held while it waits, the cash can't hold refused, the user told why; a limit order confirmed on MainActivity's Contract tab, the margin the confirmation predicts being what placing
 * it holds, reaches the server with its price and clears the amount, shows in the tab's open
 * orders (its bar empty at 0%), on the orders page (AllOrdersActivity's contract page, opened from the contract's detail:
 * the tab's own "All" shows past 5 orders only), whose row opens its detail, where it is cancelled;
 * an order that has closed meanwhile (reached in the light theme) is reported as closed and the screen stays; finished orders
 * and fills are listed on the tab (its order book showing the latest fill's price over the market's
 * asks and bids) and on the orders page's history and fills pages, the history's rows opening their
 * detail one after another, each page scrolled past its first 30 rows to the next with none twice, the
 * history with "Show cancelled" unticked listing no cancelled order; the contract module closed on the server covers the tab, whose terms
 * link opens the terms' page; logged out over the tab, its order button asks for a login.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractOrdersTest extends StandIn {

    static final String SYMBOL = "BTCUSD";

    @Before
    public void loadTheContractSymbols() {
        StandIn.loadContractSymbols();
        for (OrdersOpening o : api().getOrdersOpening(SYMBOL, null, 30)) api().deleteOrder(o.getId());
    }

    static BaseFexApi api() {
        return JaltanoConfig.getBaseFexApi();
    }

    /** MainActivity's Contract tab, once it has subscribed (the form holds a position). */
    static MainActivity openContractTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a user reaches the tab once the app's contract socket, opened as the app comes to the foreground, is up
        idleUntil(() -> com.jaltano.basefex.BFWS.Companion.getMConnected() && com.jaltano.basefex.BFWS.Companion.getMAuthSuccess());
        tap(main.findViewById(R.id.tab_contract));
        ContractCreateOrderView form = main.findViewById(R.id.orderCreateView);
        await("the Contract tab subscribes", main.getWindow().getDecorView(), () -> form.getMPosition() != null);
        idle();
        return main;
    }

    /** A tap on a view of the Contract tab's page, scrolled to first as a user scrolls it into sight. */
    static void tapOnPage(View view) {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        tap(view);
    }

    /** The activity the screen started, opened. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        assertTrue(type.getSimpleName() + " starts", idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);   // covered, as Android pauses it
        T screen = Robolectric.buildActivity(type, next[0]).setup().get();
        idle();
        return screen;
    }

    /**
     * The form filled and confirmed: its button stops at the size checks against blank limits (as
     * committed), past which it asks the order's cost and opens the confirmation, as done here.
     */
    static ContractOrderConfirmDialog confirm(ContractCreateOrderView form, String price, String amount) throws Exception {
        ((ContractInputView) form.findViewById(R.id.limitPriceInputView)).setText(price);
        ((ContractAmountInputView) form.findViewById(R.id.view_contract_create_order_amount)).setText(amount);
        LoadingDialog progress = new LoadingDialog(form.getActivity());
        progress.show();
        Method cost = ContractCreateOrderView.class.getDeclaredMethod("requestCost", Function1.class, Function2.class);
        cost.setAccessible(true);
        cost.invoke(form, new OrderErrorHandler(progress, form), new OrderConfirmCallback(progress, form, null));
        assertTrue("the confirmation shows", idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ContractOrderConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return (ContractOrderConfirmDialog) ShadowDialog.getLatestDialog();
    }

    /** The contract's orders page, opened from the tab through the contract's detail, on its open orders. */
    static AllOrdersActivity openTheOrdersPage(MainActivity main) {
        ContractCreateOrderView form = main.findViewById(R.id.orderCreateView);
        await("the tab has the contract's instrument", main.getWindow().getDecorView(), () -> form.getMInstrument() != null);
        tap(main.findViewById(R.id.detailView));
        com.jaltano.ui.market.ContractMarketDetailActivity detail = started(main, com.jaltano.ui.market.ContractMarketDetailActivity.class);
        tap(detail.findViewById(R.id.order_history));
        return started(detail, AllOrdersActivity.class);
    }

    /** The orders page's open orders; its first row opens the order's detail. */
    private static TreatyOrderDetailActivity openDetailFromTheOrdersPage(MainActivity main, String price) {
        AllOrdersActivity orders = openTheOrdersPage(main);
        View root = orders.getWindow().getDecorView();
        await("the orders page lists the order", root, () -> textShown(root, price));
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        tap(list.getChildAt(0));
        return started(orders, TreatyOrderDetailActivity.class);
    }

    /** The form's order button: its words read (4.5:1 or more) on the fill the code paints (blue while the user hasn't taken the contract terms). */
    private static void orderButtonReads(MainActivity main) {
        TextView button = main.findViewById(R.id.btn_contract_confirm_order);
        assertTrue(button.getText() + " reads on its fill", ColorUtils.calculateContrast(button.getCurrentTextColor(), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor()) >= 4.5);
    }

    /** The order book rows of a side a user sees: shown with a price, laid out with a width and height. */
    private static int rowsShown(ViewGroup side) {
        int shown = 0;
        for (int i = 0; i < side.getChildCount(); i++) {
            View row = side.getChildAt(i);
            if (row.isShown() && row.getWidth() > 0 && row.getHeight() > 0 && ((TextView) row.findViewById(R.id.leftText)).length() > 0) shown++;
        }
        return shown;
    }

    @Test
    public void anOrderConfirmedOnTheContractTabIsListedThereAndOnTheOrdersPageAndCancelledFromItsDetail() throws Exception {
        api().createOrder(new OrderInput("2", SYMBOL, "MARKET", "BUY", null, false, null, null, null));   // a long of 2 at 42000 holds 4200 of 10000
        MainActivity main = openContractTab();
        ContractCreateOrderView form = main.findViewById(R.id.orderCreateView);
        View available = form.findViewById(R.id.diy_view_contract_create_order_available_balance);
        // a limit sell of 4, past the long, holds 43500 x 4 / 20 while it waits, more than the 5800 left: refused, the user told why
        tapOnPage(main.findViewById(R.id.btn_contract_trade_sell));
        orderButtonReads(main);
        ContractOrderConfirmDialog refused = confirm(form, "43500", "4");
        assertTrue(texts(refused.getWindow().getDecorView()), textShown(refused.getWindow().getDecorView(), "8700.00"));
        tap(refused.findViewById(R.id.tv_submit));
        String cashShort = main.getString(R.string.contract_order_create_failed, SYMBOL) + ": " + main.getString(R.string.contract_order_create_failed_open_order_cash_insufficient);
        await("the user is told the cash is short", main.getWindow().getDecorView(), () -> textShown(main.getWindow().getDecorView(), cashShort));
        assertTrue(api().getOrdersOpening(SYMBOL, null, 30).isEmpty());
        await("the cash left stays", available, () -> textShown(available, "5800.00"));
        tap(refused.findViewById(R.id.iv_close));
        api().closePosition(SYMBOL, null, "2");
        tapOnPage(main.findViewById(R.id.btn_contract_trade_buy));
        ContractOrderConfirmDialog confirmation = confirm(form, "41000", "2");
        // the margin the confirmation predicts, at the leverage the user keeps (20x: 41000 x 2 / 20), is what placing holds
        assertTrue("the confirmation predicts the margin: " + texts(confirmation.getWindow().getDecorView()),
                textShown(confirmation.getWindow().getDecorView(), "4100.00"));
        tap(confirmation.findViewById(R.id.tv_submit));
        assertTrue("the order reaches the server", idleUntil(() -> !api().getOrdersOpening(SYMBOL, null, 30).isEmpty()));
        // the socket's push of the new order is told with its price, which its string holds
        String placed = main.getString(R.string.contract_order_create_success, SYMBOL) + ": "
                + main.getString(R.string.contract_order_create_success_buy_limit, "41000", "USD", "2");
        assertTrue(placed, placed.contains("41000 USD"));
        await("the placed order is told", main.getWindow().getDecorView(), () -> textShown(main.getWindow().getDecorView(), placed));
        await("the order holds the margin predicted", available, () -> textShown(available, "5900.00"));
        OrdersOpening order = api().getOrdersOpening(SYMBOL, null, 30).get(0);
        assertEquals(0, new java.math.BigDecimal("41000").compareTo(new java.math.BigDecimal(order.getPrice())));
        assertEquals("2", order.getSize());
        assertTrue("the amount is cleared", idleUntil(() -> form.getContractAmount().isEmpty()));

        tapOnPage(main.findViewById(R.id.currentOrderPanel));
        View tab = main.findViewById(R.id.tradeList);
        await("the tab lists the open order", tab, () -> textShown(tab, "41000"));
        Drawable fill = ((LayerDrawable) ((ProgressBar) main.findViewById(R.id.currentOrderListView).findViewById(R.id.progressBar)).getProgressDrawable()).findDrawableByLayerId(android.R.id.secondaryProgress);
        assertTrue("the order's bar shows no fill at 0.00%", fill instanceof ClipDrawable && fill.getLevel() == 0);
        ViewGroup head = (ViewGroup) main.findViewById(R.id.currentOrderListView).findViewById(R.id.cancel_tv).getParent();   // the row's head
        for (int i = 1; i < 4; i++) assertTrue("the head's words stand apart", head.getChildAt(i).getLeft() > head.getChildAt(i - 1).getRight());
        assertEquals("Cancel sits at the row's end", head.getWidth(), head.findViewById(R.id.cancel_tv).getRight());

        TreatyOrderDetailActivity screen = openDetailFromTheOrdersPage(main, "41000");
        assertTrue(textShown(screen.getWindow().getDecorView(), SYMBOL));
        tap(screen.findViewById(R.id.dn));
        assertTrue("the cancel reaches the server", idleUntil(() -> api().getOrdersOpening(SYMBOL, null, 30).isEmpty()));
        assertEquals("CANCELED", api().getOrderDetail(order.getId()).getStatus());
        assertTrue("the screen closes", idleUntil(screen::isFinishing));
    }

    @Test
    public void cancellingAnOrderThatClosedMeanwhileSaysSoAndStays() {
        api().createOrder(new OrderInput("1", SYMBOL, "LIMIT", "BUY", "40500", false, null, null, null));
        // in the light theme, whose tab shows its Rewards box before the detail icon tapped on the way, and the form's order button
        AppTheme.manager.toggleTheme();
        TreatyOrderDetailActivity screen;
        try {
            MainActivity main = openContractTab();
            orderButtonReads(main);
            screen = openDetailFromTheOrdersPage(main, "40500");
        } finally {
            AppTheme.manager.toggleTheme();
        }
        api().deleteOrder(api().getOrdersOpening(SYMBOL, null, 30).get(0).getId());

        tap(screen.findViewById(R.id.dn));
        String closed = screen.getString(R.string.contract_order_has_closed);
        assertTrue("the user is told the order has closed",
                idleUntil(() -> textShown(screen.getWindow().getDecorView(), closed)));
        assertFalse(screen.isFinishing());
    }

    /** The page's rows scrolled to their end, as a user scrolls: a first page of 30, then the rest, none twice. */
    private static void scrolledToTheEndWithNoRepeat(RecyclerView list, int total, java.util.function.Function<Object, String> id) {
        com.chad.library.adapter.base.BaseQuickAdapter<?, ?> rows = (com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter();
        await("the first page holds 30 rows", list, () -> rows.getData().size() == 30);
        list.scrollToPosition(rows.getItemCount() - 1);
        await("the next page follows", list, () -> rows.getData().size() == total);
        idle();
        assertEquals(total, rows.getData().stream().map(id).distinct().count());
    }

    @Test
    public void finishedOrdersAndFillsAreListedOnTheTabAndOnTheOrdersPage() {
        api().createOrder(new OrderInput("1", SYMBOL, "LIMIT", "BUY", "40000", false, null, null, null));
        api().deleteOrder(api().getOrdersOpening(SYMBOL, null, 30).get(0).getId());   // a cancelled order
        for (int i = 0; i < 16; i++) {   // 32 finished orders and fills: more than a page of each
            api().createOrder(new OrderInput("1", SYMBOL, "MARKET", "BUY", null, false, null, null, null));
            api().closePosition(SYMBOL, null, "1");
        }
        MainActivity main = openContractTab();
        // the order book: the latest fill's price (the close's, at the market's 42000) and the market's 5 asks and 5 bids
        ViewGroup book = main.findViewById(R.id.orderBook);
        await("the order book shows the latest fill and its rows", book, () -> textShown(book.findViewById(R.id.currentPriceTv), "42000")
                && rowsShown(book.findViewById(R.id.askContainer)) == 5 && rowsShown(book.findViewById(R.id.bidContainer)) == 5);
        // the latest price, tapped, goes into the form's price field
        tapOnPage(book.findViewById(R.id.currentPriceTv));
        assertTrue("the latest price is the form's", textShown(main.findViewById(R.id.limitPriceInputView), "42000"));
        View tab = main.findViewById(R.id.tradeList);
        tapOnPage(main.findViewById(R.id.transactionHistoryPanel));
        await("the tab lists the fills", tab, () -> ((ViewGroup) main.findViewById(R.id.tradeOrderListView)).getChildCount() >= 2);
        tapOnPage(main.findViewById(R.id.currentOrderPanel));
        tapOnPage(main.findViewById(R.id.historyTabBtn));
        await("the tab lists the finished orders", tab, () -> ((ViewGroup) main.findViewById(R.id.historyOrderListView)).getChildCount() >= 2);

        AllOrdersActivity orders = openTheOrdersPage(main);
        com.google.android.material.tabs.TabLayout pages = orders.findViewById(R.id.tl_orderlist_tab);
        tap(pages.getTabAt(1).view);
        RecyclerView history = orders.findViewById(R.id.recycler);
        await("the history page lists the orders", history, () -> history.isShown() && history.getChildCount() >= 2);
        frames(history);   // the page slides in
        for (int row = 0; row < 2; row++) {   // a row's detail, left by its back button, then the next row's
            tap(history.getChildAt(row));
            TreatyOrderDetailActivity detail = started(orders, TreatyOrderDetailActivity.class);
            tap(detail.findViewById(R.id.bw));
            assertTrue("the detail closes", detail.isFinishing());
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(orders);
        }
        String finished = "CANCELED,PARTIALLY_CANCELED,REJECTED,FILLED";
        scrolledToTheEndWithNoRepeat(history, api().getOrders(SYMBOL, null, finished, 1000).size(), o -> ((OrdersOpening) o).getId());
        tap(orders.findViewById(R.id.status_filter));   // "Show cancelled" unticked
        await("the history lists no cancelled order", history, () -> history.getChildCount() > 0 && ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) history.getAdapter())
                .getData().stream().noneMatch(o -> ((OrdersOpening) o).getStatus().equals("CANCELED")));
        tap(pages.getTabAt(2).view);
        RecyclerView fills = (RecyclerView) ((View) orders.findViewById(R.id.swipeRefreshLayout)).findViewById(R.id.recyclerView);
        // the fills' rows, each its own height: both fit the page
        await("the fills page lists the fills", fills, () -> fills.isShown() && fills.getChildCount() >= 2
                && fills.getChildAt(1).getBottom() <= fills.getHeight());
        scrolledToTheEndWithNoRepeat(fills, api().getTrades(SYMBOL, "TRADING", null, null, 1000).size(), t -> ((com.jaltano.basefex.Trade) t).getId());
    }

    @Test
    public void theContractModuleClosedCoversTheTabAndItsTermsLinkOpensTheWholeAddress() {
        // what the module switch poll stores while the server has every module open (the poll goes on in the process)
        Hawk.put("modulesStatus", (1 << 13) - 1);
        MainActivity main = openContractTab();
        exchange.setModuleSwitches(((1 << 13) - 1) & ~(1 << 9));   // contract, the 4th of the 13 digits, closed
        try {
            View cover = main.findViewById(R.id.contractEntranceView);
            await("the closed module's cover shows", cover, cover::isShown);
            tap(cover.findViewById(R.id.helpTextView));
            WebViewActivity page = started(main, WebViewActivity.class);
            // the terms' whole address, as the contract agreement opens it, in one page
            assertEquals(CommonExtKt.localizeLanguage(AppSettingsCache.instance.getContractProtocolUrl()), page.getIntent().getStringExtra("web_url"));
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            exchange.setModuleSwitches((1 << 13) - 1);
        }
    }

    @Test
    public void loggingOutOverTheContractTabTurnsItsOrderButtonToLogIn() {
        MainActivity main = openContractTab();
        TextView button = main.findViewById(R.id.btn_contract_confirm_order);
        AccountSessionManager.getInstance().logout();
        idle();
        assertEquals(main.getString(R.string.str_login), button.getText().toString());
    }
}
