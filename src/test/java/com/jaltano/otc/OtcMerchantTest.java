package com.jaltano.otc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.model.OTCMerchantsLogo;
import com.jaltano.ui.merchants.MyAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;

import one.big.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The merchant's own ads: a published ad listed on My ads, taken offline from there. */
@RunWith(RobolectricTestRunner.class)
public class OtcMerchantTest extends OtcScreens {

    private static boolean listedForTakers(String price) {
        for (IOTCAd ad : JaltanoConfig.getOtcApi().getAds(1, 25, "USDT", "buy", "", "", "CNY").getList()) {
            if (ad.getPrice().equals(price)) return true;
        }
        return false;
    }

    @Test
    public void aPublishedAdIsListedOnMyAdsAndTakenOfflineThere() {
        JaltanoConfig.getOtcApi().publishAds("CNY", null, "100", "1-1", 1, "6.90", "fixed", "", "0", "0", "USDT", "500", "buy");
        assertTrue(listedForTakers("6.90"));
        ArrayList<OTCMerchantsLogo> logos = new ArrayList<>();
        logos.add(new OTCMerchantsLogo("USDT", "", "", "Tether"));
        // as the merchant page starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAdsActivity.class)
                .putExtra("logo", logos)
                .putExtra("otcMarkets", (Serializable) JaltanoApi.getInstance().getOTCMarkets(true));
        Activity myAds = Robolectric.buildActivity(MyAdsActivity.class, intent).setup().get();
        idleUntil(() -> shows(myAds, "6.90 CNY"));
        assertTrue(texts(myAds.getWindow().getDecorView()), shows(myAds, "6.90 CNY"));
        assertTrue(shows(myAds, "500/500 USDT"));

        View toggle = shown(myAds.getWindow().getDecorView(), R.id.merchantsAdsToggleTv);
        toggle.performClick();
        String offline = RuntimeEnvironment.getApplication().getString(R.string.otc_merchants_ads_offline);
        idleUntil(() -> shows(myAds, offline));

        assertTrue(shows(myAds, offline));
        assertFalse(listedForTakers("6.90"));
    }
}
