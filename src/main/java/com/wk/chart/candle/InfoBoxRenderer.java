/*
 * Draws an eight-row box with time, open, high, low, close, change, change rate and volume for the
 * entry at the data set's current index, only while a highlight is active. setup builds the paints
 * and the reusable row objects. drawOverlay refills the rows from that entry, sizes the box, puts
 * it on the half of the chart away from the highlight, and draws frame, background and text.
 * handleTouch reports touches inside the last drawn box.
 */
package com.wk.chart.candle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import one.big.R;
import com.wk.chart.common.TimeFrame;
import com.wk.chart.config.ChartUtils;
import com.wk.chart.config.DateFormats;
import com.wk.chart.config.NumberFormatter;
import com.wk.chart.config.Typefaces;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.CandleChart;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.entry.LabelStyle;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.layer.BaseRenderer;

public class InfoBoxRenderer extends BaseRenderer<CandleChart> {

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint risePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint fallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last drawn box as left, top, right, bottom; handleTouch tests against it.
     */
    private float halfStroke;
    private float[] boxRect = new float[4];
    /**
     * Kept across frames: boxWidth only ever grows, and boxHeight is computed on the first draw
     * and reused.
     */
    private float boxWidth;
    private float boxHeight;
    /**
     * fillRows writes rows[0] to rows[7] by fixed index, so a change to this count needs fillRows
     * changed to match.
     */
    private int rowCount = 8;
    private LabelStyle[] rows;
    private Paint.FontMetrics fontMetrics;
    private ColumnStyle style;

    public InfoBoxRenderer() {
    }

    @Override
    public void setup(RectF rect, CandleChart renderer, BaseIndicator indicator) {
        super.setup(rect, renderer, indicator);
        style = renderer.getConfig();

        borderPaint.setStyle(Paint.Style.STROKE);
        // barPadding is the frame's stroke width; halfStroke, derived from it below, insets the
        // background by half that stroke.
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

        risePaint.setTextSize(style.barLabelSize);
        risePaint.setColor(style.gradientStartColor);
        risePaint.setTypeface(Typefaces.boldTypeface);

        fallPaint.setTextSize(style.barLabelSize);
        fallPaint.setColor(style.gradientEndColor);
        fallPaint.setTypeface(Typefaces.boldTypeface);

        // Metrics come from whichever of the label and value sizes is larger, so rowHeight fits
        // the taller text.
        TextPaint mainPaint = style.barTextSize > style.barLabelSize ? labelPaint : valuePaint;
        fontMetrics = mainPaint.getFontMetrics();

        halfStroke = style.barPadding / 2f;

        // Rows are allocated once and only refilled per frame, so drawOverlay creates no row
        // objects.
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

        // Line height from ascent to descent, used for both row spacing and box height.
        float rowHeight = fontMetrics.descent - fontMetrics.ascent;
        float top = bounds.top + style.barMaxWidth + style.lineWidth;
        fillRows();
        LabelStyle rowStyle = rows[0];
        // Only the time row is measured for width; the other rows are assumed to fit within it.
        float rowWidth = rowStyle.getFirstPaint().measureText(rowStyle.getFirstText()) +
                rowStyle.getSecondPaint().measureText(rowStyle.getSecondText());
        // Width is padding barWidth on each side plus a barMaxHeight gap between label and value;
        // e.g. barWidth 8, barMaxHeight 20 and a row of 150 give 186. The max keeps the box from
        // shrinking as values change.
        boxWidth = Math.max(boxWidth, (style.barWidth * 2) + style.barMaxHeight + rowWidth);
        // Each row plus one extra gap of barMinWidth, e.g. barMinWidth 6 and rowHeight 20 give 6 *
        // 9 + 8 * 20 = 214.
        boxHeight = boxHeight > 0 ? boxHeight : (style.barMinWidth * (rows.length + 1)) + (rows.length * rowHeight);
        // Place the box on the side away from the highlighted point
        float left;
        // A highlight right of half the bounds width puts the box at the left edge, otherwise at
        // the right edge, so the box stays clear of the highlighted point.
        if (data.getHighlightPoint()[0] > bounds.width() / 2f) {
            left = bounds.left + style.barSpacing + style.lineWidth;
        } else {
            left = bounds.right - boxWidth - style.barSpacing - style.lineWidth;
        }
        boxRect[0] = left;
        boxRect[1] = top;
        boxRect[2] = left + boxWidth;
        boxRect[3] = top + boxHeight;
        // The frame is drawn first and the background inset by halfStroke on top of it, so the
        // background covers the inner half of the stroke.
        canvas.drawRoundRect(boxRect[0], boxRect[1], boxRect[2], boxRect[3], style.barRadius, style.barRadius, borderPaint);
        canvas.drawRoundRect(boxRect[0] + halfStroke, boxRect[1] + halfStroke, boxRect[2] - halfStroke, boxRect[3] - halfStroke, style.barRadius, style.barRadius, backgroundPaint);
        // Baseline for the first row: the gap below the top, then centring of the font's
        // top-to-bottom span within rowHeight; FontMetrics.top is negative, so subtracting it
        // moves the baseline down.
        float vPos = top + style.barMinWidth + (rowHeight - fontMetrics.bottom - fontMetrics.top) / 2;

        // The loop variable hides the style field, so the field is reached through this.style.
        for (LabelStyle style : rows) {
            canvas.drawText(style.getFirstText(), boxRect[0] + this.style.barWidth, vPos, style.getFirstPaint());
            // The value is right-aligned by measuring it and placing its start that far in from
            // the right edge, minus the barWidth padding.
            canvas.drawText(style.getSecondText(), boxRect[2] - style.getSecondPaint().measureText(style.getSecondText()) - this.style.barWidth, vPos, style.getSecondPaint());
            vPos += this.style.barMinWidth + rowHeight;
        }
    }

    private void fillRows() {
        CandleEntry highlighted = data.getData().getItem(data.getData().getCurrentIndex());
        // A daily period shows the date only; every other period uses the minute date-time format.
        rows[0].setFirstText(this.style.context.getString(R.string.time))
                .setFirstPaint(labelPaint)
                .setSecondText(DateFormats.formatDate(highlighted.getDate(), data.getData().getPeriod() == TimeFrame.oneDay ? DateFormats.dateFormat : DateFormats.minuteDateTimeFormat))
                .setSecondPaint(valuePaint);
        rows[1].setFirstText(this.style.context.getString(R.string.open))
                .setFirstPaint(labelPaint)
                .setSecondText(highlighted.getOpen().text)
                .setSecondPaint(valuePaint);
        rows[2].setFirstText(this.style.context.getString(R.string.high))
                .setFirstPaint(labelPaint)
                .setSecondText(highlighted.getHigh().text)
                .setSecondPaint(valuePaint);
        rows[3].setFirstText(this.style.context.getString(R.string.low))
                .setFirstPaint(labelPaint)
                .setSecondText(highlighted.getLow().text)
                .setSecondPaint(valuePaint);
        rows[4].setFirstText(this.style.context.getString(R.string.close))
                .setFirstPaint(labelPaint)
                .setSecondText(highlighted.getClose().text)
                .setSecondPaint(valuePaint);
        // Change and change rate share one colour and sign: close below open uses the fall paint
        // with no prefix, otherwise the rise paint and a "+" prefix, so an unchanged entry shows
        // "+".
        String sign = "";
        TextPaint changePaint;
        if (highlighted.getClose().ratio < highlighted.getOpen().ratio) {
            changePaint = fallPaint;
        } else {
            changePaint = risePaint;
            sign = "+";
        }
        rows[5].setFirstText(this.style.context.getString(R.string.change))
                .setFirstPaint(labelPaint)
                .setSecondText(sign.concat(highlighted.getHighLimit().text))
                .setSecondPaint(changePaint);
        rows[6].setFirstText(this.style.context.getString(R.string.changeRate))
                .setFirstPaint(labelPaint)
                .setSecondText(sign.concat(highlighted.getLowLimit().text).concat("%"))
                .setSecondPaint(changePaint);
        rows[7].setFirstText(this.style.context.getString(R.string.volume))
                .setFirstPaint(labelPaint)
                .setSecondText(NumberFormatter.formatWithUnit(highlighted.getPrevClose().ratio))
                .setSecondPaint(valuePaint);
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
