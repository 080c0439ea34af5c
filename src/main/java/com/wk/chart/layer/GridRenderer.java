/*
 * Draws horizontal grid lines at even steps inside bounds, each labelled with the chart value at
 * its height. setup prepares the paints and measures the label height. reset must then run before
 * drawing, because drawContent uses rowHeight and the label x positions that reset computes from
 * bounds. The label alignment style decides the layout. With AxisSide.ALL, each line is drawn as
 * two short edge dashes with labels on both sides. Otherwise the line spans the full width and
 * carries one label on the left or right.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.wk.chart.common.AxisSide;
import com.wk.chart.config.ChartUtils;
import com.wk.chart.config.NumberFormatter;
import com.wk.chart.config.Typefaces;
import com.wk.chart.config.chart.ChartStyle;
import com.wk.chart.core.BaseChart;
import com.wk.chart.indicator.BaseIndicator;

/**
 * 横向网格线及其数值标签
 */
public class GridRenderer extends BaseRenderer<BaseChart> {
    private TextPaint leftLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint rightLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ChartStyle style;
    private Rect labelBounds = new Rect();
    private float rowHeight;
    private float labelLeftX;
    private float labelRightX;
    private float labelBaselineOffset;
    private final float[] valuePoint = new float[2];
    /**
     * Reused for every row: slots 0 to 3 hold the left segment, and slots 4 to 7 hold the right
     * segment used only in ALL mode.
     */
    private float[] linePoints = new float[8];

    @Override
    public void setup(RectF bounds, BaseChart data, BaseIndicator transformer) {
        super.setup(bounds, data, transformer);
        style = data.getConfig();

        leftLabelPaint.setTypeface(Typefaces.boldTypeface);
        leftLabelPaint.setTextSize(style.titleTextSize);
        leftLabelPaint.setColor(style.titleColor);

        rightLabelPaint.setTypeface(Typefaces.boldTypeface);
        rightLabelPaint.setTextSize(style.titleTextSize);
        rightLabelPaint.setColor(style.titleColor);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(style.labelTextSize);
        gridPaint.setColor(style.labelColor);

        ChartUtils.measureTextBounds(leftLabelPaint, labelBounds);
        // In ALL mode this half height is added to the line's y, so the label is centred on the
        // line.
        labelBaselineOffset = labelBounds.height() / 2;
    }

    @Override
    public void reset() {
        // For example, a height of 400 with labelCount 4 gives rowHeight 100.
        rowHeight = bounds.height() / style.labelCount;
        labelLeftX = bounds.left + style.titlePaddingX;
        labelRightX = bounds.right - style.titlePaddingX;
        // In ALL mode the labels are moved inward by the dash length, so they sit just past the
        // edge dashes.
        if (style.alignment == AxisSide.ALL) {
            labelLeftX += style.gridDashLength;
            labelRightX -= style.gridDashLength;
        }
    }

    @Override
    public void prepareBuffers(int start, int end, int index) {

    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] dstValues) {
        // The loop starts at 1 and stops before labelCount, so no line is drawn at the top or
        // bottom edge. With labelCount 4, lines fall at top + 100, 200 and 300 for the example
        // above.
        for (int i = 1; i < style.labelCount; i++) {
            valuePoint[1] = linePoints[3] = linePoints[1] = bounds.top + i * rowHeight;
            // The pixel y is converted back to a chart value. Only valuePoint[1] is read, and
            // valuePoint[0] stays 0.
            data.unmapPoints(valuePoint);
            String text = NumberFormatter.formatFloat(valuePoint[1], data.getData().getScale());
            if (style.alignment == AxisSide.ALL) {
                linePoints[5] = linePoints[7] = linePoints[1];
                linePoints[0] = bounds.left;
                // Because labelLeftX is bounds.left + titlePaddingX + gridDashLength, this end
                // lies gridDashLength from the left edge; the right dash mirrors it.
                linePoints[2] = labelLeftX - style.titlePaddingX;
                linePoints[4] = labelRightX + style.titlePaddingX;
                linePoints[6] = bounds.right;
                canvas.drawLines(linePoints, gridPaint);
                canvas.drawText(text, labelLeftX, linePoints[1] + labelBaselineOffset, leftLabelPaint);
                canvas.drawText(text, labelRightX, linePoints[5] + labelBaselineOffset, rightLabelPaint);
            } else {
                linePoints[0] = bounds.left;
                linePoints[2] = bounds.right;
                canvas.drawLine(linePoints[0], linePoints[1], linePoints[2], linePoints[3], gridPaint);
                if (style.alignment == AxisSide.LEFT) {
                    // Subtracting the measured labelBounds.top and then adding titlePaddingY
                    // places the label's baseline below the line, so the text hangs under it.
                    canvas.drawText(text, labelLeftX, linePoints[1] - labelBounds.top + style.titlePaddingY, leftLabelPaint);
                } else {
                    canvas.drawText(text, labelRightX, linePoints[1] - labelBounds.top + style.titlePaddingY, rightLabelPaint);
                }
            }
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {

    }
}
