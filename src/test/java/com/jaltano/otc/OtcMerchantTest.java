package com.jaltano.otc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.MainActivity;
import com.jaltano.model.OtcPaymentAccount;
import com.jaltano.ui.OTCTradeDialog;
import com.jaltano.ui.gather.GatherTypeActivity;
import com.jaltano.ui.gather.GatheringActivity;
import com.jaltano.ui.merchants.MyAdsActivity;
import com.jaltano.ui.merchants.OTCMerchantsActivity;
import com.jaltano.ui.merchants.OTCMerchantsAdsDetail;
import com.jaltano.ui.trade.OTCActivity;
import com.jaltano.ui.trade.OTCMerchantActivity;
import com.jaltano.ui.trade.OTCOrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The merchants: the seed's second merchant opens its page from the drawer and takes its ad offline
 * on My ads, where its row opens the ad's detail with its payment accounts; a taker opens a merchant's page from its ad and sees its ads,
 * and buys on an ad naming an account the merchant added on its payment editor with the code its phone got (a made-up code refused).
 */
@RunWith(RobolectricTestRunner.class)
public class OtcMerchantTest extends OtcScreens {

    private static boolean listedForTakers(String price) {
        for (IOTCAd ad : JaltanoConfig.getOtcApi().getAds(1, 25, "BTC", "sell", "", "", "USD").getList()) {
            if (ad.getPrice().equals(price)) return true;
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // words measured as drawn: a tab too narrow for its word wraps it
    public void theMerchantOpensItsPageFromTheDrawerAndTakesItsAdOfflineOnMyAds() {
        logIn("merchant2@example.com", PASSWORD);
        assertTrue(listedForTakers("42000"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawer(main);
        View drawer = main.findViewById(R.id.drawer_container);
        idleUntil(() -> drawer.findViewById(R.id.otcMerchantItem).isShown());
        tap(drawer.findViewById(R.id.otcMerchantItem));
        Activity page = next(main, OTCMerchantsActivity.class);
        assertTrue(texts(page.getWindow().getDecorView()), shows(page, "Second Merchant"));

        // the entry that reads "My ads" opens them
        tap(textView(page.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.otc_merchants_my_ads)));
        Activity myAds = next(page, MyAdsActivity.class);
        tap(myAds.findViewById(R.id.sellTab));
        // the shown page's row, not only a page loaded beside it
        idleUntil(() -> shows(myAds, "42000 USD") && shown(myAds.getWindow().getDecorView(), R.id.merchantsAdsToggleTv) != null);
        assertTrue(texts(myAds.getWindow().getDecorView()), shows(myAds, "0.5/0.5 BTC"));
        // the coin tabs read in one line each, above the list
        View tabs = shown(myAds.getWindow().getDecorView(), R.id.tabLayout);
        assertEquals(1, textView(tabs, RuntimeEnvironment.getApplication().getString(R.string.str_total)).getLineCount());
        assertEquals(1, textView(tabs, "USDT").getLineCount());
        assertTrue("the coin tabs stand above the list", tabs.getBottom() <= shown(myAds.getWindow().getDecorView(), R.id.viewPager).getTop());
        tap(shown(myAds.getWindow().getDecorView(), R.id.merchantsAdsToggleTv));
        String offline = RuntimeEnvironment.getApplication().getString(R.string.otc_merchants_ads_offline);
        idleUntil(() -> shows(myAds, offline));

        assertTrue(shows(myAds, offline));
        assertFalse(listedForTakers("42000"));

        tap(((RecyclerView) shown(myAds.getWindow().getDecorView(), R.id.merchantsAdsRecycler)).getChildAt(0));
        Activity detail = next(myAds, OTCMerchantsAdsDetail.class);
        assertTrue(texts(detail.getWindow().getDecorView()), shows(detail, "ad4"));
        assertTrue(shows(detail, "42000"));
        // a fixed price: no reference platform, no float rate
        assertFalse(texts(detail.getWindow().getDecorView()), shows(detail, "CMC"));
        // the ad's payment account ("1-3": bank, merchant2's account 3)
        assertTrue(texts(detail.getWindow().getDecorView()), shows(detail, "6222 0202 0000 4321"));
    }

    @Test
    public void aBuyerOrdersOnAnAdNamingAnAccountTheMerchantAdded() {
        logIn("merchant2@example.com", PASSWORD);
        // the merchant adds a bank card on its payment methods' editor, with the code its phone gets
        OTCActivity merchantHome = openOtcHome();
        tap(merchantHome.findViewById(R.id.tvGathering));
        Activity list = next(merchantHome, GatheringActivity.class);
        tap(list.findViewById(R.id.addButton));
        Activity editor = next(list, GatherTypeActivity.class);
        ((EditText) editor.findViewById(R.id.CardNumberInputView).findViewById(R.id.etInputValue)).setText("6222020200008765");
        ((EditText) editor.findViewById(R.id.openBack).findViewById(R.id.etInputValue)).setText("Stand-in Bank");
        ((EditText) editor.findViewById(R.id.openBackInputView).findViewById(R.id.etInputValue)).setText("Main branch");
        View codeInput = editor.findViewById(R.id.verificationNumberInputView);
        tap(codeInput.findViewById(R.id.rightAction));
        idleUntilLoaded();
        String sent = server.accounts.codeSentTo("13900000000");
        // a code that was never sent is refused, in words
        ((EditText) codeInput.findViewById(R.id.editInput)).setText(sent.equals("000000") ? "111111" : "000000");
        tap(editor.findViewById(R.id.submitButton));
        String wrong = editor.getString(R.string.account_phone_verify_code_error);
        assertTrue(texts(editor.getWindow().getDecorView()), idleUntil(() -> shows(editor, wrong)));
        assertFalse(editor.isFinishing());
        for (OtcPaymentAccount a : JaltanoApi.getInstance().getPaymentAccounts()) assertFalse(a.getAccountId().equals("6222020200008765"));
        ((EditText) codeInput.findViewById(R.id.editInput)).setText(sent);
        tap(editor.findViewById(R.id.submitButton));
        assertTrue(idleUntil(editor::isFinishing));
        String added = null;
        for (OtcPaymentAccount a : JaltanoApi.getInstance().getPaymentAccounts()) if (a.getAccountId().equals("6222020200008765")) added = a.getId();
        JaltanoConfig.getOtcApi().publishAds("CNY", null, "100", "1-" + added, 1, "297000", "fixed", "", "0", "0", "BTC", "0.1", "sell");
        logIn();

        OTCActivity home = openOtcHome();
        tap(home.findViewById(R.id.tvSell));
        idleUntil(() -> shows(home, "297000"));
        View row = textView(home.getWindow().getDecorView(), "297000");
        while (row.findViewById(R.id.actionButton) == null) row = (View) row.getParent();
        tap(row.findViewById(R.id.actionButton));
        idleUntil(() -> latestDialog() instanceof OTCTradeDialog);
        EditText amount = latestDialog().findViewById(R.id.amountInput);
        amount.requestFocus();
        amount.setText("0.01");
        tap(latestDialog().findViewById(R.id.submit));

        assertTrue(texts(latestDialog().getWindow().getDecorView()), idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null));
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(OTCOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(added, ((IOTCOrder) detail.getSerializableExtra("order")).getPayments().get(0).getId());
    }

    @Test
    public void aMerchantsPageOpenedFromItsAdListsItsAds() {
        OTCActivity home = openOtcHome();
        tap(home.findViewById(R.id.tvSell));
        idleUntil(() -> shows(home, "298000"));
        View row = textView(home.getWindow().getDecorView(), "298000");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        tap(row);
        Activity page = next(home, OTCMerchantActivity.class);
        // the stand-in merchant's sell ads in CNY, of every asset: its USDT ad first
        idleUntil(() -> shows(page, "7.10 CNY"));
        assertTrue(texts(page.getWindow().getDecorView()), shows(page, "7.10 CNY"));
        assertTrue(shows(page, "Stand-in Merchant"));
    }
}
