package com.jaltano.otc;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.jaltano.JaltanoApi;
import com.jaltano.ui.VisaCurrencySelectDialog;
import com.jaltano.util.LanguageUtils;
import com.jaltano.ui.trade.OTCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying crypto with a bank card: the card tab's channel, quote and fiat picker, and the verification it asks for first. */
@RunWith(RobolectricTestRunner.class)
public class OtcCardTest extends OtcScreens {

    @Test
    public void theCardTabQuotesOnTheServersChannelAndAsksAnUnverifiedUserToVerify() {
        // the user has picked English in the settings: the card tab is left out while the app
        // follows the device's language
        LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "en");
        try {
            quoteAndConfirm();
        } finally {
            LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "");
        }
    }

    private static void quoteAndConfirm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OTCActivity.class)
                .putExtra("otcMarkets", (Serializable) JaltanoApi.getInstance().getMarkets(true));
        OTCActivity home = Robolectric.buildActivity(OTCActivity.class, intent).setup().get();
        idle();
        confirmGuide();
        tap(textView(home.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.str_visa_card)));
        idleUntil(() -> shows(home, "Simplex"));
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, "Simplex"));

        // the quote for the amount typed: 100 USD buys 100 / 42000 BTC at the stand-in's price
        ((EditText) shown(home.getWindow().getDecorView(), R.id.amountInput)).setText("100");
        idleUntil(() -> shows(home, "0.00238095"));
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, "0.00238095"));

        // the fiat the card pays in, picked from the currency dialog: 100 EUR buys 100 / (42000 * 0.92) BTC
        tap(shown(home.getWindow().getDecorView(), R.id.rightCurrencyLayout));
        Dialog picker = latestDialog();
        assertTrue(picker instanceof VisaCurrencySelectDialog);
        // it reads in the dark theme: its words on its own background (they were the Light.Dialog's grey on the page)
        TextView title = (TextView) shown(picker.getWindow().getDecorView(), R.id.titleText);
        assertTrue(((View) title.getParent()).getBackground() instanceof ColorDrawable && ColorUtils.calculateContrast(
                title.getCurrentTextColor(), ((ColorDrawable) ((View) title.getParent()).getBackground()).getColor()) > 4.5);
        // its search field takes the dialog's width and finds the fiat typed
        EditText search = (EditText) shown(picker.getWindow().getDecorView(), R.id.searchInput);
        assertEquals(shown(picker.getWindow().getDecorView(), R.id.currencyRecycler).getWidth(), search.getWidth());
        tap(search);
        search.setText("EU");
        idle();
        tap(textView(picker.getWindow().getDecorView(), "EUR"));
        idleUntil(() -> shows(home, "0.00258799"));
        assertEquals("EUR", ((TextView) shown(home.getWindow().getDecorView(), R.id.rightCurrencyText)).getText().toString());
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, "0.00258799"));
        // a login (as the login screen makes it) reloads the tab: the fiat found by the search stays
        logIn();
        idle();
        idleUntilLoaded();
        assertEquals("EUR", ((TextView) shown(home.getWindow().getDecorView(), R.id.rightCurrencyText)).getText().toString());

        // the seeded trader has not passed identity verification: the purchase asks for it first
        tap(shown(home.getWindow().getDecorView(), R.id.agreeCheckBox));
        tap(shown(home.getWindow().getDecorView(), R.id.confirmButton));
        idle();
        assertTrue(latestDialog() instanceof com.jaltano.ui.OTCUserStatusDialog);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
