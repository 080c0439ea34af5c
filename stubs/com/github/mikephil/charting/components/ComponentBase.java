// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// base of the chart's parts that can be turned on and off.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
}
