package com.jaltano.trade;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.jaltano.JaltanoApi;
import com.jaltano.StandInTest;
import com.jaltano.ui.loan.LoanAndPaybackActivity;
import com.jaltano.ui.loan.LoanOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import one.big.R;

import static com.jaltano.trade.StandInSession.await;
import static com.jaltano.trade.StandInSession.idle;
import static com.jaltano.trade.StandInSession.textShown;
import static org.junit.Assert.assertEquals;

/**
 * The borrow screen of the stand-in exchange's BTC-USDT margin market, opened with the loan limits
 * the server gives (as ActivityNavigator.openLoanOrPayback opens it): a loan below the asset's
 * minimum is refused on the screen and nothing is borrowed.
 */
@RunWith(RobolectricTestRunner.class)
public class MarginLoanTest extends StandInTest {

    private static final String BTC_USDT = "p0000001-0000-4000-8000-000000000001";
    private static final String BTC = "a0000001-0000-4000-8000-000000000001";
    private static final String USDT = "a0000001-0000-4000-8000-000000000003";

    @Test
    public void loanBelowTheMinimumIsRefusedOnTheScreen() {
        StandInSession.logIn(server);
        JaltanoApi api = JaltanoApi.getInstance();
        Activity loan = Robolectric.buildActivity(LoanAndPaybackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoanAndPaybackActivity.class)
                        .putExtra("type", LoanOperation.LOAN).putExtra("market_uuid", BTC_USDT)
                        .putExtra("base_uuid", BTC).putExtra("base_name", "BTC")
                        .putExtra("quote_uuid", USDT).putExtra("quote_name", "USDT")
                        .putExtra("base_loan_info", api.getSymbolInfo(BTC_USDT, BTC))
                        .putExtra("quote_loan_info", api.getSymbolInfo(BTC_USDT, USDT))).setup().get();
        idle();
        loan.findViewById(R.id.quoteTab).performClick();
        ((EditText) loan.findViewById(R.id.amountNumber)).setText("5");
        loan.findViewById(R.id.btnBottom).performClick();

        String message = loan.getString(R.string.str_loan_min_error, "10", "USDT");
        await(() -> textShown(loan.getWindow().getDecorView(), message), loan);
        assertEquals("0", api.getSymbolDetail(BTC_USDT, USDT).getLoanedAmount());
    }
}
