/*
 * Widens the value range from three moving-average series of each entry: ma20, ma30 and ma60. An
 * extreme is replaced only when a value is strictly beyond it, so on a tie the earlier object is
 * kept. The limits stay as they were reset.
 */
package com.wk.chart.indicator;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.entry.CandleEntry;

public class TripleLineIndicator extends BaseIndicator<CandleEntry> {

    public TripleLineIndicator(IndicatorType scaleType) {
        super(scaleType);
    }

    @Override
    public void applyValues(int index, CandleEntry entry) {

        if (entry.getMa20().ratio < getMinValue().ratio) {
            setMinValue(entry.getMa20());
        }

        if (entry.getMa30().ratio < getMinValue().ratio) {
            setMinValue(entry.getMa30());
        }

        if (entry.getMa60().ratio < getMinValue().ratio) {
            setMinValue(entry.getMa60());
        }


        if (entry.getMa20().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getMa20());
        }

        if (entry.getMa30().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getMa30());
        }

        if (entry.getMa60().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getMa60());
        }

    }

}
