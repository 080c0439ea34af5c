package com.jaltano.shell;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.jaltano.JaltanoConfig;
import com.jaltano.activity.MagnifyImageActivity;
import com.jaltano.otc.IOTCOrder;
import com.jaltano.ui.trade.OTCOrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The zoom viewer an OTC order's payment picture (the payee's Alipay or WeChat code) opens in. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest extends ShellTestSupport {

    @Test
    public void theOrdersPaymentPictureOpensInTheViewerAndATapClosesIt() {
        login();
        // bought from the merchant's BTC ad, which takes bank transfer and Alipay, as its trade dialog starts it
        IOTCOrder order = JaltanoConfig.getOtcApi().createBuyOrder("ad2", "0.01", "2980.00", null, null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), OTCOrderDetailActivity.class)
                .putExtra("order", order).putExtra("is_buy", true);
        OTCOrderDetailActivity detail = Robolectric.buildActivity(OTCOrderDetailActivity.class, open).setup().get();
        idle();
        // the order's first-run tip is confirmed, as the user does before anything under it
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        tap(detail.findViewById(R.id.llPaymentOption));
        tapRow((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.otc_trade_pay_alipay));
        clearStarted();
        tap(detail.findViewById(R.id.ivPaymentCodeImage));

        Intent zoom = awaitStarted(MagnifyImageActivity.class);
        assertNotNull("the viewer opens", zoom);
        String path = zoom.getStringExtra("bigIma");
        assertTrue("the downloaded picture is handed on: " + path, path != null && new File(path).length() > 0);
        MagnifyImageActivity viewer = Robolectric.buildActivity(MagnifyImageActivity.class, zoom).setup().get();
        ImageView picture = viewer.findViewById(R.id.magnifyImage);
        // the image loader's request for the view holds the downloaded file
        Request request = (Request) picture.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals(path, ReflectionHelpers.getField(request, "model"));
        tap(picture);
        assertTrue(viewer.isFinishing());
    }

    /** Taps the row of the choice dialog whose text starts with the label. */
    private static void tapRow(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(label)) {
                tap(child);
                return;
            }
            if (child instanceof ViewGroup) tapRow((ViewGroup) child, label);
        }
    }
}
