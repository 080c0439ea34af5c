package com.jaltano.trade;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltano.JaltanoApi;
import com.jaltano.StandInTest;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.model.MarginAccount;
import com.jaltano.ui.loan.LoanAccountDetailActivity;
import com.jaltano.ui.loan.LoanAndPaybackActivity;
import com.jaltano.ui.loan.LoanHistoryActivity;
import com.jaltano.ui.loan.LoanHistoryDetailActivity;
import com.jaltano.ui.loan.LoanOperation;
import com.jaltano.ui.loan.LoanRepaymentFragment;
import com.jaltano.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static com.jaltano.trade.StandInSession.await;
import static com.jaltano.trade.StandInSession.idle;
import static com.jaltano.trade.StandInSession.textShown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The borrow and repay screens of the stand-in exchange's BTC-USDT margin market, opened by
 * ActivityNavigator.openLoanOrPayback with the figures the server gives: a loan below the asset's
 * minimum is refused on the screen and nothing is borrowed; a loan is made and shown on the margin
 * account's screen (opened with the wallet's margin account as "margin_account"), then repaid in
 * full; the repayment is listed on the loan records screen, and the loan and the repayment on the
 * margin account's history screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MarginLoanTest extends StandInTest {

    private static final String BTC_USDT = "p0000001-0000-4000-8000-000000000001";
    private static final String BTC = "a0000001-0000-4000-8000-000000000001";
    private static final String USDT = "a0000001-0000-4000-8000-000000000003";

    @Test
    public void loanBelowTheMinimumIsRefusedOnTheScreen() {
        StandInSession.logIn(server);
        Activity loan = open(LoanOperation.LOAN);
        loan.findViewById(R.id.quoteTab).performClick();
        ((EditText) loan.findViewById(R.id.amountNumber)).setText("5");
        loan.findViewById(R.id.btnBottom).performClick();

        String message = loan.getString(R.string.str_loan_min_error, "10", "USDT");
        await(() -> textShown(loan.getWindow().getDecorView(), message), loan);
        assertEquals("0", JaltanoApi.getInstance().getSymbolDetail(BTC_USDT, USDT).getLoanedAmount());
    }

    @Test
    public void usdtBorrowedOnTheLoanScreenIsRepaidOnThePaybackScreen() {
        StandInSession.logIn(server);
        MarginAccount account = JaltanoApi.getInstance().getTickerConfig().getAccounts().get(0);
        Activity loan = open(LoanOperation.LOAN);
        loan.findViewById(R.id.quoteTab).performClick();
        ((EditText) loan.findViewById(R.id.amountNumber)).setText("20");
        loan.findViewById(R.id.btnBottom).performClick();
        await(() -> "20".equals(JaltanoApi.getInstance().getSymbolDetail(BTC_USDT, USDT).getLoanedAmount())
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null && !loadingShown(), loan);
        Activity detail = Robolectric.buildActivity(LoanAccountDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoanAccountDetailActivity.class)
                .putExtra("margin_account", account)).setup().get();
        await(() -> "20".contentEquals(((TextView) detail.findViewById(R.id.quoteBorrowedTv)).getText()), detail);

        Activity payback = open(LoanOperation.PAYBACK);
        payback.findViewById(R.id.quoteTab).performClick();
        ((EditText) payback.findViewById(R.id.amountNumber)).setText("20");
        payback.findViewById(R.id.btnBottom).performClick();
        await(() -> "0 USDT".contentEquals(((TextView) payback.findViewById(R.id.itemMoney)).getText()) && !loadingShown()
                && textShown(payback.getWindow().getDecorView(), payback.getString(R.string.str_margin_repay_success)), payback);
        assertEquals("0", JaltanoApi.getInstance().getSymbolDetail(BTC_USDT, USDT).getLoanedAmount());

        LoanHistoryActivity records = Robolectric.buildActivity(LoanHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoanHistoryActivity.class).putExtra("market_uuid", BTC_USDT)).setup().get();
        records.findViewById(R.id.paybackTabLayout).performClick();
        await(() -> records.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof LoanRepaymentFragment && textShown(f.getView(), "20 | USDT | ")), records);

        Activity history = Robolectric.buildActivity(LoanHistoryDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoanHistoryDetailActivity.class)
                .putExtra("margin_account", account)).setup().get();
        await(() -> textShown(history.getWindow().getDecorView(), "-20.000000 | BTC/USDT | 0.000000 | ")
                && textShown(history.getWindow().getDecorView(), "+20.000000 | BTC/USDT | 20.000000 | "), history);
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
