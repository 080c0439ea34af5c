package com.jaltano.otc;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaltano.JaltanoApi;
import com.jaltano.ui.trade.OTCActivity;
import com.jaltano.ui.trade.OTCVisaCardOrdersActivity;
import com.jaltano.ui.trade.WebViewPostUrlActivity;
import com.jaltano.view.SegmentTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying crypto with a bank card: the card tab's channel, the checkout it opens, the card order list. */
@RunWith(RobolectricTestRunner.class)
public class OtcCardTest extends OtcScreens {

    @Test
    public void aCardPurchaseConfirmsTheQuoteOpensTheCheckoutAndIsListed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OTCActivity.class)
                .putExtra("otcMarkets", (Serializable) JaltanoApi.getInstance().getMarkets(true));
        OTCActivity home = Robolectric.buildActivity(OTCActivity.class, intent).setup().get();
        idle();
        ((SegmentTabLayout) home.findViewById(R.id.tabLayout)).setCurrentTab(2);
        idleUntil(() -> shows(home, "Simplex"));
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, "Simplex"));

        ((EditText) shown(home.getWindow().getDecorView(), R.id.amountInput)).setText("100");
        ((CheckBox) shown(home.getWindow().getDecorView(), R.id.agreeCheckBox)).setChecked(true);
        idle();
        shown(home.getWindow().getDecorView(), R.id.confirmButton).performClick();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        Intent checkout = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewPostUrlActivity.class.getName(), checkout.getComponent().getClassName());
        assertTrue(checkout.getStringExtra("url"), checkout.getStringExtra("url").contains("simplexcc.com/payments/new"));
        Matcher id = Pattern.compile("payment_id=(\\w+)").matcher(new String(checkout.getByteArrayExtra("post_data"), StandardCharsets.UTF_8));
        assertTrue(id.find());

        Activity orders = Robolectric.buildActivity(OTCVisaCardOrdersActivity.class).setup().get();
        idleUntil(() -> shows(orders, id.group(1)));
        assertTrue(texts(orders.getWindow().getDecorView()), shows(orders, id.group(1)));
    }
}
