package com.wk.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.wk.chart.common.ChartType;
import com.wk.chart.config.chart.CandleStyle;
import com.wk.chart.config.chart.ChartAttrLoader;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.BaseChart;
import com.wk.chart.core.CandleChart;
import com.wk.chart.core.StackedIndicatorRenderer;
import com.wk.chart.data.AbstractChartData;
import com.wk.chart.touch.ChartTouchListener;

import java.util.Observer;

/**
 * The view ChartView shows: it holds the renderer of its chart type (candles and the time line on
 * a CandleChart, the depth chart on a StackedIndicatorRenderer), styled from the layout's
 * ChartStyle attributes, lays it out on every size or data change and draws it. Dragging scrolls,
 * pinching zooms, a long press highlights the entry under the finger until the finger lifts.
 */
public class Chart extends View {

    private final ChartType type;
    private final RectF viewRect = new RectF();
    private final BaseChart render;
    private ChartTouchListener interactiveHandler;
    private boolean enableLeftRefresh = true;
    private boolean enableRightRefresh = true;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Observer dataObserver = (observable, mode) -> post(this::refresh);

    public Chart(Context context, AttributeSet attrs, int defStyleAttr, ChartType type) {
        super(context, attrs, defStyleAttr);
        this.type = type;
        ChartAttrLoader loader = new ChartAttrLoader();
        if (type == ChartType.DEPTH) {
            CandleStyle style = new CandleStyle(context);
            loader.applyAttributes(context, attrs, defStyleAttr, style);
            render = new StackedIndicatorRenderer(style, viewRect);
        } else {
            ColumnStyle style = new ColumnStyle(context);
            loader.applyAttributes(context, attrs, defStyleAttr, style);
            render = new CandleChart(style, viewRect);
        }
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (render.isHighlighted()) {
                    highlightAt(e2.getX(), e2.getY());
                } else if (render.canScroll() && hasData()) {
                    render.scrollClamped(distanceX);
                    invalidate();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                highlightAt(e.getX(), e.getY());
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (hasData()) {
                    render.updateForTouch(detector.getScaleFactor(), detector.getFocusX());
                    invalidate();
                }
                return true;
            }
        });
    }

    public ChartType getType() {
        return type;
    }

    public BaseChart getRender() {
        return render;
    }

    public void setInteractiveHandler(ChartTouchListener interactiveHandler) {
        this.interactiveHandler = interactiveHandler;
    }

    public void setEnableLeftRefresh(boolean enableLeftRefresh) {
        this.enableLeftRefresh = enableLeftRefresh;
    }

    public boolean isEnableLeftRefresh() {
        return enableLeftRefresh;
    }

    public void setEnableRightRefresh(boolean enableRightRefresh) {
        this.enableRightRefresh = enableRightRefresh;
    }

    public boolean isEnableRightRefresh() {
        return enableRightRefresh;
    }

    /**
     * The chart draws this data and lays itself out again whenever the data reports a change.
     */
    @SuppressWarnings("unchecked")
    public void setAdapter(AbstractChartData data) {
        AbstractChartData old = render.getData();
        if (old != null && old != data) {
            old.clearObservers();
        }
        render.setData(data);
        data.addObserver(dataObserver);
        refresh();
    }

    public void refresh() {
        if (hasData() && viewRect.width() > 0 && viewRect.height() > 0) {
            render.layout();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasData() && viewRect.width() > 0 && viewRect.height() > 0) {
            render.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (interactiveHandler != null) {
                    interactiveHandler.onTouchDown(event, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (render.isHighlighted()) {
                    render.clearHighlight();
                    if (interactiveHandler != null && hasData()) {
                        interactiveHandler.onHighlightDeselected(render.getData().getCurrentItem());
                    }
                    invalidate();
                }
                if (interactiveHandler != null) {
                    interactiveHandler.onTouchUp(event, x, y);
                }
                break;
            default:
                break;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void highlightAt(float x, float y) {
        if (!hasData()) {
            return;
        }
        render.highlightAt(x, y);
        if (render.isHighlighted() && interactiveHandler != null) {
            interactiveHandler.onHighlightSelected(render.getData().getCurrentItem());
        }
        invalidate();
    }

    private boolean hasData() {
        return render.getData() != null && render.getData().getCount() > 0;
    }
}
