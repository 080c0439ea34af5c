/*
 * Draws one candlestick per entry in the index range, clipped to the chart bounds: a vertical wick
 * through the slot centre and a body from open to close, coloured down when close is below open
 * and up otherwise. setup copies colours, widths and sizes from the chart config into paints and
 * derived widths. drawContent maps each entry's ratios to pixels in place with data.mapPoints, and
 * drawOverlay adds an optional frame. While a highlight is active, drawContent snaps the highlight
 * x to the touched candle's wick and stores its index as the data set's current index, which
 * InfoBoxRenderer reads.
 */
package com.wk.chart.candle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.wk.chart.config.Typefaces;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.CandleChart;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.layer.BaseRenderer;

public class CandleRenderer extends BaseRenderer<CandleChart> {

    /**
     * Up paints serve entries whose close is not below open, so open equal to close counts as up;
     * down paints serve close below open. The stroke paints draw the wicks and, in most cases, the
     * body too; see the paint choice in drawContent.
     */
    private Paint upStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint downStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint upFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint downFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private ColumnStyle style;
    private float rightEdge;
    private final Rect tmpRect = new Rect();
    /**
     * Scratch buffers reused for every entry. linePoints holds two wick segments as x,y pairs for
     * Canvas.drawLines, and bodyPoints holds left, top, right, bottom. Both are mapped in place,
     * so after mapPoints they hold pixels.
     */
    private float[] linePoints = new float[8];
    private float[] bodyPoints = new float[4];
    private float halfBarWidth = 0f;
    private float halfStroke;
    private float minBodyWidth;

    public CandleRenderer() {
    }

    @Override
    public void setup(RectF rect, CandleChart renderer, BaseIndicator indicator) {
        super.setup(rect, renderer, indicator);
        style = renderer.getConfig();

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(style.lineWidth);
        borderPaint.setColor(style.lineColor);

        // Up strokes take the configured fill style and down strokes the stroke style, so one side
        // can be solid and the other hollow; drawContent checks the style per entry.
        upStrokePaint.setStyle(style.fillStyle);
        upStrokePaint.setStrokeWidth(style.columnMinHeight);
        upStrokePaint.setColor(style.gradientStartColor);

        upFillPaint.setStyle(Paint.Style.FILL);
        upFillPaint.setColor(style.gradientStartColor);

        downStrokePaint.setStyle(style.strokeStyle);
        downStrokePaint.setStrokeWidth(style.columnMinHeight);
        downStrokePaint.setColor(style.gradientEndColor);

        downFillPaint.setStyle(Paint.Style.FILL);
        downFillPaint.setColor(style.gradientEndColor);

        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTypeface(Typefaces.boldTypeface);
        labelPaint.setTextSize(style.popupSize);
        labelPaint.setColor(style.popupColor);

        // Margin in data units trimmed from each side of a one-unit slot, e.g. columnWidthRatio
        // 0.8 and columnMaxHeight 4 give 0.8 / 4 / 2 = 0.1.
        halfBarWidth = style.columnWidthRatio / style.columnMaxHeight / 2;
        // With columnMinHeight 2, halfStroke is 1 and minBodyWidth is 4, so only bodies wider and
        // taller than 4 px are drawn hollow.
        halfStroke = style.columnMinHeight / 2f;
        minBodyWidth = style.columnMinHeight * 2;
        rightEdge = rect.right - 150f;
    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] points) {
        int index = start;
        Paint stroke, fill;
        canvas.save();
        // Wicks and bodies outside bounds are cut off; the matching restore at the end drops this
        // clip before the overlay draws.
        canvas.clipRect(bounds);
        while (index < end) {

            CandleEntry entry = data.getData().getItem(index);
            if (entry.getClose().ratio < entry.getOpen().ratio) {
                stroke = downStrokePaint;
                fill = downFillPaint;
            } else {
                stroke = upStrokePaint;
                fill = upFillPaint;
            }
            // The wick sits at index + 0.5, the centre of the one-unit slot, before mapping; entry
            // 5 gets x = 5.5.
            linePoints[0] = linePoints[2] = linePoints[4] = linePoints[6] = index + 0.5f;
            // The wick is two segments that skip the body: high to the upper of open and close,
            // then the lower of the two down to low.
            if (entry.getOpen().ratio > entry.getClose().ratio) {
                linePoints[1] = entry.getHigh().ratio;
                linePoints[3] = entry.getOpen().ratio;
                linePoints[5] = entry.getClose().ratio;
                linePoints[7] = entry.getLow().ratio;
            } else {
                linePoints[1] = entry.getHigh().ratio;
                linePoints[3] = entry.getClose().ratio;
                linePoints[5] = entry.getOpen().ratio;
                linePoints[7] = entry.getLow().ratio;
            }
            data.mapPoints(linePoints);
            canvas.drawLines(linePoints, stroke);

            // With halfBarWidth 0.1, entry 5's body spans x 5.1 to 5.9 in data units, leaving a
            // gap of 0.2 between neighbouring bodies.
            bodyPoints[0] = index + halfBarWidth;
            bodyPoints[2] = (index + 1) - halfBarWidth;
            if (entry.getOpen().ratio > entry.getClose().ratio) {
                bodyPoints[1] = entry.getOpen().ratio;
                bodyPoints[3] = entry.getClose().ratio;
            } else {
                bodyPoints[1] = entry.getClose().ratio;
                bodyPoints[3] = entry.getOpen().ratio;
            }

            data.mapPoints(bodyPoints);
            // Measured after mapping, so these are pixel sizes used for the hollow-body threshold
            // and the flat-body rule below.
            float width = bodyPoints[2] - bodyPoints[0];
            float height = bodyPoints[3] - bodyPoints[1];
            // The body uses the stroke paint unless that paint is STROKE style and the body is too
            // small to inset, in which case the solid fill paint is used so small bodies stay
            // visible.
            if (stroke.getStyle() == Paint.Style.STROKE) {
                // Hollow body: inset by half the stroke so the outline stays inside the body
                if ((width > minBodyWidth) && (height > minBodyWidth)) {
                    bodyPoints[0] = bodyPoints[0] + halfStroke;
                    bodyPoints[2] = bodyPoints[2] - halfStroke;
                    bodyPoints[1] = bodyPoints[1] + halfStroke;
                    bodyPoints[3] = bodyPoints[3] - halfStroke;
                    fill = stroke;
                }
            } else {
                fill = stroke;
            }
            // Keep very flat bodies visible
            if (height < 2f) {
                // An open equal to close gives height 0, which becomes a 2 px tall bar here.
                bodyPoints[1] = bodyPoints[1] - 1f;
                bodyPoints[3] = bodyPoints[3] + 1f;
            }

            canvas.drawRect(bodyPoints[0], bodyPoints[1], bodyPoints[2], bodyPoints[3], fill);
            // The highlight x is matched against the body's pixel span, so a touch in the gap
            // between bodies selects no entry.
            if (data.isHighlighted() &&
                    bodyPoints[0] <= data.getHighlightPoint()[0] &&
                    data.getHighlightPoint()[0] <= bodyPoints[2]) {
                // linePoints was mapped in place, so this is the wick's pixel x.
                data.getHighlightPoint()[0] = linePoints[0];
                data.getData().setCurrentIndex(index);
            }

            index++;
        }
        canvas.restore();
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // The frame is pushed out by half the padding on every side, so it encloses the clipped
        // content area.
        if (style.lineWidth > 0) {
            canvas.drawRect(
                    bounds.left - data.getHalfPadding(),
                    bounds.top - data.getHalfPadding(),
                    bounds.right + data.getHalfPadding(),
                    bounds.bottom + data.getHalfPadding(), borderPaint);
        }
    }

    @Override
    public void prepareBuffers(int start, int end, int index) {

    }

    @Override
    public void reset() {

    }
}
