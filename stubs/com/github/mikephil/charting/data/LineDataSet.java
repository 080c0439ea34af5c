// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// the points of one line and how it is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private final List<Entry> values;
    private final String label;
    private boolean drawCircles = true;
    private boolean drawValues = true;
    private boolean drawFilled = false;
    private float lineWidth = 1f;
    private int color = Color.rgb(140, 234, 255);
    private Drawable fillDrawable;
    private float valueTextSize = 17f;
    private float cubicIntensity = 0.2f;
    private Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<>() : values;
        this.label = label;
    }

    public List<Entry> getValues() { return values; }
    public String getLabel() { return label; }
    public int getEntryCount() { return values.size(); }
    public YAxis.AxisDependency getAxisDependency() { return YAxis.AxisDependency.LEFT; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setDrawFilled(boolean enabled) { drawFilled = enabled; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setLineWidth(float width) { lineWidth = width; }
    public float getLineWidth() { return lineWidth; }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }
    public Drawable getFillDrawable() { return fillDrawable; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public float getValueTextSize() { return valueTextSize; }
    public void setCubicIntensity(float intensity) { cubicIntensity = Math.max(0.05f, Math.min(1f, intensity)); }
    public float getCubicIntensity() { return cubicIntensity; }
    public void setMode(Mode mode) { this.mode = mode; }
    public Mode getMode() { return mode; }

    public float getXMin() { float m = Float.MAX_VALUE; for (Entry e : values) m = Math.min(m, e.getX()); return m; }
    public float getXMax() { float m = -Float.MAX_VALUE; for (Entry e : values) m = Math.max(m, e.getX()); return m; }
    public float getYMin() { float m = Float.MAX_VALUE; for (Entry e : values) m = Math.min(m, e.getY()); return m; }
    public float getYMax() { float m = -Float.MAX_VALUE; for (Entry e : values) m = Math.max(m, e.getY()); return m; }
}
