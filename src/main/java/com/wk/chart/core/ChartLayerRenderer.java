/*
 * Draws one line chart over the whole data set through a fixed stack of four renderers.
 * resetMatrices fits the horizontal zoom to every data point and builds the matrices from the view
 * rectangle. draw then runs the renderers in list order through three passes: buffer preparation
 * for each data index, then content, then overlays.
 */
package com.wk.chart.core;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.wk.chart.config.chart.LineStyle;
import com.wk.chart.data.IndexData;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.layer.BaseRenderer;
import com.wk.chart.layer.EmptyHintRenderer;
import com.wk.chart.layer.HighlightRenderer;
import com.wk.chart.layer.line.GridRenderer;
import com.wk.chart.layer.line.LineRenderer;

import java.util.ArrayList;
import java.util.List;

public class ChartLayerRenderer extends BaseChart<IndexData, LineStyle> {

    /**
     * One scratch array shared by every drawContent call, instead of a new array on each frame.
     */
    private final float[] point = new float[2];
    private final List<BaseRenderer> renderers = new ArrayList<>();

    public ChartLayerRenderer(LineStyle config, RectF viewRect) {
        super(config, viewRect);
        // List order is the order used for buffer preparation, content and overlays, so later
        // renderers draw over earlier ones.
        renderers.add(new GridRenderer());
        renderers.add(new LineRenderer());
        renderers.add(new EmptyHintRenderer());
        renderers.add(new HighlightRenderer());
    }

    @Override
    public void layoutIndicators() {

    }

    @Override
    public void resetMatrices() {
        // Zoom comes from the view width and the full data count, and the range check covers index
        // 0 to count, so every point is fitted before the scale and offset matrices are built from
        // the view rectangle; the scroll is clamped last, with 0 as the requested position.
        updateZoom(viewRect.width(), data.getCount());
        getData().checkRange(0, getData().getCount());
        computeScaleMatrix(viewRect);
        updateOffsetMatrix(viewRect.left, viewRect.top);
        scrollClamped(0);
    }

    @Override
    protected void setupIndicator(BaseIndicator indicator) {
        int count = indicator.getEntries().size();
        for (int i = 0; i < count; i++) {
            BaseRenderer layer = (BaseRenderer) indicator.getEntries().get(i);
            // A layer is set up only once, guarded by isInitialized, but it is reset on every
            // call.
            if (!layer.isInitialized()) {
                layer.setup(indicator.getBounds(), this, indicator);
            }
            layer.reset();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int count = getData().getCount();
        // With no data, count is 0, so the preparation loop is skipped and drawContent still
        // receives a lastIndex of -1.
        int lastIndex = count - 1;
        int layerCount = renderers.size();

        // Each renderer is called once per index with the full 0..lastIndex range. For 10 points
        // and 4 renderers that is 40 prepareBuffers calls.
        for (int index = 0; index < count; index++) {
            BaseRenderer renderer;
            for (int i = 0; i < layerCount; i++) {
                renderer = renderers.get(i);
                renderer.prepareBuffers(0, lastIndex, index);
            }
        }

        for (BaseRenderer renderer: renderers) {
            renderer.drawContent(canvas, 0, lastIndex, point);
        }

        // Overlays run only after every renderer has drawn its content, so they sit above all of
        // it.
        for (BaseRenderer renderer: renderers) {
            renderer.drawOverlay(canvas);
        }
    }

    @Override
    public void computeScale() {

    }

    @Override
    public void updateForTouch(float scale, float focusX) {

    }
}
