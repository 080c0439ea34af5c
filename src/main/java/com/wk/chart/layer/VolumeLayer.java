/*
 * Draws three polylines, from each entry's getAmount(), getQuantity() and getTurnover() ratios,
 * clipped to bounds. prepareBuffers() writes full x and y pairs for one segment per index in data
 * coordinates. drawContent() maps each buffer in place and draws the segments of the visible range
 * with no x copying. setup() only configures the three stroke paints, and reset() and
 * drawOverlay() do nothing.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.CandleChart;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.indicator.BaseIndicator;

public class VolumeLayer extends BaseRenderer<CandleChart> {

    private Paint crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint tooltipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint tooltipBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColumnStyle style;

    /**
     * Holds 4 floats per segment: the x values of two entry centres and their ratios.
     * drawContent() maps them in place.
     */
    private float[] amountPoints = new float[4];
    private float[] quantityPoints = new float[4];
    private float[] turnoverPoints = new float[4];

    @Override
    public void reset() {
    }

    @Override
    public void setup(RectF bounds, CandleChart chart, BaseIndicator indicator) {
        super.setup(bounds, chart, indicator);
        this.style = chart.getConfig();

        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setStrokeWidth(style.popupStrokeSize);
        crosshairPaint.setColor(style.crosshairColor);

        tooltipPaint.setStyle(Paint.Style.STROKE);
        tooltipPaint.setStrokeWidth(style.popupStrokeSize);
        tooltipPaint.setColor(style.tooltipColor);

        tooltipBorderPaint.setStyle(Paint.Style.STROKE);
        tooltipBorderPaint.setStrokeWidth(style.popupStrokeSize);
        tooltipBorderPaint.setColor(style.tooltipBorderColor);
    }

    /**
     * The buffers are in screen coordinates after this call, so prepareBuffers() must rewrite them
     * before the next draw.
     */
    @Override
    public void drawContent(Canvas c, int lower, int upper, float[] peak) {
        c.save();
        // Clipping keeps line parts that map outside the area from being drawn, and restore() at
        // the end removes the clip.
        c.clipRect(bounds);
        // map line points
        this.data.mapPoints(amountPoints);
        this.data.mapPoints(quantityPoints);
        this.data.mapPoints(turnoverPoints);

        // For example, lower 0 and upper 5 give 16 floats, which is 4 segments. A view of one or
        // no entries gives 0.
        int count = Math.max(0, (upper - lower - 1) * 4);
        if (count >= amountPoints.length) {
            count = amountPoints.length - 1;
        }

        // Amount is drawn with crosshairPaint, quantity with tooltipPaint and turnover with
        // tooltipBorderPaint.
        c.drawLines(amountPoints, 0, count, crosshairPaint);
        c.drawLines(quantityPoints, 0, count, tooltipPaint);
        c.drawLines(turnoverPoints, 0, count, tooltipBorderPaint);

        c.restore();
    }

    @Override
    public void drawOverlay(Canvas c) {

    }

    /**
     * Fills one segment from entry index to index + 1. Buffers only grow, and a
     * reallocation clears all earlier segments.
     */
    @Override
    public void prepareBuffers(int lower, int upper, int index) {
        // grow buffers if needed
        int count = (upper - lower) * 4;
        // Growth is decided from amountPoints alone, so all three buffers must always be replaced
        // together.
        if (amountPoints.length < count) {
            amountPoints = new float[count];
            quantityPoints = new float[count];
            turnoverPoints = new float[count];
        }
        // fill in data
        CandleEntry entry = this.data.getData().getItem(index);
        // For example, lower 10 and index 12 write floats 8 to 11 of each buffer.
        int idx = index - lower;

        // The last visible entry has no next entry, so it gets no segment, and getItem(index + 1)
        // stays in range.
        if (index < upper - 1) {
            // x runs from this entry's centre to the next one's. For example, index 3 gives 3.5 to
            // 4.5.
            amountPoints[idx * 4 + 0] = index + 0.5f;
            amountPoints[idx * 4 + 1] = entry.getAmount().ratio;
            amountPoints[idx * 4 + 2] = index + 1 + 0.5f;
            amountPoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getAmount().ratio;

            // The x values are copied from amountPoints, so all three lines share the same x and
            // must be filled after it.
            quantityPoints[idx * 4 + 0] = amountPoints[idx * 4 + 0];
            quantityPoints[idx * 4 + 1] = entry.getQuantity().ratio;
            quantityPoints[idx * 4 + 2] = amountPoints[idx * 4 + 2];
            quantityPoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getQuantity().ratio;

            turnoverPoints[idx * 4 + 0] = amountPoints[idx * 4 + 0];
            turnoverPoints[idx * 4 + 1] = entry.getTurnover().ratio;
            turnoverPoints[idx * 4 + 2] = amountPoints[idx * 4 + 2];
            turnoverPoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getTurnover().ratio;
        }
    }
}
