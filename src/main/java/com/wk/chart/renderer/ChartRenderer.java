/*
 * Base for renderers bound to one chart: attach stores the chart and its style and sets
 * initialized, and draw implementations read that style.
 */
package com.wk.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.wk.chart.config.chart.ChartStyle;
import com.wk.chart.core.BaseChart;

public abstract class ChartRenderer<T extends BaseChart> {

    public boolean initialized = false;
    protected T chart;
    protected ChartStyle config;

    public void attach(T chart) {
        this.initialized = true;
        this.chart = chart;
        this.config = chart.getConfig();
    }

    public abstract void draw(Canvas canvas, RectF rect, Matrix matrix, float x, float y, String[] label, float[] bounds);

}
