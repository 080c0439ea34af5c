package com.jaltano.markets;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltano.MainActivity;
import com.jaltano.basefex.OrderInput;
import com.jaltano.basefex.Position;
import com.jaltano.basefex.PositionAccount;
import com.jaltano.basefex.Profit;
import com.jaltano.symbol.SymbolCache;
import com.jaltano.ui.CommonCheckBoxDialog;
import com.jaltano.ui.ComplianceDialog;
import com.jaltano.ui.ProfitLossDialog;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.ui.index.contract.AllPositionActivity;
import com.jaltano.ui.index.contract.ClosePositionDialog;
import com.jaltano.ui.index.contract.ContractCreateOrderView;
import com.jaltano.ui.index.contract.ContractMarginDialog;
import com.jaltano.ui.index.contract.ContractOrderConfirmDialog;
import com.jaltano.ui.index.contract.ContractStopLossActivity;
import com.jaltano.ui.index.contract.MarginEditDialog;
import com.jaltano.ui.index.contract.RoeChangeDialog;
import com.jaltano.ui.index.contract.UnitChangeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import one.big.R;

import static com.jaltano.markets.ContractOrdersTest.SYMBOL;
import static com.jaltano.markets.ContractOrdersTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Contract positions against the stand-in's contract server, from the position panel of
 * MainActivity's Contract tab: an isolated position's margin is raised, then its leverage changed in the
 * leverage dialog, which tells the card's liquidation price (a leverage the cash can't hold, or past the
 * contract's maximum, is refused, told why and not kept); a position most of whose
 * cash it holds as margin shows its ROE by mark price after a price move and is closed at the market from the close dialog; the tab's "all positions"
 * lists every position, and a take-profit set there on one that isn't the first, its dialog telling
 * where a profit rate (on the contract's price step) and a price trigger, reaches the server for that position, and the
 * stop-loss screen on it switches to its Limit tab; and the leverage is changed with no
 * position, the form then costing orders at it. (The position's share icon is hidden by the app
 * wherever AppUtils.isGooglePlayBuild(), as here: a user can't share a position.)
 */
@RunWith(RobolectricTestRunner.class)
public class ContractPositionsTest extends StandIn {

    static final String ETH = "ETHUSD";

    /** Logged in, with no position or order left from another test, at the starting leverage. */
    @Before
    public void logInWithNoPosition() {
        StandIn.loadContractSymbols();
        for (String symbol : new String[] {SYMBOL, ETH}) {
            for (com.jaltano.basefex.OrdersOpening o : api().getOrdersOpening(symbol, null, 30)) api().deleteOrder(o.getId());
            Position left = position(symbol);
            if (left != null && new BigDecimal(left.getSize()).signum() != 0) {
                api().closePosition(symbol, null, new BigDecimal(left.getSize()).abs().toPlainString());
            }
        }
        if (position() != null) api().changeMargin(SYMBOL, true, "20", null);
    }

    private static Position position() {
        return position(SYMBOL);
    }

    private static Position position(String symbol) {
        for (PositionAccount account : api().getPositionAccount()) {
            for (Position p : account.getPositions()) if (p.getSymbol().equals(symbol)) return p;
        }
        return null;
    }

    /**
     * The Contract tab opened on a position of this size bought at the market before, shown in its panel.
     */
    private static MainActivity openTheTabWithABought(String size) {
        api().createOrder(new OrderInput(size, SYMBOL, "MARKET", "BUY", null, false, null, null, null));
        MainActivity main = ContractOrdersTest.openContractTab();
        View panel = main.findViewById(R.id.positionLayout);
        TextView amount = panel.findViewById(R.id.positionAmountTv);
        ContractCreateOrderView form = main.findViewById(R.id.orderCreateView);
        await("the position is shown", panel, () -> form.getMInstrument() != null && amount.isShown() && amount.getText().toString().equals(size));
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

        ContractOrdersTest.tapOnPage(main.findViewById(R.id.positionLayout).findViewById(R.id.marginLayout));   // the tab's, not the wallet tab's
        MarginEditDialog edit = shownDialog(MarginEditDialog.class);
        ((EditText) edit.findViewById(R.id.marginInputView)).setText("2500");
        tap(edit.findViewById(R.id.confirmBtn));

        assertTrue("the position holds the margin set",
                idleUntil(() -> new BigDecimal(position().getMargin()).compareTo(new BigDecimal("2500")) == 0));

        // the leverage dialog tells the card's liquidation price, 42000 - (2500 - 0.005 x 42000), its risk limit, and the risk, 210 / 2500
        TextView liq = main.findViewById(R.id.positionLayout).findViewById(R.id.positionLiqTv);
        await("the card shows the liquidation price", liq, () -> liq.getText().toString().equals("39710.0"));
        ContractOrdersTest.tapOnPage(main.findViewById(R.id.infoLayout));
        ContractMarginDialog leverage = shownDialog(ContractMarginDialog.class);
        assertEquals("39710.0 100 8.4%", ((TextView) leverage.findViewById(R.id.oldLiqPriceTv)).getText() + " "
                + ((TextView) leverage.findViewById(R.id.oldRiskLimitTv)).getText() + " " + ((TextView) leverage.findViewById(R.id.riskRateTv)).getText());
        // 3x would hold 14000 of the 10000 cash, 130x is past the contract's 100x: each is refused, told why, and not kept
        String failed = main.getString(R.string.contract_leverage_update_failed, SYMBOL) + ": ";
        for (String[] refused : new String[][] {{"3", main.getString(R.string.contract_order_create_failed_open_order_cash_insufficient)},
                {"130", main.getString(R.string.contract_leverage_update_failed_info_leverage_high)}}) {
            ((EditText) leverage.findViewById(R.id.leverageEt)).setText(refused[0]);
            idle();
            tap(leverage.findViewById(R.id.confirmBtn));
            await("the user is told why " + refused[0] + "x is refused", main.getWindow().getDecorView(), () -> textShown(main.getWindow().getDecorView(), failed + refused[1]));
        }
        assertEquals(0, new BigDecimal(position().getLeverage()).compareTo(BigDecimal.valueOf(20)));
        assertEquals(0, new BigDecimal(position().getMargin()).compareTo(new BigDecimal("2500")));
        // 10x holds 4200: the liquidation price told is the card's, 42000 - (4200 - 210)
        ((EditText) leverage.findViewById(R.id.leverageEt)).setText("10");
        idle();
        tap(leverage.findViewById(R.id.confirmBtn));
        String changed = main.getString(R.string.contract_leverage_update_success, SYMBOL) + ": "
                + main.getString(R.string.contract_leverage_update_success_info, "10x", "38010.00", "USD", "4200").replace(",", "");   // as textShown reads it
        await("the change is told with the card's liquidation price", main.getWindow().getDecorView(), () -> textShown(main.getWindow().getDecorView(), changed));
        await("the card shows it", liq, () -> liq.getText().toString().equals("38010.0"));
    }

    @Test
    public void aPositionHoldingMostOfTheCashIsClosedAtTheMarketFromTheCloseDialog() {
        MainActivity main = openTheTabWithABought("4");   // 8400 of the 10000 USDT held as margin
        View card = main.findViewById(R.id.positionLayout);
        ContractOrdersTest.tapOnPage(card.findViewById(R.id.paybackRateTitleLayout));   // the card's ROE title
        RoeChangeDialog roe = shownDialog(RoeChangeDialog.class);
        tap(roe.findViewById(R.id.tv_mark_price));
        tap(roe.findViewById(R.id.bt_save));
        // by mark price, the card shows the server's PnL and ROE: 600 up, the long's 2400 of its 8400 margin
        exchange.setPrice(BTC_USDT, "42600.00");
        try {
            await("the card shows the ROE by mark price", card, () -> textShown(card.findViewById(R.id.paybackRateTv), "+ 28.57%")
                    && textShown(card.findViewById(R.id.unreachedProfitTv), "+ 2400.00"));
        } finally {
            exchange.setPrice(BTC_USDT, "42000.00");
        }
        ContractOrdersTest.tapOnPage(card.findViewById(R.id.paybackRateTitleLayout));
        roe = shownDialog(RoeChangeDialog.class);
        tap(roe.findViewById(R.id.tv_last_price));
        tap(roe.findViewById(R.id.bt_save));
        assertFalse("ROE is worked from the last price", AccountActions.isRoeMarkPriceEnabled());
        ContractOrdersTest.tapOnPage(main.findViewById(R.id.positionCloseMarketTv));
        ClosePositionDialog close = shownDialog(ClosePositionDialog.class);
        tap(close.findViewById(R.id.limitTab));   // the tab that hides the price: a close at the market
        tap(close.findViewById(R.id.confirmButton));
        assertTrue("the position is closed", idleUntil(() -> new BigDecimal(position().getSize()).signum() == 0));
    }

    @Test
    public void allPositionsAreListedAndATakeProfitIsSetOnOneThatIsNotTheFirst() {
        api().createOrder(new OrderInput("1", SYMBOL, "MARKET", "SELL", null, false, null, null, null));   // the first: a BTC short
        api().createOrder(new OrderInput("2", ETH, "MARKET", "BUY", null, false, null, null, null));      // an ETH long at 2200
        MainActivity main = ContractOrdersTest.openContractTab();
        View all = main.findViewById(R.id.allPositionLayout);
        await("the tab offers all positions", main.findViewById(R.id.tradeList), all::isShown);
        ContractOrdersTest.tapOnPage(all);
        AllPositionActivity page = ContractOrdersTest.started(main, AllPositionActivity.class);
        ViewGroup rows = page.findViewById(R.id.fl);
        await("both positions are listed", rows, () -> rows.getChildCount() == 2
                && rows.getChildAt(0).getWidth() > 0 && rows.getChildAt(1).getWidth() > 0 && rows.getChildAt(1).getHeight() > 0);
        View eth = textShown(rows.getChildAt(0), ETH) ? rows.getChildAt(0) : rows.getChildAt(1);
        assertTrue(textShown(eth, ETH));

        ContractOrdersTest.tapOnPage(eth.findViewById(R.id.takeProfitTv));
        ProfitLossDialog dialog = shownDialog(ProfitLossDialog.class);
        idle();   // the dialog's own position, ETH's, subscribed as it shows
        TextView entry = dialog.findViewById(R.id.entryPriceTv);
        assertEquals("the dialog is on the ETH position", "2200.00", entry.getText().toString());
        tap(dialog.findViewById(R.id.tabProfitLayout));   // the PnL tab, then back to the price's, at the market
        assertTrue(dialog.findViewById(R.id.tabProfitTv).isSelected());
        // a profit rate of 180.25% of the position's 220 margin (2 x 2200 / 20) is a PnL of 396.55, reached at 2200 + 396.55 / 2,
        // told on the contract's 0.05 price step, and the PnL at that price: 198.30 x 2
        ((EditText) dialog.findViewById(R.id.triggerInputView)).setText("180.25");
        ((EditText) dialog.findViewById(R.id.amountInputView)).setText("2");
        TextView tip = dialog.findViewById(R.id.triggerTipTv), pnl = dialog.findViewById(R.id.pnlEstimateTv);
        await("the dialog works out the price and PnL", dialog.getWindow().getDecorView(),
                () -> tip.getText().toString().contains(" 2398.30:") && pnl.getText().toString().contains("396.60"));
        tap(dialog.findViewById(R.id.tabPriceLayout));
        tap(dialog.findViewById(R.id.marketPriceBtn));   // which the tab leaves at a limit price
        ((EditText) dialog.findViewById(R.id.triggerInputView)).setText("2480");
        ((EditText) dialog.findViewById(R.id.amountInputView)).setText("2");
        idle();
        assertTrue("the tip names the price: " + tip.getText(), tip.getText().toString().contains("2480"));
        tap(dialog.findViewById(R.id.confirmBtn));
        assertTrue("the take-profit reaches the server for the ETH position", idleUntil(() -> api().getOrdersOpening(ETH, null, 30).stream()
                .anyMatch(o -> o.getSide().equals("SELL") && new BigDecimal(o.getSize()).compareTo(BigDecimal.valueOf(2)) == 0)));

        // the stop-loss screen on the ETH position (no screen of the app starts it): its tabs read the close dialog's words, Limit switches
        ContractStopLossActivity stop = Robolectric.buildActivity(ContractStopLossActivity.class, new Intent(main, ContractStopLossActivity.class)
                .putExtra("symbol", SymbolCache.INSTANCE.getSymbolMap().get(ETH)).putExtra("position", position(ETH)).putExtra("profit", new Profit("", "", "", "0", "0", "MARKET", "MARKET", "MARKET_PRICE", "MARKET_PRICE", null, null, 1))
                .putExtra("instrument", api().getInstruments().stream().filter(i -> i.getSymbol().equals(ETH)).findFirst().get())).setup().get();
        assertTrue("the tabs read Market close and Limit close: " + texts(stop.getWindow().getDecorView()), textShown(stop.findViewById(R.id.marketTabTv), "Market close") && textShown(stop.findViewById(R.id.limitTabTv), "Limit close"));
        tap(stop.findViewById(R.id.limitTabTv));
        assertTrue("the Limit tab asks the limit prices", stop.findViewById(R.id.viewIndicatorLimit).isShown() && stop.findViewById(R.id.flStopPriceLimit).isShown());
    }

    /** An order at the market from the tab's form, its confirmation telling the texts given, confirmed. */
    private static void orderAtTheMarket(MainActivity main, int side, String amount, String... told) throws Exception {
        ContractOrdersTest.tapOnPage(main.findViewById(side));
        ContractOrderConfirmDialog confirmation = ContractOrdersTest.confirm(main.findViewById(R.id.orderCreateView), "", amount);
        for (String t : told) assertTrue(t + ": " + texts(confirmation.getWindow().getDecorView()), textShown(confirmation.getWindow().getDecorView(), t));
        tap(confirmation.findViewById(R.id.tv_submit));
    }

    @Test
    public void aPositionOrderedOnTheTabIsShownReversedAndClosedKeepingItsMarginMode() throws Exception {
        api().changeMargin(SYMBOL, false, "15", null);   // isolated at 15x
        MainActivity main = ContractOrdersTest.openContractTab();
        ContractOrdersTest.tapOnPage(main.findViewById(R.id.priceModeTv));
        tap(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.order_market_price)));
        View card = main.findViewById(R.id.positionCardLayout);
        TextView amount = card.findViewById(R.id.positionAmountTv), status = card.findViewById(R.id.positionStatusTv);
        orderAtTheMarket(main, R.id.btn_contract_trade_buy, "3");   // 8400 of the 10000 held
        await("the card shows the long", card, () -> amount.isShown() && amount.getText().toString().equals("3"));
        idle();   // the order's push, which refreshes the tab's lists, leaves the card
        assertTrue(amount.isShown() && status.isShown());
        // a sell of 4 closes the long, freeing its 8400, and opens a short of 1 holding 2800
        orderAtTheMarket(main, R.id.btn_contract_trade_sell, "4", "8400", "2800");
        await("the card shows the short", card, () -> amount.isShown() && amount.getText().toString().equals("1")
                && status.getText().toString().equals(main.getString(R.string.contract_trade_position_short_str)));
        idle();
        assertTrue(amount.isShown() && status.isShown());
        // closed, the contract stays isolated
        orderAtTheMarket(main, R.id.btn_contract_trade_buy, "1");
        TextView mode = main.findViewById(R.id.leverageTitleTv);
        await("closed, the contract stays isolated", mode, () -> !card.isShown() && mode.getText().toString().equals(main.getString(R.string.contract_trade_margin_step)));
    }

    @Test
    public void theAmountsUnitIsChangedToTheCoinFromTheForm() {
        MainActivity main = ContractOrdersTest.openContractTab();
        TextView unit = main.findViewById(R.id.mTvAmountUnit);
        ContractOrdersTest.tapOnPage(main.findViewById(R.id.mUnitDropdown));
        UnitChangeDialog dialog = shownDialog(UnitChangeDialog.class);
        tap(dialog.findViewById(R.id.tv_coin));
        assertTrue("the picked unit reads apart", ((TextView) dialog.findViewById(R.id.tv_coin)).getCurrentTextColor() != ((TextView) dialog.findViewById(R.id.tv_contract)).getCurrentTextColor());
        tap(dialog.findViewById(R.id.bt_save));
        assertTrue("the form counts in BTC", idleUntil(() -> unit.getText().toString().equals("BTC")));
    }

    @Test
    public void theLeverageIsChangedWithNoPosition() {
        MainActivity main = ContractOrdersTest.openContractTab();
        // the dialog's close closes it
        ContractOrdersTest.tapOnPage(main.findViewById(R.id.infoLayout));
        tap(shownDialog(ContractMarginDialog.class).findViewById(R.id.closeIv));
        assertFalse("the close closes the dialog", ShadowDialog.getLatestDialog().isShowing());
        ContractOrdersTest.tapOnPage(main.findViewById(R.id.infoLayout));
        ContractMarginDialog leverage = shownDialog(ContractMarginDialog.class);
        tap(leverage.findViewById(R.id.fixedModeTv));
        assertTrue("the picked mode reads apart", ((TextView) leverage.findViewById(R.id.fixedModeTv)).getCurrentTextColor() != ((TextView) leverage.findViewById(R.id.crossModeTv)).getCurrentTextColor());
        tap(leverage.findViewById(R.id.leverageSeekBar));   // its middle, about 50x of the 100x
        String slid = ((EditText) leverage.findViewById(R.id.leverageEt)).getText().toString();
        assertTrue("the slider sets " + slid, Math.abs(Integer.parseInt(slid) - 50) <= 2);
        ((EditText) leverage.findViewById(R.id.leverageEt)).setText("5");
        idle();
        tap(leverage.findViewById(R.id.confirmBtn));

        assertTrue("the server keeps the leverage", idleUntil(() -> position() != null
                && new BigDecimal(position().getLeverage()).compareTo(BigDecimal.valueOf(5)) == 0 && !position().isCross()));
        TextView shown = main.findViewById(R.id.leverageTv);
        assertTrue("the tab shows it", idleUntil(() -> shown.getText().toString().equals("5X")));
    }

    @Test
    public void theCheckBoxConfirmationRunsItsCancelActionOnCancelAndNotOnConfirm() {
        MainActivity main = ContractOrdersTest.openContractTab();
        List<String> ran = new ArrayList<>();
        for (int button : new int[] {R.id.textViewConfirm, R.id.textViewAppUpdateCancel}) {
            CommonCheckBoxDialog dialog = new CommonCheckBoxDialog(main, null, null, null, null, null, true,
                    () -> { ran.add("cancel"); return kotlin.Unit.INSTANCE; },
                    checked -> { ran.add("confirm"); return kotlin.Unit.INSTANCE; }, false, null, null);
            dialog.show();
            idle();
            tap(dialog.findViewById(R.id.checkBox));
            tap(dialog.findViewById(button));
            assertFalse("the dialog closes", dialog.isShowing());
            assertEquals(Arrays.asList(button == R.id.textViewConfirm ? "confirm" : "cancel"), ran);
            ran.clear();
        }
    }

    @Test
    public void theContractTermsAreOfferedFromTheOrderButtonWithTheAmountInContracts() {
        MainActivity main = ContractOrdersTest.openContractTab();
        ContractOrdersTest.tapOnPage(main.findViewById(R.id.mUnitDropdown));
        UnitChangeDialog unit = shownDialog(UnitChangeDialog.class);
        tap(unit.findViewById(R.id.tv_contract));
        tap(unit.findViewById(R.id.bt_save));
        // the terms not yet taken, the button offers them
        ContractOrdersTest.tapOnPage(main.findViewById(R.id.btn_contract_confirm_order));
        tap(shownDialog(ComplianceDialog.class).findViewById(R.id.cancelTv));
        // the unit back to the coin, as the other tests have it
        ContractOrdersTest.tapOnPage(main.findViewById(R.id.mUnitDropdown));
        unit = shownDialog(UnitChangeDialog.class);
        tap(unit.findViewById(R.id.tv_coin));
        tap(unit.findViewById(R.id.bt_save));
    }
}
