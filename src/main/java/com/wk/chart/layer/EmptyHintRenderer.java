/*
 * Shows the chart's loadingText in the middle of bounds, but only while the chart data has no
 * entries. All of its other drawing hooks are empty.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.wk.chart.config.chart.ChartStyle;
import com.wk.chart.core.BaseChart;
import com.wk.chart.indicator.BaseIndicator;

/**
 * 数据为空渲染
 */
public class EmptyHintRenderer extends BaseRenderer<BaseChart> {
    private ChartStyle style;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    @Override
    public void setup(RectF bounds, BaseChart data, BaseIndicator transformer) {
        super.setup(bounds, data, transformer);
        style = data.getConfig();
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void reset() {

    }

    @Override
    public void prepareBuffers(int start, int end, int index) {

    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] dstValues) {

    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // The text size and colour are applied on every draw, so a style change takes effect
        // without running setup again.
        if (data.getData().getCount() == 0) {
            textPaint.setTextSize(style.emptyTextSize);
            textPaint.setColor(style.emptyTextColor);
            String text = style.loadingText;
            float textX = (bounds.left + bounds.right) / 2f;
            textPaint.getFontMetrics(fontMetrics);
            // The baseline is set so that the glyph box is centred vertically. For example, with
            // top 0, bottom 100, fontMetrics.top -30 and fontMetrics.bottom 8, textY is (100 + 30
            // - 8) / 2 = 61.
            float textY = (bounds.top + bounds.bottom - fontMetrics.top - fontMetrics.bottom) / 2;
            canvas.drawText(text, textX, textY, textPaint);
        }
    }
}
