/*
 * Draws extra markers on a line chart after the chart library's own extras. Only the first data
 * set is used. With exactly one entry, a guide line with a ringed dot and the value is drawn at a
 * fixed height. Otherwise, ringed dots with value labels mark the highest and lowest entries,
 * placed by converting data values to pixels through the axis transformer. One Paint is made per
 * draw and passed through the helpers, so the colour, typeface and mask filter left by one helper
 * carry into the next, and labels that would pass the display's right edge are moved left.
 */
package com.jaltano.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.jaltano.app.AppTheme;
import com.jaltano.util.AppUtils;

import java.util.List;

import one.big.R;

public class LineChartMarkerRenderer extends LineChartRenderer {

    private Context context;

    /**
     * The context is kept for resolving theme colours and colour resources, and for reading the
     * screen width on every draw.
     */
    public LineChartMarkerRenderer(Context context, com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider chart, com.github.mikephil.charting.animation.ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
        this.context = context;
    }

    @Override
    public void drawExtras(Canvas c) {
        super.drawExtras(c);
        // Markers follow only the data set at index 0, and the cast assumes it is a LineDataSet.
        LineDataSet dataSet = (LineDataSet) mChart.getLineData().getDataSetByIndex(0);
        Transformer transformer = mChart.getTransformer(dataSet.getAxisDependency());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(Utils.convertDpToPixel(16f));

        // A single entry gets the guide line instead of max and min markers; with zero entries the
        // finders below return the point (0, 0).
        if (dataSet.getValues().size() == 1) {
            drawFirstPointMarker(dataSet, paint, c);
        } else {
            drawMaxMarker(dataSet, transformer, paint, c);
            drawMinMarker(dataSet, transformer, paint, c);
        }
    }

    private void drawFirstPointMarker(LineDataSet dataSet, Paint paint, Canvas c) {
        paint.setColor(AppUtils.resolveThemeColor(context, R.attr.b1_blue));
        paint.setStrokeWidth(Utils.convertDpToPixel(2f));
        // The line sits a fixed 125dp from the top and runs from 30px to 76px short of the screen
        // width; it is not placed through the transformer, so the entry's value does not move it.
        float y = Utils.convertDpToPixel(125);
        c.drawLine(30, y, (getScreenWidth() - 76), y, paint);
        // The OUTER blur paints only a glow outside the 20px circle; clearing the filter keeps the
        // white disc solid, and the 10px blue dot on top completes the ring.
        paint.setMaskFilter(new BlurMaskFilter(20f, BlurMaskFilter.Blur.OUTER));
        c.drawCircle(30, y, 20f, paint);
        paint.setMaskFilter(null);
        paint.setColor(Color.WHITE);
        c.drawCircle(30, y, 20f, paint);
        paint.setColor(AppUtils.resolveThemeColor(context, R.attr.b1_blue));
        c.drawCircle(30, y, 10f, paint);
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.DARK) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(context.getResources().getColor(R.color.black_181818));
        }
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        com.github.mikephil.charting.data.Entry item = dataSet.getValues().get(0);
        float measureText = paint.measureText(item.getY() + "");
        // If the label would pass the screen's right edge, it is drawn left of x = 30 by its own
        // width.
        if (30 + measureText > getScreenWidth()) {
            c.drawText(item.getY() + "", 30 - measureText, y - 30, paint);
        } else {
            c.drawText(item.getY() + "", 30, y - 30, paint);
        }
    }

    private void drawMaxMarker(LineDataSet dataSet, Transformer transformer, Paint paint, Canvas c) {
        float[] maxPoint = findMaxPoint(dataSet.getValues());
        com.github.mikephil.charting.utils.MPPointD pixel = transformer.getPixelForValues(maxPoint[0], maxPoint[1]);
        float x = (float) pixel.x;
        float y = (float) pixel.y;
        // The halo uses whatever colour the paint holds here, which on this first helper is the
        // Paint's default colour.
        paint.setMaskFilter(new BlurMaskFilter(20f, BlurMaskFilter.Blur.OUTER));
        c.drawCircle(x, y, 20f, paint);
        paint.setMaskFilter(null);
        paint.setColor(Color.WHITE);
        c.drawCircle(x, y, 20f, paint);
        paint.setColor(AppUtils.resolveThemeColor(context, R.attr.b1_blue));
        c.drawCircle(x, y, 10f, paint);
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.DARK) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(context.getResources().getColor(R.color.black_181818));
        }
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float measureText = paint.measureText(maxPoint[1] + "");
        // Labels that would overflow on the right are shifted left by their width, unless x is
        // smaller than that width, where a full shift would start the text left of the canvas.
        if (x + measureText > getScreenWidth()) {
            if (x < measureText) {
                // The text then starts at measureText minus 30dp: for x = 100, a 200px label and
                // 30dp = 60px, it is drawn at 100 + (200 - 100 - 60) = 140.
                c.drawText(maxPoint[1] + "", x + (measureText - x - AppUtils.dpToPx(context, 30)), y - 30, paint);
            } else {
                c.drawText(maxPoint[1] + "", x - measureText, y - 30, paint);
            }
        } else {
            c.drawText(maxPoint[1] + "", x, y - 30, paint);
        }
    }

    /**
     * Seeds with the first entry and replaces the best only on a strictly larger y, so ties keep
     * the earliest entry; for y values 3, 7, 7, 2 the entry at index 1 is returned. A list of zero
     * or one entry skips the loop and returns {0, 0}.
     */
    private float[] findMaxPoint(List<com.github.mikephil.charting.data.Entry> values) {
        float[] maxPoint = new float[2];
        for (int i = 0; i < values.size() - 1; i++) {
            if (i == 0) {
                maxPoint[0] = values.get(i).getX();
                maxPoint[1] = values.get(i).getY();
            }
            if (maxPoint[1] < values.get(i + 1).getY()) {
                maxPoint[0] = values.get(i + 1).getX();
                maxPoint[1] = values.get(i + 1).getY();
            }
        }

        return maxPoint;
    }

    private void drawMinMarker(LineDataSet dataSet, Transformer transformer, Paint paint, Canvas c) {
        float[] maxPoint = findMinPoint(dataSet.getValues());
        com.github.mikephil.charting.utils.MPPointD pixel = transformer.getPixelForValues(maxPoint[0], maxPoint[1]);
        float x = (float) pixel.x;
        float y = (float) pixel.y;
        // This halo takes the label colour that drawMaxMarker left in the shared paint.
        paint.setMaskFilter(new BlurMaskFilter(20f, BlurMaskFilter.Blur.OUTER));
        c.drawCircle(x, y, 20f, paint);
        paint.setMaskFilter(null);
        paint.setColor(Color.WHITE);
        c.drawCircle(x, y, 20f, paint);
        paint.setColor(AppUtils.resolveThemeColor(context, R.attr.b1_blue));
        c.drawCircle(x, y, 10f, paint);
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.DARK) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(context.getResources().getColor(R.color.black_181818));
        }
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float measureText = paint.measureText(maxPoint[1] + "");
        if (x + measureText > getScreenWidth()) {
            // Min labels are drawn 70px below the point, under the ring, while max labels sit 30px
            // above it.
            c.drawText(maxPoint[1] + "", x - measureText, y + 70, paint);
        } else {
            c.drawText(maxPoint[1] + "", x, y + 70, paint);
        }
    }

    /**
     * Same scan as findMaxPoint with a strictly smaller test: for y values 3, 7, 7, 2 it returns
     * the entry at index 3.
     */
    private float[] findMinPoint(List<com.github.mikephil.charting.data.Entry> values) {
        float[] minPoint = new float[2];
        for (int i = 0; i < values.size() - 1; i++) {
            if (i == 0) {
                minPoint[0] = values.get(i).getX();
                minPoint[1] = values.get(i).getY();
            }
            if (minPoint[1] > values.get(i + 1).getY()) {
                minPoint[0] = values.get(i + 1).getX();
                minPoint[1] = values.get(i + 1).getY();
            }
        }

        return minPoint;
    }

    /**
     * Width in pixels of the default display, read afresh on each call; it is the display's width,
     * not the chart's.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

}
