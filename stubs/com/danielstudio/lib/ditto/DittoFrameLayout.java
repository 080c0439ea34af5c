/*
 * Stand-in for the "Ditto" view library (com.danielstudio.lib.ditto), which no registry serves:
 * the project only uses what the platform view gives (text, selection, clicks, size), so this is
 * the plain FrameLayout under the library's name, usable from code and from layout XML.
 */
package com.danielstudio.lib.ditto;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.FrameLayout;

public class DittoFrameLayout extends FrameLayout {

    public DittoFrameLayout(Context context) {
        super(context);
    }

    public DittoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DittoFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
