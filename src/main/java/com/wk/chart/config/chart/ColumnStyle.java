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

    /**
     * Band and trend-line strokes: the fill line, and the border (drawn only when wider than 0).
     */
    public float fillStrokeWidth = 2f;
    public float borderWidth = 2f;
    public int borderColor = 0xFF8C99A6;

    /**
     * Highlight cross-hair: colours, stroke widths, and whether a line takes the full extra height
     * instead of its stroke width.
     */
    public int verticalColor = 0xFF9561FA;
    public int horizontalColor = 0xFF9561FA;
    public float verticalStrokeWidth = 2f;
    public float horizontalStrokeWidth = 2f;
    public boolean verticalFullWidth = false;
    public boolean horizontalFullWidth = false;

    /**
     * Legend: the colours of its first three series, the gap between entries and its padding.
     */
    public int legendColor1 = 0xFF82B1FF;
    public int legendColor2 = 0xFFFFAB40;
    public int legendColor3 = 0xFFF06292;
    public float legendSpacing = 16f;
    public float legendPaddingX = 16f;
    public float legendPaddingY = 8f;

    public ColumnStyle(Context context) {
        super(context);
    }
}
