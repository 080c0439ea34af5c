package com.jaltano.trade;

import android.app.Activity;
import android.view.View;

import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.ui.index.LiquidityMarketActivity;
import com.jaltano.ui.index.LiquidityRecordActivity;
import com.jaltano.ui.trade.OTCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import one.big.R;

import static com.jaltano.trade.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Trade tab's entries to other screens: its OTC entry opens the OTC screen and leaves no loading
 * dialog over the tab; the liquidity records, from the pools list its liquidity entry opens: "mine"
 * shows the user's part of the BTC-USDT pool, and the history the user's addition to it with its shares.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeTabEntriesTest extends StandInTest {

    @Test
    public void otcEntryOpensTheOtcScreenAndLeavesNoLoading() {
        MainActivity main = StandInSession.tradeTab(server).get();
        tap(main.findViewById(R.id.iv_otc_tip));
        await(() -> shadowOf(main).peekNextStartedActivity() != null, main);
        assertEquals(OTCActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        idle();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }

    @Test
    public void recordsListThePartHeldAndTheAddition() {
        server.liquidity.add("u0000001", "550b34db-696e-4434-a126-196f827d9172", new BigDecimal("0.1"), new BigDecimal("4200"));
        MainActivity main = StandInSession.tradeTab(server).get();
        tap(main.findViewById(R.id.tvLiquidityTrade));
        await(() -> shadowOf(main).peekNextStartedActivity() != null, main);
        Activity markets = Robolectric.buildActivity(LiquidityMarketActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tap(markets.findViewById(R.id.recordButton));
        Activity records = Robolectric.buildActivity(LiquidityRecordActivity.class, shadowOf(markets).getNextStartedActivity()).setup().get();

        // 4200 of the pool's 88200 shares
        View shown = records.getWindow().getDecorView();
        await(() -> textShown(shown, "4.761905%"), records);
        tap(records.findViewById(R.id.TAB_HISTORY));
        String added = records.getString(R.string.str_liquidity_add);
        await(() -> textShown(shown, added) && textShown(shown, "+4200"), records);
    }
}
