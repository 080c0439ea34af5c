/*
 * Draws a horizontally centred three-row box of price, amount and total for the entry at the data
 * set's current index, each row a label, a value and a unit, only while a highlight is active.
 * setup builds paints and reusable rows. drawOverlay refills the rows, sizes the box from the
 * widest row, and draws frame, background and text. handleTouch reports touches inside the last
 * drawn box.
 */
package com.wk.chart.layer.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import one.big.R;
import com.wk.chart.config.ChartUtils;
import com.wk.chart.config.Typefaces;
import com.wk.chart.config.chart.CandleStyle;
import com.wk.chart.core.StackedIndicatorRenderer;
import com.wk.chart.entry.LabelStyle;
import com.wk.chart.entry.OhlcEntry;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.layer.BaseRenderer;

public class LegendRenderer extends BaseRenderer<StackedIndicatorRenderer> {

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Units use the regular typeface in the label colour, so they read lighter than the bold
     * values beside them.
     */
    private TextPaint unitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float halfStroke;
    private float[] boxRect = new float[4];
    private float boxWidth;
    private float boxHeight;
    /**
     * fillRows writes rows[0] to rows[2] by fixed index, so this count and fillRows must change
     * together.
     */
    private int rowCount = 3;
    private LabelStyle[] rows;
    private Paint.FontMetrics fontMetrics;
    private CandleStyle style;

    public LegendRenderer() {
    }

    @Override
    public void setup(RectF rect, StackedIndicatorRenderer renderer, BaseIndicator indicator) {
        super.setup(rect, renderer, indicator);
        style = renderer.getConfig();

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(style.barPadding);
        borderPaint.setColor(style.barColor);

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(style.barShadowColor);

        labelPaint.setTextSize(style.barTextSize);
        labelPaint.setColor(style.barHighlightColor);
        labelPaint.setTypeface(Typefaces.boldTypeface);

        valuePaint.setTextSize(style.barLabelSize);
        valuePaint.setColor(style.barTextColor);
        valuePaint.setTypeface(Typefaces.boldTypeface);

        unitPaint.setTextSize(style.barLabelSize);
        unitPaint.setColor(style.barHighlightColor);
        unitPaint.setTypeface(Typefaces.regularTypeface);

        // Metrics come from the larger text size, so rowHeight fits the taller of label and value.
        TextPaint mainPaint = style.barTextSize > style.barLabelSize ? labelPaint : valuePaint;
        fontMetrics = mainPaint.getFontMetrics();

        halfStroke = style.barPadding / 2f;

        rows = new LabelStyle[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = new LabelStyle();
        }
    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] points) {

    }

    @Override
    public void drawOverlay(Canvas canvas) {
        if (!data.isHighlighted()) {
            return;
        }

        float rowHeight = fontMetrics.descent - fontMetrics.ascent;
        float top = bounds.top + style.barMaxWidth + style.lineWidth;
        fillRows();
        float rowWidth = 0f;
        // Unlike a single-row measure, every row is measured and the widest of label plus value
        // plus unit sets the width.
        for (LabelStyle row : rows) {
            float newWidth = row.getFirstPaint().measureText(row.getFirstText()) +
                    row.getSecondPaint().measureText(row.getSecondText()) +
                    row.getThirdPaint().measureText(row.getThirdText());
            rowWidth = rowWidth < newWidth ? newWidth : rowWidth;
        }
        // The max keeps the box from shrinking between frames as values change.
        boxWidth = Math.max(boxWidth, (style.barWidth * 2) + style.barMaxHeight + rowWidth);
        // Computed once on the first draw, e.g. barMinWidth 6 and rowHeight 20 give 6 * 4 + 3 * 20
        // = 84.
        boxHeight = boxHeight > 0 ? boxHeight : (style.barMinWidth * (rows.length + 1)) + (rows.length * rowHeight);
        float left;
        // Centres on half the bounds width, e.g. width 400, boxWidth 200 and lineWidth 2 give 400
        // / 2 - 100 - 2 = 98.
        left = (bounds.width() / 2f) - (boxWidth / 2f) - style.lineWidth;
        boxRect[0] = left;
        boxRect[1] = top;
        boxRect[2] = left + boxWidth;
        boxRect[3] = top + boxHeight;
        canvas.drawRoundRect(boxRect[0], boxRect[1], boxRect[2], boxRect[3], style.barRadius, style.barRadius, borderPaint);
        canvas.drawRoundRect(boxRect[0] + halfStroke, boxRect[1] + halfStroke, boxRect[2] - halfStroke, boxRect[3] - halfStroke, style.barRadius, style.barRadius, backgroundPaint);
        float vPos = top + style.barMinWidth + (rowHeight - fontMetrics.bottom - fontMetrics.top) / 2;

        // Label on the left, unit right-aligned, value just before the unit
        for (LabelStyle style : rows) {
            canvas.drawText(style.getFirstText(), boxRect[0] + this.style.barWidth, vPos, style.getFirstPaint());
            canvas.drawText(style.getThirdText(), boxRect[2] - style.getThirdPaint().measureText(style.getThirdText()) - this.style.barWidth, vPos, style.getThirdPaint());
            // Placed left of the unit by subtracting both the unit's and the value's measured
            // widths from the right edge.
            canvas.drawText(style.getSecondText(), boxRect[2] - style.getThirdPaint().measureText(style.getThirdText()) - this.style.barWidth - style.getSecondPaint().measureText(style.getSecondText()), vPos, style.getSecondPaint());
            vPos += this.style.barMinWidth + rowHeight;
        }
    }

    private void fillRows() {
        OhlcEntry highlighted = data.getData().getItem(data.getData().getCurrentIndex());
        // Price and total carry the exchange unit and amount carries the symbol, each with a
        // leading space to separate it from the value.
        rows[0].setFirstText(this.style.context.getString(R.string.price))
                .setFirstPaint(labelPaint)
                .setSecondText(highlighted.getHigh().text)
                .setSecondPaint(valuePaint)
                .setThirdText(" ".concat(data.getData().getExchange()))
                .setThirdPaint(unitPaint);
        rows[1].setFirstText(this.style.context.getString(R.string.amount))
                .setFirstPaint(labelPaint)
                .setSecondText(highlighted.getVolume().text)
                .setSecondPaint(valuePaint)
                .setThirdText(" ".concat(data.getData().getSymbol()))
                .setThirdPaint(unitPaint);
        rows[2].setFirstText(this.style.context.getString(R.string.total))
                .setFirstPaint(labelPaint)
                .setSecondText(highlighted.getAmount().toPlainString())
                .setSecondPaint(valuePaint)
                .setThirdText(" ".concat(data.getData().getExchange()))
                .setThirdPaint(unitPaint);
    }

    @Override
    public boolean handleTouch(float x, float y) {
        // The highlight check matters because boxRect keeps the last drawn position after the box
        // is hidden.
        return data.isHighlighted() && ChartUtils.isPointInRect(boxRect, x, y);
    }

    @Override
    public void prepareBuffers(int start, int end, int index) {

    }

    @Override
    public void reset() {

    }

}
