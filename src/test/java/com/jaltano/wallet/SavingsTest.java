package com.jaltano.wallet;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.model.InvestmentResponse;

import com.jaltano.ui.wallet.InvestDetailActivity;
import com.jaltano.ui.wallet.InvestExitSuccessActivity;
import com.jaltano.ui.wallet.InvestmentRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Savings records: the list is the stand-in's investments, a row opens the investment's detail,
 * where the user leaves it (its settlement shown and confirmed) and is told it is done.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsTest extends WalletStandIn {

    @Test
    public void aRecordOpensItsInvestmentsDetailWhereItIsLeft() {
        InvestmentRecordActivity records = Robolectric.buildActivity(InvestmentRecordActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.recyclerView);
        idleUntil("the investment is listed", () -> textView(list, "USDT") != null);
        WalletStandIn.clickRow(list, "USDT");
        idleUntil("the detail is opened", () -> shadowOf(records).peekNextStartedActivity() != null);

        Intent detail = shadowOf(records).getNextStartedActivity();
        assertEquals(InvestDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id", 0));
        assertEquals("1000", ((InvestmentResponse) detail.getSerializableExtra("investDetail")).getInvestment().getAmount());

        InvestDetailActivity screen = Robolectric.buildActivity(InvestDetailActivity.class, detail).setup().get();
        idle();
        assertEquals("1000", ((TextView) screen.findViewById(R.id.investAmount)).getText().toString());
        assertEquals("USDT", ((TextView) screen.findViewById(R.id.assetName)).getText().toString());

        // the user leaves it: the settlement, then the confirmation
        screen.findViewById(R.id.normalExitButton).performClick();
        idleUntil("the settlement is shown", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupConfirmButton).performClick();
        idleUntil("the exit is to be confirmed", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        next(screen, InvestExitSuccessActivity.class);
        assertEquals("CANCELLED", server.exchange.investment(USER, 1).getAsJsonObject("investment").get("status").getAsString());
    }
}
