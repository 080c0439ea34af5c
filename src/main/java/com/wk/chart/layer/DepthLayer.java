/*
 * Draws one or two value labels and matching horizontal edge lines for a chart area, chosen by the
 * transformer's scale mode. setup() configures the paints from the chart style and measures the
 * text box once. reset() then builds the line buffer and the label x position from the bounds, and
 * drawContent() uses both, so the order must be setup(), reset(), then drawContent(). In VOLUME
 * and CANDLE mode, drawContent() draws one label at the top and one line along the top edge. In
 * other modes it draws two values from peak, one at the top and one at the bottom, with a line
 * along each edge.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import com.wk.chart.common.AxisSide;
import com.wk.chart.config.ChartUtils;
import com.wk.chart.config.NumberFormatter;
import com.wk.chart.config.Typefaces;
import com.wk.chart.config.chart.ChartStyle;
import com.wk.chart.core.BaseChart;
import com.wk.chart.indicator.BaseIndicator;

public class DepthLayer extends BaseRenderer<BaseChart> {

    /**
     * Read in setup(). reset() and drawContent() both use it, so neither may run before setup().
     */
    private ChartStyle style;
    /**
     * Used in CANDLE and default modes. secondaryTextPaint takes the title background color and is
     * used only in VOLUME mode.
     */
    private TextPaint primaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint secondaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both line paints stroke with a width of labelTextSize. labelHighlightPaint is picked only in
     * VOLUME mode.
     */
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint labelHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled by measureTextBounds in setup(). Its top places the top label and its bottom places
     * the bottom label.
     */
    private Rect textBounds = new Rect();

    /**
     * Holds 4 floats (one segment) in VOLUME and CANDLE mode and 8 floats (two segments)
     * otherwise. It stays null until reset() runs.
     */
    private float[] linePoints;
    /**
     * Set by reset(): titlePaddingX inside the left edge for LEFT alignment, otherwise
     * titlePaddingX inside the right edge.
     */
    private float labelX;

    @Override
    public void setup(RectF bounds, BaseChart chart, BaseIndicator indicator) {
        super.setup(bounds, chart, indicator);
        this.style = chart.getConfig();

        primaryTextPaint.setTextSize(style.titleTextSize);
        primaryTextPaint.setColor(style.titleColor);
        primaryTextPaint.setTypeface(Typefaces.boldTypeface);

        secondaryTextPaint.setTextSize(style.titleTextSize);
        secondaryTextPaint.setColor(style.titleBackgroundColor);
        secondaryTextPaint.setTypeface(Typefaces.boldTypeface);

        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeWidth(style.labelTextSize);
        labelPaint.setColor(style.labelColor);

        labelHighlightPaint.setStyle(Paint.Style.STROKE);
        labelHighlightPaint.setStrokeWidth(style.labelTextSize);
        labelHighlightPaint.setColor(style.labelHighlightColor);

        // right-align text unless the axis is on the left
        if (style.alignment != AxisSide.LEFT) {
            // With right alignment, labelX marks where the text ends, so labels finish
            // titlePaddingX short of the right edge.
            primaryTextPaint.setTextAlign(Paint.Align.RIGHT);
            secondaryTextPaint.setTextAlign(Paint.Align.RIGHT);
        }

        // Measured once here. Drawing subtracts textBounds.top from bounds.top so the text top
        // sits titlePaddingY below the top edge, since top is negative for text above the
        // baseline.
        ChartUtils.measureTextBounds(primaryTextPaint, textBounds);
    }

    /**
     * Picks the paints and labels by the current scale mode, then draws linePoints as reset() last
     * built it. The number of segments follows the mode seen at the last reset(), not the mode
     * seen here.
     */
    @Override
    public void drawContent(Canvas c, int lower, int upper, float[] peak) {
        Paint linePaint;
        TextPaint textPaint;
        switch (transformer.getScaleMode()) {
            case VOLUME:
                linePaint = labelHighlightPaint;
                textPaint = secondaryTextPaint;
                // Formats the transformer's max value ratio with a unit.
                String volumeHint = NumberFormatter.formatWithUnit(transformer.getMaxValue().ratio);
                // For example, with bounds.top 100, textBounds.top -20 and titlePaddingY 4, the
                // baseline is at 124 and the text top at 104.
                c.drawText(volumeHint, labelX, bounds.top - textBounds.top + style.titlePaddingY, textPaint);
                break;
            case CANDLE:
                linePaint = labelPaint;
                textPaint = primaryTextPaint;
                // Draws the max value's text as it stands, without formatting.
                String indicatorHint = transformer.getMaxValue().text;
                c.drawText(indicatorHint, labelX, bounds.top - textBounds.top + style.titlePaddingY, textPaint);
                break;
            default:
                linePaint = labelPaint;
                textPaint = primaryTextPaint;
                // peak[3] labels the top edge and peak[1] labels the bottom edge, each formatted
                // to the data's scale.
                String label = NumberFormatter.formatFloat(peak[3], this.data.getData().getScale());
                c.drawText(label, labelX, bounds.top - textBounds.top + style.titlePaddingY, textPaint);
                label = NumberFormatter.formatFloat(peak[1], this.data.getData().getScale());
                // textBounds.bottom is the part below the baseline, so subtracting it and
                // titlePaddingY keeps the text's lowest pixel titlePaddingY above the bottom edge.
                // For example, with bottom 500, textBounds.bottom 3 and padding 4, the baseline is
                // at 493.
                c.drawText(label, labelX, bounds.bottom - textBounds.bottom - style.titlePaddingY, textPaint);
                break;
        }
        c.drawLines(linePoints, linePaint);
    }

    @Override
    public void drawOverlay(Canvas c) {

    }

    @Override
    public void prepareBuffers(int start, int end, int index) {

    }

    /**
     * Rebuilds the line buffer from the current bounds and axis type. It reads style, so it must
     * follow setup().
     */
    @Override
    public void reset() {
        // The buffer size is chosen here, and drawContent() reuses it until the next reset().
        switch (transformer.getScaleMode()) {
            case VOLUME:
            case CANDLE:
                linePoints = new float[4];
                linePoints[0] = bounds.left;
                linePoints[1] = bounds.top;
                linePoints[2] = bounds.right;
                linePoints[3] = bounds.top;
                break;
            default:
                // The first segment runs along the top edge and the second along the bottom edge,
                // matching the two labels drawn in the default mode.
                linePoints = new float[8];
                linePoints[0] = bounds.left;
                linePoints[1] = bounds.top;
                linePoints[2] = bounds.right;
                linePoints[3] = bounds.top;
                linePoints[4] = bounds.left;
                linePoints[5] = bounds.bottom;
                linePoints[6] = bounds.right;
                linePoints[7] = bounds.bottom;
                break;
        }
        labelX = (style.alignment == AxisSide.LEFT ? bounds.left + style.titlePaddingX :
                bounds.right - style.titlePaddingX);
    }
}
