/*
 * Draws the x-axis tick labels along the bottom of bounds, in two ways that depend on the chart
 * type. A CandleChart gets date labels at regular entry intervals, with optional vertical grid
 * lines. A StackedIndicatorRenderer gets gridCount evenly spaced value labels, taken from its
 * DEPTH indicator's scale. reset must run before drawing in the second case, because it computes
 * the label spacing from bounds.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.config.NumberFormatter;
import com.wk.chart.config.TimeAxisFormatter;
import com.wk.chart.config.Typefaces;
import com.wk.chart.config.chart.ChartStyle;
import com.wk.chart.core.BaseChart;
import com.wk.chart.core.CandleChart;
import com.wk.chart.core.StackedIndicatorRenderer;
import com.wk.chart.indicator.BaseIndicator;

/**
 * X轴刻度
 */
public class XAxisRenderer extends BaseRenderer<BaseChart> {
    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ChartStyle style;
    private float labelSpacing;
    /**
     * Labels are drawn with their baseline this far above bounds.bottom.
     */
    private float labelBottomOffset;
    private final float[] tmpPoint = new float[2];

    @Override
    public void setup(RectF bounds, BaseChart data, BaseIndicator transformer) {
        super.setup(bounds, data, transformer);
        style = data.getConfig();

        labelPaint.setTypeface(Typefaces.boldTypeface);
        labelPaint.setTextSize(style.tickTextSize);
        labelPaint.setColor(style.gridColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(style.gridWidth);
        linePaint.setColor(style.axisColor);

        labelBottomOffset = style.tickOffsetY;
    }

    @Override
    public void reset() {
        // For example, a width of 600 with gridCount 4 gives a spacing of 200, which puts labels
        // at left + 0, 200, 400 and 600.
        labelSpacing = bounds.width() / (style.gridCount - 1);
    }

    @Override
    public void prepareBuffers(int start, int end, int index) {

    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] dstValues) {
        if (data instanceof CandleChart) {
            int maxCnt = data.getData().getLastIndex();
            for (int i = start; i < end; i++) {
                // A label goes on every getEntriesPerGrid()-th entry, but never on the first or the
                // last entry.
                if (i != 0 && i != maxCnt && i % data.getEntriesPerGrid() == 0) {
                    // The entry centre, i + 0.5, is mapped to a pixel x for the label and its grid
                    // line.
                    tmpPoint[0] = i + 0.5f;
                    data.mapPoints(tmpPoint);
                    String text = TimeAxisFormatter.format(
                            data.getData().getItem(i).getDate(),
                            ((CandleChart) data).getData().getPeriod()
                    );
                    canvas.drawText(text, tmpPoint[0], bounds.bottom - labelBottomOffset, labelPaint);
                    // The label is always drawn, but the grid line is drawn only when the axis is
                    // enabled and the x lies inside bounds.
                    if (style.axisEnabled && !(tmpPoint[0] < bounds.left) && !(tmpPoint[0] > bounds.right)) {
                        canvas.drawLines(data.getScaler().verticalLinePoints(tmpPoint[0], tmpPoint[0]), linePaint);
                    }
                }
            }
        } else if (data instanceof StackedIndicatorRenderer) {
            int maxIndex = style.gridCount - 1;
            for (int i = 0; i <= maxIndex; i++) {
                StackedIndicatorRenderer renderer = (StackedIndicatorRenderer) data;
                float baseX = bounds.left + i * labelSpacing;
                tmpPoint[0] = baseX;
                // The pixel x is converted back into a value, using the depth indicator's matrix.
                data.unmapPointsWith(renderer.findIndicator(IndicatorType.DEPTH).getMatrix(), tmpPoint);
                String text = NumberFormatter.formatFloat(tmpPoint[0], renderer.getData().getScale());
                float offsetX = labelPaint.measureText(text) / 2f;
                // The end labels are moved inward so they are not cut off at the edges. For
                // example, a text 40 wide with gridDashLength 5 and baseX equal to left is centred
                // at left + 25, so it starts 5 px inside the edge.
                if (i == 0) {
                    tmpPoint[0] = baseX + offsetX + style.gridDashLength;
                } else if (i == maxIndex) {
                    tmpPoint[0] = baseX - offsetX - style.gridDashLength;
                } else {
                    tmpPoint[0] = baseX;
                }
                canvas.drawText(text, tmpPoint[0], bounds.bottom - labelBottomOffset, labelPaint);
            }
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {

    }
}
