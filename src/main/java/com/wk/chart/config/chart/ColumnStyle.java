package com.wk.chart.config.chart;

import android.content.Context;

/**
 * The loader reads these three fields only when the style is a ColumnStyle instance.
 */
public class ColumnStyle extends ChartStyle {
    /**
     * 每条之间的宽度
     */
    public float columnWidthRatio = 8f;

    /**
     * 柱子的最大高度
     */
    public float columnMaxHeight = 28f;

    /**
     * 柱子的最小高度
     */
    public float columnMinHeight = 3f;

    public ColumnStyle(Context context) {
        super(context);
    }
}
