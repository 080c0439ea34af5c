package com.wk.chart.config;

import android.graphics.RectF;

import com.wk.chart.config.chart.ChartStyle;
import com.wk.chart.indicator.BaseIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the point arrays of vertical lines (grid, cross-hair, markers) for Canvas.drawLines, kept
 * within the vertical extent of the chart's enabled indicators, and places entries on the x axis.
 */
public class LineHelper {

    private final ChartStyle config;
    private List<BaseIndicator> indicators = new ArrayList<>();
    private final RectF extent = new RectF();
    private final float[] line = new float[4];

    public LineHelper(ChartStyle config) {
        this.config = config;
    }

    public void setIndicators(List<BaseIndicator> indicators) {
        this.indicators = indicators;
        update();
    }

    /**
     * Recomputes the vertical extent: from the top of the highest enabled indicator to the bottom
     * of the lowest one.
     */
    public void update() {
        extent.setEmpty();
        for (BaseIndicator indicator : indicators) {
            if (indicator.isEnabled()) {
                extent.union(indicator.getBounds());
            }
        }
    }

    /**
     * The x of an entry's centre: entries sit one bar width plus spacing apart after the left
     * margin.
     */
    public float mapIndex(int index) {
        return config.marginLeft + (index + 0.5f) * (config.barWidth + config.barSpacing);
    }

    /**
     * A line from (x0, top) to (x1, bottom), cut to the clip's vertical range.
     */
    public float[] verticalLinePoints(float x0, float x1, float top, float bottom, RectF clip) {
        line[0] = x0;
        line[1] = Math.max(top, clip.top);
        line[2] = x1;
        line[3] = Math.min(bottom, clip.bottom);
        return line;
    }

    public float[] verticalLine(float x0, float x1, float top, float bottom, RectF clip) {
        return verticalLinePoints(x0, x1, top, bottom, clip);
    }

    /**
     * A line over the whole extent of the enabled indicators.
     */
    public float[] verticalLinePoints(float x0, float x1) {
        line[0] = x0;
        line[1] = extent.top;
        line[2] = x1;
        line[3] = extent.bottom;
        return line;
    }
}
