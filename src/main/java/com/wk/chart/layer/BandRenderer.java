/*
 * Draws three connected line series from each entry's getMa20, getMa30 and getMa60 ratios, a
 * horizontal midline across the band, and an optional border. Each prepareBuffers call stores one
 * segment, from the entry minCnt to the next entry, in four parallel arrays that hold data
 * coordinates. The base array holds the x positions and the three line arrays hold the y values.
 * drawContent maps all four arrays to pixels, copies the base x values into the line arrays, and
 * draws each series clipped to bounds. setup must run first, because the paints and style come
 * from it.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.CandleChart;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.indicator.BaseIndicator;

/**
 * 三条指标线及中线
 */
public class BandRenderer extends BaseRenderer<CandleChart> {
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint midlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint line1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint line2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint line3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ColumnStyle style;
    /**
     * One segment per entry in data units: the x of this entry's centre and of the next entry's
     * centre, with y left at 0. After mapping, only its x values are used.
     */
    private float[] basePoints = new float[4];
    /**
     * The line arrays carry only y values; their x slots hold 0 until drawContent overwrites them
     * with the mapped base x values.
     */
    private float[] line1Points = new float[4];
    private float[] line2Points = new float[4];
    private float[] line3Points = new float[4];

    private float[] offsetPoint = new float[2];

    @Override
    public void setup(RectF bounds, CandleChart data, BaseIndicator transformer) {
        super.setup(bounds, data, transformer);
        style = data.getConfig();

        midlinePaint.setColor(style.fillColor);
        midlinePaint.setStrokeWidth(style.fillStrokeWidth);
        midlinePaint.setStyle(Paint.Style.FILL);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(style.borderWidth);
        borderPaint.setColor(style.borderColor);

        line1Paint.setStyle(Paint.Style.STROKE);
        line1Paint.setStrokeWidth(style.lineWidth);
        line1Paint.setColor(style.ma5Color);

        line2Paint.setStyle(Paint.Style.STROKE);
        line2Paint.setStrokeWidth(style.lineWidth);
        line2Paint.setColor(style.ma10Color);

        line3Paint.setStyle(Paint.Style.STROKE);
        line3Paint.setStrokeWidth(style.lineWidth);
        line3Paint.setColor(style.ma20Color);
    }

    @Override
    public void reset() {

    }

    @Override
    public void prepareBuffers(int minimum, int maximum, int minCnt) {
        // Four floats per visible entry. For example, with minimum=10, maximum=40 and minCnt=12,
        // cnt is 120 and index is 2, so floats 8 to 11 are written with base x values 12.5 and
        // 13.5, the centres of entries 12 and 13.
        int cnt = (maximum - minimum) * 4;
        // The buffers only grow, and all four are replaced together so that the same index
        // addresses the same segment in each. A reallocation drops every segment written before
        // it.
        if (basePoints.length < cnt) {
            basePoints = new float[cnt];
            line1Points = new float[cnt];
            line2Points = new float[cnt];
            line3Points = new float[cnt];
        }
        CandleEntry item = data.getData().getItem(minCnt);
        int index = minCnt - minimum;
        // The last visible entry has no next entry to join, so nothing is written for it. With
        // maximum=40, the call for minCnt=39 writes nothing.
        if (minCnt < maximum - 1) {
            basePoints[index * 4] = minCnt + 0.5f;
            basePoints[index * 4 + 1] = 0f;
            basePoints[index * 4 + 2] = minCnt + 1 + 0.5f;
            basePoints[index * 4 + 3] = 0f;
            line1Points[index * 4] = 0f;
            line1Points[index * 4 + 1] = item.getMa20().ratio;
            line1Points[index * 4 + 2] = 0f;
            line1Points[index * 4 + 3] = data.getData().getItem(minCnt + 1).getMa20().ratio;
            line2Points[index * 4] = 0f;
            line2Points[index * 4 + 1] = item.getMa30().ratio;
            line2Points[index * 4 + 2] = 0f;
            line2Points[index * 4 + 3] = data.getData().getItem(minCnt + 1).getMa30().ratio;
            line3Points[index * 4] = 0f;
            line3Points[index * 4 + 1] = item.getMa60().ratio;
            line3Points[index * 4 + 2] = 0f;
            line3Points[index * 4 + 3] = data.getData().getItem(minCnt + 1).getMa60().ratio;
        }
    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] dstValues) {
        canvas.save();
        canvas.clipRect(bounds);

        // Only y matters here. The midline sits at the midpoint of dstValues[1] and dstValues[3],
        // converted to a pixel y.
        offsetPoint[0] = 0f;
        offsetPoint[1] = (dstValues[1] + dstValues[3]) / 2f;
        data.mapPoints(offsetPoint);
        canvas.drawLine(bounds.left, offsetPoint[1], bounds.right, offsetPoint[1], midlinePaint);

        // The mapping happens in place, so after these calls the arrays hold pixels. They must be
        // refilled before the next drawContent, or the already mapped values would be mapped a
        // second time.
        data.mapPoints(basePoints);
        data.mapPoints(line1Points);
        data.mapPoints(line2Points);
        data.mapPoints(line3Points);
        // Four floats per segment, and the last entry starts none, so end - start entries give
        // (end - start - 1) * 4 floats.
        int lCnt = Math.max(0, (end - start - 1) * 4);
        // Every series must share the entry x positions, so the mapped base x values replace the
        // zero x slots of each line segment.
        for (int i = 0; i < lCnt; i += 4) {
            line1Points[i] = basePoints[i];
            line1Points[i + 2] = basePoints[i + 2];
            line2Points[i] = basePoints[i];
            line2Points[i + 2] = basePoints[i + 2];
            line3Points[i] = basePoints[i];
            line3Points[i + 2] = basePoints[i + 2];
        }

        canvas.drawLines(line1Points, 0, lCnt, line1Paint);
        canvas.drawLines(line2Points, 0, lCnt, line2Paint);
        canvas.drawLines(line3Points, 0, lCnt, line3Paint);

        canvas.restore();
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // The border is skipped when borderWidth is 0. Otherwise it is drawn half the chart
        // padding outside bounds on every side.
        if (style.borderWidth > 0F) {
            canvas.drawRect(
                    bounds.left - data.getHalfPadding(),
                    bounds.top - data.getHalfPadding(),
                    bounds.right + data.getHalfPadding(),
                    bounds.bottom + data.getHalfPadding(),
                    borderPaint
            );
        }
    }
}
