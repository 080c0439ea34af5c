package com.jaltano.trade;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.jaltano.JaltanoApi;
import com.jaltano.StandInTest;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.model.MarginAccount;
import com.jaltano.standin.Exchange;
import com.jaltano.standin.ExchangeServer;
import com.jaltano.ui.loan.LoanAccountDetailActivity;
import com.jaltano.ui.loan.LoanAndPaybackActivity;
import com.jaltano.ui.loan.LoanHistoryActivity;
import com.jaltano.ui.loan.LoanHistoryDetailActivity;
import com.jaltano.ui.loan.LoanOperation;
import com.jaltano.ui.loan.LoanRepaymentFragment;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.SuperSwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import one.big.R;

import static com.jaltano.trade.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The borrow and repay screens of the stand-in exchange's BTC-USDT margin market, opened by
 * ActivityNavigator.openLoanOrPayback with the figures the server gives: a loan below the asset's
 * minimum is refused on the screen and nothing is borrowed; a loan is made and shown on the margin
 * account's screen (opened with the wallet's margin account as "margin_account"), then repaid in
 * full from there, the screen then listing no loan; the repayment is listed on the loan records
 * screen, and the loan and the repayment on the margin account's history screen. A type turned
 * to on that screen's picker and cancelled filters nothing; a currency picked there while the list
 * still loads is the one listed.
 */
@RunWith(RobolectricTestRunner.class)
public class MarginLoanTest extends StandInTest {

    private static final String BTC_USDT = "550b34db-696e-4434-a126-196f827d9172";
    private static final String BTC = "0df9c3c3-255a-46d7-ab82-dedae169fba9";
    private static final String USDT = "17082d1c-0195-4fb6-8779-2cdbcb9eeb3c";

    @Test
    public void loanBelowTheMinimumIsRefusedOnTheScreen() {
        StandInSession.logIn(server);
        Activity loan = open(LoanOperation.LOAN);
        tap(loan.findViewById(R.id.quoteTab));
        ((EditText) loan.findViewById(R.id.amountNumber)).setText("5");
        tap(loan.findViewById(R.id.btnBottom));

        String message = loan.getString(R.string.str_loan_min_error, "10", "USDT");
        await(() -> textShown(loan.getWindow().getDecorView(), message), loan);
        assertEquals("0", JaltanoApi.getInstance().getLoanRepaymentInfo(BTC_USDT, USDT).getLoanedAmount());
    }

    @Test
    public void usdtBorrowedOnTheLoanScreenIsRepaidOnThePaybackScreen() {
        StandInSession.logIn(server);
        MarginAccount account = JaltanoApi.getInstance().getMarginSummaryAccounts().getAccounts().get(0);
        Activity loan = open(LoanOperation.LOAN);
        tap(loan.findViewById(R.id.quoteTab));
        ((EditText) loan.findViewById(R.id.amountNumber)).setText("20");
        tap(loan.findViewById(R.id.btnBottom));
        await(() -> "20".equals(JaltanoApi.getInstance().getLoanRepaymentInfo(BTC_USDT, USDT).getLoanedAmount())
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null && !loadingShown(), loan);
        ActivityController<LoanAccountDetailActivity> detailScreen = Robolectric.buildActivity(LoanAccountDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoanAccountDetailActivity.class).putExtra("margin_account", account)).setup();
        Activity detail = detailScreen.get();
        await(() -> "20".contentEquals(((TextView) detail.findViewById(R.id.quoteBorrowedTv)).getText()) && loans(detail).size() == 1, detail);

        // repaid from the account's screen, which lists the loans still owed when it is back in front
        tap(detail.findViewById(R.id.paybackTv));
        await(() -> shadowOf(detail).peekNextStartedActivity() != null && !loadingShown(), detail);
        detailScreen.pause().stop();
        Activity payback = Robolectric.buildActivity(LoanAndPaybackActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        idle();
        tap(payback.findViewById(R.id.quoteTab));
        ((EditText) payback.findViewById(R.id.amountNumber)).setText("20");
        tap(payback.findViewById(R.id.btnBottom));
        await(() -> "0 USDT".contentEquals(((TextView) payback.findViewById(R.id.itemMoney)).getText()) && !loadingShown()
                && textShown(payback.getWindow().getDecorView(), payback.getString(R.string.str_margin_repay_success)), payback);
        assertEquals("0", JaltanoApi.getInstance().getLoanRepaymentInfo(BTC_USDT, USDT).getLoanedAmount());
        detailScreen.restart().resume();
        await(() -> "0".contentEquals(((TextView) detail.findViewById(R.id.quoteBorrowedTv)).getText()) && loans(detail).isEmpty(), detail);

        LoanHistoryActivity records = Robolectric.buildActivity(LoanHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoanHistoryActivity.class).putExtra("market_uuid", BTC_USDT)).setup().get();
        tap(records.findViewById(R.id.paybackTabLayout));
        await(() -> records.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof LoanRepaymentFragment && texts(f.getView()).contains("20 | USDT | ")), records);

        Activity history = Robolectric.buildActivity(LoanHistoryDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoanHistoryDetailActivity.class)
                .putExtra("margin_account", account)).setup().get();
        await(() -> texts(history.getWindow().getDecorView()).contains("-20.000000 | BTC/USDT | 0.000000 | ")
                && texts(history.getWindow().getDecorView()).contains("+20.000000 | BTC/USDT | 20.000000 | "), history);
    }

    @Test
    public void aTypeTurnedToOnTheHistorysPickerThenCancelledLeavesTheListUnfiltered() throws IOException, InterruptedException {
        ExchangeServer fresh = standIn();   // a loan of its own, apart from the other tests' server
        try {
            logIn();
            JaltanoApi.getInstance().createLoan(BTC_USDT, USDT, "20");
            MarginAccount account = JaltanoApi.getInstance().getMarginSummaryAccounts().getAccounts().get(0);
            Activity history = Robolectric.buildActivity(LoanHistoryDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoanHistoryDetailActivity.class)
                    .putExtra("margin_account", account)).setup().get();
            await(() -> !refreshing(history) && !rows(history).isEmpty(), history);
            int listed = rows(history).size();

            // the type picker's wheel turned a row (to a type no record has), then Cancel
            tap(history.findViewById(R.id.rl_type));
            View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            View wheel = picker.findViewById(R.id.pickerview);
            turn(wheel, wheel.getHeight() * 2.8f / 12 + 3);
            tap(picker.findViewById(R.id.btn_cancel));

            // the list reloaded for the quote currency: the USDT records, of every type, are listed
            tap(history.findViewById(R.id.rl_currency));
            tap(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "USDT"));
            await(() -> !refreshing(history), history);
            assertEquals(listed, rows(history).size());
        } finally {
            fresh.stop();
        }
    }

    @Test
    public void aCurrencyPickedWhileTheHistoryLoadsIsTheOneListed() throws IOException {
        CountDownLatch answer = new CountDownLatch(1);
        // a stand-in of its own, whose answer to the whole history's first page waits until let go
        ExchangeServer slow = new ExchangeServer(Exchange.seeded()) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = String.valueOf(request.getPath());
                if (path.contains("/me/account/details") && !path.contains("asset_uuid=")) {
                    try {
                        answer.await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return super.dispatch(request);
            }
        }.start(0);
        try {
            pointAt(slow);
            logIn();
            JaltanoApi.getInstance().createLoan(BTC_USDT, USDT, "20");   // a record of USDT, none of BTC
            MarginAccount account = JaltanoApi.getInstance().getMarginSummaryAccounts().getAccounts().get(0);
            Activity history = Robolectric.buildActivity(LoanHistoryDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoanHistoryDetailActivity.class)
                    .putExtra("margin_account", account)).setup().get();
            await(() -> refreshing(history), history);

            // BTC picked while the whole history still loads: the list is BTC's, not the whole history's
            tap(history.findViewById(R.id.rl_currency));
            tap(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "BTC"));
            answer.countDown();
            await(() -> !refreshing(history), history);
            idle();
            assertEquals("BTC", ((TextView) history.findViewById(R.id.tv_coin_num)).getText().toString());
            assertTrue(texts(history.getWindow().getDecorView()), rows(history).isEmpty());
        } finally {
            answer.countDown();
            slow.stop();
        }
    }

    /** A finger's drag down the picker's wheel by dy in ten moves, through its window; then the wheel settles on its timer's ticks. */
    private static void turn(View wheel, float dy) throws InterruptedException {
        drag(wheel, wheel.getHeight() / 2f, 0, dy);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The records the margin account's history screen lists. */
    private static java.util.List<?> rows(Activity history) {
        return ((BaseQuickAdapter<?, ?>) ((RecyclerView) history.findViewById(R.id.rv_history)).getAdapter()).getData();
    }

    private static boolean refreshing(Activity history) {
        return ((SuperSwipeRefreshLayout) history.findViewById(R.id.swipe_refresh)).isRefreshing();
    }

    /** The loans the margin account's screen lists. */
    private static java.util.List<?> loans(Activity detail) {
        return ((BaseQuickAdapter<?, ?>) ((RecyclerView) detail.findViewById(R.id.recyclerView)).getAdapter()).getData();
    }

    private static boolean loadingShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing());
    }

    /** The borrow or repay screen of the market, opened by ActivityNavigator.openLoanOrPayback from the market's loan records. */
    private static Activity open(LoanOperation type) {
        LoanHistoryActivity host = Robolectric.buildActivity(LoanHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoanHistoryActivity.class).putExtra("market_uuid", BTC_USDT)).setup().get();
        ActivityNavigator.openLoanOrPayback(host, BTC_USDT, BTC, "BTC", USDT, "USDT", type);
        await(() -> shadowOf(host).peekNextStartedActivity() != null && !loadingShown(), host);
        Activity screen = Robolectric.buildActivity(LoanAndPaybackActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }
}
