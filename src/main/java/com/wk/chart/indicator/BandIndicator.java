/*
 * Widens two ranges from each entry: volume moves the value range and high moves the limit range.
 * A value replaces an extreme only when it is strictly beyond it, so after a reset the first entry
 * replaces the sentinels and later entries can only extend the ranges.
 */
package com.wk.chart.indicator;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.entry.OhlcEntry;

public class BandIndicator extends BaseIndicator<OhlcEntry> {

    public BandIndicator(IndicatorType scaleType) {
        super(scaleType);
    }

    @Override
    public void applyValues(int index, OhlcEntry entry) {

        if (entry.getVolume().ratio < getMinValue().ratio) {
            setMinValue(entry.getVolume());
        }

        if (entry.getHigh().ratio < getMinLimit().ratio) {
            setMinLimit(entry.getHigh());
        }

        if (entry.getVolume().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getVolume());
        }

        if (entry.getHigh().ratio > getMaxLimit().ratio) {
            setMaxLimit(entry.getHigh());
        }
    }

}
