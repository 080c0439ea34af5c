package com.jaltano.view.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the scanner's overlay: a dimmed mask around the framing square, its corners and a scan
 * line moving down inside it.
 */
public class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 20L;
    private static final int MASK_COLOR = 0x60000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ZxingConfig config = new ZxingConfig();
    private CameraManager cameraManager;
    private int scanLineTop = -1;
    private boolean released;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewfinderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setZxingConfig(ZxingConfig config) {
        this.config = config != null ? config : new ZxingConfig();
        invalidate();
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        released = false;
        invalidate();
    }

    /** Starts the scan line again from the top. */
    public void refresh() {
        scanLineTop = -1;
        released = false;
        invalidate();
    }

    /** Stops drawing and animating. */
    public void release() {
        released = true;
        cameraManager = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cameraManager == null || released) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int[] location = new int[2];
        getLocationOnScreen(location);
        Rect local = new Rect(frame);
        local.offset(-location[0], -location[1]);
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, local.top, paint);
        canvas.drawRect(0, local.top, local.left, local.bottom + 1, paint);
        canvas.drawRect(local.right + 1, local.top, width, local.bottom + 1, paint);
        canvas.drawRect(0, local.bottom + 1, width, height, paint);

        paint.setColor(config.getFrameLineColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRect(local, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(config.getReactColor());
        int corner = local.width() / 12;
        int thick = Math.max(4, local.width() / 80);
        canvas.drawRect(local.left, local.top, local.left + corner, local.top + thick, paint);
        canvas.drawRect(local.left, local.top, local.left + thick, local.top + corner, paint);
        canvas.drawRect(local.right - corner, local.top, local.right, local.top + thick, paint);
        canvas.drawRect(local.right - thick, local.top, local.right, local.top + corner, paint);
        canvas.drawRect(local.left, local.bottom - thick, local.left + corner, local.bottom, paint);
        canvas.drawRect(local.left, local.bottom - corner, local.left + thick, local.bottom, paint);
        canvas.drawRect(local.right - corner, local.bottom - thick, local.right, local.bottom, paint);
        canvas.drawRect(local.right - thick, local.bottom - corner, local.right, local.bottom, paint);

        if (scanLineTop < local.top || scanLineTop > local.bottom - thick) {
            scanLineTop = local.top;
        } else {
            scanLineTop += Math.max(2, local.height() / 100);
        }
        paint.setColor(config.getScanLineColor());
        canvas.drawRect(local.left + thick, scanLineTop, local.right - thick, scanLineTop + thick / 2f, paint);

        postInvalidateDelayed(ANIMATION_DELAY, local.left, local.top, local.right, local.bottom);
    }
}
