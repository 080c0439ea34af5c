package com.jaltano.shell;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.jaltano.MainActivity;
import com.jaltano.app.push.PushRouterActivity;
import com.jaltano.ui.index.TradeFragment;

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
        PushRouterActivity.Launcher.launch(RuntimeEnvironment.getApplication(), "{\"type\":\"1002\"}");
        // the main screen, as the app comes up, hands the pending push to the router
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent route = awaitStarted(PushRouterActivity.class);
        assertNotNull(route);
        assertEquals("1002", route.getStringExtra("type"));

        PushRouterActivity router = Robolectric.buildActivity(PushRouterActivity.class, route).setup().get();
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
}
