/*
 * Widens the value range from three series of each entry: ma10, ratio and ma5. An extreme is
 * replaced only when a value is strictly beyond it, so on a tie the earlier object is kept. The
 * limits stay as they were reset.
 */
package com.wk.chart.indicator;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.entry.CandleEntry;

public class TripleBarIndicator extends BaseIndicator<CandleEntry> {

    public TripleBarIndicator(IndicatorType scaleType) {
        super(scaleType);
    }

    @Override
    public void applyValues(int index, CandleEntry entry) {

        if (entry.getMa10().ratio < getMinValue().ratio) {
            setMinValue(entry.getMa10());
        }

        if (entry.getRatio().ratio < getMinValue().ratio) {
            setMinValue(entry.getRatio());
        }

        if (entry.getMa5().ratio < getMinValue().ratio) {
            setMinValue(entry.getMa5());
        }

        if (entry.getMa10().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getMa10());
        }

        if (entry.getRatio().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getRatio());
        }

        if (entry.getMa5().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getMa5());
        }

    }

}
