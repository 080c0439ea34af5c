/*
 * Marks the highlight point with a dot and a vertical line spanning the highlight indicator's
 * bounds, coloured by the side of the entry at the current index. It draws only in drawOverlay,
 * and only when a highlight is active and data.getHighlight() returns an indicator. The y it uses
 * is the highlight point's second value, such as the one StepLineRenderer writes during its buffer
 * pass.
 */
package com.wk.chart.layer.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.wk.chart.config.chart.CandleStyle;
import com.wk.chart.core.StackedIndicatorRenderer;
import com.wk.chart.entry.OhlcEntry;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.layer.BaseRenderer;

public class MarkerRenderer extends BaseRenderer<StackedIndicatorRenderer> {

    /**
     * The fill paints carry the border colours and candleWidth and draw the vertical line; the
     * stroke paints carry the candle colours and candleShadowWidth and draw the dot.
     */
    private Paint upFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint downFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint upStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint downStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] point = new float[2];
    private CandleStyle style;

    public MarkerRenderer() {
    }

    @Override
    public void setup(RectF rect, StackedIndicatorRenderer renderer, BaseIndicator indicator) {
        super.setup(rect, renderer, indicator);
        style = renderer.getConfig();

        upFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        upFillPaint.setColor(style.candleRisingBorder);
        upFillPaint.setStrokeWidth(style.candleWidth);

        downFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        downFillPaint.setColor(style.candleFallingBorder);
        downFillPaint.setStrokeWidth(style.candleWidth);

        upStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        upStrokePaint.setColor(style.candleRisingColor);
        upStrokePaint.setStrokeWidth(style.candleShadowWidth);

        downStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        downStrokePaint.setColor(style.candleFallingColor);
        downStrokePaint.setStrokeWidth(style.candleShadowWidth);
    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] points) {

    }

    @Override
    public void drawOverlay(Canvas canvas) {
        if (!data.isHighlighted()) {
            return;
        }

        OhlcEntry entry = data.getData().getItem(data.getData().getCurrentIndex());
        BaseIndicator indicator = data.getHighlight();
        if (indicator == null) {
            return;
        }
        Paint strokePaint;
        Paint fillPaint;
        // As in the step renderer, side 0 (the bids) is the rising side.
        if (entry.getSide() == 0) {
            strokePaint = upStrokePaint;
            fillPaint = upFillPaint;
        } else {
            strokePaint = downStrokePaint;
            fillPaint = downFillPaint;
        }
        // Every scale mode, DEPTH included, takes the point straight from the highlight point.
        switch (indicator.getScaleMode()) {
            case DEPTH:
                point[0] = data.getHighlightPoint()[0];
                point[1] = data.getHighlightPoint()[1];
                break;
            default:
                point[0] = data.getHighlightPoint()[0];
                point[1] = data.getHighlightPoint()[1];
                break;
        }
        // The radius is half candleShadowWidth, and FILL_AND_STROKE with a stroke of that same
        // width centred on the outline adds another half, so the dot reaches candleShadowWidth
        // from its centre.
        canvas.drawCircle(point[0], point[1], style.candleShadowWidth / 2f, strokePaint);
        // The line runs from the indicator's top to its bottom at the highlight x, built by the
        // scaler within those bounds.
        canvas.drawLines(data.getScaler().verticalLine(point[0], point[0], indicator.getBounds().top, indicator.getBounds().bottom, indicator.getBounds()), fillPaint);
    }

    @Override
    public void prepareBuffers(int start, int end, int index) {

    }

    @Override
    public void reset() {

    }
}
