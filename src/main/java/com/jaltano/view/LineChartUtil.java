package com.jaltano.view;

import android.content.Context;

import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.k;
import com.github.mikephil.charting.e.e_2;
import com.jaltano.app.AppTheme;
import com.jaltano.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

public class LineChartUtil {

    /**
     * Builds a static chart: touch, drag, scale and pinch zoom are all turned off.
     */
    public static void setupChart(Context context, LineChart chart, List<i> entries) {
        j data = createLineDataSet(context, entries);
        chart.setData(data);
        chart.getDescription().a("");
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.getLegend().d(false);
        chart.getAxisRight().d(false);
        h xAxis = chart.getXAxis();
        xAxis.c(false);
        xAxis.a(h.a_2.BOTTOM);
        xAxis.b(false);
        xAxis.a(false);
        // One label per entry, holding just its index as text: three entries give "0", "1", "2".
        // An empty list gives no labels.
        List<String> xValue = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            xValue.add(String.valueOf(i));
        }
        xAxis.a(new e_2(xValue));
        chart.getAxisLeft().d(false);
        // Replaces the default renderer so the max/min markers are drawn; it shares the chart's
        // own animator and viewport handler.
        chart.setRenderer(new LineChartMarkerRenderer(context, chart, chart.getAnimator(), chart.getViewPortHandler()));
    }

    private static j createLineDataSet(Context context, List<i> entries) {
        k lineDataSet = new k(entries, "");
        lineDataSet.a(false);
        lineDataSet.b(false);
        lineDataSet.d(2f);
        lineDataSet.c(AppUtils.resolveThemeColor(context, R.attr.b1_blue));
        lineDataSet.c(true);
        // Only LIGHT uses the light gradient; every other theme mode gets line_gradient_bg_shape.
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            lineDataSet.a(context.getApplicationContext().getResources().getDrawable(R.drawable.line_gradient_light_bg_shape));
        } else {
            lineDataSet.a(context.getApplicationContext().getResources().getDrawable(R.drawable.line_gradient_bg_shape));
        }
        lineDataSet.a(14f);
        lineDataSet.c(0.2f);
        lineDataSet.a(k.a_2.LINEAR);
        return new j(lineDataSet);
    }

}
