/*
 * Widens only the value range, from three series of each entry; the limits stay as they were
 * reset.
 */
package com.wk.chart.indicator;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.entry.CandleEntry;

public class HighLowIndicator extends BaseIndicator<CandleEntry> {

    public HighLowIndicator(IndicatorType scaleType) {
        super(scaleType);
    }

    @Override
    public void applyValues(int index, CandleEntry entry) {
        if (entry.getMomentum().ratio < getMinValue().ratio) {
            setMinValue(entry.getMomentum());
        }

        if (entry.getMomentum().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getMomentum());
        }

        // For the first entry, at index 0, weight and signal are skipped and only momentum counts.
        // From index 1 on, all three series widen the range.
        if (index > 0) {
            if (entry.getWeight().ratio < getMinValue().ratio) {
                setMinValue(entry.getWeight());
            }

            if (entry.getSignal().ratio < getMinValue().ratio) {
                setMinValue(entry.getSignal());
            }


            if (entry.getWeight().ratio > getMaxValue().ratio) {
                setMaxValue(entry.getWeight());
            }

            if (entry.getSignal().ratio > getMaxValue().ratio) {
                setMaxValue(entry.getSignal());
            }
        }
    }

}
