/*
 * Draws a rounded box holding labels[0] at a highlighted x. The box is kept inside the chart's
 * horizontal span and placed at the top or bottom by alignment, and its vertical extent is written
 * back into the bounds array.
 */
package com.wk.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.wk.chart.common.VerticalAlign;
import com.wk.chart.core.BaseChart;

public class XMarker extends ChartRenderer<BaseChart> {

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF(0,0,0,0);
    /**
     * Width and height only grow across draws, so the box never shrinks for shorter text.
     */
    private float boxWidth = 0;
    private float boxHeight = 0;
    private float padding = 0;
    private VerticalAlign align;
    private Rect textBounds = new Rect();

    @Override
    public void attach(BaseChart chart) {
        super.attach(chart);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(config.selectionColor);
        textPaint.setTextSize(config.cornerSize);

        boxPaint.setStyle(config.paintStyle);
        boxPaint.setStrokeWidth(config.strokeWidth);
        boxPaint.setColor(config.fillColor);

        padding = config.strokeWidth / 2;

        align = config.scaleMode;
    }

    @Override
    public void draw(Canvas canvas, RectF chartRect, Matrix matrix, float x, float y, String[] labels, float[] xBounds) {
        // An x outside the rect draws nothing and leaves the bounds as they were.
        if (chartRect.left > x || x > chartRect.right) return;
        textPaint.getTextBounds(labels[0], 0, labels[0].length(), textBounds);
        // Text 40 px wide with spacing 6 and strokeWidth 2 gives a 48 px box.
        boxWidth = Math.max(boxWidth, textBounds.width() + (config.spacing - config.strokeWidth) * 2);
        boxHeight = Math.max(boxHeight, textBounds.height() + (config.dashInterval - config.strokeWidth) * 2);

        box.left = x - boxWidth / 2;
        if (box.left <= chartRect.left) {
            box.left = chartRect.left + padding;
        }

        if (box.left >= (chartRect.right - boxWidth)) {
            box.left = chartRect.right - boxWidth - padding;
        }

        // With no fixed alignment the box takes the half away from the touch, so a touch in the
        // upper half puts it at the bottom.
        if (align == VerticalAlign.TOP) {
            box.top = chartRect.top + padding;
        } else if(align == VerticalAlign.BOTTOM) {
            box.top = chartRect.bottom - boxHeight - padding;
        } else {
            if (y < (chartRect.top + chartRect.height() / 2)) {
                box.top = chartRect.bottom - boxHeight - padding;
            } else {
                box.top = chartRect.top + padding;
            }
        }

        box.right = box.left + boxWidth;
        box.bottom = box.top + boxHeight;

        // Only indices 1 and 3 are written.
        xBounds[1] = box.top - padding;
        xBounds[3] = box.bottom + padding;

        canvas.drawRoundRect(box, config.offsetLeft, config.offsetLeft, boxPaint);

        // The baseline sits half the spare height below the box top, centring the text vertically.
        canvas.drawText(labels[0], box.left + box.width() / 2,
                box.top + (box.height() + textBounds.height()) / 2, textPaint);
    }
}
