package com.jaltano.view.zxing;

import android.graphics.Color;

import java.io.Serializable;

/**
 * What the QR scanner shows and does: beep and vibration on a result, the colours of the frame
 * corners and of the scan line, and whether the whole preview (not only the frame) is decoded.
 */
public class ZxingConfig implements Serializable {
    private boolean playBeep = true;
    private boolean shake = true;
    private boolean fullScreenScan = true;
    private int reactColor = Color.parseColor("#FF2F7DF6");
    private int frameLineColor = Color.parseColor("#80FFFFFF");
    private int scanLineColor = Color.parseColor("#FF2F7DF6");

    public boolean isPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }

    public int getReactColor() {
        return reactColor;
    }

    public void setReactColor(int reactColor) {
        this.reactColor = reactColor;
    }

    public int getFrameLineColor() {
        return frameLineColor;
    }

    public void setFrameLineColor(int frameLineColor) {
        this.frameLineColor = frameLineColor;
    }

    public int getScanLineColor() {
        return scanLineColor;
    }

    public void setScanLineColor(int scanLineColor) {
        this.scanLineColor = scanLineColor;
    }
}
