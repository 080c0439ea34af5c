/*
 * Stops intercepting a gesture once the finger has moved horizontally more than the touch slop
 * from where it went down, leaving the move to child views; all other events go to
 * SuperSwipeRefreshLayout's own interception.
 */
package com.jaltano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.jaltano.util.SuperSwipeRefreshLayout;

public class VpSwipeRefreshLayout extends SuperSwipeRefreshLayout {

    private float downX;
    private int touchSlop;

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = MotionEvent.obtain(ev).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                // Only horizontal distance is compared, so a vertical drag of any length still
                // reaches the parent's check.
                if (Math.abs(moveX - downX) > touchSlop) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
