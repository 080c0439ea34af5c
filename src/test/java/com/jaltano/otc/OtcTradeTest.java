package com.jaltano.otc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.tabs.TabLayout;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.model.CreateSendVerificationCodeInput;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.OTCMarkets;
import com.jaltano.model.OtcPaymentAccount;
import com.jaltano.ui.trade.OTCActivity;
import com.jaltano.ui.trade.OTCComplainActivity;
import com.jaltano.ui.trade.OTCOrderDetailActivity;
import com.jaltano.ui.trade.OTCOrdersActivity;
import com.jaltano.util.AppUtils;
import com.jaltano.util.SuperSwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The P2P jobs: the OTC home's ads list and its filters, buying against an ad, the order detail's
 * pay, cancel, release and complaint, the order lists; and the trade dialog's checks.
 */
@RunWith(RobolectricTestRunner.class)
public class OtcTradeTest extends OtcScreens {

    /** The OTC home as the user opens it, on the side that lists the sell ads (the user buys from them). */
    private static OTCActivity openHome() {
        OTCActivity home = openOtcHome();
        tap(home.findViewById(R.id.tvSell));
        return home;
    }

    /** Picks the asset tab of the shown ads list; its page slides in as frames are drawn. */
    private static void selectAsset(Activity home, String symbol) {
        TabLayout tabs = shownTabs(home.getWindow().getDecorView());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (textView(tabs.getTabAt(i).getCustomView(), symbol) != null) tap(tabs.getTabAt(i).view);
        }
        frames(home.getWindow().getDecorView());
        idle();
    }

    /** Taps the buy or sell button on the row of the ad of that price in the shown list. */
    private static void tapAd(Activity home, String price) {
        idleUntil(() -> shows(home, price));
        View row = textView(home.getWindow().getDecorView(), price);
        assertNotNull(texts(home.getWindow().getDecorView()), row);
        while (row.findViewById(R.id.actionButton) == null) row = (View) row.getParent();
        tap(row.findViewById(R.id.actionButton));
    }

    /** Picks a payment option on the shown list's filter and confirms it. */
    private static void filter(Activity home, int option) {
        tap(shown(home.getWindow().getDecorView(), R.id.filterLayout));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(popup.findViewById(option));
        tap(popup.findViewById(R.id.confirmButton));
    }

    private static TabLayout shownTabs(View view) {
        if (view instanceof TabLayout && view.isShown()) return (TabLayout) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TabLayout found = shownTabs(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void homeListsTheServersAdsOfTheShownAssetPaymentAndFiat() {
        // an order of the merchant's done and one cancelled
        IOTCOrder done = JaltanoConfig.getOtcApi().createBuyOrder("ad1", "40", "284.00", null, null);
        JaltanoConfig.getOtcApi().orderHasPaid(done.getOrderNumber(), done.getPayments().get(0).getId());
        JaltanoConfig.getOtcApi().cancelOrder(JaltanoConfig.getOtcApi().createBuyOrder("ad1", "20", "142.00", null, null).getOrderNumber());
        OTCActivity home = openHome();
        // the sell ads, first asset (BTC) in CNY: the stand-in merchant's BTC sell ad, paid by bank or Alipay
        idleUntil(() -> shows(home, "298000"));
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, "298000"));
        assertTrue(shows(home, "Stand-in Merchant"));
        // its row reads the merchant's done orders and the share of its orders done, as its page does
        View row = textView(home.getWindow().getDecorView(), "298000");
        while (row.findViewById(R.id.dealCount) == null) row = (View) row.getParent();
        IOTCSummaryData merchant = JaltanoConfig.getOtcApi().getOTCSummaryData("m0000001");
        assertEquals(merchant.getTradeTimes(), ((TextView) row.findViewById(R.id.dealCount)).getText().toString());
        assertEquals(0, new BigDecimal(merchant.getFinishRate().replace("%", ""))
                .compareTo(new BigDecimal(((TextView) row.findViewById(R.id.dealRate)).getText().toString().replace("%", ""))));

        filter(home, R.id.filterOptionThree);
        idleUntil(() -> !shows(home, "298000"));
        assertFalse("WeChat only", shows(home, "298000"));
        filter(home, R.id.filterOptionTwo);
        idleUntil(() -> shows(home, "298000"));
        assertTrue("Alipay", shows(home, "298000"));

        // the fiat picker: the BTC ads in USD, the second merchant's
        tap(shown(home.getWindow().getDecorView(), R.id.llSymbol));
        // its rows read on its list in the dark theme (they were white on a white list)
        TextView usd = textView(latestDialog().getWindow().getDecorView(), "USD");
        assertTrue(ColorUtils.calculateContrast(usd.getCurrentTextColor(),
                ((ColorDrawable) latestDialog().findViewById(R.id.scrollView).getBackground()).getColor()) > 4.5);
        tap(usd);
        idleUntil(() -> shows(home, "42000"));
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, "Second Merchant"));
        assertFalse(shows(home, "298000"));
    }

    @Test
    public void aHomeWhoseMarketsHaveNoCnyOpensAndListsTheFiatPicked() {
        // the server's OTC markets, USD only (no CNY market), as the Trade tab hands them over
        ArrayList<OTCMarkets> usd = new ArrayList<>();
        for (OTCMarkets market : JaltanoApi.getInstance().getOTCMarkets()) {
            if (market.getCurrencySymbol().equals("USD")) usd.add(market);
        }
        OTCActivity home = Robolectric.buildActivity(OTCActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OTCActivity.class).putExtra("otcMarkets", usd)).setup().get();
        idle();
        confirmGuide();
        tap(home.findViewById(R.id.tvSell));
        tap(shown(home.getWindow().getDecorView(), R.id.llSymbol));
        tap(textView(latestDialog().getWindow().getDecorView(), "USD"));
        idleUntil(() -> shows(home, "42000"));
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, "Second Merchant"));
    }

    @Test
    public void buyingFromAnAdCreatesTheOrderAndOpensItsDetail() {
        OTCActivity home = openHome();
        tapAd(home, "298000");
        idleUntil(() -> latestDialog() instanceof com.jaltano.ui.OTCTradeDialog);
        Dialog trade = latestDialog();
        EditText amount = trade.findViewById(R.id.amountInput);
        amount.requestFocus();
        amount.setText("0.01");
        assertEquals("2980", ((EditText) trade.findViewById(R.id.cashInput)).getText().toString());
        tap(trade.findViewById(R.id.submit));

        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(OTCOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("is_buy", false));
        IOTCOrder order = (IOTCOrder) detail.getSerializableExtra("order");
        IOTCOrder held = JaltanoConfig.getOtcApi().getOrderDetail(order.getOrderNumber());
        assertEquals("0.01", held.getAmount());
        assertEquals("BTC", held.getTokenType());
        assertEquals(Constants.OrderStatus.ORDER_PROCESS.getValue(), held.getStatus());
    }

    @Test
    public void aCashAmountBelowTheAdsMinimumIsRefused() {
        int before = JaltanoConfig.getOtcApi().getOrders(1, 25, Constants.OrderStatus.ORDER_PROCESS).getList().size();
        OTCActivity home = openHome();
        tapAd(home, "298000");
        idleUntil(() -> latestDialog() instanceof com.jaltano.ui.OTCTradeDialog);
        Dialog trade = latestDialog();
        // nothing typed yet: nothing to submit
        assertFalse(trade.findViewById(R.id.submit).isEnabled());
        EditText cash = trade.findViewById(R.id.cashInput);
        cash.requestFocus();
        cash.setText("500");
        tap(trade.findViewById(R.id.submit));

        assertTrue(shows(home, text(R.string.otc_trade_min_pay, "1000")));
        assertTrue(trade.isShowing());
        assertEquals(before, JaltanoConfig.getOtcApi().getOrders(1, 25, Constants.OrderStatus.ORDER_PROCESS).getList().size());
    }

    private static OTCOrderDetailActivity openDetail(IOTCOrder order, boolean isBuy) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OTCOrderDetailActivity.class)
                .putExtra("order", order).putExtra("is_buy", isBuy);
        OTCOrderDetailActivity detail = Robolectric.buildActivity(OTCOrderDetailActivity.class, intent).setup().get();
        // the screen's first load of the order has come: each load binds the order again and disables the
        // submit button on the way, which drops a tap pending on it (View.setEnabled(false)), as a user sees
        // the order shown before tapping
        assertTrue("the order loads", idleUntil(() -> {
            io.reactivex.disposables.Disposable load = ReflectionHelpers.getField(detail, "refreshDisposable");
            return load != null && load.isDisposed();
        }));
        idle();
        // the tip shown on the first order detail the user opens
        if (latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.ok) != null) {
            tap(latestDialog().findViewById(R.id.ok));
        }
        return detail;
    }

    @Test
    public void markingABoughtOrderPaidGetsTheTokensReleasedToTheOtcBalance() {
        BigDecimal before = otcBalance("BTC");
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder("ad2", "0.01", "2980.00", null, null);
        OTCOrderDetailActivity detail = openDetail(order, true);
        assertTrue(shows(detail, text(R.string.otc_trade_wait_to_pay)));

        tap(detail.findViewById(R.id.submit));
        tap(latestDialog().findViewById(R.id.ok));
        idleUntil(() -> shows(detail, text(R.string.otc_trade_has_done)));

        assertTrue(shows(detail, text(R.string.otc_trade_has_done)));
        assertEquals(Constants.OrderStatus.ORDER_DONE.getValue(), JaltanoConfig.getOtcApi().getOrderDetail(order.getOrderNumber()).getStatus());
        assertEquals(0, before.add(new BigDecimal("0.01")).compareTo(otcBalance("BTC")));
    }

    @Test
    public void cancellingAnOrderClosesItAndGivesTheAmountBackToTheAd() {
        String remain = remainOf("ad1");
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder("ad1", "20", "142.00", null, null);
        OTCOrderDetailActivity detail = openDetail(order, true);

        tap(detail.findViewById(R.id.tvCancelOrder));
        Dialog confirm = latestDialog();
        tap(confirm.findViewById(R.id.agree_cb));
        tap(confirm.findViewById(R.id.confirm_btn));
        idleUntil(() -> JaltanoConfig.getOtcApi().getOrderDetail(order.getOrderNumber()).getStatus()
                == Constants.OrderStatus.ORDER_CANCEL.getValue() && shows(detail, text(R.string.otc_trade_cancel)));

        assertEquals(Constants.OrderStatus.ORDER_CANCEL.getValue(), JaltanoConfig.getOtcApi().getOrderDetail(order.getOrderNumber()).getStatus());
        assertTrue(shows(detail, text(R.string.otc_trade_cancel)));
        assertEquals(0, new BigDecimal(remain).compareTo(new BigDecimal(remainOf("ad1"))));
    }

    @Test
    public void releasingASoldOrderTakesTheSoldTokensOutOfTheOtcBalance() {
        addBankAccount();
        BigDecimal before = otcBalance("USDT");
        IOTCOrder order = JaltanoConfig.getOtcApi().createSellOrder("ad3", "15", "105.00", "123456", null, null);
        OTCOrderDetailActivity detail = openDetail(order, false);

        // the merchant has paid: the release is open
        tap(detail.findViewById(R.id.submit));
        Dialog confirm = latestDialog();
        tap(confirm.findViewById(R.id.agree_cb));
        tap(confirm.findViewById(R.id.confirm_btn));
        idle();
        ((EditText) latestDialog().findViewById(R.id.ghost_edit_text)).setText("123456");
        idleUntil(() -> shows(detail, text(R.string.otc_trade_has_done)));

        assertEquals(Constants.OrderStatus.ORDER_DONE.getValue(), JaltanoConfig.getOtcApi().getOrderDetail(order.getOrderNumber()).getStatus());
        assertEquals(0, before.subtract(new BigDecimal("15")).compareTo(otcBalance("USDT")));
    }

    @Test
    public void aBoughtOrderPaidByPixShowsAndCopiesTheSellersPixKey() {
        // the second merchant adds a PIX account, its key and its CPF, with the code its phone gets, and sells BTC against it
        logIn("merchant2@example.com", PASSWORD);
        JaltanoApi.getInstance().createVerification(null, new CreateSendVerificationCodeInput.CreateSendVerificationCodeInputBuilder()
                .withChannel(CreateSendVerificationCodeInput.VerificationChannel.SMS)
                .withType(CreateSendVerificationCodeInput.VerificationCodeType.add_otc_payment).build());
        JaltanoApi.getInstance().addPaymentAccount("Second Merchant", "merchant2@pix.example", "", "", server.accounts.codeSentTo("13900000000"),
                "", "12345678909", OtcPaymentAccount.PaymentMethodType.PIX, LoginRequest.TwoFaChannel.SMS);
        String pix = null;
        for (OtcPaymentAccount a : JaltanoApi.getInstance().getPaymentAccounts()) if (a.getAccountId().equals("merchant2@pix.example")) pix = a.getId();
        JaltanoConfig.getOtcApi().publishAds("CNY", null, "100", "4-" + pix, 1, "296000", "fixed", "", "0", "0", "BTC", "0.1", "sell");
        logIn();
        String adId = null;
        for (IOTCAd ad : JaltanoConfig.getOtcApi().getAds(1, 25, "BTC", "sell", "", "", "CNY").getList()) if (ad.getPrice().equals("296000")) adId = ad.getId();
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder(adId, "0.01", "2960.00", null, null);
        OTCOrderDetailActivity detail = openDetail(order, true);

        // the PIX the buyer pays to: its key, shown and copied by its button, and the receiver's CPF
        TextView key = detail.findViewById(R.id.tvTypeValue);
        assertTrue(key.isShown());
        assertEquals("merchant2@pix.example", key.getText().toString());
        View copy = detail.findViewById(R.id.pixKeyCopyKeyIv);
        copy.requestRectangleOnScreen(new android.graphics.Rect(0, 0, copy.getWidth(), copy.getHeight()), true);
        idle();
        tap(copy);
        assertEquals("merchant2@pix.example", AppUtils.getClipboardText(detail));
        assertEquals("12345678909", ((TextView) detail.findViewById(R.id.tvAccountValue)).getText().toString());
    }

    @Test
    public void pullingTheOrderDownLoadsItAgain() {
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder("ad1", "20", "142.00", null, null);
        OTCOrderDetailActivity detail = openDetail(order, true);
        assertTrue(shows(detail, text(R.string.otc_trade_wait_to_pay)));
        // the order is cancelled elsewhere (the user's other device); the user pulls the screen down
        JaltanoConfig.getOtcApi().cancelOrder(order.getOrderNumber());
        SuperSwipeRefreshLayout layout = detail.findViewById(R.id.swipeRefreshLayout);
        Object shown = ReflectionHelpers.getField(detail, "refreshDisposable");
        pullDown(layout);
        assertNotSame("the pull loads the order", shown, ReflectionHelpers.getField(detail, "refreshDisposable"));

        assertTrue(texts(detail.getWindow().getDecorView()), idleUntil(() -> shows(detail, text(R.string.otc_trade_cancel)) && !layout.isRefreshing()));
    }

    @Test
    public void anUnpaidOrderPastItsFifteenMinutesShowsNoTimeLeftAndIsNotLoadedOverAndOver() {
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder("ad1", "20", "142.00", null, null);
        // the server has not yet cancelled it (or the phone's clock is ahead)
        placedMinutesAgo(order.getOrderNumber(), 20);
        OTCOrderDetailActivity detail = Robolectric.buildActivity(OTCOrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OTCOrderDetailActivity.class).putExtra("order", order).putExtra("is_buy", true)).setup().get();

        int loads = orderLoadsIn3s(detail);
        assertTrue("loads in 3 s: " + loads, loads <= 2);
        assertTrue(texts(detail.getWindow().getDecorView()), shows(detail, text(R.string.otc_order_will_cancel_after, "00:00")));
        JaltanoConfig.getOtcApi().cancelOrder(order.getOrderNumber());
    }

    @Test
    public void aComplaintAboutASoldOrderIsFiledWithTheReasonPicked() {
        addBankAccount();
        IOTCOrder order = JaltanoConfig.getOtcApi().createSellOrder("ad3", "20", "140.00", "123456", null, null);
        OTCOrderDetailActivity detail = openDetail(order, false);
        tap(detail.findViewById(R.id.tvAppeal));
        Activity complaint = next(detail, OTCComplainActivity.class);

        tap(complaint.findViewById(R.id.complainReasonLayout));
        tap(textView(latestDialog().getWindow().getDecorView(), "The buyer did not pay"));
        assertTrue(shows(complaint, "The buyer did not pay"));
        tap(complaint.findViewById(R.id.complainSubmitTv));
        idleUntil(complaint::isFinishing);

        IOTCComplain filed = JaltanoConfig.getOtcApi().getOrderDetail(order.getOrderNumber()).getComplain();
        assertEquals(2, filed.getReasonId());
        assertEquals(Constants.COMPLAIN_APPEALING, filed.getStatus());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // words measured as drawn: a tab too narrow for its word wraps it
    public void theOrderListsShowTheUsersOpenAndFinishedOrders() {
        IOTCOrder open = JaltanoConfig.getOtcApi().createBuyOrder("ad1", "30", "213.00", null, null);
        for (String amount : new String[]{"40", "50"}) {
            IOTCOrder done = JaltanoConfig.getOtcApi().createBuyOrder("ad1", amount, amount + "0", null, null);
            JaltanoConfig.getOtcApi().orderHasPaid(done.getOrderNumber(), done.getPayments().get(0).getId());
        }
        OTCActivity home = openOtcHome();
        // the coin tabs and the order lists' tabs read in one line each
        assertEquals(1, textView(shownTabs(home.getWindow().getDecorView()), "USDT").getLineCount());
        tap(home.findViewById(R.id.otcOrdersIv));
        Activity list = next(home, OTCOrdersActivity.class);
        assertEquals(1, textView(list.findViewById(R.id.tabLayout), text(R.string.otc_trade_underway)).getLineCount());
        idleUntil(() -> shows(list, "213.00 CNY"));
        assertTrue(texts(list.getWindow().getDecorView()), shows(list, "30 USDT"));
        assertTrue(shows(list, "merchant"));

        tap(((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).view);
        idleUntil(() -> shows(list, "40 USDT") && shows(list, "50 USDT"));
        assertTrue(texts(list.getWindow().getDecorView()), shows(list, "40 USDT") && shows(list, "50 USDT"));
        assertNotNull(open.getOrderNumber());
    }

    @Test
    public void sellingToAnAdWithoutAPaymentAccountAsksToBindOne() {
        for (com.jaltano.model.OtcPaymentAccount a : JaltanoApi.getInstance().getPaymentAccounts()) {
            JaltanoApi.getInstance().deletePaymentAccount(a.getId());
        }
        BigDecimal before = otcBalance("USDT");
        // the home opens on the side that lists the buy ads (the user sells to them)
        OTCActivity home = openOtcHome();
        // Buy, the side picked at the start, stands beside Sell, larger and in the picked colour
        assertPicked((TextView) shown(home.getWindow().getDecorView(), R.id.tvBuy), (TextView) shown(home.getWindow().getDecorView(), R.id.tvSell));
        selectAsset(home, "USDT");
        tapAd(home, "7.00");
        idleUntil(() -> latestDialog() instanceof com.jaltano.ui.OTCTradeDialog);
        Dialog trade = latestDialog();
        EditText amount = trade.findViewById(R.id.amountInput);
        amount.requestFocus();
        amount.setText("20");
        tap(trade.findViewById(R.id.submit));
        idle();
        ((EditText) latestDialog().findViewById(R.id.ghost_edit_text)).setText("123456");
        idleUntil(() -> shows(latestDialog(), text(R.string.you_have_not_bind_receive_account)));

        assertTrue(shows(latestDialog(), text(R.string.you_have_not_bind_receive_account)));
        assertEquals(0, before.compareTo(otcBalance("USDT")));
    }

    private static String remainOf(String adId) {
        for (IOTCAd ad : JaltanoConfig.getOtcApi().getAds(1, 25, "USDT", "sell", "", "", "CNY").getList()) {
            if (ad.getId().equals(adId)) return ad.getRemainAmount();
        }
        throw new AssertionError("no ad " + adId);
    }

    private static void addBankAccount() {
        if (!JaltanoApi.getInstance().getPaymentAccounts().isEmpty()) return;
        JaltanoApi.getInstance().addPaymentAccount("Trader", "6222020200005678", "Stand-in Bank", "Main branch", paymentCode(),
                "", "", com.jaltano.model.OtcPaymentAccount.PaymentMethodType.BANK_CARD, com.jaltano.model.LoginRequest.TwoFaChannel.SMS);
    }
}
