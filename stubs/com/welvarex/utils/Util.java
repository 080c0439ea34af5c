/*
 * Stand-in for com.welvarex.utils (no registry serves it): the one helper the code calls.
 */
package com.welvarex.utils;

import android.content.Context;

public final class Util {
    private Util() {
    }

    /** dp to pixels, rounded to the nearest pixel. */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
