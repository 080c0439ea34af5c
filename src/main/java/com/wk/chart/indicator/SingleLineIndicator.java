/*
 * Widens the value range from each entry's previous close alone, replacing an extreme only when
 * the value is strictly beyond it; the limits stay as they were reset.
 */
package com.wk.chart.indicator;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.entry.CandleEntry;

public class SingleLineIndicator extends BaseIndicator<CandleEntry> {

    public SingleLineIndicator(IndicatorType scaleType) {
        super(scaleType);
    }

    @Override
    public void applyValues(int index, CandleEntry entry) {

        if (entry.getPrevClose().ratio < getMinValue().ratio) {
            setMinValue(entry.getPrevClose());
        }

        if (entry.getPrevClose().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getPrevClose());
        }

    }

}
