package com.jaltano.otc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.ui.trade.ONETradeExchangeActivity;
import com.jaltano.ui.trade.ONETradeOrderDetailActivity;
import com.jaltano.ui.trade.OTCActivity;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.SuperSwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.math.BigDecimal;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-click trade: a cash amount bought at the best ad, paid by the method picked. */
@RunWith(RobolectricTestRunner.class)
public class OtcOneTradeTest extends OtcScreens {

    @Test
    public void buyingByCashCreatesALightningOrderAtTheBestPriceWithThePickedPayment() {
        // the OTC home's one-click tab, in CNY, on its first asset's page (BTC)
        OTCActivity home = openOtcHome();
        View root = home.getWindow().getDecorView();
        tap(textView(root, RuntimeEnvironment.getApplication().getString(R.string.otc_fast)));
        idleUntil(() -> shown(root, R.id.buy) != null);
        tap(shown(root, R.id.buy));
        Activity exchange = next(home, ONETradeExchangeActivity.class);
        assertTrue(texts(exchange.getWindow().getDecorView()), shows(exchange, "298000"));
        // the range is that of the CNY ads: the least a CNY ad takes (1000), not the USD ad's 100
        EditText input = exchange.findViewById(R.id.inputEt);
        idleUntil(() -> input.getHint().toString().contains("~"));
        assertEquals("1000 ~ 596000", input.getHint().toString().replace(",", ""));
        // less than that is refused, the least told with its currency
        input.setText("10");
        tap(exchange.findViewById(R.id.submitTv));
        String least = exchange.getString(R.string.str_one_trade_exchange_buy_fiat_min_tip, input.getHint().toString().split(" ~ ")[0] + " CNY");
        assertTrue(least, least.replace(",", "").contains("1000 CNY"));
        assertTrue(texts(exchange.getWindow().getDecorView()), idleUntil(() -> shows(exchange, least)));

        input.setText("2980");
        tap(exchange.findViewById(R.id.submitTv));
        // the ads that fill it, one per payment method: the merchant's BTC ad takes bank transfer, then Alipay
        idleUntil(() -> shows(latestDialog(), "298000 CNY"));
        tap(textView(latestDialog().getWindow().getDecorView(), "298000 CNY"));
        idle();
        tap(textView(latestDialog().getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.str_one_trade_exchange_buy_confirm)));
        idleUntil(() -> shadowOf(exchange).peekNextStartedActivity() != null);

        Intent detail = shadowOf(exchange).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(ONETradeOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        IOTCOrder order = JaltanoConfig.getOtcApi().getOrderDetail(((IOTCOrder) detail.getSerializableExtra("order")).getOrderNumber());
        assertEquals(Constants.OTCOrderBu.LIGHTNING, order.getBu());
        assertEquals(0, new BigDecimal("0.01").compareTo(new BigDecimal(order.getAmount())));
        assertEquals(0, new BigDecimal("2980").compareTo(new BigDecimal(order.getTotalPrice())));
        assertEquals(Constants.OTCPaymentType.BANK.getValue(), order.getPayments().get(0).getPaymentType());
        assertEquals(order.getPayments().get(0).getId(), order.getPrePayAccountId());

        // a one-click sale, which the merchant pays at once: its order offers Appeal beside Release
        if (JaltanoApi.getInstance().getPaymentAccounts().isEmpty()) JaltanoApi.getInstance().addPaymentAccount("Trader", "6222020200005678", "Stand-in Bank", "Main branch",
                paymentCode(), "", "", com.jaltano.model.OtcPaymentAccount.PaymentMethodType.BANK_CARD, com.jaltano.model.LoginRequest.TwoFaChannel.SMS);
        IOTCOrder sold = JaltanoConfig.getOtcApi().createSellOrder("ad3", "20", "140.00", "123456", Constants.OTCOrderBu.LIGHTNING.getValue(),
                JaltanoApi.getInstance().getPaymentAccounts().get(0).getId());
        ActivityNavigator.openOrderDetailWithFlags(exchange, sold.getOrderNumber(), false, true);
        Activity sale = next(exchange, ONETradeOrderDetailActivity.class);
        assertTrue(texts(sale.getWindow().getDecorView()), sale.findViewById(R.id.releaseTv).isShown());
        assertEquals("Appeal", ((TextView) sale.findViewById(R.id.sellComplainTv)).getText().toString());
        // Release reads on the theme blue it stands on
        TextView release = sale.findViewById(R.id.releaseTv);
        assertTrue(ColorUtils.calculateContrast(release.getCurrentTextColor(), ((GradientDrawable) release.getBackground()).getColor().getDefaultColor()) > 4.5);
    }

    /** A one-click order's detail screen of the user's bought order, opened as the order list opens it. */
    private static ONETradeOrderDetailActivity openDetail(IOTCOrder order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ONETradeOrderDetailActivity.class).putExtra("order", order)
                .putExtra("is_buy", true).putExtra("otcMarkets", (Serializable) JaltanoApi.getInstance().getOtcMarketList(true));
        return Robolectric.buildActivity(ONETradeOrderDetailActivity.class, intent).setup().get();
    }

    @Test
    public void pullingAOneClickOrderDownLoadsItAgain() {
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder("ad1", "20", "142.00", Constants.OTCOrderBu.LIGHTNING.getValue(),
                Constants.OTCPaymentType.BANK.getValue());
        ONETradeOrderDetailActivity detail = openDetail(order);
        assertTrue(idleUntil(() -> shows(detail, detail.getString(R.string.otc_trade_wait_to_pay))));
        // the order is cancelled elsewhere (the user's other device); the user pulls the screen down
        JaltanoConfig.getOtcApi().cancelOrder(order.getOrderNumber());
        SuperSwipeRefreshLayout layout = detail.findViewById(R.id.refreshLayout);
        Object shown = ReflectionHelpers.getField(detail, "refreshDisposable");
        pullDown(layout);
        assertNotSame("the pull loads the order", shown, ReflectionHelpers.getField(detail, "refreshDisposable"));

        assertTrue(texts(detail.getWindow().getDecorView()), idleUntil(() -> shows(detail, detail.getString(R.string.otc_trade_cancel)) && !layout.isRefreshing()));
    }

    @Test
    public void anUnpaidOneClickOrderPastItsFifteenMinutesShowsNoTimeLeftAndIsNotLoadedOverAndOver() {
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder("ad1", "20", "142.00", Constants.OTCOrderBu.LIGHTNING.getValue(),
                Constants.OTCPaymentType.BANK.getValue());
        // the server has not yet cancelled it (or the phone's clock is ahead)
        placedMinutesAgo(order.getOrderNumber(), 20);
        ONETradeOrderDetailActivity detail = openDetail(order);

        int loads = orderLoadsIn3s(detail);
        assertTrue("loads in 3 s: " + loads, loads <= 2);
        assertTrue(texts(detail.getWindow().getDecorView()), shows(detail, detail.getString(R.string.otc_pay_time_left_to_pay, "00:00")));
        JaltanoConfig.getOtcApi().cancelOrder(order.getOrderNumber());
    }
}
