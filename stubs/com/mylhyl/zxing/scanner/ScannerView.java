/*
 * Stand-in for mylhyl Zxing-Scanner (com.mylhyl.zxing.scanner), which no registry serves.
 * The camera is a device, so this view draws the viewfinder (mask, frame and tip text) and keeps
 * the listener; a code reaches the listener through QRDecode (from a picture) or decode(Bitmap).
 */
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.mylhyl.zxing.scanner.decode.QRDecode;

public class ScannerView extends FrameLayout {

    private OnScannerCompletionListener listener;
    private ScannerOptions options = new ScannerOptions.Builder().build();
    private boolean previewing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void setScannerOptions(ScannerOptions options) {
        this.options = options;
        invalidate();
    }

    public ScannerOptions getScannerOptions() {
        return options;
    }

    /** Starts the preview (call from the activity's onResume). */
    public void onResume() {
        previewing = true;
        invalidate();
    }

    /** Stops the preview (call from the activity's onPause). */
    public void onPause() {
        previewing = false;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void toggleLight(boolean on) {
    }

    public void restartPreviewAfterDelay(long delayMS) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                previewing = true;
            }
        }, delayMS);
    }

    /** Reads a code from the frame given, as the camera would, and reports it to the listener. */
    public void decode(Bitmap frame) {
        if (listener != null) {
            QRDecode.decodeQR(frame, listener);
        }
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (options.viewfinderHide) return;
        float w = dp(options.frameWidth);
        float h = dp(options.frameHeight);
        float left = (getWidth() - w) / 2f;
        float top = options.frameTopMargin > 0 ? dp(options.frameTopMargin) : (getHeight() - h) / 2f;
        RectF frame = new RectF(left, top, left + w, top + h);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.viewfinderMaskColor);
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        if (!options.frameHide) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(options.frameStrokeWidth));
            paint.setColor(options.frameStrokeColor);
            canvas.drawRect(frame, paint);
        }
        if (!options.frameCornerHide) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(options.frameCornerColor);
            float len = dp(options.frameCornerLength);
            float cw = dp(options.frameCornerWidth);
            canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + cw, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + cw, frame.top + len, paint);
            canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + cw, paint);
            canvas.drawRect(frame.right - cw, frame.top, frame.right, frame.top + len, paint);
            canvas.drawRect(frame.left, frame.bottom - cw, frame.left + len, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - len, frame.left + cw, frame.bottom, paint);
            canvas.drawRect(frame.right - len, frame.bottom - cw, frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - cw, frame.bottom - len, frame.right, frame.bottom, paint);
        }
        if (options.tipText != null && !options.tipText.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(options.tipTextColor);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.tipTextSize, getResources().getDisplayMetrics()));
            paint.setTextAlign(Paint.Align.CENTER);
            float margin = dp(options.tipTextToFrameMargin);
            float y = options.tipTextToFrameTop ? frame.top - margin : frame.bottom + margin + paint.getTextSize();
            canvas.drawText(options.tipText, getWidth() / 2f, y, paint);
        }
    }
}
