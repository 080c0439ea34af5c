/*
 * Draws a depth view with a grid and a step line over the entire data set, with no scrolling or
 * touch zoom. layoutIndicators stacks the enabled indicators from top to bottom. On each draw,
 * updateValues recomputes every indicator's value range over all the data. Each enabled indicator
 * then gets its matrix computed and its layers drawn, between the before-data pass and the overlay
 * pass; fillIndicatorBounds turns a range into a vertical span with headroom. resetMatrices sizes
 * zoom and offsets from the depth indicator's bounds, which hold a real rect only after
 * layoutIndicators has set them.
 */
package com.wk.chart.core;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.config.chart.CandleStyle;
import com.wk.chart.data.DepthData;
import com.wk.chart.indicator.BandIndicator;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.layer.BaseRenderer;
import com.wk.chart.layer.GridRenderer;
import com.wk.chart.layer.draw.StepLineRenderer;

/**
 * used to support multiple indicators in a single view
 */
public class StackedIndicatorRenderer extends BaseChart <DepthData, CandleStyle> {

    /**
     * Kept as a field because resetMatrices reads its bounds for zoom, scale and offset.
     */
    private BandIndicator depthIndicator;

    public StackedIndicatorRenderer(CandleStyle config, RectF viewRect) {
        super(config, viewRect);
        depthIndicator = new BandIndicator(IndicatorType.DEPTH);
        depthIndicator.addEntry(new GridRenderer());
        depthIndicator.addEntry(new StepLineRenderer());

        addIndicator(depthIndicator);
    }

    @Override
    protected void layoutIndicators() {
        // Each enabled band is inset by lineWidth from the view's top, left and right and is
        // spacing tall; the next band starts labelWidth plus two line widths further down. With
        // top 0, lineWidth 1, spacing 100 and labelWidth 20, the first band runs from 1 to 101 and
        // the next starts at 101 + 20 + 2 = 123. Disabled indicators take no space.
        float left = viewRect.left + config.lineWidth;
        float top = viewRect.top + config.lineWidth;
        float right = viewRect.right - config.lineWidth;
        float bottom;

        for (BaseIndicator indicator : getIndicators()) {
            if (!indicator.isEnabled()) {
                continue;
            }
            bottom = top + indicator.getSpacing();
            indicator.setBounds(left + indicator.getRightPadding(), top + indicator.getLeftPadding(),
                    right - indicator.getBottomPadding(), bottom - indicator.getTopPadding());
            top = bottom + config.labelWidth + config.lineWidth * 2f;
        }
    }

    @Override
    public void resetMatrices() {
        updateZoom(depthIndicator.getBounds().width(), getData().getCount());
        computeScaleMatrix(depthIndicator.getBounds());
        updateOffsetMatrix(depthIndicator.getBounds().left, depthIndicator.getBounds().top);
    }

    @Override
    protected void setupIndicator(BaseIndicator indicator) {
        int count = indicator.getEntries().size();
        for (int i = 0; i < count; i++) {
            BaseRenderer layer = (BaseRenderer) indicator.getEntries().get(i);
            if (!layer.isInitialized()) {
                layer.setup(indicator.getBounds(), this, indicator);
            }
            layer.reset();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Ranges are recomputed before anything is drawn, so each indicator matrix reflects the
        // current data.
        updateValues();

        drawBeforeData(canvas);

        for (BaseIndicator indicator : getIndicators()) {
            if (indicator.isEnabled()) {
                computeIndicatorMatrix(indicator);
                drawLayers(canvas, indicator.getEntries());
            }
        }

        drawOverlay(canvas);
    }

    @Override
    protected void fillIndicatorBounds(float[] values, BaseIndicator indicator) {
        // Headroom above the maximum is the value range times ratio. With min 10, max 60 and ratio
        // 0.1, the top becomes 60 + 5 = 65.
        float range = indicator.getRange() * indicator.getRatio();

        values[0] = indicator.getMinLimit().ratio;
        values[2] = indicator.getMaxLimit().ratio;
        values[1] = indicator.getMinValue().ratio;
        if (range > 0) {
            values[3] = indicator.getMaxValue().ratio + range;
        } else {
            values[3] = indicator.getMaxValue().ratio + indicator.getMaxValue().ratio * indicator.getRatio();
        }

        // If the bottom and top are both 0, the span would be empty, so the top is set to 1.
        if (values[1] == 0 && values[3] == 0) {
            values[3] = 1;
        }
    }

    private void updateValues() {
        // The whole data set is always in view, so ranges cover index 0 up to count.
        drawStart = 0;
        drawEnd = getData().getCount();
        ((DepthData)getData()).calculateRange(drawStart, drawEnd, getIndicators());
    }

    /**
     * Every value counts as in range and scrolling is off, which fits a view that always shows all
     * of its data.
     */
    @Override
    public boolean isOutOfRange(float value) {
        return false;
    }

    @Override
    public void updateForTouch(float scale, float focusX) {

    }

    @Override
    public boolean canScroll() {
        return false;
    }

    @Override
    public void computeScale() {

    }
}
