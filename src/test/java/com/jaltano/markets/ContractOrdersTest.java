package com.jaltano.markets;

import android.content.Intent;

import com.jaltano.JaltanoConfig;
import com.jaltano.basefex.BaseFexApi;
import com.jaltano.basefex.OrderInput;
import com.jaltano.basefex.OrdersOpening;
import com.jaltano.ui.order.TreatyOrderDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Contract orders against the stand-in's contract server: an open order, opened from the open
 * orders as the list opens it (its detail fetched first), is cancelled from its detail screen; an
 * order that has closed meanwhile is reported as closed and the screen stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractOrdersTest extends StandIn {

    private static final String SYMBOL = "BTCUSD";

    @Before
    public void loadTheContractSymbols() {
        StandIn.loadContractSymbols();
    }

    private static BaseFexApi api() {
        return JaltanoConfig.getBaseFexApi();
    }

    /** A limit buy below the market, open on the server; the detail as the open orders list fetches it. */
    private static OrdersOpening openOrder() {
        api().createOrder(new OrderInput("1", SYMBOL, "LIMIT", "BUY", "41000", false, null, null, null));
        String id = api().getOrdersOpening(SYMBOL, null, 30).get(0).getId();
        return api().getOrderDetail(id);
    }

    private static TreatyOrderDetailActivity openDetail(OrdersOpening order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TreatyOrderDetailActivity.class)
                .putExtra("id", order.getId()).putExtra("orderDetail", order);
        TreatyOrderDetailActivity screen = Robolectric.buildActivity(TreatyOrderDetailActivity.class, intent).setup().get();
        StandIn.idle();
        return screen;
    }

    @Test
    public void anOpenOrderIsCancelledFromItsDetailScreen() {
        OrdersOpening order = openOrder();
        TreatyOrderDetailActivity screen = openDetail(order);
        assertTrue(StandIn.textShown(screen.getWindow().getDecorView(), SYMBOL));
        assertTrue(StandIn.textShown(screen.getWindow().getDecorView(), "41000"));

        StandIn.tap(screen.findViewById(R.id.dn));
        assertTrue("the cancel reaches the server", StandIn.idleUntil(() -> api().getOrdersOpening(SYMBOL, null, 30).isEmpty()));
        assertEquals("CANCELED", api().getOrderDetail(order.getId()).getStatus());
        assertTrue("the screen closes", StandIn.idleUntil(screen::isFinishing));
    }

    @Test
    public void cancellingAnOrderThatClosedMeanwhileSaysSoAndStays() {
        OrdersOpening order = openOrder();
        TreatyOrderDetailActivity screen = openDetail(order);
        api().deleteOrder(order.getId());

        StandIn.tap(screen.findViewById(R.id.dn));
        String closed = screen.getString(R.string.contract_order_has_closed);
        assertTrue("the user is told the order has closed",
                StandIn.idleUntil(() -> StandIn.textShown(screen.getWindow().getDecorView(), closed)));
        assertFalse(screen.isFinishing());
    }
}
