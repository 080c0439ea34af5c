// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// a point in pixels.
package com.github.mikephil.charting.utils;

public class MPPointD {
    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
