package com.jaltano.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.MainActivity;
import com.jaltano.model.InvestmentResponse;

import com.jaltano.ui.wallet.AssetListFragment;
import com.jaltano.ui.wallet.InvestDetailActivity;
import com.jaltano.ui.wallet.InvestExitSuccessActivity;
import com.jaltano.ui.wallet.InvestmentRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Savings: the wallet's coffer page shows what the stand-in's investment has earned and lends; the
 * records list the investments, a row opens the investment's detail, where the user leaves it (its
 * settlement, what it has earned by now, shown and confirmed) and is told it is done, and the amount
 * with those earnings comes back to the coffer account.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsTest extends WalletStandIn {

    /** The Wallet tab's coffer page, once its summary has come. */
    private static View cofferPage() {
        MainActivity main = walletTab();
        WalletOverviewTest.tapTab(main.getWindow().getDecorView(), R.id.wallet_tab_layout, 5, 3);
        View page = shown(main, AssetListFragment.class).requireView();
        idleUntil("the coffer's figures are shown", () -> textShown(page, "Tether"));
        return page;
    }

    /** The available amount the page's row of the asset shows. */
    private static BigDecimal balance(View page, String name) {
        RecyclerView list = page.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.assetName) != null && text(row, R.id.assetName).equals(name)) {
                return new BigDecimal(text(row, R.id.availableCount).replace(",", ""));
            }
        }
        return null;
    }

    /** What the investment records start when the USDT investment's row is tapped. */
    private static Intent investmentDetail() {
        InvestmentRecordActivity records = Robolectric.buildActivity(InvestmentRecordActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.recyclerView);
        idleUntil("the investment is listed", () -> textView(list, "USDT") != null);
        WalletStandIn.clickRow(list, "USDT");
        idleUntil("the detail is opened", () -> shadowOf(records).peekNextStartedActivity() != null);
        return shadowOf(records).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test   // runs before anInvestmentsEarningsShowAndLeavingItCreditsTheCofferWithThem, which leaves the investment
    public void aRepeatSwitchedOnCanBeSwitchedOffOnTheDetailOpenedAgain() {
        Intent detail = investmentDetail();

        InvestDetailActivity screen = Robolectric.buildActivity(InvestDetailActivity.class, detail).setup().get();
        idleUntilLoaded();
        tap(screen.findViewById(R.id.repeatSwitch));
        idleUntil("repeat is on at the server", () -> server.exchange.investment(USER, 1).getAsJsonObject("investment").get("is_repeat").getAsBoolean());
        idleUntilLoaded();
        screen.finish();

        // opened again, the switch shows repeat on; switched off, it is off at the server
        InvestDetailActivity again = Robolectric.buildActivity(InvestDetailActivity.class, detail).setup().get();
        idleUntilLoaded();
        Switch repeat = again.findViewById(R.id.repeatSwitch);
        idleUntil("the switch shows repeat on", repeat::isChecked);
        tap(repeat);
        idleUntil(() -> text(again.getWindow().getDecorView(), R.id.repeatStatus).equals(again.getString(R.string.bc_closed)));
        assertFalse("repeat is off at the server", server.exchange.investment(USER, 1).getAsJsonObject("investment").get("is_repeat").getAsBoolean());
        assertEquals(again.getString(R.string.bc_closed), text(again.getWindow().getDecorView(), R.id.repeatStatus));
    }

    @Test
    public void anInvestmentsEarningsShowAndLeavingItCreditsTheCofferWithThem() {
        View coffer = cofferPage();
        // the investment's 8.2 USDT of earnings and the 1000 USDT it lends, at 42000 USDT a BTC
        assertEquals("0.00019523", text(coffer, R.id.totalProfitBTCTv));
        assertEquals("0.02380952", text(coffer, R.id.totalProfitBorrowingBTCTv));

        Intent detail = investmentDetail();
        assertEquals(InvestDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id", 0));
        assertEquals("1000", ((InvestmentResponse) detail.getSerializableExtra("investDetail")).getInvestment().getAmount());

        InvestDetailActivity screen = Robolectric.buildActivity(InvestDetailActivity.class, detail).setup().get();
        idleUntilLoaded();
        assertEquals("1000", text(screen.getWindow().getDecorView(), R.id.investAmount));
        assertEquals("USDT", text(screen.getWindow().getDecorView(), R.id.assetName));
        // the arrival's formula keeps each label apart from its amount ("Principal: 1000")
        String formula = text(screen.getWindow().getDecorView(), R.id.singleArrivalFormula);
        for (int label : new int[] {R.string.bc_principal, R.string.bc_the_management_fee}) {
            String word = screen.getString(label).trim();
            assertTrue(formula, formula.contains(word) && !Character.isDigit(formula.charAt(formula.indexOf(word) + word.length())));
        }

        // the user leaves it: the settlement, what it has earned so far, then the confirmation
        tap(screen.findViewById(R.id.normalExitButton));
        idleUntil("the settlement is shown", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow settlement = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // its 30 days from 2026-12-01 earn 8.2 USDT, a day at a time
        long days = Math.max(0, Math.min(30, ChronoUnit.DAYS.between(Instant.parse("2026-12-01T00:00:00Z"), Instant.now())));
        BigDecimal earned = new BigDecimal(text(settlement.getContentView(), R.id.normalExitAmount));
        assertEquals("what it has earned by now", 0, new BigDecimal("8.2").multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(30), 6, RoundingMode.DOWN).compareTo(earned));
        tap(settlement.getContentView().findViewById(R.id.popupConfirmButton));
        idleUntil("the exit is to be confirmed", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        InvestExitSuccessActivity done = Robolectric.buildActivity(InvestExitSuccessActivity.class, next(screen, InvestExitSuccessActivity.class)).setup().get();
        assertEquals("CANCELLED", server.exchange.investment(USER, 1).getAsJsonObject("investment").get("status").getAsString());
        tap(done.findViewById(R.id.investment_record_tv));
        InvestmentRecordActivity again = Robolectric.buildActivity(InvestmentRecordActivity.class, next(done, InvestmentRecordActivity.class)).setup().get();
        idle();
        tap(again.findViewById(R.id.backButton));
        assertTrue("the back button closes the records", again.isFinishing());

        // the coffer account holds the amount and what it earned
        View after = cofferPage();
        idleUntil("the coffer's USDT is credited", () -> balance(after, "Tether") != null
                && new BigDecimal("1000").add(earned).compareTo(balance(after, "Tether")) == 0);
    }
}
