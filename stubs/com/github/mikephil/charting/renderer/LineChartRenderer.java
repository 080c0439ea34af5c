// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// draws the lines (and the filled area) of a line chart; subclasses add extras on top.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChartRenderer {
    protected LineDataProvider mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mRenderPaint.setStyle(Paint.Style.STROKE);
    }

    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) return;
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> values = set.getValues();
            if (values.isEmpty()) continue;
            Transformer t = mChart.getTransformer(set.getAxisDependency());
            Path path = new Path();
            for (int i = 0; i < values.size(); i++) {
                MPPointD p = t.getPixelForValues(values.get(i).getX(), values.get(i).getY() * mAnimator.getPhaseY());
                if (i == 0) path.moveTo((float) p.x, (float) p.y); else path.lineTo((float) p.x, (float) p.y);
            }
            if (set.isDrawFilledEnabled() && set.getFillDrawable() != null && values.size() > 1) {
                Drawable fill = set.getFillDrawable();
                fill.setBounds((int) mViewPortHandler.contentLeft(), (int) mViewPortHandler.contentTop(),
                        (int) mViewPortHandler.contentRight(), (int) mViewPortHandler.contentBottom());
                fill.draw(c);
            }
            mRenderPaint.setColor(set.getColor());
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            c.drawPath(path, mRenderPaint);
        }
    }

    /** Called after the data is drawn; nothing by default. */
    public void drawExtras(Canvas c) {
    }
}
