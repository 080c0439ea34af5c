/*
 * Widens the value range from three series of each entry: bias, diff and spread. An extreme is
 * replaced only when a value is strictly beyond it, so on a tie the earlier object is kept. The
 * limits stay as they were reset.
 */
package com.wk.chart.indicator;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.entry.CandleEntry;

public class TripleCurveIndicator extends BaseIndicator<CandleEntry> {

    public TripleCurveIndicator(IndicatorType scaleType) {
        super(scaleType);
    }

    @Override
    public void applyValues(int index, CandleEntry entry) {

        if (entry.getBias().ratio < getMinValue().ratio) {
            setMinValue(entry.getBias());
        }

        if (entry.getDiff().ratio < getMinValue().ratio) {
            setMinValue(entry.getDiff());
        }

        if (entry.getSpread().ratio < getMinValue().ratio) {
            setMinValue(entry.getSpread());
        }

        if (entry.getBias().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getBias());
        }

        if (entry.getDiff().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getDiff());
        }

        if (entry.getSpread().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getSpread());
        }

    }

}
