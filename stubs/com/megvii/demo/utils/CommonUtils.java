/*
 * Stand-in for the Megvii FaceID MegLive demo utilities (com.megvii.demo.utils), which no registry
 * serves: only the member the app calls, doing the real work (dp to pixels with the display
 * density).
 */
package com.megvii.demo.utils;

import android.content.Context;

public final class CommonUtils {

    private CommonUtils() {
    }

    /** dp to pixels, rounded to the nearest pixel: 16 dp at density 2.0 gives 32. */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
