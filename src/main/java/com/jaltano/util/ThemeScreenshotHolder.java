package com.jaltano.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jaltano.activity.BaseActivity;
import com.jaltano.activity.ThemeScreenActivity;
import com.jaltano.ui.contractshare.ShareScreenshotDialog;

/**
 * Holds the screenshot taken just before a theme switch and opens ThemeScreenActivity, which
 * shows it over the recreated screen and plays the reveal. The bitmap is kept until
 * ThemeScreenActivity clears it.
 */
public final class ThemeScreenshotHolder {

    private static final ThemeScreenshotHolder INSTANCE = new ThemeScreenshotHolder();

    private Bitmap bitmap;

    private ThemeScreenshotHolder() {
    }

    public static ThemeScreenshotHolder getInstance() {
        return INSTANCE;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Keeps the screenshot and opens the overlay without a transition, so it covers the screen at
     * once.
     */
    public void setScreenshot(Activity activity, Bitmap screenshot) {
        clear();
        bitmap = screenshot;
        if (activity != null) {
            activity.startActivity(new Intent(activity, ThemeScreenActivity.class));
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Offers the captured drawer for sharing, in the share dialog.
     */
    public void share(BaseActivity activity, Bitmap screenshot) {
        new ShareScreenshotDialog(activity, screenshot).show();
    }

    public void clear() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
