package com.jaltano.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jaltano.activity.RechargeHistoryActivity;
import com.jaltano.activity.RechargeHistoryDetailActivity;
import com.jaltano.fragment.RechargeHistoryListFragment;
import com.jaltano.model.TransferRecord;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deposit and withdrawal history: each tab lists the stand-in's records of the asset, a row opens
 * the detail screen with that record, which shows it as a deposit (+) or a withdrawal (-).
 */
@RunWith(RobolectricTestRunner.class)
public class DepositWithdrawHistoryTest extends WalletStandIn {

    /** Runs after the base class has started the server. */
    @BeforeClass
    public static void seedWithdrawal() {
        JsonObject withdrawal = new JsonObject();
        withdrawal.addProperty("asset_uuid", WalletStandIn.USDT);
        withdrawal.addProperty("amount", "120");
        withdrawal.addProperty("target_address", "0x00000000000000000000000000000000000000aa");
        server.exchange.withdraw(WalletStandIn.USER, withdrawal);
    }

    /** The history list of one tab (0 deposits, 1 withdrawals), once it shows text. */
    private static RecyclerView list(RechargeHistoryActivity screen, int status, String shown) {
        RecyclerView[] found = new RecyclerView[1];
        idleUntil("the list shows " + shown, () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof RechargeHistoryListFragment && f.getView() != null
                        && f.requireArguments().getInt("status") == status) {
                    found[0] = f.getView().findViewById(R.id.recyclerview);
                    return found[0] != null && textView(found[0], shown) != null;
                }
            }
            return false;
        });
        return found[0];
    }

    private static RechargeHistoryActivity history(int tab) {
        return Robolectric.buildActivity(RechargeHistoryActivity.class, new Intent()
                .putExtra("init_status", tab).putExtra("asset_uuid", WalletStandIn.USDT).putExtra("asset_name", "USDT"))
                .setup().get();
    }

    private static RechargeHistoryDetailActivity detail(RechargeHistoryActivity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RechargeHistoryDetailActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RechargeHistoryDetailActivity.class, next).setup().get();
    }

    @Test
    public void aWithdrawalIsListedAndItsDetailShowsIt() {
        RechargeHistoryActivity screen = history(1);
        WalletStandIn.clickRow(list(screen, 1, "120"), "120");
        Intent next = shadowOf(screen).peekNextStartedActivity();
        assertEquals(1, next.getIntExtra("status", -1));
        TransferRecord record = (TransferRecord) next.getSerializableExtra("recharge");
        assertEquals(0, new BigDecimal("120").compareTo(record.getAmount()));
        assertEquals(0, BigDecimal.ONE.compareTo(record.getFee()));

        RechargeHistoryDetailActivity detail = detail(screen);
        assertEquals("-120", ((TextView) detail.findViewById(R.id.amount)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fee_container).getVisibility());
    }

    @Test
    public void theSeededDepositIsListedAndItsDetailShowsIt() {
        RechargeHistoryActivity screen = history(0);
        RecyclerView deposits = list(screen, 0, "2500");
        assertNull("a deposit tab lists no withdrawal", textView(deposits, "120"));
        WalletStandIn.clickRow(deposits, "2500");

        RechargeHistoryDetailActivity detail = detail(screen);
        assertEquals("+2500", ((TextView) detail.findViewById(R.id.amount)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.fee_container).getVisibility());
        assertTrue(((TextView) detail.findViewById(R.id.status)).getText().length() > 0);
    }
}
