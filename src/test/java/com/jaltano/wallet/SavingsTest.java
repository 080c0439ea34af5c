package com.jaltano.wallet;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.model.InvestmentResponse;

import com.jaltano.ui.wallet.InvestDetailActivity;
import com.jaltano.ui.wallet.InvestmentRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Savings records: the list is the stand-in's investments, a row opens the investment's detail. */
@RunWith(RobolectricTestRunner.class)
public class SavingsTest extends WalletStandIn {

    @Test
    public void aRecordOpensItsInvestmentsDetail() {
        InvestmentRecordActivity records = Robolectric.buildActivity(InvestmentRecordActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.recyclerView);
        WalletStandIn.idleUntil("the investment is listed", () -> WalletStandIn.textView(list, "USDT") != null);
        WalletStandIn.clickRow(list, "USDT");
        WalletStandIn.idleUntil("the detail is opened", () -> shadowOf(records).peekNextStartedActivity() != null);

        Intent detail = shadowOf(records).getNextStartedActivity();
        assertEquals(InvestDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id", 0));
        assertEquals("1000", ((InvestmentResponse) detail.getSerializableExtra("investDetail")).getInvestment().getAmount());

        InvestDetailActivity screen = Robolectric.buildActivity(InvestDetailActivity.class, detail).setup().get();
        WalletStandIn.idle();
        assertEquals("1000", ((TextView) screen.findViewById(R.id.investAmount)).getText().toString());
        assertEquals("USDT", ((TextView) screen.findViewById(R.id.assetName)).getText().toString());
    }
}
