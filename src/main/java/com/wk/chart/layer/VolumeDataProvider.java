/*
 * Draws one bar per visible entry, clipped to bounds, using the up paints unless close is below
 * open. Each bar spans x from the entry's slot in data units and y from the entry's getPrevClose()
 * ratio to peak[1], mapped to screen with this.data.mapPoints. setup() derives the bar gap and
 * stroke inset from the style, and drawContent() applies them per bar. prepareBuffers() writes
 * per-segment buffers from getAmountScaled() and getTurnoverScaled() in data coordinates.
 * drawOverlay() draws a border around the padded bounds when lineWidth is positive.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.CandleChart;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.indicator.BaseIndicator;

public class VolumeDataProvider extends BaseRenderer<CandleChart> {

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint tooltipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The Bar paints take the style's fillStyle or strokeStyle. The matching Fill paint replaces a
     * stroked Bar paint when a bar is too small to inset.
     */
    private Paint upFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint upBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint downFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint downBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColumnStyle style;

    // indexed by view port
    private float[] barXs = new float[4];
    /**
     * Holds 4 floats per segment, with y from the entry's scaled value and 0 in the x slots. barXs
     * holds the segment x values at entry centres.
     */
    private float[] amountPoints = new float[4];
    private float[] turnoverPoints = new float[4];

    /**
     * barBounds keeps the x edges in slots 0 and 2, and barValues keeps the y edges in slots 1 and
     * 3. The zeroed slots let each array map as two points.
     */
    private float[] barBounds = new float[4];
    private float[] barValues = new float[4];

    /**
     * barOffset is the data-unit gap on each side of a bar. minBarSize is the width and height a
     * stroked bar must exceed to be inset.
     */
    private float barOffset = 0f;
    private float halfStrokeWidth, minBarSize;

    @Override
    public void reset() {
    }

    @Override
    public void setup(RectF bounds, CandleChart chart, BaseIndicator indicator) {
        super.setup(bounds, chart, indicator);
        this.style = chart.getConfig();

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(style.lineWidth);
        borderPaint.setColor(style.lineColor);

        upBarPaint.setStyle(style.fillStyle);
        upBarPaint.setStrokeWidth(style.columnMinHeight);
        upBarPaint.setColor(style.shadowColor);

        upFillPaint.setStyle(Paint.Style.FILL);
        upFillPaint.setColor(style.shadowColor);

        downBarPaint.setStyle(style.strokeStyle);
        downBarPaint.setStrokeWidth(style.columnMinHeight);
        downBarPaint.setColor(style.overlayColor);

        downFillPaint.setStyle(Paint.Style.FILL);
        downFillPaint.setColor(style.overlayColor);

        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setColor(style.crosshairColor);
        crosshairPaint.setStrokeWidth(style.popupStrokeSize);

        tooltipPaint.setStyle(Paint.Style.STROKE);
        tooltipPaint.setColor(style.tooltipColor);
        tooltipPaint.setStrokeWidth(style.popupStrokeSize);

        // For example, columnWidthRatio 0.2 and columnMaxHeight 1 give 0.1, so entry 5 spans x 5.1
        // to 5.9 before mapping.
        barOffset = style.columnWidthRatio / style.columnMaxHeight / 2f;
        halfStrokeWidth = style.columnMinHeight / 2f;
        minBarSize = style.columnMinHeight * 2f;
    }

    @Override
    public void drawContent(Canvas c, int lower, int upper, float[] peak) {
        c.save();
        c.clipRect(bounds);
        // draw bars
        for (int i = lower; i < upper; i++) {
            CandleEntry entry = this.data.getData().getItem(i);
            Paint barFillPaint, barPaint;
            // A close equal to open counts as up.
            if (entry.getClose().ratio < entry.getOpen().ratio) {
                // down day
                barPaint = downBarPaint;
                barFillPaint = downFillPaint;
            } else {
                // up day
                barPaint = upBarPaint;
                barFillPaint = upFillPaint;
            }
            // Bars sit between index and index + 1, less the gap on each side.
            barBounds[0] = i + barOffset;
            barBounds[1] = 0f;
            barBounds[2] = (i + 1) - barOffset;
            barBounds[3] = 0f;
            this.data.mapPoints(barBounds);

            barValues[0] = 0f;
            // Slot 1 comes from prevClose and slot 3 from peak[1], and height is their screen
            // difference, slot 3 minus slot 1.
            barValues[1] = entry.getPrevClose().ratio;
            barValues[2] = 0f;
            barValues[3] = peak[1];
            this.data.mapPoints(barValues);

            float width = barBounds[2] - barBounds[0];
            float height = barValues[3] - barValues[1];
            // A stroke is centred on the rectangle's edge, so moving each edge in by half the
            // stroke keeps the outer stroke inside the computed bar.
            if (barPaint.getStyle() == Paint.Style.STROKE && width > minBarSize && height > minBarSize) {
                // adjust to get non-stroke bar bounds
                barBounds[0] += halfStrokeWidth;
                barBounds[2] -= halfStrokeWidth;

                barValues[1] += halfStrokeWidth;
                barValues[3] -= halfStrokeWidth;
            } else if (barPaint.getStyle() == Paint.Style.STROKE) {
                // bars too small for a stroke are drawn filled
                barPaint = barFillPaint;
            }

            // make sure each bar is visible
            if (height < 2f) {
                // Uses the height from before the inset, which can be negative when slot 1 maps
                // below slot 3. Any height under 2 px moves the top edge up 2 px.
                barValues[1] -= 2f;
            }
            // The rectangle is drawn from slot 1 to slot 3 as they stand, so its top and bottom
            // follow the mapped values.
            c.drawRect(barBounds[0], barValues[1], barBounds[2], barValues[3], barPaint);
        }
        c.restore();
    }

    @Override
    public void drawOverlay(Canvas c) {
        // The border is grown by the half padding on every side and drawn after the content clip
        // has been restored.
        if (style.lineWidth > 0f) {
            c.drawRect(bounds.left - this.data.getHalfPadding(), bounds.top - this.data.getHalfPadding(),
                    bounds.right + this.data.getHalfPadding(), bounds.bottom + this.data.getHalfPadding(),
                    borderPaint);
        }
    }

    /**
     * Fills the segment from entry index to the next entry at slot index - lower.
     * Buffers only grow, and growing discards earlier segments.
     */
    @Override
    public void prepareBuffers(int lower, int upper, int index) {
        // grow buffers if needed
        int count = (upper - lower) * 4;
        // Growth is decided from barXs alone, so all three buffers must be replaced together.
        if (barXs.length < count) {
            barXs = new float[count];
            amountPoints = new float[count];
            turnoverPoints = new float[count];
        }
        // fill in data
        CandleEntry entry = this.data.getData().getItem(index);
        // For example, lower 10 and index 12 write floats 8 to 11 of each buffer.
        int idx = index - lower;

        // The last visible entry has no next entry, so it gets no segment, and getItem(index + 1)
        // stays in range.
        if (index < upper - 1) {
            // For example, index 3 gives a segment from 3.5 to 4.5, the centres of entries 3 and
            // 4.
            barXs[idx * 4 + 0] = index + 0.5f;
            barXs[idx * 4 + 1] = 0f;
            barXs[idx * 4 + 2] = index + 1 + 0.5f;
            barXs[idx * 4 + 3] = 0f;

            amountPoints[idx * 4 + 0] = 0f;
            amountPoints[idx * 4 + 1] = entry.getAmountScaled().ratio;
            amountPoints[idx * 4 + 2] = 0f;
            amountPoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getAmountScaled().ratio;

            turnoverPoints[idx * 4 + 0] = 0f;
            turnoverPoints[idx * 4 + 1] = entry.getTurnoverScaled().ratio;
            turnoverPoints[idx * 4 + 2] = 0f;
            turnoverPoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getTurnoverScaled().ratio;
        }
    }
}
