// Stand-in for the zxing camera scanner (CameraManager, CaptureHandler, ViewfinderView, ZxingConfig) that the
// app took from a zxing scanner library and that is not in this tree; the camera is a device, so
// this is a plain stand-in: the view draws the dimmed preview with the scan frame.
package com.jaltano.view.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ZxingConfig config = new ZxingConfig();
    private CameraManager cameraManager;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x60000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setZxingConfig(ZxingConfig config) {
        this.config = config == null ? new ZxingConfig() : config;
        invalidate();
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    /** Redraws the scan frame after a result was handled. */
    public void refresh() {
        invalidate();
    }

    public void release() {
        cameraManager = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
        if (frame == null) {
            int size = Math.min(w, h) * 3 / 5;
            frame = new Rect((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
        }
        canvas.drawRect(0, 0, w, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, w, h, maskPaint);
        framePaint.setColor(config.getFrameLineColor());
        canvas.drawRect(frame, framePaint);
    }
}
