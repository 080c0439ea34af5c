// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// maps data values to pixels of the content area (x grows right, y grows up).
package com.github.mikephil.charting.utils;

public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float xMin = 0f, xRange = 1f, yMin = 0f, yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin;
        xRange = deltaX == 0 ? 1f : deltaX;
        yMin = yChartMin;
        yRange = deltaY == 0 ? 1f : deltaY;
    }

    public MPPointD getPixelForValues(float x, float y) {
        double px = viewPortHandler.contentLeft() + (x - xMin) / xRange * viewPortHandler.contentWidth();
        double py = viewPortHandler.contentBottom() - (y - yMin) / yRange * viewPortHandler.contentHeight();
        return new MPPointD(px, py);
    }
}
