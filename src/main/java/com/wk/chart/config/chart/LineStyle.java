/*
 * Adds a line width ratio and line highlight colour to ChartStyle; ChartAttrLoader reads both from
 * attributes.
 */
package com.wk.chart.config.chart;

import android.content.Context;

/**
 * 折现样式
 */

public class LineStyle extends ChartStyle {
    /**
     * 线的宽度
     */
    public float lineWidthRatio = 2f;

    /**
     * 高亮颜色
     */
    public int lineHighlightColor = 0xFF82B1FF;

    public LineStyle(Context context) {
        super(context);
    }
}
