package com.jaltano.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltano.ui.transfer.TransferAccountActivity;
import com.jaltano.ui.transfer.TransferAccountFragment;
import com.jaltano.ui.transfer.TransferHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Transfer between the spot (exchange) and the OTC account: the amount moves in the stand-in and
 * the transfer is listed in the history; more than the spot account holds is refused before any
 * request.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends WalletStandIn {

    private static String spot(String symbol) {
        return server.exchange.account(WalletStandIn.USER, symbol).get("balance").getAsString();
    }

    /** The page of the transfer screen for an asset, once its balances are loaded. */
    private static View page(TransferAccountActivity screen, String symbol) {
        WalletStandIn.idleUntil(symbol + " page shown", () -> pageOrNull(screen, symbol) != null);
        return pageOrNull(screen, symbol);
    }

    private static View pageOrNull(TransferAccountActivity screen, String symbol) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof TransferAccountFragment && f.getView() != null && f.isResumed()
                    && ((TextView) f.getView().findViewById(R.id.coinName)).getText().toString().equals(symbol)) {
                return f.getView();
            }
        }
        return null;
    }

    private static void transfer(View page, String amount) {
        ((EditText) page.findViewById(R.id.amount)).setText(amount);
        ((CheckBox) page.findViewById(R.id.agreeCheck)).setChecked(true);
        page.findViewById(R.id.submit).performClick();
    }

    @Test
    public void spotToOtcMovesTheBalanceAndShowsInTheHistory() {
        TransferAccountActivity screen = Robolectric.buildActivity(TransferAccountActivity.class,
                new Intent().putExtra("asset_name", "USDT")).setup().get();
        View page = page(screen, "USDT");
        assertEquals("50000.000000 USDT", ((TextView) page.findViewById(R.id.fromAvailable)).getText().toString());

        transfer(page, "100");
        WalletStandIn.idleUntil("the spot balance moved", () -> spot("USDT").equals("49900"));
        // the screen reloads the balances from the server
        WalletStandIn.idleUntil("the new balances are shown", () -> {
            View reloaded = pageOrNull(screen, "USDT");
            return reloaded != null && ((TextView) reloaded.findViewById(R.id.toAvailable)).getText().toString()
                    .equals("1100.000000 USDT");
        });

        screen.findViewById(R.id.history).performClick();
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(TransferHistoryActivity.class.getName(), history.getComponent().getClassName());
        TransferHistoryActivity historyScreen = Robolectric.buildActivity(TransferHistoryActivity.class, history).setup().get();
        View root = historyScreen.getWindow().getDecorView();
        WalletStandIn.idleUntil("the transfer is listed", () -> WalletStandIn.textView(root, "100.000000") != null);
    }

    @Test
    public void moreThanTheSpotBalanceIsRefusedWithoutARequest() {
        TransferAccountActivity screen = Robolectric.buildActivity(TransferAccountActivity.class,
                new Intent().putExtra("asset_name", "BTC")).setup().get();
        View page = page(screen, "BTC");
        transfer(page, "2");
        WalletStandIn.idle();
        assertEquals("1.5", spot("BTC"));
        assertEquals(0, server.exchange.transfers(WalletStandIn.USER, WalletStandIn.BTC).size());
        assertEquals("the amount stays for the user to mend", "2", ((EditText) page.findViewById(R.id.amount)).getText().toString());
    }
}
