/*
 * Draws a small line chart with a gradient-filled area under it. setStockHomeData keeps a list of
 * triples and the range of their third values, setStockHomeColor picks line and fill colours, and
 * onMeasure records the size. onDraw turns each third value into pixel coordinates, draws the area
 * and then the line, and writes those coordinates back into each triple. The fill gradient needs
 * the measured height, so it is built by whichever of setStockHomeColor or onDraw first runs with
 * a height above zero.
 */
package com.jaltano.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.jaltano.model.FloatTriple;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

public class IndexChart extends View {
    private final float defaultWidth = 128;
    private final float defaultHeight = 48;
    /**
     * Null until setStockHomeColor is first called; onDraw builds no gradient while it is null.
     */
    private Boolean stockHome = null;
    private Paint strokePaint;
    private int viewWidth;
    private int viewHeight;
    private Path linePath;
    private Paint fillPaint;
    private Canvas canvas;
    private Path fillPath;
    private List<FloatTriple> points;
    private float lastX;
    private float lastY;
    private float minValue;
    private float maxValue;
    private View chartView;

    /**
     * Fill colours for the true and false cases of setStockHomeColor; each fades down the view
     * into a second colour.
     */
    private int upColor = Color.parseColor("#7357E4C8");
    private int downColor = Color.parseColor("#73FF9B9B");

    private int sidePadding = 50;
    private int topPadding = 10;
    private int bottomPadding = 50;

    public IndexChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        points = new ArrayList<>();
        init(context);
    }

    private void init(Context context) {
        linePath = new Path();

        fillPaint = new Paint();
        CornerPathEffect cornerEffect = new CornerPathEffect(20);
        fillPaint.setPathEffect(cornerEffect);
        fillPath = new Path();


        initStrokePaint();
        chartView = findViewById(R.id.chart);
    }

    private void initStrokePaint() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        CornerPathEffect effect = new CornerPathEffect(20);
        strokePaint.setPathEffect(effect);
    }
    public void setStockHomeColor(boolean shHome) {
        // Repeating the same choice does nothing; the first call always passes because stockHome
        // is still null.
        if (stockHome == null || stockHome.booleanValue()!=shHome) {
            stockHome = shHome;
            if (shHome) {
                strokePaint.setColor(Color.parseColor("#2CC597"));
                fillPaint.setColor(upColor);
                // Before measuring, the height is zero, so the gradient is left to onDraw.
                if(viewHeight > 0){
                    fillPaint.setShader(new LinearGradient(0, 0, 0, viewHeight, fillPaint.getColor(), Color.parseColor("#052CC597"), Shader.TileMode.MIRROR));
                }
            } else {
                strokePaint.setColor(Color.parseColor("#FF6262"));
                fillPaint.setColor(downColor);
                if(viewHeight > 0){
                    fillPaint.setShader(new LinearGradient(0, 0, 0, viewHeight, fillPaint.getColor(), Color.parseColor("#05FF6262"), Shader.TileMode.MIRROR));
                }
            }
            invalidate();
        }
    }

    public void setStockHomeData(List<FloatTriple> data) {
        // An empty list is ignored and the previous points and range stay in place.
        if (!data.isEmpty()) {
            points = data;
            // Both bounds start at the first third value, so the scan needs no sentinel; for 12,
            // 10, 15 it ends with min 10 and max 15.
            float min = points.get(0).getThird(), max = points.get(0).getThird();
            for (int i = 0; i < points.size(); i++) {
                float price = points.get(i).getThird();
                if (price < min) {
                    min = price;
                }
                if (price > max) {
                    max = price;
                }
            }


            minValue = min;
            maxValue = max;

            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //获取宽、高的模式
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Either axis whose mode is AT_MOST takes the 128 by 48 px default; any other mode,
        // including UNSPECIFIED, takes the spec size.
        if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension((int)defaultWidth, (int)defaultHeight);
        } else if(widthSpecMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension((int)defaultWidth,heightSpecSize);
        } else if(heightSpecMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSpecSize, (int)defaultHeight);
        } else {
            setMeasuredDimension(widthSpecSize, heightSpecSize);
        }

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        if (fillPaint.getShader() == null) {
            if (viewHeight > 0 && stockHome != null) {
                int fillColor = stockHome ? Color.parseColor("#052CC597") : Color.parseColor("#05FF6262");
                fillPaint.setShader(new LinearGradient(0, 0, 0, viewHeight, fillPaint.getColor(), fillColor, Shader.TileMode.MIRROR));
            }
        }

        drawChart();
    }


    private void drawChart() {
        //重置
        fillPath.reset();

        if (points.size() == 0) {
            return;
        }

        // Example: width 400 and 5 points give xInterval (400 + 50) / 5 = 90, so x runs 0, 90,
        // 180, 270, 360; integer division drops any remainder.
        int xInterval = (viewWidth+sidePadding) / points.size();
        float realHeight = viewHeight - topPadding - bottomPadding;
        float valueHeight = maxValue - minValue;
        // With height 160, realHeight is 100; for values 10 to 20 yInterval is 10, so 15 lands at
        // y = 160 - 5 * 10 = 110 and the maximum at 60. A flat series gives yInterval 0 and puts
        // every point on the bottom edge.
        float yInterval = valueHeight == 0 ? 0 : realHeight / valueHeight;
        for (int i = 0; i < points.size(); i++) {
            FloatTriple point = points.get(i);
            int x = xInterval * i;
            float realValue = point.getThird()- minValue;
            float y = viewHeight - realValue*yInterval;
            // The first point only starts both paths; at the last point the fill path drops to the
            // bottom edge and returns to x 0, closing the area under the line.
            if (i == 0) {
                linePath.moveTo(0, y);
                fillPath.moveTo(0, y);
            } else {
                fillPath.lineTo(x, y);
                if (i == points.size() - 1) {
                    fillPath.lineTo(x, viewHeight);
                    fillPath.lineTo(0, viewHeight);
                    fillPath.close();
                }
            }

            lastX = x;
            lastY = y;
            // Stores the pixel position in the caller's own triple, since points is the list
            // passed to setStockHomeData.
            point.setFirst(x);
            point.setSecond(y);
            linePath.lineTo(x, y);
        }
        // The fill goes first so the line sits on top; linePath is reset after drawing, while
        // fillPath is reset at the start of each pass.
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(linePath, strokePaint);
        linePath.reset();

    }


}
