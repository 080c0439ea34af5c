/*
 * Draws a column area: a horizontal line at data value 0, one bar per visible entry built from its
 * getMa10() ratio, and two polylines built from the getRatio() and getMa5() ratios.
 * prepareBuffers() writes one line segment per index in data coordinates. drawContent() then maps
 * those buffers and the bars to screen with this.data.mapPoints and draws them clipped to bounds.
 * Bar paints depend on which side of the zero line the mapped bar bottom falls. drawOverlay()
 * draws a border around the bounds, grown by the half padding, when lineWidth is positive.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.CandleChart;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.indicator.BaseIndicator;

public class MacdDataProvider extends BaseRenderer<CandleChart> {

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint baseLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint volumeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint macdLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint bullFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bullBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bearFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bearBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColumnStyle style;

    // indexed by view port
    private float[] linePointsX = new float[4];
    /**
     * Holds 4 floats per segment. prepareBuffers() fills only the y slots, and drawContent()
     * copies x from the mapped linePointsX.
     */
    private float[] volumeLinePoints = new float[4];
    private float[] macdLinePoints = new float[4];

    // base line
    private float[] baseLinePoints = new float[2];
    /**
     * barBounds holds the bar's x edges in slots 0 and 2, and barValues holds its y edges in slots
     * 1 and 3. The unused slots are zeroed so that each array maps as two points.
     */
    private float[] barBounds = new float[4];
    private float[] barValues = new float[4];

    /**
     * barOffset is the gap in data units on each side of a bar. Stroked bars are inset by
     * halfStrokeWidth only when both width and height exceed minBarSize.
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
        // base line paint
        baseLinePaint.setColor(style.popupTextColor);
        baseLinePaint.setStrokeWidth(style.popupStrokeWidth);
        baseLinePaint.setStyle(Paint.Style.FILL);
        // border line paint
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(style.lineWidth);
        borderPaint.setColor(style.lineColor);
        // indicator line paints
        volumeLinePaint.setStyle(Paint.Style.STROKE);
        volumeLinePaint.setStrokeWidth(style.popupStrokeSize);
        volumeLinePaint.setColor(style.volumeColor);
        macdLinePaint.setStyle(Paint.Style.STROKE);
        macdLinePaint.setStrokeWidth(style.popupStrokeSize);
        macdLinePaint.setColor(style.macdColor);
        // bar paint
        bullBarPaint.setStyle(style.fillStyle);
        bullBarPaint.setStrokeWidth(style.columnMinHeight);
        bullBarPaint.setColor(style.gradientStartColor);
        bullFillPaint.setStyle(Paint.Style.FILL);
        bullFillPaint.setColor(style.gradientStartColor);
        bearBarPaint.setStyle(style.strokeStyle);
        bearBarPaint.setStrokeWidth(style.columnMinHeight);
        bearBarPaint.setColor(style.gradientEndColor);
        bearFillPaint.setStyle(Paint.Style.FILL);
        bearFillPaint.setColor(style.gradientEndColor);

        // For example, columnWidthRatio 0.2 and columnMaxHeight 1 give barOffset 0.1, so entry 5
        // spans x 5.1 to 5.9 before mapping.
        barOffset = style.columnWidthRatio / style.columnMaxHeight / 2f;
        // With columnMinHeight 2, the inset is 1 px and a bar must be wider and taller than 4 px
        // to stay stroked.
        halfStrokeWidth = style.columnMinHeight / 2f;
        minBarSize = style.columnMinHeight * 2f;
    }

    /**
     * Bars and lines are drawn under separate save/clip pairs, each undone before the next starts.
     * The line buffers are mapped in place, so after this call they hold screen coordinates until
     * prepareBuffers() rewrites them.
     */
    @Override
    public void drawContent(Canvas c, int lower, int upper, float[] peak) {
        c.save();
        c.clipRect(bounds);

        // draw baseline
        baseLinePoints[0] = 0f;
        // Maps data point (0, 0) to find the zero line's screen y, which the bar color test below
        // also uses.
        baseLinePoints[1] = 0f;
        this.data.mapPoints(baseLinePoints);
        c.drawLine(bounds.left, baseLinePoints[1], bounds.right, baseLinePoints[1], baseLinePaint);
        // map indicator line points
        this.data.mapPoints(linePointsX);
        // The y values become screen values here. Their x slots were left at 0 and are replaced in
        // the loop further down.
        this.data.mapPoints(volumeLinePoints);
        this.data.mapPoints(macdLinePoints);

        // Only the x edges come from the entry index, so bars line up with the line segments
        // centred at index + 0.5.
        for (int i = lower; i < upper; i++) {
            CandleEntry entry = this.data.getData().getItem(i);
            barBounds[0] = i + barOffset;
            barBounds[1] = 0f;
            barBounds[2] = (i + 1) - barOffset;
            barBounds[3] = 0f;
            this.data.mapPoints(barBounds);

            barValues[0] = 0f;
            barValues[2] = 0f;
            // A positive ratio gives a bar from the value down to 0, and a negative ratio gives a
            // bar from 0 down to the value. Slot 1 is always the top edge and slot 3 the bottom
            // edge.
            if (entry.getMa10().ratio >= 0f) {
                barValues[1] = entry.getMa10().ratio;
                barValues[3] = 0f;
            } else {
                barValues[1] = 0f;
                barValues[3] = entry.getMa10().ratio;
            }
            this.data.mapPoints(barValues);

            Paint barPaint, fillPaint;
            // A bottom edge whose screen y is greater than the zero line's y selects the bear
            // paints. Otherwise the bull paints are used.
            if (barValues[3] > baseLinePoints[1]) {
                // bear bar
                barPaint = bearBarPaint;
                fillPaint = bearFillPaint;
            } else {
                // bull bar
                barPaint = bullBarPaint;
                fillPaint = bullFillPaint;
            }

            // Both sizes are in screen units and are measured before any inset.
            float width = barBounds[2] - barBounds[0];
            float height = barValues[3] - barValues[1];
            // A stroke is centred on the rectangle's edge, so moving each edge in by half the
            // stroke keeps the outer stroke on the bar bounds.
            if (barPaint.getStyle() == Paint.Style.STROKE && width > minBarSize && height > minBarSize) {
                barBounds[0] += halfStrokeWidth;
                barBounds[2] -= halfStrokeWidth;
                barValues[1] += halfStrokeWidth;
                barValues[3] -= halfStrokeWidth;
            } else if (barPaint.getStyle() == Paint.Style.STROKE) {
                // bars too small for a stroke are drawn filled
                barPaint = fillPaint;
            }

            // make sure each bar is visible
            if (height < 2f) {
                // Uses the height taken before the inset. For example, a ratio of 0 gives height
                // 0, and the bar is drawn 2 px tall above the zero line.
                barValues[1] -= 2f;
            }
            c.drawRect(barBounds[0], barValues[1], barBounds[2], barValues[3], barPaint);
        }
        c.restore();

        c.save();
        c.clipRect(bounds);

        // Each segment takes 4 floats (x0, y0, x1, y1). For example, 10 visible entries give 36
        // floats, or 9 segments.
        int count = Math.max(0, (upper - lower - 1) * 4);
        // Copies x from the mapped linePointsX into both line buffers and keeps each buffer's own
        // mapped y.
        for (int i = 0; i < count; i += 4) {
            volumeLinePoints[i] = linePointsX[i];
            volumeLinePoints[i + 2] = linePointsX[i + 2];
            macdLinePoints[i] = linePointsX[i];
            macdLinePoints[i + 2] = linePointsX[i + 2];
        }
        // Only the first count floats are drawn, so slots left over from a wider earlier view are
        // ignored.
        c.drawLines(volumeLinePoints, 0, count, volumeLinePaint);
        c.drawLines(macdLinePoints, 0, count, macdLinePaint);
        c.restore();
    }

    @Override
    public void drawOverlay(Canvas c) {
        // The border lies outside bounds by the half padding on every side, so it is drawn after
        // the clip in drawContent() has been restored.
        if (style.lineWidth > 0f) {
            c.drawRect(bounds.left - this.data.getHalfPadding(), bounds.top - this.data.getHalfPadding(),
                    bounds.right + this.data.getHalfPadding(), bounds.bottom + this.data.getHalfPadding(),
                    borderPaint);
        }
    }

    /**
     * Writes the single segment that joins entry index to the next entry, at slot
     * index - lower. Buffers only grow, and growing drops every earlier segment.
     */
    @Override
    public void prepareBuffers(int lower, int upper, int index) {
        // grow buffers if needed
        int count = (upper - lower) * 4;
        // A size check on linePointsX alone decides the growth, so all three buffers must keep the
        // same length.
        if (linePointsX.length < count) {
            linePointsX = new float[count];
            volumeLinePoints = new float[count];
            macdLinePoints = new float[count];
        }
        // fill in data
        CandleEntry entry = this.data.getData().getItem(index);
        // The slot is relative to the first visible entry. For example, lower 10 and index 12
        // write floats 8 to 11.
        int idx = index - lower;

        // The last visible entry has no next entry, so it gets no segment. This also keeps
        // getItem(index + 1) within the range.
        if (index < upper - 1) {
            // x runs from this entry's centre to the next one's. For example, index 3 gives 3.5 to
            // 4.5.
            linePointsX[idx * 4 + 0] = index + 0.5f;
            linePointsX[idx * 4 + 1] = 0f;
            linePointsX[idx * 4 + 2] = index + 1 + 0.5f;
            linePointsX[idx * 4 + 3] = 0f;

            volumeLinePoints[idx * 4 + 0] = 0f;
            // y comes from this entry's ratio and the next entry's ratio. The 0 in each x slot is
            // replaced after mapping.
            volumeLinePoints[idx * 4 + 1] = entry.getRatio().ratio;
            volumeLinePoints[idx * 4 + 2] = 0f;
            volumeLinePoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getRatio().ratio;

            macdLinePoints[idx * 4 + 0] = 0f;
            macdLinePoints[idx * 4 + 1] = entry.getMa5().ratio;
            macdLinePoints[idx * 4 + 2] = 0f;
            macdLinePoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getMa5().ratio;
        }
    }
}
