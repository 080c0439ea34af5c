package com.jaltano.shell;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.jaltano.activity.MagnifyImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The zoom viewer the OTC and payment screens open for a picked image. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest extends ShellTestSupport {

    @Test
    public void theViewerLoadsThePickedImageOffersToSaveItAndATapClosesIt() {
        String path = new File("src/main/res/drawable/ic_bigone_share_watermark.png").getAbsolutePath();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MagnifyImageActivity.class)
                .putExtra("bigIma", path).putExtra("show_save", true);
        MagnifyImageActivity viewer = Robolectric.buildActivity(MagnifyImageActivity.class, open).setup().get();
        ImageView picture = viewer.findViewById(R.id.magnifyImage);

        // the image loader's request for the view holds the picked file
        Request request = (Request) picture.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals(path, ReflectionHelpers.getField(request, "model"));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.saveToLocalIv).getVisibility());
        picture.performClick();
        assertTrue(viewer.isFinishing());
    }
}
