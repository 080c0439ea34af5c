package cn.welvarex.liveness.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/** Full-screen window for the liveness camera screen. */
public final class WindowHelper {
    private WindowHelper() {
    }

    public static void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
