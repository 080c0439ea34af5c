/*
 * Holds the state that one chart indicator shares with its renderers: bounds, a matrix, padding,
 * an enabled flag, spacing, and two ranges called values and limits. A chart calls resetRange,
 * then applyValues for each entry, and each subclass widens the ranges from the entry fields it
 * tracks. The stacked renderer then reads the extremes, getRange and getRatio to size the vertical
 * axis. The ranges hold the entries' own ChartValue objects, not copies.
 */
package com.wk.chart.indicator;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.entry.ChartValue;
import com.wk.chart.entry.DataEntry;
import com.wk.chart.layer.BaseRenderer;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseIndicator <T extends DataEntry> {

    private final Matrix matrix = new Matrix();

    /**
     * Limits and values are separate ranges, and getRange uses only the values.
     */
    private ChartValue maxLimit, minLimit;
    private ChartValue maxValue, minValue;

    /**
     * Renderers drawn for this indicator, kept in insertion order.
     */
    private final List<BaseRenderer> entries = new ArrayList<>();
    private IndicatorType scaleMode;

    private float offset;
    private float spacing;

    private RectF bounds = new RectF();

    private int leftPadding = 0;
    private int topPadding = 0;
    private int rightPadding = 0;
    private int bottomPadding = 0;

    private boolean enabled = true;

    private float translation = 0;

    //sentinel values used when the range is reset
    private final ChartValue lowestBound, highestBound;
    //fraction of the value range added above the maximum
    private float ratio = 10 / 100f;

    /**
     * The four range fields stay null until resetRange runs, and getRange reads both value ends,
     * so a reset has to come before it.
     */
    public BaseIndicator(IndicatorType scaleType) {
        scaleMode = scaleType;

        lowestBound = new ChartValue();
        highestBound = new ChartValue();
        lowestBound.ratio = -Float.MAX_VALUE;
        highestBound.ratio = Float.MAX_VALUE;
    }

    /**
     * Minimums start at the highest sentinel and maximums at the lowest, so the first compared
     * value always replaces them. The setters swap references and never write into the sentinels,
     * so the sentinels stay intact for the next reset.
     */
    public void resetRange() {
        minLimit = minValue = highestBound;
        maxLimit = maxValue = lowestBound;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public RectF getBounds() {
        return bounds;
    }

    /**
     * Writes into the current rect. After setBounds(RectF) that rect is the caller's own object,
     * so this call changes it too.
     */
    public void setBounds(float left, float top, float right, float bottom) {
        bounds.set(left, top, right, bottom);
    }

    public void setBounds(RectF rect) {
        // Keeps the given rect itself, so later changes the caller makes to it also move this
        // indicator.
        bounds = rect;
    }

    public List<BaseRenderer> getEntries() {
        return entries;
    }

    public void addEntry(BaseRenderer layer) {
        entries.add(layer);
    }

    public int getLeftPadding() {
        return leftPadding;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public int getRightPadding() {
        return rightPadding;
    }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public IndicatorType getScaleMode() {
        return scaleMode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ChartValue getMaxValue() {
        return maxValue;
    }

    /**
     * The setters are package-private, so only classes in this package can change the ranges.
     */
    void setMaxValue(ChartValue maxValue) {
        this.maxValue = maxValue;
    }

    public ChartValue getMinValue() {
        return minValue;
    }

    void setMinValue(ChartValue minValue) {
        this.minValue = minValue;
    }

    public ChartValue getMaxLimit() {
        return maxLimit;
    }

    void setMaxLimit(ChartValue maxLimit) {
        this.maxLimit = maxLimit;
    }

    public ChartValue getMinLimit() {
        return minLimit;
    }

    void setMinLimit(ChartValue minLimit) {
        this.minLimit = minLimit;
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Right after a reset, with no entry applied, this is -Float.MAX_VALUE minus Float.MAX_VALUE,
     * which overflows to negative infinity.
     */
    public float getRange() {
        return maxValue.ratio - minValue.ratio;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    /**
     * Returns a boxed Float, which callers unbox when they add it to floats.
     */
    public Float getSpacing() {
        return spacing;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    /**
     * updates the value range with one entry
     * @param index the index of this data
     * @param entry the entry to apply
     */
    public abstract void applyValues(int index, T entry);

}
