/*
 * Draws a four-by-four grid over the chart area with time labels beneath it, then overlays a price
 * label on the left and a percentage-change label on the right for each of the five horizontal
 * lines. setup must run first: it creates the paints or reuses existing ones, applies the
 * ChartStyle, and fixes the row height and column width. drawContent records the data count that
 * drawOverlay checks, so the overlay draws nothing until drawContent has seen at least one entry.
 * Each percentage compares a line's value with the value of the middle line.
 */
package com.wk.chart.layer.line;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.wk.chart.config.DateFormats;
import com.wk.chart.config.chart.ChartStyle;
import com.wk.chart.core.ChartLayerRenderer;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.layer.BaseRenderer;

import java.text.DecimalFormat;

public class GridRenderer extends BaseRenderer<ChartLayerRenderer> {
    private ChartStyle style;
    //画时间的paint
    private Paint timePaint;
    /**
     * Metrics of timePaint at the tick text size, captured in setup; drawOverlay reuses them to
     * offset the axis label baselines.
     */
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * A two-decimal pattern shared by the price and percentage labels, for example 12.3456 becomes
     * "12.35".
     */
    private final DecimalFormat formatter = new DecimalFormat("0.00");
    private Paint axisPaint;
    //外边框
    private Paint gridPaint;
    //内部网格线
    private Paint gridLinePaint;
    private float rowHeight;
    private float columnWidth;
    /**
     * The entry count captured in drawContent; drawOverlay returns early while it is below 1.
     */
    private int dataSize;

    /**
     * Index 1 holds a pixel y to be unmapped into a value; index 0 is then reused for the label's
     * baseline y.
     */
    private final float[] valueBuffer = new float[2];//buffer缓存池
    /**
     * Values of the five horizontal lines from top to bottom, kept so the percentage pass can
     * compare each one with values[2].
     */
    private final float[] values = new float[5];//buffer缓存池

    @Override
    public void reset() {
    }

    @Override
    public void setup(RectF coreBounds, ChartLayerRenderer layer, BaseIndicator indicator) {
        super.setup(coreBounds,layer,indicator);
        this.style = layer.getConfig();

        // Each paint is created once and reused on later setup calls, which only refresh its size
        // and color.
        if(timePaint == null){
            timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        //设置时间文字的大小颜色
        timePaint.setTextSize(style.tickTextSize);
        timePaint.setColor(style.gridColor);
        // Read after the text size is set so the metrics match the tick text.
        timePaint.getFontMetrics(fontMetrics);

        if(axisPaint == null){
            axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        axisPaint.setTextSize(style.titleTextSize);//坐标轴字体大小
        //外边框画笔
        if(gridPaint == null){
            gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setStyle(Paint.Style.STROKE);
        }
        //绘制内部网格线的画笔
        if(gridLinePaint == null){
            gridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridLinePaint.setStyle(Paint.Style.STROKE);
        }
        //设置外边框的宽度与颜色
        gridPaint.setStrokeWidth(style.labelTextSize);
        gridPaint.setColor(style.labelColor);

        //网格线宽度与颜色
        gridLinePaint.setStrokeWidth(style.gridWidth);
        gridLinePaint.setColor(style.axisColor);

        //4行4列的格子
        rowHeight = coreBounds.height() / 4.0F;
        columnWidth = coreBounds.width() / 4.0F;
    }

    @Override
    public void prepareBuffers(int startIndex, int stopIndex, int datumIndex) {

    }

    @Override
    public void drawContent(Canvas c, int startIndex, int stopIndex, float[] values) {
        dataSize = data.getData().getCount();
        c.drawRect(bounds, gridPaint);

        //3条横线（4个格子）
        for (int i = 1; i < 4; i++) {
            float y = bounds.top + rowHeight * i;
            c.drawLine(bounds.left, y, bounds.right, y, gridLinePaint);
        }

        // 5个时间标签，中间3条竖线（4个格子）
        for (int i = 0; i < 5; i++) {
            float x = bounds.left + columnWidth * i;
            // 第一个和第五个不画竖线，第一个左对齐，第五个右对齐
            if (i == 0 || i == 4) {
                if (i == 0) {
                    timePaint.setTextAlign(Paint.Align.LEFT);
                } else {
                    timePaint.setTextAlign(Paint.Align.RIGHT);
                }
            } else {
                c.drawLine(x, bounds.top, x, bounds.bottom, gridLinePaint);
                timePaint.setTextAlign(Paint.Align.CENTER);
            }
            if (dataSize > 0) {
                // Picks the entry at fraction i/4 of the data using integer division; with 101
                // entries the labels use indices 0, 25, 50, 75 and 100.
                String timeStr = DateFormats.formatDate(data.getData().getItem((dataSize - 1) * i / 4).getDate(), DateFormats.minuteDateTimeFormat);
                // The baseline sits one tick text size below the grid's bottom edge.
                c.drawText(timeStr, x, bounds.bottom + data.getConfig().tickTextSize, timePaint);
            }
        }
    }

    @Override
    public void drawOverlay(Canvas c) {
        if (dataSize < 1) {
            return;
        }

        for (int i = 0; i < 5; ++i) {
            float y = bounds.top + rowHeight * i;
            valueBuffer[1] = y;
            // Only the y result in valueBuffer[1] is read after unmapping.
            data.unmapPoints(valueBuffer);//从像素坐标值转换为具体值
            String pre = formatter.format(valueBuffer[1]);

            if (i == 0) {
                valueBuffer[0] = y - fontMetrics.top;//y向下移动文字高度，显示在顶部
            } else if (i == 4) {//最底下的坐标值显示在边框上面
                valueBuffer[0] = y - fontMetrics.bottom;
            } else {
                // Inner labels place their baseline fontMetrics.bottom below the line, so most of
                // each glyph sits above it.
                valueBuffer[0] = y + fontMetrics.bottom;
            }

            // Rows 3 and 4, below the middle line, use gradientEndColor, while rows 0 to 2 use
            // gradientStartColor.
            if (i > 2) {//左侧数字分为两个颜色
                axisPaint.setColor(style.gradientEndColor);
            } else {
                axisPaint.setColor(style.gradientStartColor);
            }
            axisPaint.setTextAlign(Paint.Align.LEFT);
            c.drawText(pre, bounds.left + 5.0F, valueBuffer[0], axisPaint);
            // Saves the unmapped value for the percentage pass below.
            values[i] = valueBuffer[1];
        }

        for (int i = 0; i < 5; ++i) {
            // Growth relative to the middle line, for example a value of 110 against a middle of
            // 100 gives (110-100)/100*100 = 10.00, so the middle row itself shows zero growth; a
            // middle value of 0 makes this float division yield NaN or infinity.
            float nowGrowRate = (values[i] - values[2]) / values[2] * 100f;
            String next = formatter.format(nowGrowRate);//增长率
            // Uses the same vertical placement as the price labels, so each percentage lines up
            // with its price on the opposite side.
            float y = bounds.top + rowHeight * i;
            if (i == 0) {
                valueBuffer[0] = y - fontMetrics.top;
            } else if (i == 4) {
                valueBuffer[0] = y - fontMetrics.bottom;
            } else {
                valueBuffer[0] = y + fontMetrics.bottom;
            }

            if (i > 2) {
                axisPaint.setColor(style.gradientEndColor);
            } else {
                axisPaint.setColor(style.gradientStartColor);
            }
            axisPaint.setTextAlign(Paint.Align.RIGHT);
            next = next + "%";
            c.drawText(next, bounds.right - 5.0F, valueBuffer[0], axisPaint);
        }
    }
}
