/*
 * Draws three polylines, from each entry's getBias(), getDiff() and getSpread() ratios, together
 * with a horizontal line halfway between peak[1] and peak[3], all clipped to bounds.
 * prepareBuffers() writes one segment per index in data coordinates, with x kept only in
 * linePointsX. drawContent() maps every buffer in place, copies the mapped x into the three value
 * buffers, and draws the segments of the visible range. drawOverlay() adds a border around the
 * padded bounds when lineWidth is positive.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.CandleChart;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.indicator.BaseIndicator;

public class RsiDataProvider extends BaseRenderer<CandleChart> {

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint midlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint kLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint jLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColumnStyle style;

    // indexed by view port
    private float[] linePointsX = new float[4];
    /**
     * Holds 4 floats per segment with only the y slots filled. After mapping, the x slots take
     * linePointsX's values.
     */
    private float[] kPoints = new float[4];
    private float[] dPoints = new float[4];
    private float[] jPoints = new float[4];

    // mid line
    private float[] midPoints = new float[2];

    @Override
    public void reset() {
    }

    @Override
    public void setup(RectF bounds, CandleChart chart, BaseIndicator indicator) {
        super.setup(bounds, chart, indicator);
        this.style = chart.getConfig();
        // mid line paint
        midlinePaint.setColor(style.popupTextColor);
        midlinePaint.setStrokeWidth(style.popupStrokeWidth);
        midlinePaint.setStyle(Paint.Style.FILL);
        // border line paint
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(style.lineWidth);
        borderPaint.setColor(style.lineColor);
        // k, d, j line paints
        kLinePaint.setStyle(Paint.Style.STROKE);
        kLinePaint.setStrokeWidth(style.popupStrokeSize);
        kLinePaint.setColor(style.kColor);
        dLinePaint.setStyle(Paint.Style.STROKE);
        dLinePaint.setStrokeWidth(style.popupStrokeSize);
        dLinePaint.setColor(style.dColor);
        jLinePaint.setStyle(Paint.Style.STROKE);
        jLinePaint.setStrokeWidth(style.popupStrokeSize);
        jLinePaint.setColor(style.jColor);
    }

    @Override
    public void drawContent(Canvas c, int lower, int upper, float[] peak) {
        c.save();
        c.clipRect(bounds);

        // draw mid line
        midPoints[0] = 0f;
        // For example, peak[1] 20 and peak[3] 80 put the line at data value 50, which mapPoints
        // then turns into a screen y.
        midPoints[1] = (peak[3] + peak[1]) / 2f;
        // Only the mapped y is used. The line spans the full bounds width.
        this.data.mapPoints(midPoints);
        c.drawLine(bounds.left, midPoints[1], bounds.right, midPoints[1], midlinePaint);
        // draw indicator
        this.data.mapPoints(linePointsX);
        // Mapping is in place, so these buffers hold screen coordinates until prepareBuffers()
        // writes them again.
        this.data.mapPoints(kPoints);
        this.data.mapPoints(dPoints);
        this.data.mapPoints(jPoints);

        // The last visible entry has no segment, so its slot is not drawn.
        int count = Math.max(0, (upper - lower - 1) * 4);
        // The zero x slots would map to a useless x, so each one is overwritten with the mapped x
        // from linePointsX.
        for (int i = 0; i < count; i += 4) {
            kPoints[i] = linePointsX[i];
            kPoints[i + 2] = linePointsX[i + 2];
            dPoints[i] = linePointsX[i];
            dPoints[i + 2] = linePointsX[i + 2];
            jPoints[i] = linePointsX[i];
            jPoints[i + 2] = linePointsX[i + 2];
        }

        // Each call reads only the first count floats, so slots beyond it from a wider earlier
        // view are not drawn.
        c.drawLines(kPoints, 0, count, kLinePaint);
        c.drawLines(dPoints, 0, count, dLinePaint);
        c.drawLines(jPoints, 0, count, jLinePaint);

        c.restore();
    }

    @Override
    public void drawOverlay(Canvas c) {
        // The border is grown by the half padding on every side, outside the clip used in
        // drawContent().
        if (style.lineWidth > 0f) {
            c.drawRect(bounds.left - this.data.getHalfPadding(), bounds.top - this.data.getHalfPadding(),
                    bounds.right + this.data.getHalfPadding(), bounds.bottom + this.data.getHalfPadding(),
                    borderPaint);
        }
    }

    /**
     * Writes the segment that joins entry index to entry index + 1, at slot
     * index - lower (4 floats per slot).
     */
    @Override
    public void prepareBuffers(int lower, int upper, int index) {
        // grow buffers if needed
        int count = (upper - lower) * 4;
        // The size check on linePointsX decides growth for all four buffers, so they must always
        // be replaced together.
        if (linePointsX.length < count) {
            linePointsX = new float[count];
            kPoints = new float[count];
            dPoints = new float[count];
            jPoints = new float[count];
        }
        // fill in data
        CandleEntry entry = this.data.getData().getItem(index);
        // For example, lower 10 and index 12 write floats 8 to 11 of each buffer.
        int idx = index - lower;

        // The last visible entry has no next entry, so it gets no segment, and getItem(index + 1)
        // stays in range.
        if (index < upper - 1) {
            // x spans from this entry's centre to the next one's. For example, index 3 gives 3.5
            // to 4.5.
            linePointsX[idx * 4 + 0] = index + 0.5f;
            linePointsX[idx * 4 + 1] = 0f;
            linePointsX[idx * 4 + 2] = index + 1 + 0.5f;
            linePointsX[idx * 4 + 3] = 0f;

            kPoints[idx * 4 + 0] = 0f;
            // y holds this entry's ratio and the next entry's ratio, and x stays 0 until
            // drawContent() copies it over.
            kPoints[idx * 4 + 1] = entry.getBias().ratio;
            kPoints[idx * 4 + 2] = 0f;
            kPoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getBias().ratio;

            dPoints[idx * 4 + 0] = 0f;
            dPoints[idx * 4 + 1] = entry.getDiff().ratio;
            dPoints[idx * 4 + 2] = 0f;
            dPoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getDiff().ratio;

            jPoints[idx * 4 + 0] = 0f;
            jPoints[idx * 4 + 1] = entry.getSpread().ratio;
            jPoints[idx * 4 + 2] = 0f;
            jPoints[idx * 4 + 3] = this.data.getData().getItem(index + 1).getSpread().ratio;
        }
    }
}
