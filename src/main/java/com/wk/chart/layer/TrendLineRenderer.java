/*
 * Draws three connected line series from each entry's momentum, weight and signal ratios, together
 * with a horizontal midline and an optional border. Each prepareBuffers call stores one segment,
 * from entry minCnt to the next entry, in four parallel arrays of data coordinates; the base array
 * holds x and the line arrays hold y. drawContent maps them to pixels in place, copies the base x
 * values into every line array, and draws the series clipped to bounds. The momentum series is
 * always drawn in full. When drawing starts at the first entry, the weight and signal series leave
 * out their opening segment.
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
public class TrendLineRenderer extends BaseRenderer<CandleChart> {
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint line1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint line2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint line3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ColumnStyle style;
    /**
     * The entry centre x values for each segment, with y left at 0; only its mapped x values are
     * used.
     */
    private float[] basePoints = new float[4];
    private float[] line1Points = new float[4];
    private float[] line2Points = new float[4];
    private float[] line3Points = new float[4];

    private float[] offsetPoint = new float[2];

    @Override
    public void setup(RectF bounds, CandleChart data, BaseIndicator transformer) {
        super.setup(bounds, data, transformer);
        style = data.getConfig();

        fillPaint.setColor(style.fillColor);
        fillPaint.setStrokeWidth(style.fillStrokeWidth);
        fillPaint.setStyle(Paint.Style.FILL);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(style.borderWidth);
        borderPaint.setColor(style.borderColor);

        line1Paint.setColor(style.upColor);
        line1Paint.setStrokeWidth(style.lineWidth);
        line1Paint.setStyle(Paint.Style.STROKE);

        line2Paint.setColor(style.downColor);
        line2Paint.setStrokeWidth(style.lineWidth);
        line2Paint.setStyle(Paint.Style.STROKE);

        line3Paint.setColor(style.neutralColor);
        line3Paint.setStrokeWidth(style.lineWidth);
        line3Paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void reset() {

    }

    @Override
    public void prepareBuffers(int minimum, int maximum, int minCnt) {
        // For example, minimum=0, maximum=30 and minCnt=5 give cnt=120 and index=5, so floats 20
        // to 23 are written with base x values 5.5 and 6.5.
        int cnt = (maximum - minimum) * 4;
        // The buffers only grow, and the four are replaced together so that their indexes stay
        // aligned. Any segments written earlier are lost when this happens.
        if (basePoints.length < cnt) {
            basePoints = new float[cnt];
            line1Points = new float[cnt];
            line2Points = new float[cnt];
            line3Points = new float[cnt];
        }
        CandleEntry item = data.getData().getItem(minCnt);
        int index = minCnt - minimum;
        // The last visible entry has no following entry to connect to, so it writes no segment.
        if (minCnt < maximum - 1) {
            basePoints[index * 4] = minCnt + 0.5f;
            basePoints[index * 4 + 1] = 0f;
            basePoints[index * 4 + 2] = minCnt + 1 + 0.5f;
            basePoints[index * 4 + 3] = 0f;
            line1Points[index * 4] = 0f;
            line1Points[index * 4 + 1] = item.getMomentum().ratio;
            line1Points[index * 4 + 2] = 0f;
            line1Points[index * 4 + 3] = data.getData().getItem(minCnt + 1).getMomentum().ratio;
            line2Points[index * 4] = 0f;
            line2Points[index * 4 + 1] = item.getWeight().ratio;
            line2Points[index * 4 + 2] = 0f;
            line2Points[index * 4 + 3] = data.getData().getItem(minCnt + 1).getWeight().ratio;
            line3Points[index * 4] = 0f;
            line3Points[index * 4 + 1] = item.getSignal().ratio;
            line3Points[index * 4 + 2] = 0f;
            line3Points[index * 4 + 3] = data.getData().getItem(minCnt + 1).getSignal().ratio;
        }
    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] dstValues) {
        canvas.save();
        canvas.clipRect(bounds);

        offsetPoint[0] = 0f;
        // The midline's y is the midpoint of dstValues[1] and dstValues[3], mapped to pixels; its
        // x is not used.
        offsetPoint[1] = (dstValues[1] + dstValues[3]) / 2f;
        data.mapPoints(offsetPoint);
        canvas.drawLine(bounds.left, offsetPoint[1], bounds.right, offsetPoint[1], fillPaint);

        // The arrays are mapped in place, so they must be refilled before each drawContent, or the
        // values would be mapped twice.
        data.mapPoints(basePoints);
        data.mapPoints(line1Points);
        data.mapPoints(line2Points);
        data.mapPoints(line3Points);
        // Each segment takes four floats and the last entry has none, so 30 visible entries give
        // 116 floats.
        int lCnt = Math.max(0, (end - start - 1) * 4);
        // The line arrays hold 0 in their x slots until now, when they take the mapped entry
        // centres.
        for (int i = 0; i < lCnt; i += 4) {
            line1Points[i] = basePoints[i];
            line1Points[i + 2] = basePoints[i + 2];
            line2Points[i] = basePoints[i];
            line2Points[i + 2] = basePoints[i + 2];
            line3Points[i] = basePoints[i];
            line3Points[i + 2] = basePoints[i + 2];
        }

        // 从首项开始绘制时，第二、三条线跳过第一段
        int lenX = start == 0 ? Math.min(4, lCnt) : 0;
        canvas.drawLines(line1Points, 0, lCnt, line1Paint);
        canvas.drawLines(line2Points, lenX, lCnt - lenX, line2Paint);
        canvas.drawLines(line3Points, lenX, lCnt - lenX, line3Paint);

        canvas.restore();
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // The border is skipped at a width of 0; otherwise it is enlarged by half the chart
        // padding on each side.
        if (style.borderWidth > 0f) {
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
