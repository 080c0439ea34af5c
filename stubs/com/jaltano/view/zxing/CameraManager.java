// Stand-in for the zxing camera scanner (CameraManager, CaptureHandler, ViewfinderView, ZxingConfig) that the
// app took from a zxing scanner library and that is not in this tree; the camera is a device, so
// this is a plain stand-in: it keeps the preview surface but opens no camera, so no frames come.
package com.jaltano.view.zxing;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraManager {
    private final Context context;
    private final ZxingConfig config;
    private SurfaceHolder holder;
    private boolean previewing;

    public CameraManager(Context context, ZxingConfig config) {
        this.context = context;
        this.config = config;
    }

    public synchronized boolean isOpen() {
        return holder != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("no preview surface");
        }
        this.holder = holder;
    }

    public synchronized void closeDriver() {
        stopPreview();
        holder = null;
    }

    public synchronized void startPreview() {
        previewing = holder != null;
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    public synchronized boolean isPreviewing() {
        return previewing;
    }

    /** The scan frame in the middle of the preview, 3/5 of its shorter side. */
    public synchronized Rect getFramingRect() {
        if (holder == null || holder.getSurfaceFrame() == null) {
            return null;
        }
        Rect surface = holder.getSurfaceFrame();
        int size = Math.min(surface.width(), surface.height()) * 3 / 5;
        int left = (surface.width() - size) / 2;
        int top = (surface.height() - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }

    public ZxingConfig getConfig() {
        return config;
    }
}
