/*
 * Widens the value range from each entry. The minimum is taken over low, amount, quantity and
 * turnover, and the maximum over high, amount, quantity and turnover, so low never raises the
 * maximum and high never lowers the minimum. The limits stay as they were reset.
 */
package com.wk.chart.indicator;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.entry.CandleEntry;

public class OhlcIndicator extends BaseIndicator<CandleEntry> {

    public OhlcIndicator(IndicatorType scaleType) {
        super(scaleType);
    }

    @Override
    public void applyValues(int index, CandleEntry entry) {

        // Every check is strict, so when two values tie, the object met first is kept: within an
        // entry that follows this order, and across entries the earlier entry wins.
        if (entry.getLow().ratio < getMinValue().ratio) {
            setMinValue(entry.getLow());
        }

        if (entry.getAmount().ratio < getMinValue().ratio) {
            setMinValue(entry.getAmount());
        }

        if (entry.getQuantity().ratio < getMinValue().ratio) {
            setMinValue(entry.getQuantity());
        }

        if (entry.getTurnover().ratio < getMinValue().ratio) {
            setMinValue(entry.getTurnover());
        }


        if (entry.getHigh().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getHigh());
        }

        if (entry.getAmount().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getAmount());
        }

        if (entry.getQuantity().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getQuantity());
        }

        if (entry.getTurnover().ratio > getMaxValue().ratio) {
            setMaxValue(entry.getTurnover());
        }


    }

}
