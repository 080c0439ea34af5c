// Stand-in for the zxing camera scanner (CameraManager, CaptureHandler, ViewfinderView, ZxingConfig) that the
// app took from a zxing scanner library and that is not in this tree; the camera is a device, so
// this is a plain stand-in: it runs the preview state; with no camera frames, nothing is decoded.
package com.jaltano.view.zxing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CaptureHandler extends Handler {
    /** Message: restart the preview and decoding (sent by the screen after a failed result). */
    public static final int RESTART_PREVIEW = 6;

    private final Activity activity;
    private final CameraManager cameraManager;
    private boolean running;

    public CaptureHandler(Activity activity, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        running = true;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        if (msg.what == RESTART_PREVIEW) {
            cameraManager.startPreview();
        }
    }

    public void quit() {
        running = false;
        cameraManager.stopPreview();
        removeCallbacksAndMessages(null);
    }
}
