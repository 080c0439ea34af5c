package com.jaltano.trade;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltano.JaltanoApi;
import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.dialog.CommonDialog;
import com.jaltano.ui.ComplianceDialog;
import com.jaltano.ui.XNTradeCreateOrderView;
import com.jaltano.ui.index.TradeFragment;
import com.jaltano.ui.loan.LoanAndPaybackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import one.big.R;

import static com.jaltano.trade.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Trade tab's margin page on the stand-in's BTC-USDT margin market, its margin agreement
 * closed each time it shows: 1000 USDT borrowed from its menu fill the risk rate and the USDT
 * available; a margin market buy of 840 USDT takes them from the margin account (0.02 BTC bought),
 * which shows the liquidation price, and a margin limit sell locks margin BTC; the spot balances
 * stay as they were, and the Spot entry shows the spot form again.
 */
@RunWith(RobolectricTestRunner.class)
public class MarginTradeTest extends StandInTest {

    private static final String BTC_USDT = "550b34db-696e-4434-a126-196f827d9172";
    private static final String USDT = "17082d1c-0195-4fb6-8779-2cdbcb9eeb3c";

    /**
     * Closes the margin agreement dialogs the page has shown, once count of them are up, the top one
     * first, as a user does (the seeded user has not accepted the agreement).
     */
    private static void closeAgreements(int count, Activity main) {
        java.util.function.Supplier<java.util.List<Dialog>> shown = () -> ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ComplianceDialog && dialog.isShowing()).collect(java.util.stream.Collectors.toList());
        await(() -> shown.get().size() == count, main);
        for (int left = count; left > 0; left--) tap(shown.get().get(left - 1).findViewById(R.id.closeTv));
        assertEquals("the agreements are closed", 0, shown.get().size());
    }

    @Test
    public void borrowedUsdtIsTradedOnTheMarginAccount() {
        ActivityController<MainActivity> controller = StandInSession.tradeTab(server);
        MainActivity main = controller.get();
        tap(main.findViewById(R.id.tvMargin));
        idle();
        TradeFragment trade = (TradeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        View page = trade.getMarginFragment().requireView();
        XNTradeCreateOrderView form = page.findViewById(R.id.createOrderView);
        await(() -> textShown(form, "Available 0.00 USDT"), main);
        // the page shows the margin agreement as it starts, and again as its pair's refresh restarts it
        closeAgreements(2, main);

        // borrowing from the page's menu, on the loan screen in front of it
        tap(page.findViewById(R.id.ivActionMenu));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_borrow));
        await(() -> shadowOf(main).peekNextStartedActivity() != null, main);
        controller.pause().stop();
        ActivityController<LoanAndPaybackActivity> loanScreen = Robolectric.buildActivity(LoanAndPaybackActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity loan = loanScreen.get();
        idle();
        tap(loan.findViewById(R.id.quoteTab));
        ((EditText) loan.findViewById(R.id.amountNumber)).setText("1000");
        tap(loan.findViewById(R.id.btnBottom));
        await(() -> "1000".equals(JaltanoApi.getInstance().getLoanRepaymentInfo(BTC_USDT, USDT).getLoanedAmount()), loan);
        // the loan's success dialog is closed and the screen left by its back button, back to the page
        await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing(), loan);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
        tap(loan.findViewById(R.id.backButton));
        assertTrue("the loan screen closes", loan.isFinishing());
        loanScreen.pause();
        controller.restart().resume();
        loanScreen.stop().destroy();
        await(() -> textShown(form, "Available 1000.00 USDT") && textShown(page.findViewById(R.id.tvMarginLevel), "100%"), main);
        closeAgreements(1, main);   // shown again as the page starts again

        tap(((ViewGroup) form.getChildAt(1)).getChildAt(1));
        ((EditText) form.getChildAt(3)).setText("840");
        tap(form.getChildAt(form.getChildCount() - 1));
        // 0.02 BTC and 160 USDT held for 1000 USDT owed fall to the risk rate 110% at (1100 - 160) / 0.02
        await(() -> textShown(form, "Available 160.00 USDT") && textShown(page.findViewById(R.id.tvLiquidationPrice), "47000.00")
                && ((EditText) form.getChildAt(3)).getText().length() == 0, main);
        // at 48000 the 0.02 BTC and 160 USDT hold 1120 USDT for the 1000 owed
        server.exchange.setPrice(BTC_USDT, "48000.00");
        await(() -> textShown(page.findViewById(R.id.tvMarginLevel), "112%"), main);

        tap(((ViewGroup) form.getChildAt(0)).getChildAt(1));
        tap(((ViewGroup) form.getChildAt(1)).getChildAt(0));
        ((EditText) form.getChildAt(2)).setText("50000");
        ((EditText) form.getChildAt(3)).setText("0.01");
        tap(form.getChildAt(form.getChildCount() - 1));
        await(() -> textShown(form, "Available 0.010000 BTC"), main);
        assertEquals(0, new BigDecimal("50000").compareTo(server.exchange.account("u0000001", "USDT").get("balance").getAsBigDecimal()));
        assertEquals(0, new BigDecimal("1.5").compareTo(server.exchange.account("u0000001", "BTC").get("balance").getAsBigDecimal()));

        // back on the spot page, once the order's message has gone, its form spends the spot USDT
        await(() -> !textShown(main.getWindow().getDecorView(), "Order placed"), main);
        tap(main.findViewById(R.id.ivXnTradePrinciple));
        XNTradeCreateOrderView spotForm = trade.getXnFragment().requireView().findViewById(R.id.createOrderView);
        await(() -> spotForm.isShown() && !form.isShown() && textShown(spotForm, "Available 50000.00 USDT"), main);
    }
}
