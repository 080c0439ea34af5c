// Stand-in for the zxing camera scanner (CameraManager, CaptureHandler, ViewfinderView, ZxingConfig) that the
// app took from a zxing scanner library and that is not in this tree; the camera is a device, so
// this is a plain stand-in: the scanner settings.
package com.jaltano.view.zxing;

import java.io.Serializable;

public class ZxingConfig implements Serializable {
    private boolean playBeep = true;
    private boolean shake = true;
    private boolean fullScreenScan = true;
    private int frameLineColor = 0xFF3D7EFF;
    private int scanLineColor = 0xFF3D7EFF;

    public boolean isPlayBeep() { return playBeep; }
    public void setPlayBeep(boolean playBeep) { this.playBeep = playBeep; }
    public boolean isShake() { return shake; }
    public void setShake(boolean shake) { this.shake = shake; }
    public boolean isFullScreenScan() { return fullScreenScan; }
    public void setFullScreenScan(boolean fullScreenScan) { this.fullScreenScan = fullScreenScan; }
    public int getFrameLineColor() { return frameLineColor; }
    public void setFrameLineColor(int color) { frameLineColor = color; }
    public int getScanLineColor() { return scanLineColor; }
    public void setScanLineColor(int color) { scanLineColor = color; }
}
