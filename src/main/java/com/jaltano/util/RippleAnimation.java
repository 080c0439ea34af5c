/*
 * Plays a circular reveal by covering the container with an overlay that draws a mask bitmap and
 * erases a growing circle from it, so the content beneath shows through. from sizes the circle to
 * a given view and centres it on that view's absolute position. The constructor then picks the
 * container and works out how far the circle must grow. start adds the overlay and runs a
 * ValueAnimator whose updates enlarge the radius and redraw. When the animation ends, the end
 * listener runs, and then the overlay removes itself and recycles the mask.
 */
package com.jaltano.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import one.big.R;

public class RippleAnimation extends View {

  private Paint paint;
  private int currentRadius;
  private int maxRadius;
  private ViewGroup container;
  private float centerX, centerY;
  private Bitmap maskBitmap;
  private int startRadius;
  private ValueAnimator.AnimatorUpdateListener updateListener;
  private Animator.AnimatorListener animatorListener;
  private long duration;
  private boolean running;

  private AnimationEndListener animationEndListener;

  public static RippleAnimation from(View view, Bitmap maskBitmap, Activity activity) {
    // A 100x60 view at absolute (200, 400) gives a start radius of 50 and a centre of (250, 430).
    // Width and height are halved with integer division.
    int finalRadius = Math.max(view.getWidth(), view.getHeight()) / 2;

    float centerX = getAbsoluteX(view) + view.getWidth() / 2;
    float centerY = getAbsoluteY(view) + view.getHeight() / 2;

    RippleAnimation ripple = new RippleAnimation(activity, centerX, centerY, finalRadius);
    ripple.maskBitmap = maskBitmap;
    return ripple;
  }

  private RippleAnimation(Activity activity, float centerX, float centerY, int finalRadius) {
    super(activity);
    // Uses the view with id rootLayout if it exists, otherwise the window's decor view.
    container = activity.findViewById(R.id.rootLayout);
    if (container == null) {
      container = (ViewGroup) activity.getWindow().getDecorView();
    }

    startRadius = finalRadius;
    this.centerX = centerX;
    this.centerY = centerY;

    paint = new Paint();
    paint.setAntiAlias(true);
    // CLEAR makes the circle drawn with this paint erase pixels rather than paint them.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    // Must come after the container and centre are set, because computeMaxRadius reads them along
    // with the container's current right and bottom edges.
    computeMaxRadius();
    initListeners();
  }

  public void start() {
    // Prevents a second start from adding the view to the container while an animation is running.
    if (!running) {
      running = true;
      attachToContainer();
      getAnimator().start();
    }
  }

  /**
   * Read only when start builds the animator, so it must be set before start. If it is never set,
   * the duration stays 0.
   */
  public RippleAnimation setDuration(long duration) {
    this.duration = duration;
    return this;
  }

  private void initListeners() {
    animatorListener = new AnimatorListenerAdapter() {
      // The caller's listener runs while the overlay is still attached, before release removes it.
      @Override public void onAnimationEnd(Animator animation) {
        if (animationEndListener != null) {
          animationEndListener.onAnimationEnd();
        }
        running = false;
        release();
      }
    };

    updateListener = animation -> {
      updateRadius(animation);
    };
  }

  private void updateRadius(ValueAnimator animation) {
    // The value runs from 0 to maxRadius and is added to startRadius, so the circle grows outward
    // from the view's own size.
    float offset = (float) animation.getAnimatedValue();
    currentRadius = startRadius + (int) offset;
    postInvalidate();
  }

  // The largest diagonal of the four regions split at the ripple's bounding corner
  private void computeMaxRadius() {
    int valueX = startRadius;
    int valueY = startRadius;
    // With centre (250, 430), start radius 50 and a container ending at (1080, 1920), the split
    // point is (300, 480). The diagonals are about 566, 916, 1471 and 1637.7, so maxRadius is 1637
    // and the radius finally reaches 1687.
    RectF topLeft = new RectF(0, 0, centerX + valueX, centerY + valueY);
    RectF topRight = new RectF(topLeft.right, 0, container.getRight(), topLeft.bottom);
    RectF bottomLeft = new RectF(0, topLeft.bottom, topLeft.right, container.getBottom());
    RectF bottomRight =
            new RectF(bottomLeft.right, topLeft.bottom, container.getRight(), bottomLeft.bottom);
    double a = Math.pow(topLeft.width(), 2);
    double b = Math.pow(topLeft.height(), 2);
    double topLeftDistance = Math.sqrt(a + b);
    a = Math.pow(topRight.width(), 2);
    b = Math.pow(topRight.height(), 2);
    double topRightDistance = Math.sqrt(a + b);
    a = Math.pow(bottomLeft.width(), 2);
    b = Math.pow(bottomLeft.height(), 2);
    double bottomLeftDistance = Math.sqrt(a + b);
    a = Math.pow(bottomRight.width(), 2);
    b = Math.pow(bottomRight.height(), 2);
    double bottomRightDistance = Math.sqrt(a + b);
    a = Math.max(topLeftDistance, topRightDistance);
    b = Math.max(bottomLeftDistance, bottomRightDistance);
    maxRadius = (int) Math.max(a, b);
  }

  private void attachToContainer() {
    ViewGroup.LayoutParams params =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
    setLayoutParams(params);
    // Added last with MATCH_PARENT, the overlay covers the container and draws above its other
    // children.
    container.addView(this);
  }

  /**
   * This recycles this instance's mask bitmap, so nothing may draw it afterwards.
   */
  private void release() {
    if (container != null) {
      container.removeView(this);
      container = null;
    }

    if (maskBitmap != null) {
      if (!maskBitmap.isRecycled()) {
        maskBitmap.recycle();
      }
      maskBitmap = null;
    }

    if (paint != null) {
      paint = null;
    }
  }

  public static float getAbsoluteX(View view) {
    float x = view.getX();
    ViewParent parent = view.getParent();
    // Recursion stops at the first parent that isn't a View, so the sum covers every View
    // ancestor's position, translation included.
    if (parent instanceof View) {
      x += getAbsoluteX((View) parent);
    }
    return x;
  }

  public static float getAbsoluteY(View view) {
    float y = view.getY();
    ViewParent parent = view.getParent();
    if (parent instanceof View) {
      y += getAbsoluteY((View) parent);
    }
    return y;
  }

  @Override protected void onDraw(Canvas canvas) {
    int saveCount;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // In an offscreen layer, CLEAR erases only the mask and not the content under this view;
      // restoring the layer composites the result back.
      saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
    } else {
      saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
    }

    canvas.drawBitmap(maskBitmap, 0, 0, null);

    // The centre comes from absolute positions but is drawn in this view's coordinates, so it
    // matches the source view when the container's absolute position is zero.
    canvas.drawCircle(centerX, centerY, currentRadius, paint);

    canvas.restoreToCount(saveCount);
  }

  private ValueAnimator getAnimator() {
    ValueAnimator animator = ValueAnimator.ofFloat(0, maxRadius).setDuration(duration);
    animator.addUpdateListener(updateListener);
    animator.addListener(animatorListener);
    return animator;
  }

  public RippleAnimation setAnimationEndListener(AnimationEndListener listener) {
    this.animationEndListener = listener;
    return this;
  }
  @Override public boolean onTouchEvent(MotionEvent event) {
    // Consuming every touch keeps input from the views beneath while the overlay is shown.
    return true;
  }
  public interface AnimationEndListener {
    void onAnimationEnd();
  }
}
