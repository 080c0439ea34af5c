package com.jaltano.view.zxing;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera, shows its preview on a surface and hands single preview frames to the
 * decoder. The framing rectangle is the centred square the viewfinder draws.
 */
@SuppressWarnings("deprecation")
public class CameraManager {

    private final Context context;
    private final ZxingConfig config;
    private Camera camera;
    private boolean previewing;
    private Rect framingRect;
    private Point previewSize;

    public CameraManager(Context context, ZxingConfig config) {
        this.context = context;
        this.config = config;
    }

    public ZxingConfig getConfig() {
        return config;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /** Opens the camera and attaches its preview to the surface. */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
        Camera.Parameters parameters = theCamera.getParameters();
        if (parameters != null) {
            Camera.Size size = parameters.getPreviewSize();
            if (size != null) {
                previewSize = new Point(size.width, size.height);
            }
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                theCamera.setParameters(parameters);
            }
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** Asks for the next preview frame; it reaches the callback once. */
    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    /** Size of the preview frames (width, height), or null before the camera is open. */
    public synchronized Point getPreviewSize() {
        return previewSize;
    }

    /** The centred square (5/8 of the screen width) where codes are aimed, in screen pixels. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int side = metrics.widthPixels * 5 / 8;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 3;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }
}
