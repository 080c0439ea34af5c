// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// the animation phases of a chart (no animation: both phases are 1).
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    private float phaseX = 1f;
    private float phaseY = 1f;

    public float getPhaseX() { return phaseX; }
    public float getPhaseY() { return phaseY; }
    public void setPhaseX(float phase) { phaseX = phase; }
    public void setPhaseY(float phase) { phaseY = phase; }
}
