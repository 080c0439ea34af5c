// Stand-in for the KLineChart library (fujianlian, a modified fork), which no registry serves:
// a plain chart view that takes the adapter's candles and draws the close prices as a line with
// the selected main indicator, and can be dragged sideways. Dragging to the oldest candle sets
// loadMoreRequested, which the screens poll to page in older candles.
package com.github.fujianlian.klinechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.fujianlian.klinechart.base.IDateTimeFormatter;
import com.github.fujianlian.klinechart.draw.Status;

import java.util.Date;
import java.util.List;

public class KLineChartView extends View {
    /** Set when the user has dragged to the oldest candle; the screen clears it after paging. */
    public boolean loadMoreRequested = false;

    private KLineChartAdapter adapter;
    private IDateTimeFormatter dateTimeFormatter;
    private int gridRows = 4;
    private int gridColumns = 4;
    private boolean mainDrawLine = false;
    private int childDraw = -1;
    private Status mainStatus = Status.MA;
    private boolean loading = false;
    private boolean colorsReversed = false;
    private int selectedIndex = -1;
    private float candleWidth = 12f;
    private float scrollOffset = 0f;
    private float lastX;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable observer = this::invalidate;

    public KLineChartView(Context context) {
        this(context, null);
    }

    public KLineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KLineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStrokeWidth(2f);
        linePaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(24f);
    }

    public void setAdapter(KLineChartAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerObserver(observer);
        invalidate();
    }

    public KLineChartAdapter getAdapter() {
        return adapter;
    }

    public void setDateTimeFormatter(IDateTimeFormatter formatter) {
        this.dateTimeFormatter = formatter;
    }

    public void setGridRows(int rows) {
        this.gridRows = Math.max(1, rows);
        invalidate();
    }

    public void setGridColumns(int columns) {
        this.gridColumns = Math.max(1, columns);
        invalidate();
    }

    /** true draws the close prices as a time line instead of candles. */
    public void setMainDrawLine(boolean line) {
        this.mainDrawLine = line;
        invalidate();
    }

    /** Sub chart: 0 MACD, 1 KDJ, 2 RSI. */
    public void setChildDraw(int position) {
        this.childDraw = position;
        invalidate();
    }

    public void hideChildDraw() {
        this.childDraw = -1;
        invalidate();
    }

    public int getChildDraw() {
        return childDraw;
    }

    public void changeMainDrawType(Status status) {
        this.mainStatus = status;
        invalidate();
    }

    public Status getMainStatus() {
        return mainStatus;
    }

    public void justShowLoading() {
        loading = true;
        invalidate();
    }

    public void hideLoading() {
        loading = false;
        invalidate();
    }

    public boolean isLoading() {
        return loading;
    }

    public void hideSelectData() {
        selectedIndex = -1;
        invalidate();
    }

    /** Scrolls back to the newest candle. */
    public void startAnimation() {
        scrollOffset = 0f;
        invalidate();
    }

    public void refreshEnd() {
        loading = false;
        invalidate();
    }

    /** Swaps the rising and falling colours. */
    public void reverseColors() {
        colorsReversed = !colorsReversed;
        invalidate();
    }

    public boolean isColorsReversed() {
        return colorsReversed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy(event.getX() - lastX);
                lastX = event.getX();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollBy(float dx) {
        int count = adapter == null ? 0 : adapter.getCount();
        float max = Math.max(0f, count * candleWidth - getWidth());
        scrollOffset = Math.max(0f, Math.min(max, scrollOffset + dx));
        if (count > 0 && scrollOffset >= max) loadMoreRequested = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        for (int r = 0; r <= gridRows; r++) {
            float y = height * r / (float) gridRows;
            canvas.drawLine(0, y, width, y, gridPaint);
        }
        for (int c = 0; c <= gridColumns; c++) {
            float x = width * c / (float) gridColumns;
            canvas.drawLine(x, 0, x, height, gridPaint);
        }
        if (adapter == null || adapter.getCount() == 0) return;
        List<KLineEntity> data = adapter.getDatas();
        int last = data.size() - 1 - (int) (scrollOffset / candleWidth);
        int first = Math.max(0, last - (int) (width / candleWidth));
        float max = Float.NEGATIVE_INFINITY, min = Float.POSITIVE_INFINITY;
        for (int i = first; i <= last; i++) {
            max = Math.max(max, data.get(i).getHighPrice());
            min = Math.min(min, data.get(i).getLowPrice());
        }
        float range = max > min ? max - min : 1f;
        float chartHeight = childDraw >= 0 ? height * 0.75f : height;
        float prevX = 0, prevY = 0;
        for (int i = first; i <= last; i++) {
            KLineEntity e = data.get(i);
            float x = (i - first) * candleWidth + candleWidth / 2;
            float y = chartHeight - (e.getClosePrice() - min) / range * chartHeight;
            boolean rising = e.getClosePrice() >= e.getOpenPrice();
            linePaint.setColor(rising != colorsReversed ? Color.rgb(0x26, 0xa6, 0x9a) : Color.rgb(0xef, 0x53, 0x50));
            if (mainDrawLine) {
                if (i > first) canvas.drawLine(prevX, prevY, x, y, linePaint);
            } else {
                float top = chartHeight - (e.getHighPrice() - min) / range * chartHeight;
                float bottom = chartHeight - (e.getLowPrice() - min) / range * chartHeight;
                canvas.drawLine(x, top, x, bottom, linePaint);
            }
            prevX = x;
            prevY = y;
        }
        if (dateTimeFormatter != null) {
            canvas.drawText(dateTimeFormatter.format(new Date(data.get(last).getTime())), 4, height - 4, textPaint);
        }
    }
}
