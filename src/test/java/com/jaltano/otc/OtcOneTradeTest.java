package com.jaltano.otc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jaltano.JaltanoConfig;
import com.jaltano.ui.trade.ONETradeExchangeActivity;
import com.jaltano.ui.trade.ONETradeOrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-click trade: a cash amount bought at the best ad, paid by the method picked. */
@RunWith(RobolectricTestRunner.class)
public class OtcOneTradeTest extends OtcScreens {

    /** The exchange screen as the one-click page opens it, with the reference price it fetched first. */
    private static Activity openExchange() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ONETradeExchangeActivity.class)
                .putExtra("exchange_type", Constants.ONETradeExchangeType.BUY)
                .putExtra("asset_name", "USDT")
                .putExtra("last_price", JaltanoConfig.getOtcApi().getONETradeAssetReferPrice(Constants.ONETradeExchangeType.BUY, "USDT", "CNY"))
                .putExtra("currency", "CNY")
                .putExtra("assetScale", 6);
        Activity exchange = Robolectric.buildActivity(ONETradeExchangeActivity.class, intent).setup().get();
        idle();
        return exchange;
    }

    /** Clicks the clickable view that holds the shown text. */
    private static void tap(View root, String text) {
        View view = textView(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    @Test
    public void buyingByCashCreatesALightningOrderAtTheBestPriceWithThePickedPayment() {
        Activity exchange = openExchange();
        assertTrue(texts(exchange.getWindow().getDecorView()), shows(exchange, "7.10"));
        ((EditText) exchange.findViewById(R.id.inputEt)).setText("710");
        exchange.findViewById(R.id.submitTv).performClick();
        // the ads that fill it, one per payment method: the merchant's USDT ad takes bank transfer
        idleUntil(() -> shows(latestDialog(), "7.10 CNY"));
        tap(latestDialog().getWindow().getDecorView(), "7.10 CNY");
        idle();
        tap(latestDialog().getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.str_one_trade_exchange_buy_confirm));
        idleUntil(() -> shadowOf(exchange).peekNextStartedActivity() != null);

        Intent detail = shadowOf(exchange).getNextStartedActivity();
        assertEquals(ONETradeOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        IOTCOrder order = JaltanoConfig.getOtcApi().getOrderDetail(((IOTCOrder) detail.getSerializableExtra("order")).getOrderNumber());
        assertEquals(Constants.OTCOrderBu.LIGHTNING, order.getBu());
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(order.getAmount())));
        assertEquals(0, new BigDecimal("710").compareTo(new BigDecimal(order.getTotalPrice())));
        assertEquals(Constants.OTCPaymentType.BANK.getValue(), order.getPayments().get(0).getPaymentType());
        assertEquals(order.getPayments().get(0).getId(), order.getPrePayAccountId());
    }
}
