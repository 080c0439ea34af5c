package com.jaltano.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh container with a custom header: dragging the single content child down (when it
 * cannot scroll further up) moves it and reveals the header view above it. Released past the
 * header's height it refreshes: the header stays shown and the listeners are told; setRefreshing(false)
 * puts the content back.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    /** Follows the pull: distance in px, whether a release now would refresh, and the refresh. */
    public interface OnPullRefreshListener {
        void onRefresh();

        default void onPullDistance(int distance) {
        }

        default void onPullEnable(boolean enable) {
        }
    }

    /** A plain refresh callback (the SwipeRefreshLayout form). */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int DEFAULT_HEADER_HEIGHT_DP = 50;
    private static final int ANIMATE_DURATION_MS = 250;

    private final FrameLayout headViewContainer;
    private View target;
    private final int touchSlop;
    private final int defaultHeaderHeight;
    private int headerViewHeight;

    private OnPullRefreshListener pullRefreshListener;
    private OnRefreshListener refreshListener;

    private boolean refreshing;
    private boolean beingDragged;
    private boolean targetScrollWithLayout = true;
    private float initialDownY;
    private float initialMotionY;
    private int activePointerId = -1;
    /** How far the content is pulled down, in px. */
    private int currentOffset;
    private ValueAnimator offsetAnimator;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_HEADER_HEIGHT_DP, context.getResources().getDisplayMetrics());
        headerViewHeight = defaultHeaderHeight;
        headViewContainer = new FrameLayout(context);
        headViewContainer.setVisibility(View.GONE);
        addView(headViewContainer);
        setChildrenDrawingOrderEnabled(true);
    }

    /** The view shown in the gap while pulling and refreshing. */
    public void setHeaderView(View child) {
        if (child == null) {
            return;
        }
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        headViewContainer.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headViewContainer.addView(child, params);
    }

    /** Whether the content moves down with the pull (true) or stays and the header slides in over it. */
    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.pullRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Refreshing, or the content pulled down by the user at this moment. */
    public boolean isRefreshingOrPulling() {
        return refreshing || beingDragged || currentOffset > 0;
    }

    /**
     * Shows (true) or ends (false) the refreshing state. Set from code, it does not call the
     * listeners; only a pull released past the header does.
     */
    public void setRefreshing(boolean refreshing) {
        setRefreshing(refreshing, false);
    }

    private void setRefreshing(boolean refreshing, boolean notify) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            headViewContainer.setVisibility(View.VISIBLE);
            animateOffsetTo(headerViewHeight, null);
            if (notify) {
                if (pullRefreshListener != null) {
                    pullRefreshListener.onRefresh();
                }
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        } else {
            collapse();
        }
    }

    /** Puts the content back up and hides the header once it is there. */
    private void collapse() {
        animateOffsetTo(0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!refreshing && currentOffset == 0) {
                    headViewContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    private void animateOffsetTo(int to, Animator.AnimatorListener listener) {
        if (offsetAnimator != null) {
            offsetAnimator.cancel();
        }
        if (currentOffset == to) {
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }
        offsetAnimator = ValueAnimator.ofInt(currentOffset, to);
        offsetAnimator.setDuration(ANIMATE_DURATION_MS);
        offsetAnimator.setInterpolator(new DecelerateInterpolator());
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        if (listener != null) {
            offsetAnimator.addListener(listener);
        }
        offsetAnimator.start();
    }

    private void setOffset(int offset) {
        currentOffset = Math.max(0, offset);
        requestLayout();
        invalidate();
    }

    private void ensureTarget() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != headViewContainer) {
                    target = child;
                    break;
                }
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The header is drawn last, over the content when the content does not move.
        int headerIndex = indexOfChild(headViewContainer);
        if (headerIndex < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return headerIndex;
        }
        if (i >= headerIndex) {
            return i + 1;
        }
        return i;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTarget();
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        }
        headViewContainer.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int measuredHeader = headViewContainer.getMeasuredHeight();
        headerViewHeight = measuredHeader > 0 ? measuredHeader : defaultHeaderHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureTarget();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeight = height - getPaddingTop() - getPaddingBottom();
        if (target != null) {
            int targetTop = top + (targetScrollWithLayout ? currentOffset : 0);
            target.layout(left, targetTop, left + childWidth, targetTop + childHeight);
        }
        int headerTop = top + currentOffset - headerViewHeight;
        headViewContainer.layout(left, headerTop, left + childWidth, headerTop + headerViewHeight);
    }

    /** A layout no one listens to leaves the pull to the content (another refresh layout inside it). */
    private boolean hasListener() {
        return pullRefreshListener != null || refreshListener != null;
    }

    /** Whether the content can still scroll up (then a downward drag scrolls it, not refreshes). */
    public boolean isChildScrollToTop() {
        ensureTarget();
        return target == null || !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();
        final int action = ev.getActionMasked();
        if (!isEnabled() || refreshing || !isChildScrollToTop() || !hasListener()) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                beingDragged = false;
                initialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return false;
                }
                float y = ev.getY(index);
                if (y - initialDownY > touchSlop && !beingDragged) {
                    initialMotionY = initialDownY + touchSlop;
                    beingDragged = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                activePointerId = -1;
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (!isEnabled() || refreshing || !isChildScrollToTop() || !hasListener()) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                initialDownY = ev.getY();
                initialMotionY = initialDownY;
                beingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return false;
                }
                float y = ev.getY(index);
                if (!beingDragged && y - initialDownY > touchSlop) {
                    initialMotionY = initialDownY + touchSlop;
                    beingDragged = true;
                }
                if (beingDragged) {
                    int offset = (int) ((y - initialMotionY) * DRAG_RATE);
                    if (offset < 0) {
                        offset = 0;
                    }
                    headViewContainer.setVisibility(View.VISIBLE);
                    setOffset(offset);
                    if (pullRefreshListener != null) {
                        pullRefreshListener.onPullDistance(offset);
                        pullRefreshListener.onPullEnable(offset >= headerViewHeight);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean wasDragged = beingDragged;
                beingDragged = false;
                activePointerId = -1;
                if (wasDragged && action == MotionEvent.ACTION_UP && currentOffset >= headerViewHeight) {
                    setRefreshing(true, true);
                } else {
                    collapse();
                }
                return false;
            }
            default:
                break;
        }
        return true;
    }
}
