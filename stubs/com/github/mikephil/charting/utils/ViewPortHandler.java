// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// the drawing area of a chart inside its view.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF content = new RectF();
    private float chartWidth;
    private float chartHeight;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
        content.set(0, 0, width, height);
    }

    public RectF getContentRect() { return content; }
    public float contentLeft() { return content.left; }
    public float contentTop() { return content.top; }
    public float contentRight() { return content.right; }
    public float contentBottom() { return content.bottom; }
    public float contentWidth() { return content.width(); }
    public float contentHeight() { return content.height(); }
    public float getChartWidth() { return chartWidth; }
    public float getChartHeight() { return chartHeight; }
}
