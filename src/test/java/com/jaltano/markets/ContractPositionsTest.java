package com.jaltano.markets;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.jaltano.JaltanoConfig;
import com.jaltano.basefex.BaseFexApi;
import com.jaltano.basefex.OrderInput;
import com.jaltano.basefex.Position;
import com.jaltano.basefex.PositionAccount;
import com.jaltano.ui.index.contract.AllPositionActivity;
import com.jaltano.ui.index.contract.MarginEditDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import one.big.R;

import static org.junit.Assert.assertTrue;

/**
 * Contract positions against the stand-in's contract server: a position bought at the market is
 * shown on the positions screen, and an isolated position's margin is raised from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractPositionsTest extends StandIn {

    private static final String SYMBOL = "BTCUSD";

    /** Logged in, with no position left from another test. */
    @Before
    public void logInWithNoPosition() {
        StandIn.loadContractSymbols();
        Position left = position();
        if (left != null && new BigDecimal(left.getSize()).signum() != 0) {
            api().closePosition(SYMBOL, null, new BigDecimal(left.getSize()).abs().toPlainString());
        }
    }

    private static BaseFexApi api() {
        return JaltanoConfig.getBaseFexApi();
    }

    private static Position position() {
        for (PositionAccount account : api().getPositionAccount()) {
            for (Position p : account.getPositions()) if (p.getSymbol().equals(SYMBOL)) return p;
        }
        return null;
    }

    private static AllPositionActivity openPositionsWithOneBought() {
        api().createOrder(new OrderInput("1", SYMBOL, "MARKET", "BUY", null, false, null, null, null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllPositionActivity.class).putExtra("symbol_name", SYMBOL);
        AllPositionActivity screen = Robolectric.buildActivity(AllPositionActivity.class, intent).setup().get();
        String longPosition = screen.getString(R.string.contract_trade_position_long_str);
        StandIn.await("the position is shown", screen.getWindow().getDecorView(),
                () -> StandIn.textShown(screen.getWindow().getDecorView(), longPosition));
        StandIn.idle();   // the instruments' snapshot follows
        return screen;
    }

    private static <T extends Dialog> T shownDialog(Class<T> type) {
        assertTrue(type.getSimpleName() + " shows", StandIn.idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing()));
        return type.cast(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anIsolatedPositionsMarginIsRaisedFromThePositionsScreen() {
        AllPositionActivity screen = openPositionsWithOneBought();
        api().changeMargin(SYMBOL, false, "20", null);   // isolated, as the leverage dialog sets it
        assertTrue(StandIn.idleUntil(() -> !position().isCross()));
        StandIn.idle();

        StandIn.tap(screen.findViewById(R.id.marginLayout));
        MarginEditDialog edit = shownDialog(MarginEditDialog.class);
        ((EditText) edit.findViewById(R.id.marginInputView)).setText("2500");
        StandIn.tap(edit.findViewById(R.id.confirmBtn));

        assertTrue("the position holds the margin set",
                StandIn.idleUntil(() -> new BigDecimal(position().getMargin()).compareTo(new BigDecimal("2500")) == 0));
    }

}
