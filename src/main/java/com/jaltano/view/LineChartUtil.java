/*
 * Turns a LineChart into a static line with no interaction: it sets the data, hides the
 * description, legend, both y axes and the x axis line, grid and labels, and disables touch, drag,
 * scaling and pinch zoom. The data set gets a theme-dependent gradient fill. The renderer is
 * replaced by LineChartMarkerRenderer so the max, min or single-point markers are drawn.
 */
package com.jaltano.view;

import android.content.Context;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.jaltano.app.AppTheme;
import com.jaltano.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

public class LineChartUtil {

    public static void setupChart(Context context, LineChart chart, List<Entry> entries) {
        LineData data = createLineDataSet(context, entries);
        chart.setData(data);
        chart.getDescription().setText("");
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.getLegend().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLabels(false);
        // Each x index gets its own number as a label string, though the labels are not drawn
        // because setDrawLabels is false.
        List<String> xValue = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            xValue.add(String.valueOf(i));
        }
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xValue));
        chart.getAxisLeft().setEnabled(false);
        // This renderer reads the chart's first data set at draw time, so it draws markers for the
        // data set set above.
        chart.setRenderer(new LineChartMarkerRenderer(context, chart, chart.getAnimator(), chart.getViewPortHandler()));
    }

    private static LineData createLineDataSet(Context context, List<Entry> entries) {
        // Entries go into one unlabelled data set with point circles and value texts off, leaving
        // markers to the custom renderer.
        LineDataSet lineDataSet = new LineDataSet(entries, "");
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setColor(AppUtils.resolveThemeColor(context, R.attr.b1_blue));
        lineDataSet.setDrawFilled(true);
        // Only the LIGHT theme gets the light gradient; every other theme uses the other drawable.
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            lineDataSet.setFillDrawable(context.getApplicationContext().getResources().getDrawable(R.drawable.line_gradient_light_bg_shape));
        } else {
            lineDataSet.setFillDrawable(context.getApplicationContext().getResources().getDrawable(R.drawable.line_gradient_bg_shape));
        }
        lineDataSet.setValueTextSize(14f);
        lineDataSet.setCubicIntensity(0.2f);
        lineDataSet.setMode(LineDataSet.Mode.LINEAR);
        return new LineData(lineDataSet);
    }

}
