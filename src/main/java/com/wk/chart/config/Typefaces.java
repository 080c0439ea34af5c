/*
 * Two shared typefaces, null until some code assigns them.
 */
package com.wk.chart.config;

import android.graphics.Typeface;

public class Typefaces {
    public static Typeface regularTypeface;
    public static Typeface boldTypeface;
}
