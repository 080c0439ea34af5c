/*
 * Pairs a Chart with its ChartTouchListener in a plain mutable holder. Neither field is set at
 * construction, so both getters return null until their setters are called.
 */
package com.wk.chart.entry;

import com.wk.chart.Chart;
import com.wk.chart.touch.ChartTouchListener;

public class ChartHolder {
private Chart chart;
    private ChartTouchListener listener;
    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public Chart getChart() {
        return chart;
    }

    public ChartTouchListener getListener() {
        return listener;
    }

    public void setListener(ChartTouchListener listener) {
        this.listener = listener;
    }
}
