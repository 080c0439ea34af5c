/*
 * Tab layout that paints fade gradients over its left and right edges while its tab strip is
 * scrolled. onSizeChanged records the view size, and initResources picks theme-dependent colors
 * and the fade width. drawChild draws the fades after the super call, using the last child's right
 * edge as the content width to tell whether more tabs lie off the right edge.
 */
package com.jaltano.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.jaltano.util.AppUtils;
import com.jaltano.util.UiUtilsKt;

public class DiyTabLayout extends TabLayout {

    private int viewWidth = 0;
    private int viewHeight = 0;

    private float edgeWidth = 0;
    private float topOffset = 0;
    private float contentRight = 0;

    private Paint gradientPaint = null;
    private int[] gradientColors = null;


    public DiyTabLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initResources();

    }

    /**
     * Both gradient stops depend on the theme. Index 0 is drawn at the outer edge and index 1 at
     * the inner end. topOffset keeps the fade one dp below the top.
     */
    private void initResources() {

        gradientPaint = new Paint();

        gradientColors = new int[2];
        if (UiUtilsKt.isLightTheme()) {
            gradientColors[0] = Color.parseColor("#FFFFFF");
        } else {
            gradientColors[0] = Color.parseColor("#1C252E");
        }
        if (UiUtilsKt.isLightTheme()) {
            gradientColors[1] = Color.parseColor("#19FFFFFF");
        } else {
            gradientColors[1] = Color.parseColor("#191C252E");
        }

        edgeWidth = AppUtils.dpToPx(getContext(), 45.0F);
        topOffset = AppUtils.dpToPx(getContext(), 1.0F);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;


    }


    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {

        super.drawChild(canvas, child, drawingTime);


        // contentRight is the right edge of the last direct child, and is zero with no children.
        if (getChildCount() == 0) {
            contentRight = 0;
        } else {
            contentRight = getChildAt(getChildCount() - 1).getRight();
        }

        // The left fade shows only once the strip is scrolled. Adding getScrollX is needed because
        // the canvas is in content space, which keeps the rect pinned to the visible left edge.
        if(getScrollX()>0) {
            gradientPaint.setShader(new LinearGradient(getScrollX() + getPaddingLeft(), 0, getScrollX() + getPaddingLeft() + edgeWidth, 0,
                    gradientColors, null, Shader.TileMode.REPEAT));
            canvas.drawRect(getScrollX() + getPaddingLeft(), topOffset, getScrollX() + getPaddingLeft() + edgeWidth, viewHeight, gradientPaint);

        }
        // The right fade shows while content remains past the right edge. With width 400, content
        // 1000 and scroll 500, 500 < 600 so it is drawn; at scroll 600 it stops. Its gradient runs
        // right to left so color 0 sits at the edge.
        if (getScrollX() < contentRight - viewWidth) {
            gradientPaint.setShader(new LinearGradient(viewWidth + getScrollX() , 0, viewWidth + getScrollX()-edgeWidth, 0,
                    gradientColors, null, Shader.TileMode.REPEAT));
            canvas.drawRect(viewWidth + getScrollX()-edgeWidth, topOffset, viewWidth + getScrollX(), viewHeight, gradientPaint);
        }

        return true;
    }






}
