/*
 * Defines the lifecycle shared by the chart layers. setup stores the chart, the drawing rectangle
 * and the indicator, and marks the layer initialized. The subclasses then supply reset,
 * prepareBuffers, drawContent and drawOverlay.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.wk.chart.core.BaseChart;
import com.wk.chart.indicator.BaseIndicator;

/**
 * 图表渲染基类
 */
public abstract class BaseRenderer<T extends BaseChart> {
    protected T data;
    protected RectF bounds;
    protected BaseIndicator transformer;
    /**
     * This becomes true only in setup and is never cleared here.
     */
    private boolean initialized = false;

    public void setup(RectF bounds, T data, BaseIndicator transformer) {
        initialized = true;
        this.data = data;
        this.bounds = bounds;
        this.transformer = transformer;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * By default a layer does not consume touches; it returns false so that the caller can pass
     * the event on.
     */
    public boolean handleTouch(float touchX, float touchY) {
        return false;
    }

    public abstract void reset();

    public abstract void prepareBuffers(int start, int end, int index);

    public abstract void drawContent(Canvas canvas, int start, int end, float[] dstValues);

    public abstract void drawOverlay(Canvas canvas);
}
