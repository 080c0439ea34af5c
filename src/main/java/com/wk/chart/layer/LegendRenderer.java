/*
 * Draws a row of legend texts at the top-left of bounds for the pane's indicator. setup picks how
 * many labels and colours to use from the transformer's scale mode: three for CANDLE, two for
 * VOLUME, and none for any other mode. reset fixes the start x and the baseline. drawContent fills
 * the texts from the highlighted entry, or from the first visible entry when nothing is
 * highlighted. It then lays them out left to right.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import com.wk.chart.config.Typefaces;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.CandleChart;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.indicator.BaseIndicator;

/**
 * 指标参数显示
 */
public class LegendRenderer extends BaseRenderer<CandleChart> {
    private ColumnStyle style;
    private String[] labelTexts;
    /**
     * The labelPaints and labelTexts arrays always have the same length, so each index pairs a
     * text with its colour.
     */
    private TextPaint[] labelPaints;
    private float startX;
    private float baseY;

    @Override
    public void setup(RectF bounds, CandleChart data, BaseIndicator transformer) {
        super.setup(bounds, data, transformer);
        style = data.getConfig();

        switch (transformer.getScaleMode()) {
            case CANDLE:
                labelPaints = new TextPaint[3];
                labelTexts = new String[3];
                TextPaint paint1 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                TextPaint paint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                TextPaint paint3 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint1.setTextSize(style.legendTextSize);
                paint1.setColor(style.legendColor1);
                paint2.setTextSize(style.legendTextSize);
                paint2.setColor(style.legendColor2);
                paint3.setTextSize(style.legendTextSize);
                paint3.setColor(style.legendColor3);
                labelPaints[0] = paint1;
                labelPaints[1] = paint2;
                labelPaints[2] = paint3;
                break;
            case VOLUME:
                labelPaints = new TextPaint[2];
                labelTexts = new String[2];
                TextPaint paint4 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                TextPaint paint5 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint4.setTextSize(style.legendTextSize);
                paint4.setColor(style.legendColor1);
                paint5.setTextSize(style.legendTextSize);
                paint5.setColor(style.legendColor2);
                labelPaints[0] = paint4;
                labelPaints[1] = paint5;
                break;
            default:
                // Empty arrays make drawContent draw nothing for the other scale modes.
                labelPaints = new TextPaint[0];
                labelTexts = new String[0];
                break;

        }
        for (TextPaint item : labelPaints) {
            item.setTypeface(Typefaces.boldTypeface);
        }
    }

    @Override
    public void reset() {
        startX = bounds.left + style.legendPaddingX;
        // The text size is added because drawText positions by baseline, so the first line of text
        // starts legendPaddingY below the top.
        baseY = bounds.top + style.legendPaddingY + style.legendTextSize;
    }

    @Override
    public void prepareBuffers(int start, int end, int index) {

    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] dstValues) {
        // While the chart is highlighted, the legend follows the selected entry; otherwise it
        // shows the leftmost visible entry.
        int index = data.isHighlighted() ? data.getData().getCurrentIndex() : start;
        CandleEntry item = data.getData().getItem(index);
        switch (transformer.getScaleMode()) {
            case CANDLE:
                labelTexts[0] = "MA5:".concat(item.getAmount().text);
                labelTexts[1] = "MA10:".concat(item.getQuantity().text);
                labelTexts[2] = "MA20:".concat(item.getTurnover().text);
                break;
            case VOLUME:
                labelTexts[0] = "MA5:".concat(item.getAmountScaled().text);
                labelTexts[1] = "MA10:".concat(item.getTurnoverScaled().text);
                break;
        }
        float titleX = startX;
        // Each text starts after the previous one's measured width plus legendSpacing. For
        // example, with startX 10, a first text 60 wide and spacing 8, the second text starts at
        // 78.
        for (int i = 0; i < labelPaints.length; i++) {
            canvas.drawText(labelTexts[i], titleX, baseY, labelPaints[i]);
            titleX += labelPaints[i].measureText(labelTexts[i]) + style.legendSpacing;
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {

    }
}
