/*
 * Draws stepped areas: x comes from each entry's high ratio and y from its volume ratio. Each run
 * of same-side entries becomes one area closed down to the bottom edge. Calls need an order: reset
 * sets x limits just outside the bounds, prepareBuffers runs for each index in turn, appending to
 * the paths and updating the highlight, then drawContent paints and clears them. The two paths,
 * currentPath and currentTrend carry state between those calls.
 */
package com.wk.chart.layer.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.wk.chart.config.chart.CandleStyle;
import com.wk.chart.core.StackedIndicatorRenderer;
import com.wk.chart.entry.OhlcEntry;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.layer.BaseRenderer;

/**
 * Builds up/down step areas during the buffer pass and draws them in one go in drawContent. A
 * side of 0 (bids) goes to the up path and any other value (asks) to the down path.
 */
public class StepLineRenderer extends BaseRenderer<StackedIndicatorRenderer> {

    private Path upPath = new Path();
    private Path downPath = new Path();
    /**
     * The path receiving segments for the current run; chosen whenever the side changes.
     */
    private Path currentPath;
    private Paint upStrokePaint = new Paint();
    private Paint downStrokePaint = new Paint();
    private Paint upFillPaint = new Paint();
    private Paint downFillPaint = new Paint();
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch x,y pair mapped in place from data units to pixels.
     */
    private final float[] point = new float[2];
    /**
     * Set in reset to one candleWidth beyond each side of bounds, so closing edges of an area fall
     * outside the clip.
     */
    private float leftLimit;
    private float rightLimit;
    private CandleStyle style;
    /**
     * Side of the previous entry in this pass; -1 before the first entry so it opens a path with
     * moveTo.
     */
    private int currentTrend = -1;

    public StepLineRenderer() {
    }

    @Override
    public void setup(RectF rect, StackedIndicatorRenderer renderer, BaseIndicator indicator) {
        super.setup(rect, renderer, indicator);
        style = renderer.getConfig();

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(style.lineWidth);
        borderPaint.setColor(style.lineColor);

        upStrokePaint.setStrokeWidth(style.candleWidth);
        upStrokePaint.setColor(style.candleRisingColor);
        upStrokePaint.setStyle(Paint.Style.STROKE);

        downStrokePaint.setStrokeWidth(style.candleWidth);
        downStrokePaint.setColor(style.candleFallingColor);
        downStrokePaint.setStyle(Paint.Style.STROKE);

        upFillPaint.setColor(style.candleRisingFill);
        upFillPaint.setStyle(Paint.Style.FILL);

        downFillPaint.setColor(style.candleFallingFill);
        downFillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] points) {
        canvas.save();
        canvas.clipRect(bounds);
        // Fills are drawn before strokes so the outlines sit on top of both areas.
        canvas.drawPath(upPath, upFillPaint);
        canvas.drawPath(downPath, downFillPaint);
        canvas.drawPath(upPath, upStrokePaint);
        canvas.drawPath(downPath, downStrokePaint);

        // Clearing the paths and currentTrend makes the next buffer pass start fresh.
        upPath.reset();
        downPath.reset();
        currentTrend = -1;
        canvas.restore();
    }

    @Override
    public void drawOverlay(Canvas canvas) {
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
        OhlcEntry candle = data.getData().getItem(index);

        // High gives the step's x and volume its height; both become pixels after mapPoints.
        point[0] = candle.getHigh().ratio;
        point[1] = candle.getVolume().ratio;
        data.mapPoints(point);

        // Start a new path from the bottom edge whenever the side changes
        if (currentTrend != candle.getSide()) {
            // A new subpath starts at the bottom edge beneath this entry, so the area is closed
            // against the bottom.
            currentPath = candle.getSide() == 0 ? upPath : downPath;
            currentPath.moveTo(point[0], bounds.bottom);
            currentTrend = candle.getSide();
        }
        // A rise or drop from the previous level to this entry's volume.
        currentPath.lineTo(point[0], point[1]);
        float right = point[0];
        float left;

        // The step's far end depends on the next entry in range: same side continues to it,
        // another side or none closes the area.
        if (index + 1 < end) {
            OhlcEntry next = data.getData().getItem(index + 1);
            // A flat run at this entry's volume over to the next entry's x; the next call then
            // draws the vertical change, giving the step shape.
            if (currentTrend == next.getSide()) {
                point[0] = next.getHigh().ratio;
                point[1] = candle.getVolume().ratio;
                data.mapPoints(point);

                currentPath.lineTo(point[0], point[1]);

                left = point[0];
            } else {
                // The side ends here, so the run is extended flat to leftLimit and dropped to the
                // bottom to close the area.
                currentPath.lineTo(leftLimit, point[1]);
                currentPath.lineTo(leftLimit, bounds.bottom);
                left = leftLimit;
            }
        } else {
            // The last entry extends to rightLimit instead, then drops to the bottom.
            currentPath.lineTo(rightLimit, point[1]);
            currentPath.lineTo(rightLimit, bounds.bottom);
            left = rightLimit;
        }
        // Side 0 treats its span as running from right down to left, so the test is left ≤ x ≤
        // right; other sides run the other way and reverse the test.
        if (data.isHighlighted() && (currentTrend == 0 ?
                (data.getHighlightPoint()[0] >= left && data.getHighlightPoint()[0] <= right) :
                (data.getHighlightPoint()[0] >= right && data.getHighlightPoint()[0] <= left))) {
            // Every branch above leaves point[1] at this entry's mapped volume, so the highlight
            // snaps to the step's height.
            data.getHighlightPoint()[1] = point[1];
            data.getData().setCurrentIndex(index);
        }
    }

    @Override
    public void reset() {
        // Limits depend on bounds, so reset has to run after bounds are set and before
        // prepareBuffers uses them.
        leftLimit = bounds.left - style.candleWidth;
        rightLimit = bounds.right + style.candleWidth;
    }
}
