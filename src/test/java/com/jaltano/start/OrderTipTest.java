package com.jaltano.start;

import android.content.Intent;
import android.view.View;

import com.jaltano.JaltanoConfig;
import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.otc.IOTCOrder;
import com.jaltano.ui.trade.OTCOrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The OTC order tip laid over the main screen's pages: a trader whose identity is verified and who
 * has an OTC order in process sees its icon, which opens the order's row over a shade; the row
 * opens the order.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTipTest extends StandInTest {

    @Test
    public void anOtcOrderInProcessShowsTheTipWhoseRowOpensTheOrder() {
        server.accounts.reviewKyc("u0000001", "ACCEPTED");   // the back office has accepted the trader's identity
        logIn();
        // bought from the merchant's BTC ad, as its trade dialog does
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder("ad2", "0.01", "2980.00", null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tip = main.findViewById(R.id.outerTipLayout);
        assertTrue("the tip shows once the orders are polled", idleUntil(tip::isShown));

        tap(tip);
        View row = main.findViewById(R.id.detailTip2);
        assertTrue("the order's row shows", idleUntil(() -> row.isShown() && row.getAlpha() == 1f));
        assertTrue(textShown(row, "BTC"));
        assertTrue(main.findViewById(R.id.shadowView).isShown());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(row);
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the order opens", detail);
        assertEquals(OTCOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(order.getOrderNumber(), ((IOTCOrder) detail.getSerializableExtra("order")).getOrderNumber());
    }
}
