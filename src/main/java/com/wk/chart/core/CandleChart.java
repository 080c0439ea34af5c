/*
 * Lays enabled indicators out as a vertical stack and sizes bars from the config. It stores the
 * resulting count of visible entries in config.animationDuration, which drives zoom, grid spacing
 * and the drawn range. The main OHLC indicator carries the candle, volume, grid, legend and depth
 * renderers. Each draw first fixes the visible index range, then builds each indicator's matrix
 * and draws its layers between the shared layers' content and overlay.
 */
package com.wk.chart.core;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.candle.CandleRenderer;
import com.wk.chart.data.CandleData;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.indicator.OhlcIndicator;
import com.wk.chart.layer.BaseRenderer;
import com.wk.chart.layer.DepthLayer;
import com.wk.chart.layer.GridRenderer;
import com.wk.chart.layer.LegendRenderer;
import com.wk.chart.layer.VolumeLayer;

public class CandleChart extends BaseChart<CandleData, ColumnStyle> {

    private final float[] tmpPoints = new float[4];
    private float barWidth = 0;
    private float minBarWidth;
    private OhlcIndicator mainIndicator;

    public CandleChart(ColumnStyle config, RectF viewRect) {
        super(config, viewRect);
        mainIndicator = new OhlcIndicator(IndicatorType.CANDLE);
        mainIndicator.addEntry(new CandleRenderer());
        mainIndicator.addEntry(new VolumeLayer());
        mainIndicator.addEntry(new GridRenderer());
        mainIndicator.addEntry(new LegendRenderer());
        mainIndicator.addEntry(new DepthLayer());
        addIndicator(mainIndicator);

        // Example: columnMinHeight 4, columnWidthRatio 2 and columnMaxHeight 8 give 4 + 4 * 0.5 =
        // 6.
        minBarWidth = config.columnMinHeight + config.columnMinHeight * (config.columnWidthRatio / config.columnMaxHeight * 2);
    }

    @Override
    protected void layoutIndicators() {
        float top = viewRect.top + config.lineWidth;
        float bottom = top;
        float left = viewRect.left + config.lineWidth;
        float right = viewRect.right - config.lineWidth;

        for (BaseIndicator indicator : getIndicators()) {
            if (!indicator.isEnabled()) {
                continue;
            }

            top = bottom;
            bottom = top + indicator.getSpacing();

            indicator.setBounds(left + indicator.getRightPadding(),
                    top + indicator.getLeftPadding(), right - indicator.getBottomPadding(),
                    bottom - indicator.getTopPadding());

            bottom += config.labelWidth;
            bottom += config.lineWidth * 2;
        }
    }

    @Override
    public void resetMatrices() {
        updateZoom(mainIndicator.getBounds().width(), config.animationDuration);
        computeScaleMatrix(mainIndicator.getBounds());
        updateOffsetMatrix(mainIndicator.getBounds().left, mainIndicator.getBounds().top);
    }

    @Override
    public void updateForTouch(float scale, float focusX) {
        if (data.getCount() == 0) {
            return;
        }
        computeScale();
        updateEntriesPerGrid();

        focusOn(mainIndicator.getBounds(), config.animationDuration, scale, focusX);
    }

    /**
     * Any extra per-chart calculations performed
     */
    @Override
    public void computeScale() {
        // Example: columnMaxHeight 10 and scaleStep 0.5 give 5. Below a minimum of 6, scaleStep
        // becomes 0.6 so later calls land on 6, and a 600 px width shows 100 entries.
        barWidth = getConfig().columnMaxHeight * config.scaleStep;
        if (barWidth < minBarWidth) {
            barWidth = minBarWidth;
            config.scaleFactor = config.scaleStep = minBarWidth / config.columnMaxHeight;
        }
        // given the number of samples to span the view and calculated real bar width
        config.animationDuration = mainIndicator.getBounds().width() / barWidth;
    }

    @Override
    public float getExtraHeight() {
        return (getConfig().columnMaxHeight - getConfig().columnWidthRatio) * config.scaleStep;
    }

    @Override
    protected void setupIndicator(BaseIndicator indicator) {
        int entries = indicator.getEntries().size();
        for (int layerIdx = 0; layerIdx < entries; layerIdx++) {
            BaseRenderer layer = (BaseRenderer) indicator.getEntries().get(layerIdx);
            if (!layer.isInitialized()) {
                layer.setup(indicator.getBounds(), this, indicator);
            }
            layer.reset();
        }
    }


    @Override
    public void draw(Canvas canvas) {
        updateVisibleRange();

        drawBeforeData(canvas);

        for (BaseIndicator indicator : getIndicators()) {
            if (!indicator.isEnabled()) {
                continue;
            }

            computeIndicatorMatrix(indicator);
            drawLayers(canvas, indicator.getEntries());
        }

        drawOverlay(canvas);
    }

    @Override
    protected void fillIndicatorBounds(float[] bounds, BaseIndicator indicator) {
        float ratio = indicator.getRange() * indicator.getRatio();
        switch (indicator.getScaleMode()) {
            case VOLUME:
                bounds[1] = indicator.getMinValue().ratio;
                if (ratio > 0) {
                    bounds[3] = indicator.getMaxValue().ratio + ratio;
                } else {
                    bounds[3] = indicator.getMaxValue().ratio + indicator.getMaxValue().ratio * (indicator.getRatio());
                }
                break;
            default:
                if (ratio > 0) {
                    bounds[1] = indicator.getMinValue().ratio - ratio;
                    bounds[3] = indicator.getMaxValue().ratio + ratio;
                } else {
                    bounds[1] = indicator.getMinValue().ratio - indicator.getMinValue().ratio * (indicator.getRatio());
                    bounds[3] = indicator.getMaxValue().ratio + indicator.getMaxValue().ratio * (indicator.getRatio());
                }
        }

        if (bounds[1] == 0 && bounds[3] == 0) bounds[3] = 1;
    }


    /**
     * The first index comes from unmapping the left edge. With 100 visible and start 40, the end
     * is 141, less one if that slot's x falls past the width, then capped at the data count.
     */
    private void updateVisibleRange() {
        tmpPoints[0] = mainIndicator.getBounds().left;
        unmapPoints(tmpPoints);
        drawStart = tmpPoints[0] > 0 ? (int) tmpPoints[0] : 0;
        drawEnd = (int) (drawStart + Math.ceil(config.animationDuration) + 1);

        if(Math.ceil(mapIndexToX(drawEnd) - barWidth) >= mainIndicator.getBounds().width()) {
            drawEnd--;
        }
        int totalData = getData().getCount();
        drawEnd = drawEnd > totalData ? totalData : drawEnd;

        drawStart = drawStart > drawEnd ? drawEnd : drawStart;
        // now recompute the indexes so we know which ones to use
        getData().calculateRange(drawStart, drawEnd, getIndicators());
    }

}
