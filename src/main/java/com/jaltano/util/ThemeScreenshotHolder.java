package com.jaltano.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jaltano.MainActivity;
import com.jaltano.activity.BaseActivity;
import com.jaltano.activity.ThemeScreenActivity;
import com.jaltano.app.ActivityTracker;
import com.jaltano.ui.contractshare.ShareScreenshotDialog;

/**
 * Holds the screenshot taken just before a theme switch and opens ThemeScreenActivity, which
 * shows it over the recreated screen and plays the reveal. The bitmap is kept until
 * ThemeScreenActivity clears it.
 */
public final class ThemeScreenshotHolder {

    private static final ThemeScreenshotHolder INSTANCE = new ThemeScreenshotHolder();

    private Bitmap bitmap;
    private Bitmap shared;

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
     * Switches as setScreenshot does, with a copy of the picture (ThemeScreenActivity recycles
     * its own), and keeps the picture for the share dialog, offered once the reveal is over.
     */
    public void share(BaseActivity activity, Bitmap screenshot) {
        setScreenshot(activity, screenshot.copy(screenshot.getConfig(), false));
        shared = screenshot;
    }

    /**
     * Called by ThemeScreenActivity as it goes: a picture kept by share() is offered on the
     * recreated main screen, the latest one (a dialog of the screen before the switch goes with
     * it).
     */
    public void clear() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        MainActivity main = null;
        for (Activity activity : ActivityTracker.getInstance().getActivities()) {
            if (activity instanceof MainActivity && !activity.isFinishing()) main = (MainActivity) activity;
        }
        if (shared != null && main != null) new ShareScreenshotDialog(main, shared).show();
        shared = null;
    }
}
