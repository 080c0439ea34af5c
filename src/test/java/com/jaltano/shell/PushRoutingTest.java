package com.jaltano.shell;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.jaltano.JaltanoConfig;
import com.jaltano.MainActivity;
import com.jaltano.activity.WebViewActivity;
import com.jaltano.app.DomainHolder;
import com.jaltano.app.push.PushRouterActivity;
import com.jaltano.otc.IOTCOrder;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.ui.index.TradeFragment;
import com.jaltano.ui.trade.OTCOrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A tapped notification (TPushReceiver hands its content to PushRouterActivity.launch) reaches its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest extends ShellTestSupport {

    @Test
    public void aSpotOrderNotificationOpensTheSpotTradePage() {
        login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        PushRouterActivity router = route(main, "{\"type\":\"1002\"}");
        Intent trade = awaitStarted(MainActivity.class);
        assertNotNull(trade);
        assertTrue(trade.getBooleanExtra("open_trade_page", false));
        assertTrue(router.isFinishing());

        main.newIntent(trade);
        idle();
        TradeFragment shown = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.container && f.isVisible() && f instanceof TradeFragment) shown = (TradeFragment) f;
        }
        assertNotNull("the trade tab is shown", shown);
        assertTrue("on its spot page", shown.getXnFragment().isVisible());
    }

    @Test
    public void anOtcOrderNotificationOpensTheOrderDetail() {
        String token = login();
        AccountActions.refreshLoginStatus(token, true, true, false, false);
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder("ad1", "20", "142.00", null, null);

        PushRouterActivity router = route(Robolectric.buildActivity(MainActivity.class),
                "{\"type\":\"3101\",\"order_serial\":\"" + order.getOrderNumber() + "\"}");
        Intent detail = awaitStarted(OTCOrderDetailActivity.class);
        assertNotNull("the order detail opens", detail);
        assertEquals(order.getOrderNumber(), ((IOTCOrder) detail.getSerializableExtra("order")).getOrderNumber());
        assertTrue(router.isFinishing());
    }

    @Test
    public void aLoanNotificationOpensItsWebPage() {
        login();
        PushRouterActivity router = route(Robolectric.buildActivity(MainActivity.class),
                "{\"type\":\"6121\",\"url_path\":\"/loan/orders\"}");
        Intent page = awaitStarted(WebViewActivity.class);
        assertNotNull("the loan page opens", page);
        assertEquals("https://" + DomainHolder.INSTANCE.getCurrentHost() + "/loan/orders", page.getStringExtra("web_url"));
        assertTrue(router.isFinishing());
    }

    /**
     * The push is clicked, then the main screen, as the app comes up, hands the pending push to
     * the router, which is opened with what it was given.
     */
    private static PushRouterActivity route(ActivityController<MainActivity> main, String content) {
        PushRouterActivity.Launcher.launch(RuntimeEnvironment.getApplication(), content);
        main.setup();
        Intent route = awaitStarted(PushRouterActivity.class);
        assertNotNull(route);
        assertTrue(route.getStringExtra("json_str").contains(route.getStringExtra("type")));
        return Robolectric.buildActivity(PushRouterActivity.class, route).setup().get();
    }
}
