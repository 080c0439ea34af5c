package cn.welvarex.liveness.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mask over the camera preview: a dark screen with a round hole where the face goes, the
 * prompt above it and a ring that shows the progress.
 * Status: -1 idle, 0 a motion is running, 1 the frames are captured, 2 finished (the ring closes
 * with an animation, then the finished listener runs).
 */
public class FaceDetectRoundView extends View {
    public interface AnimatorFinishedListener {
        void onFinished();
    }

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect faceRect = new Rect();
    private int currentStatus = -1;
    private String motionText = "";
    private String errorTip = "";
    private float faceProportion;
    private float sweep;
    private AnimatorFinishedListener animatorFinishedListener;

    public FaceDetectRoundView(Context context) {
        this(context, null);
    }

    public FaceDetectRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        maskPaint.setColor(Color.argb(0xCC, 0, 0, 0));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(Color.rgb(0x3D, 0x7E, 0xFF));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
        tipPaint.setColor(Color.rgb(0xFF, 0x98, 0x20));
        tipPaint.setTextAlign(Paint.Align.CENTER);
        tipPaint.setTextSize(14 * density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int radius = (int) (Math.min(w, h) * 0.35f);
        int cx = w / 2;
        int cy = (int) (h * 0.4f);
        faceRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path hole = new Path();
        hole.setFillType(Path.FillType.EVEN_ODD);
        hole.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        hole.addCircle(faceRect.exactCenterX(), faceRect.exactCenterY(), faceRect.width() / 2f, Path.Direction.CW);
        canvas.drawPath(hole, maskPaint);
        canvas.drawArc(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom, -90, sweep, false, ringPaint);
        float textY = faceRect.top - textPaint.getTextSize();
        canvas.drawText(motionText, getWidth() / 2f, textY, textPaint);
        if (errorTip != null && !errorTip.isEmpty()) {
            canvas.drawText(errorTip, getWidth() / 2f, faceRect.bottom + 2 * tipPaint.getTextSize(), tipPaint);
        }
    }

    public void setCurrentStatus(int status) {
        currentStatus = status;
        if (status == 2) {
            ValueAnimator animator = ValueAnimator.ofFloat(sweep, 360f);
            animator.setDuration(400);
            animator.addUpdateListener(a -> {
                sweep = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animatorFinishedListener != null) {
                        animatorFinishedListener.onFinished();
                    }
                }
            });
            animator.start();
        } else {
            invalidate();
        }
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentMotion(String text) {
        motionText = text == null ? "" : text;
        errorTip = "";
        invalidate();
    }

    public void setErrorTip(String tip) {
        errorTip = tip;
        invalidate();
    }

    /** The share of the face in the round frame (0..1), shown as the ring's sweep. */
    public void setFaceProportion(float proportion) {
        faceProportion = Math.max(0f, Math.min(1f, proportion));
        sweep = 360f * faceProportion;
        invalidate();
    }

    /** The round frame in view coordinates. */
    public Rect getFaceRoundRect() {
        return new Rect(faceRect);
    }

    public void setAnimatorFinishedListener(AnimatorFinishedListener listener) {
        animatorFinishedListener = listener;
    }
}
