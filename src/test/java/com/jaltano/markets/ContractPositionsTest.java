package com.jaltano.markets;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltano.MainActivity;
import com.jaltano.basefex.OrderInput;
import com.jaltano.basefex.Position;
import com.jaltano.basefex.PositionAccount;
import com.jaltano.ui.ProfitLossDialog;
import com.jaltano.ui.contractshare.ContractShareDialog;
import com.jaltano.ui.index.contract.ClosePositionDialog;
import com.jaltano.ui.index.contract.ContractCreateOrderView;
import com.jaltano.ui.index.contract.ContractMarginDialog;
import com.jaltano.ui.index.contract.MarginEditDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import one.big.R;

import static com.jaltano.markets.ContractOrdersTest.SYMBOL;
import static com.jaltano.markets.ContractOrdersTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Contract positions against the stand-in's contract server, from the position panel of
 * MainActivity's Contract tab: an isolated position's margin is raised; a position most of whose
 * cash it holds as margin is closed at the market from the close dialog; the take-profit dialog
 * tells where it triggers; a position is shared as a poster; and the leverage is changed with no
 * position, the form then costing orders at it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractPositionsTest extends StandIn {

    /** Logged in, with no position left from another test, at the starting leverage. */
    @Before
    public void logInWithNoPosition() {
        StandIn.loadContractSymbols();
        Position left = position();
        if (left != null && new BigDecimal(left.getSize()).signum() != 0) {
            api().closePosition(SYMBOL, null, new BigDecimal(left.getSize()).abs().toPlainString());
        }
        if (left != null) api().changeMargin(SYMBOL, true, "20", null);
    }

    private static Position position() {
        for (PositionAccount account : api().getPositionAccount()) {
            for (Position p : account.getPositions()) if (p.getSymbol().equals(SYMBOL)) return p;
        }
        return null;
    }

    /** The Contract tab with a position of this size bought at the market, shown in its panel. */
    private static MainActivity openTheTabWithABought(String size) {
        MainActivity main = ContractOrdersTest.openContractTab();
        api().createOrder(new OrderInput(size, SYMBOL, "MARKET", "BUY", null, false, null, null, null));
        View panel = main.findViewById(R.id.positionLayout);
        TextView amount = panel.findViewById(R.id.positionAmountTv);
        ContractCreateOrderView form = main.findViewById(R.id.orderCreateView);
        // the amount, not the long/short label: the order's push has the tab reset the label (refreshAll), and it may
        // reach the main thread after the position's push, which alone shows it again
        await("the position is shown", panel, () -> form.getMInstrument() != null && amount.getText().toString().equals(size));
        idle();
        return main;
    }

    private static <T extends Dialog> T shownDialog(Class<T> type) {
        assertTrue(type.getSimpleName() + " shows", idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing()));
        return type.cast(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anIsolatedPositionsMarginIsRaisedFromTheContractTab() {
        api().changeMargin(SYMBOL, false, "20", null);   // isolated, as the leverage dialog sets it
        MainActivity main = openTheTabWithABought("1");
        assertFalse(position().isCross());

        tap(main.findViewById(R.id.marginLayout));
        MarginEditDialog edit = shownDialog(MarginEditDialog.class);
        ((EditText) edit.findViewById(R.id.marginInputView)).setText("2500");
        tap(edit.findViewById(R.id.confirmBtn));

        assertTrue("the position holds the margin set",
                idleUntil(() -> new BigDecimal(position().getMargin()).compareTo(new BigDecimal("2500")) == 0));
    }

    @Test
    public void aPositionHoldingMostOfTheCashIsClosedAtTheMarketFromTheCloseDialog() {
        MainActivity main = openTheTabWithABought("4");   // 8400 of the 10000 USDT held as margin
        tap(main.findViewById(R.id.positionCloseMarketTv));
        ClosePositionDialog close = shownDialog(ClosePositionDialog.class);
        tap(close.findViewById(R.id.limitTab));   // the tab that hides the price: a close at the market
        tap(close.findViewById(R.id.confirmButton));
        assertTrue("the position is closed", idleUntil(() -> new BigDecimal(position().getSize()).signum() == 0));
    }

    @Test
    public void theTakeProfitDialogTellsWhereItTriggers() {
        MainActivity main = openTheTabWithABought("1");
        tap(main.findViewById(R.id.takeProfitTv));
        ProfitLossDialog dialog = shownDialog(ProfitLossDialog.class);
        ((EditText) dialog.findViewById(R.id.triggerInputView)).setText("45000");
        idle();
        TextView tip = dialog.findViewById(R.id.triggerTipTv);
        assertTrue("the tip names the price: " + tip.getText(), tip.getText().toString().contains("45000"));
    }

    @Test
    public void aPositionIsSharedAsAPoster() {
        MainActivity main = openTheTabWithABought("1");
        tap(main.findViewById(R.id.shareIma));
        ContractShareDialog share = shownDialog(ContractShareDialog.class);
        assertEquals(SYMBOL, ((TextView) share.findViewById(R.id.symbolTv)).getText().toString());
        assertTrue("the poster's two captures are shown",
                idleUntil(() -> ((androidx.viewpager.widget.ViewPager) share.findViewById(R.id.posterPager)).getAdapter() != null));
    }

    @Test
    public void theLeverageIsChangedWithNoPosition() {
        MainActivity main = ContractOrdersTest.openContractTab();
        tap(main.findViewById(R.id.infoLayout));
        ContractMarginDialog leverage = shownDialog(ContractMarginDialog.class);
        tap(leverage.findViewById(R.id.fixedModeTv));
        ((EditText) leverage.findViewById(R.id.leverageEt)).setText("5");
        idle();
        tap(leverage.findViewById(R.id.confirmBtn));

        assertTrue("the server keeps the leverage", idleUntil(() -> position() != null
                && new BigDecimal(position().getLeverage()).compareTo(BigDecimal.valueOf(5)) == 0 && !position().isCross()));
        TextView shown = main.findViewById(R.id.leverageTv);
        assertTrue("the tab shows it", idleUntil(() -> shown.getText().toString().equals("5X")));
    }
}

