/*
 * Draws a rounded box holding labels[1] at a highlighted y. The box is kept inside the chart's
 * vertical span and placed at the left or right by axis position, and its horizontal extent is
 * written back into the bounds array.
 */
package com.wk.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.wk.chart.common.AxisPosition;
import com.wk.chart.core.BaseChart;

public class YMarker extends ChartRenderer<BaseChart> {

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF(0,0,0,0);
    /**
     * Width and height only grow across draws, so the box never shrinks for shorter text.
     */
    private float boxWidth = 0;
    private float boxHeight = 0;
    private float padding = 0;
    private AxisPosition align;
    private final Rect textBounds = new Rect();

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
        align = config.labelMode;
    }

    @Override
    public void draw(Canvas canvas, RectF chartRect, Matrix matrix, float x, float y, String[] labels, float[] yBounds) {
        // A y outside the rect draws nothing and leaves the bounds as they were.
        if (chartRect.top > y || y > chartRect.bottom) return;
        textPaint.getTextBounds(labels[1], 0, labels[1].length(), textBounds);
        boxWidth = Math.max(boxWidth, textBounds.width() + (config.spacing - config.strokeWidth) * 2);
        boxHeight = Math.max(boxHeight, textBounds.height() + (config.dashInterval - config.strokeWidth) * 2);

        // Centred on y, then clamped: with top 0 and a 30 px box, y 10 gives -5, moved to 0 +
        // padding.
        box.top = y - boxHeight / 2;
        if (box.top < chartRect.top) {
            box.top = chartRect.top + padding;
        }

        if (box.top > (chartRect.bottom - boxHeight)) {
            box.top = chartRect.bottom - boxHeight - padding;
        }

        if (align == AxisPosition.LEFT) {
            box.left = chartRect.left + padding;
        } else if (align == AxisPosition.RIGHT) {
            box.left = chartRect.right - boxWidth - padding;
        } else {
            // With no fixed side, the box goes to the touch's half. A touch in the right half
            // puts it at the right edge.
            if (x > (chartRect.left + chartRect.width() / 2)) {
                box.left = chartRect.right - boxWidth - padding;
            } else {
                box.left = chartRect.left + padding;
            }
        }

        box.right = box.left + boxWidth;
        box.bottom = box.top + boxHeight;

        // Only indices 0 and 2 are written.
        yBounds[0] = box.left - padding;
        yBounds[2] = box.right + padding;
        canvas.drawRoundRect(box, config.offsetLeft, config.offsetLeft, boxPaint);
        // The baseline sits half the spare height below the box top, centring the text vertically.
        canvas.drawText(labels[1], box.left + box.width() / 2,
                box.top + (box.height() + textBounds.height()) / 2, textPaint);
    }
}
