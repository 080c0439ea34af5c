package com.jaltano.otc;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.gson.JsonObject;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoException;
import com.jaltano.ResultCallback;
import com.jaltano.model.CardOrder;
import com.jaltano.model.PageResult;
import com.jaltano.ui.VisaCurrencySelectDialog;
import com.jaltano.util.LanguageUtils;
import com.jaltano.ui.trade.OTCActivity;
import com.jaltano.ui.trade.WebViewPostUrlActivity;
import com.jaltano.ui.trade.WhiteListVerificationDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying crypto with a bank card: the card tab's channel, quote and fiat picker, the verification it asks for first, and the purchase once verified; the sale's check. */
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
        // the trader has moved 0.01 BTC to the funding account, which the card sale sells from
        JsonObject transfer = new JsonObject();
        transfer.addProperty("asset_uuid", "BTC");
        transfer.addProperty("amount", "0.01");
        transfer.addProperty("from_account_type", "SPOT");
        transfer.addProperty("to_account_type", "FUND");
        server.exchange.transfer("u0000001", transfer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OTCActivity.class)
                .putExtra("otcMarkets", (Serializable) JaltanoApi.getInstance().getOtcMarketList(true));
        OTCActivity home = Robolectric.buildActivity(OTCActivity.class, intent).setup().get();
        idle();
        confirmGuide();
        tap(textView(home.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.str_visa_card)));
        idleUntil(() -> shows(home, "Simplex"));
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, "Simplex"));
        // Buy, the side picked at the start, stands beside Sell, larger and in the picked colour
        TextView buy = (TextView) shown(home.getWindow().getDecorView(), R.id.buy), sell = (TextView) shown(home.getWindow().getDecorView(), R.id.sell);
        assertPicked(buy, sell);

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

        // the back office accepts the trader's identity, which the next login brings: Confirm buys 100 EUR
        server.accounts.reviewKyc("u0000001", "ACCEPTED");
        tap(latestDialog().findViewById(R.id.close));
        logIn();
        idle();
        idleUntilLoaded();
        assertEquals("EUR", ((TextView) shown(home.getWindow().getDecorView(), R.id.rightCurrencyText)).getText().toString());
        tap(shown(home.getWindow().getDecorView(), R.id.confirmButton));
        assertBought(home, "EUR", "100");

        // USD, the list's first, picked back and 230 typed: the tab keeps it after a login, and Confirm buys 230 USD
        tap(shown(home.getWindow().getDecorView(), R.id.rightCurrencyLayout));
        tap(textView(latestDialog().getWindow().getDecorView(), "USD"));
        ((EditText) shown(home.getWindow().getDecorView(), R.id.amountInput)).setText("230");
        idleUntil(() -> shows(home, "0.00547619"));
        logIn();
        idle();
        idleUntilLoaded();
        assertEquals("USD", ((TextView) shown(home.getWindow().getDecorView(), R.id.rightCurrencyText)).getText().toString());
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, "0.00547619"));
        tap(shown(home.getWindow().getDecorView(), R.id.confirmButton));
        assertBought(home, "USD", "230");

        // the Sell tab opens the card sale, Sell now the side picked
        tap(sell);
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, home.getString(R.string.str_visa_card_sell_limit)));
        assertPicked(sell, buy);
        // the C2C tab and back again: the tab shows the Buy page, Buy the side picked
        tap(textView(home.getWindow().getDecorView(), home.getString(R.string.otc_c2c)));
        tap(textView(home.getWindow().getDecorView(), home.getString(R.string.str_visa_card)));
        assertPicked(buy, sell);
        tap(sell);

        // 0.02 BTC, past the 0.01 held, greys Confirm and marks the amount's field: the outlined box the input sits in
        tap(shown(home.getWindow().getDecorView(), R.id.agreeCheckBox));
        EditText amount = (EditText) shown(home.getWindow().getDecorView(), R.id.amountInput);
        amount.setText("0.02");
        View field = shown(home.getWindow().getDecorView(), R.id.amountLayout);
        assertTrue(!shown(home.getWindow().getDecorView(), R.id.confirmButton).isEnabled() && field.isSelected());
        assertTrue(amount.getParent() == field && field.getBackground() != null && field.getHeight() > amount.getHeight());

        // selling 0.01 BTC asks for the asset PIN (hidden as typed) and the code sent to the phone
        amount.setText("0.01");
        tap(shown(home.getWindow().getDecorView(), R.id.confirmButton));
        idleUntil(() -> latestDialog() instanceof WhiteListVerificationDialog);
        Dialog check = latestDialog();
        EditText pin = check.findViewById(R.id.codeInput).findViewById(R.id.editInput);
        EditText sms = check.findViewById(R.id.phoneInput).findViewById(R.id.editInput);
        assertEquals(home.getString(R.string.dw_asset_pin_hint), pin.getHint().toString());
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        pin.setText("123456");
        tap(check.findViewById(R.id.phoneInput).findViewById(R.id.rightAction));
        idleUntilLoaded();
        String code = server.accounts.codeSentTo("13800000000");
        // a wrong code is refused; the right one passes to the PIN, whose encryption with the blank key
        // (as committed) ends the sale there
        String failed = home.getString(R.string.str_common_loading_error_message).replace(",", ""), refused = failed + " 40306";
        sms.setText(code.equals("000000") ? "111111" : "000000");
        tap(check.findViewById(R.id.confirmBtn));
        idleUntilLoaded();
        assertTrue(texts(home.getWindow().getDecorView()), shows(home, refused));
        idle();
        idle(); // the refusal's snackbar goes
        sms.setText(code);
        tap(check.findViewById(R.id.confirmBtn));
        idleUntilLoaded();
        assertTrue(texts(home.getWindow().getDecorView()), !shows(home, refused) && shows(home, failed + " null"));
    }

    /** Confirm opened the card's checkout, and the newest card purchase, as the card orders list reads it, is of the fiat and amount. */
    private static void assertBought(OTCActivity home, String fiat, String amount) {
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(WebViewPostUrlActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        List<CardOrder> orders = new ArrayList<>();
        JaltanoApi.getInstance().getVisaOrders(true, "BTC", null, null, null, 20, "", "SIMPLEX", new ResultCallback<PageResult<List<CardOrder>>>() {
            @Override
            public void onSuccess(PageResult<List<CardOrder>> data) {
                orders.addAll(data.getData());
            }

            @Override
            public void onFailure(JaltanoException error) {
                throw new AssertionError(error);
            }
        });
        idleUntil(() -> !orders.isEmpty());
        assertEquals(fiat, orders.get(0).getFiatCurrency());
        assertEquals(0, new BigDecimal(amount).compareTo(new BigDecimal(orders.get(0).getFiatTotalAmount())));
    }
}
