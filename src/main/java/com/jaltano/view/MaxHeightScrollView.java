/*
 * A ScrollView whose height is capped at 60 percent of the screen height, read once at
 * construction.
 */
package com.jaltano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.jaltano.util.UiUtilsKt;

public class MaxHeightScrollView extends ScrollView {
    private final int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.maxHeight = UiUtilsKt.getScreenHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.maxHeight > 0) {
            // The parent's height spec is replaced by AT_MOST of the cap, e.g. a 2000 px screen
            // allows at most 1200; a screen height of zero or less keeps the parent's spec.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (this.maxHeight * 0.6), View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
