/*
 * A vertical wheel picker that draws a list of strings around its middle, each row shrinking and
 * fading with its distance from the centre. Dragging adds to a pixel offset; whenever it passes
 * half a row the list itself is rotated by one, so the selected index stays put and items move
 * under it. On release a Timer ticks every 10 ms and posts to a Handler, which eases the offset
 * back to zero and then reports the centred string to the listener.
 */
package com.jaltano.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaltano.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import one.big.R;

public class PickerView extends View {
    //设置选择监听
    private OnSelectListener listener;
    //滚动任务
    private ScrollTask scrollTask;

    private int viewHeight;//选择器的高度
    private int viewWidth;//选择器的宽度
    private int selectedIndex;//选中条目的下标

    private Timer timer;//定时器
    private Paint textPaint;//用于创建绘制文字的画笔
    private float lastTouchY;//最后触摸的位置的Y的坐标
    /**
     * Both sizes are overwritten in onMeasure before anything is drawn, since onDraw waits for
     * laidOut.
     */
    private float maxTextSize = 16;//最大的文字尺寸
    private float minTextSize = 14;//最小的文字尺寸
    private float maxAlpha = 255;//最大不透明值(越接近0越透明)
    private float minAlpha = 120;//最小不透明值
    private int textColor = AppUtils.resolveThemeColor(getContext(),R.attr.b1_text_white_or_black);
    /**
     * Drag distance in pixels not yet absorbed by rotating the list; zero when a row is exactly
     * centred.
     */
    private float offset = 0;//滚动坐标
    private boolean laidOut = false;//是否已经布局

    private List<String> items = new ArrayList<>();//显示的字符串数据源

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    private void notifySelect() {
        if (listener != null) {
            listener.onSelect(items.get(selectedIndex));
        }
    }

    /**
     * 设置每一项的字符串
     */
    public void setData(List<String> data) {
        // The list is kept, not copied, and later rotations reorder it in place, so it must allow
        // remove and add; selection starts at the middle index, e.g. 2 for 5 items.
        items = data;
        selectedIndex = data.size() / 2;
        invalidate();
    }

    /**
     * 选择选项
     */
    public void setSelected(int selected) {
        selectedIndex = selected;
        // Rotates the list so the chosen item sits at the middle index. Example with a to e and
        // selected 4: distance is 2 - 4 = -2, two shifts up give c d e a b, and selectedIndex
        // drops to 2, which now holds e.
        int distance = items.size() / 2 - selectedIndex;

        if (distance < 0) {
            for (int i = 0; i < -distance; i++) {
                shiftItemsUp();
                selectedIndex--;
            }
        } else if (distance > 0) {
            for (int i = 0; i < distance; i++) {
                shiftItemsDown();
                selectedIndex++;
            }
        }
        invalidate();
    }

    /**
     * 选择选项
     */
    public void setSelected(String mSelectItem) {
        for (int i = 0; i < items.size(); i++) {
            // Only the first equal item is selected; with no match nothing changes.
            if (items.get(i).equals(mSelectItem)) {
                setSelected(i);
                break;
            }
        }
    }

    /**
     * 选中的条目向上滚动（选中的条目的下标变大）
     */
    private void shiftItemsUp() {
        String str = items.get(0);
        items.remove(0);
        items.add(str);
    }

    /**
     * 选中的条目向下滚动（选中的条目的下标变小）
     */
    private void shiftItemsDown() {
        String str = items.get(items.size() - 1);
        items.remove(items.size() - 1);
        items.add(0, str);
    }

    /**
     * 测量视图尺寸
     *
     * @param widthMeasureSpec  宽度
     * @param heightMeasureSpec 高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // Example: height 300 gives a maximum text size of 50 and a minimum of 25, so one row
        // spacing is 25 * 2.8 = 70 px.
        maxTextSize = viewHeight / 6f;
        minTextSize = maxTextSize / 2;
        laidOut = true;
        invalidate();
    }

    private void initView() {
        timer = new Timer();
        items = new ArrayList<>();
        //初始化画笔
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
    }

    /**
     * 绘制视图
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!laidOut) {
            return;//还未布局
        }
        drawContent(canvas);
    }

    /**
     * 绘制ui的内容
     */
    private void drawContent(Canvas canvas) {
        //绘制中间的选择框
        //线条颜色
        textPaint.setColor(AppUtils.resolveThemeColor(getContext(),R.attr.b1_ve_tab_bottom_auxiliary_line));

        // 绘制上横线
        textPaint.setStrokeWidth(4);
        canvas.drawLine(
                0,
                (float) (viewHeight / 2.0 + offset) - maxTextSize/4- 40,
                viewWidth,
                (float) (viewHeight / 2.0 + offset) - maxTextSize/4 - 40, textPaint);


        //计算缩放比例(基于相对整个画板高度的一般的抛物线)
        float scale = computeScale(viewHeight / 4f, offset);
        //计算最大最小字号的差值
        float delta = maxTextSize - minTextSize;
        //基于缩放比例算出来的当前字号
        float size = (float) (minTextSize + delta * scale);
        //基于缩放比例算出来的当前字体颜色透明度
        float alpha = (float) (minAlpha + (maxAlpha - minAlpha) * scale);
        //绘制选中条目
        textPaint.setColor(textColor);
        textPaint.setTextSize(size);
        textPaint.setAlpha((int) alpha);
        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + offset);
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Subtracting the middle of the font's top and bottom puts the text's vertical centre on y
        // rather than its baseline.
        float baseline = (float) (y - (fontMetricsInt.bottom / 2.0 + fontMetricsInt.top / 2.0));
        canvas.drawText(items.get(selectedIndex), x, baseline, textPaint);

        //线条颜色
        textPaint.setColor(AppUtils.resolveThemeColor(getContext(),R.attr.b1_ve_tab_bottom_auxiliary_line));
        // 绘制下横线
        textPaint.setStrokeWidth(4);
        canvas.drawLine(
                0,
                baseline + 40,
                viewWidth,
                baseline+ 40, textPaint);

        //绘制选中项上面的文字（选中的上面的条目可能有多个）
        int i = 1;
        // Draws every item above and then below the selection; rows far enough away reach scale 0
        // and are drawn at minimum size and alpha.
        while (selectedIndex - i >= 0) {
            drawItem(canvas, i, -1);
            i++;
        }

        //绘制选中项下面的文字（选中的下面的条目可能有多个）
        i = 1;
        while (selectedIndex + i < items.size()) {
            drawItem(canvas, i, 1);
            i++;
        }
    }

    private void drawItem(Canvas canvas, int position, int sign) {
        // With rows 70 px apart, offset 0 and a quarter height of 75, the first row above has d =
        // 70 and scale 1 - (70/75)^2 ≈ 0.13, giving size ≈ 28 and alpha ≈ 137; the second row has
        // d = 140 and scale 0.
        float d = position * minTextSize * 2.8f + (offset * sign);//根据滚动距离，手指一次滑动对y坐标的影响
        float scale = computeScale(viewHeight / 4f, d);//根据当前距离计算缩放比
        float delta = maxTextSize - minTextSize;
        float size = (float) (minTextSize + delta * scale);
        //基于缩放比例算出来的当前字体颜色透明度
        float alpha = (float) (minAlpha + (maxAlpha - minAlpha) * scale);
        textPaint.setColor(textColor);
        textPaint.setTextSize(size);

        textPaint.setAlpha((int) alpha);
        float y = (float) (viewHeight / 2.0 + sign * d);
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        float baseline = (float) (y - (fontMetricsInt.bottom / 2.0 + fontMetricsInt.top / 2.0));
        // Sign -1 reads items before the selection and places them above the centre; sign 1 does
        // the same below.
        canvas.drawText(items.get(selectedIndex + sign * position), (float) (viewWidth / 2.0), baseline, textPaint);
    }

    private float computeScale(float totalScale, float offset) {
        // An inverted parabola: 1 at offset 0, falling to 0 when offset equals totalScale and
        // clamped at 0 beyond it.
        float f = (float) (1.0 - Math.pow((offset / totalScale), 2));
        if (f < 0) {
            f = 0;
        }
        return f;

    }

    /**
     * 处理触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        // Consuming every event, the down included, keeps the move and up events coming to this
        // view.
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        // A new touch stops any settling animation so the finger takes over the offset.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void onTouchMove(MotionEvent event) {
        offset += event.getY() - lastTouchY;
        // Past half a row the list rotates and a full row is taken off, e.g. with 70 px rows an
        // offset of 40 rotates down and becomes -30.
        if (offset > (minTextSize * 2.8f) / 2.0f) {
            shiftItemsDown();
            offset -= minTextSize * 2.8f;
        } else if (offset < (minTextSize * -2.8f) / 2.0f) {
            shiftItemsUp();
            offset += minTextSize * 2.8f;
        }
        lastTouchY = event.getY();
        invalidate();//重绘
    }

    private void onTouchUp(MotionEvent event) {
        // An offset already about zero needs no settling, and no selection is reported.
        if (Math.abs(offset) < 0.0001) {
            offset = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        // The timer is cancelled and cleared on detach; a cancelled Timer accepts no new tasks, so
        // a fresh one is made.
        if (timer == null) {
            timer = new Timer();
        }
        scrollTask = new ScrollTask(handler);
        timer.schedule(scrollTask, 0, 10);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        scrollTask = null;
        handler.removeCallbacksAndMessages(null);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick moves the offset 2 px toward zero and, once within 2 px, snaps it; the
            // scrollTask check makes the listener fire once per settle. From -30 this takes about
            // 16 ticks, roughly 160 ms.
            if (Math.abs(offset) < 2.0f) {
                offset = 0;
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelect();
                }
            } else {
                offset -= offset / Math.abs(offset) * 2;
            }
            invalidate();
        }
    };

    /**
     * 滚动任务，控制滚动坐标
     */
    class ScrollTask extends TimerTask {
        Handler handler;

        public ScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Runs on the Timer's background thread, so it only sends a message and leaves the
            // offset and drawing to the handler.
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * 选择回调
     */
    public interface OnSelectListener {
        void onSelect(String item);
    }
}
