/*
 * Stand-in for mylhyl Zxing-Scanner (com.mylhyl.zxing.scanner), which no registry serves.
 * The look of the scanner's viewfinder (frame, corners, laser, tip text, mask) and its beep.
 */
package com.mylhyl.zxing.scanner;

public final class ScannerOptions {
    int laserLineColor = 0xFF008AFF;
    int laserLineHeight = 2;
    int laserMoveSpeed = 6;
    boolean laserLineHide;
    int frameWidth = 240;
    int frameHeight = 240;
    int frameStrokeColor = 0x80FFFFFF;
    float frameStrokeWidth = 1f;
    boolean frameHide;
    int frameCornerColor = 0xFF008AFF;
    int frameCornerLength = 15;
    int frameCornerWidth = 2;
    boolean frameCornerHide;
    boolean frameCornerInside;
    int frameTopMargin;
    String tipText = "";
    int tipTextSize = 15;
    int tipTextColor = 0xFFFFFFFF;
    boolean tipTextToFrameTop;
    int tipTextToFrameMargin = 20;
    int mediaResId;
    int viewfinderMaskColor = 0x60000000;
    boolean viewfinderHide;
    boolean scanFullScreen;
    boolean showQrThumbnail;

    ScannerOptions() {
    }

    public int getFrameWidth() { return frameWidth; }
    public int getFrameHeight() { return frameHeight; }
    public int getFrameTopMargin() { return frameTopMargin; }
    public String getTipText() { return tipText; }
    public int getMediaResId() { return mediaResId; }
    public int getViewfinderMaskColor() { return viewfinderMaskColor; }
    public boolean isViewfinderHide() { return viewfinderHide; }

    public static final class Builder {
        private final ScannerOptions options = new ScannerOptions();

        public Builder() {
        }

        public Builder setLaserLineColor(int color) { options.laserLineColor = color; return this; }
        public Builder setLaserLineHeight(int height) { options.laserLineHeight = height; return this; }
        public Builder setLaserMoveSpeed(int speed) { options.laserMoveSpeed = speed; return this; }
        public Builder setLaserLineHide(boolean hide) { options.laserLineHide = hide; return this; }
        /** Frame size in dp. */
        public Builder setFrameSize(int width, int height) { options.frameWidth = width; options.frameHeight = height; return this; }
        public Builder setFrameStrokeColor(int color) { options.frameStrokeColor = color; return this; }
        public Builder setFrameStrokeWidth(float width) { options.frameStrokeWidth = width; return this; }
        public Builder setFrameHide(boolean hide) { options.frameHide = hide; return this; }
        public Builder setFrameCornerColor(int color) { options.frameCornerColor = color; return this; }
        public Builder setFrameCornerLength(int length) { options.frameCornerLength = length; return this; }
        public Builder setFrameCornerWidth(int width) { options.frameCornerWidth = width; return this; }
        public Builder setFrameCornerHide(boolean hide) { options.frameCornerHide = hide; return this; }
        public Builder setFrameCornerInside(boolean inside) { options.frameCornerInside = inside; return this; }
        /** Margin of the frame from the top in dp. */
        public Builder setFrameTopMargin(int margin) { options.frameTopMargin = margin; return this; }
        public Builder setTipText(String text) { options.tipText = text; return this; }
        public Builder setTipTextSize(int size) { options.tipTextSize = size; return this; }
        public Builder setTipTextColor(int color) { options.tipTextColor = color; return this; }
        public Builder setTipTextToFrameTop(boolean top) { options.tipTextToFrameTop = top; return this; }
        public Builder setTipTextToFrameMargin(int margin) { options.tipTextToFrameMargin = margin; return this; }
        /** Sound played when a code is read (a raw resource). */
        public Builder setMediaResId(int resId) { options.mediaResId = resId; return this; }
        public Builder setViewfinderMaskColor(int color) { options.viewfinderMaskColor = color; return this; }
        public Builder setViewfinderHide(boolean hide) { options.viewfinderHide = hide; return this; }
        public Builder setScanFullScreen(boolean full) { options.scanFullScreen = full; return this; }
        public Builder setCreateQrThumbnail(boolean thumbnail) { options.showQrThumbnail = thumbnail; return this; }

        public ScannerOptions build() {
            return options;
        }
    }
}
