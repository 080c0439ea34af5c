/*
 * Classifies a touch sequence as a horizontal scroll, a vertical scroll or a click, and forwards
 * it to a TouchListener. Once a move passes touchSlop on its dominant axis, direction locks to
 * that axis until ACTION_UP or the next ACTION_DOWN, and every later move is forwarded on that
 * axis whatever its angle. A sequence that never locks ends in onClick.
 */
package com.wk.chart.config;

import android.view.MotionEvent;

public class TouchGestureDetector {
    private float startX;
    private float startY;
    /**
     * 0 means no axis yet, 1 vertical, 2 horizontal.
     */
    private int direction = 0;
    private boolean clickEnabled = true;
    private int touchSlop = 20;

    public interface TouchListener {
        void onHorizontalScroll(MotionEvent event, float dx, float dy);
        void onVerticalScroll(MotionEvent event, float dx, float dy);
        void onClick(MotionEvent event, float dx, float dy);
    }

    public void setTouchSlop(int slop) {
        this.touchSlop = slop;
    }

    private TouchListener listener;

    public TouchGestureDetector(TouchListener touchListener) {
        this.listener = touchListener;
    }

    private boolean dragging = false;

    public boolean isDragging() {
        return dragging;
    }

    public boolean onTouchEvent(MotionEvent event, float dx, float dy) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = dy;
                startX = dx;
                direction = 0;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = Math.abs(dy - startY);
                float deltaX = Math.abs(dx - startX);
                // Example with slop 20: from (0,0), a move to (25,10) locks horizontal, while a
                // move to (10,15) locks nothing.
                if (direction != 1 && (dragging || deltaX > deltaY && deltaX > touchSlop)) {
                    direction = 2;
                    dragging = true;
                    if (listener != null) {
                        listener.onHorizontalScroll(event, dx, dy);
                    }
                } else if (direction != 2 && (dragging || deltaX < deltaY && deltaY > touchSlop)) {
                    direction = 1;
                    dragging = true;
                    if (listener != null) {
                        listener.onVerticalScroll(event, dx, dy);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (direction == 0 && clickEnabled && listener != null) {
                    listener.onClick(event, dx, dy);
                }
                direction = 0;
                dragging = false;
                break;
            default:
                break;
        }
        // Only a horizontal lock reports the event as handled; ACTION_UP resets direction first,
        // so it returns false.
        if (direction == 2) {
            handled = true;
        }
        return handled;
    }
}
