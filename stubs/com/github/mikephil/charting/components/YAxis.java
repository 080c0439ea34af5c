// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// a y axis, left or right.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency dependency;

    public YAxis(AxisDependency dependency) { this.dependency = dependency; }
    public AxisDependency getAxisDependency() { return dependency; }
}
