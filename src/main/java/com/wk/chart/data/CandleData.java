/*
 * Candle data set whose load step fills running averages on each entry, and whose range scan finds
 * the lowest low and highest high in a window while feeding each entry to the enabled indicators.
 * computeMovingAverages keeps running sums in a MovingAverageSums, so a repeat call picks up near
 * the end of the list rather than starting over.
 */
package com.wk.chart.data;

import com.wk.chart.common.TimeFrame;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.indicator.BaseIndicator;

import java.util.List;

public class CandleData extends AbstractChartData<CandleEntry> {
    private TimeFrame period = TimeFrame.oneHour;
    private MovingAverageSums sums = new MovingAverageSums();

    public TimeFrame getPeriod() {
        return period;
    }

    @Override
    void processData(List<CandleEntry> list) {
        computeMovingAverages(list);
    }

    /**
     * Scans [start, end); minIndex and maxIndex keep the first index holding the extreme, since
     * only strictly lower or higher values replace them. If start is not below end, min and max
     * stay at their sentinel values.
     */
    public void calculateRange(int start, int end, List<BaseIndicator> indicators) {
        minValue = Float.MAX_VALUE;
        maxValue = -Float.MAX_VALUE;

        for (BaseIndicator indicator : indicators) {
            if (indicator.isEnabled()) {
                indicator.resetRange();
            }
        }

        CandleEntry entry;
        int index = start;
        while (index < end) {
            entry = getItem(index);
            if (entry.getLow().ratio < minValue) {
                minValue = entry.getLow().ratio;
                minIndex = index;
            }
            if (entry.getHigh().ratio > maxValue) {
                maxValue = entry.getHigh().ratio;
                maxIndex = index;
            }
            for (BaseIndicator indicator : indicators) {
                if (indicator.isEnabled()) {
                    indicator.applyValues(index, entry);
                }
            }
            index++;
        }
    }

    /**
     * Window averages use integer division of rawValue sums, so they truncate. Close values feed
     * the 5, 10 and 20 windows set through setAmount, setQuantity and setTurnover, and prevClose
     * feeds 5 and 10 through setAmountScaled and setTurnoverScaled. Before a window fills, the
     * average covers entries 0..index: at index 2 the 5 window is (c0+c1+c2)/3, and at index 5 it
     * adds c5 and drops c0.
     */
    private void computeMovingAverages(List<CandleEntry> data) {
        long sum5 = sums.closeSum5;
        long sum10 = sums.closeSum10;
        long sum20 = sums.closeSum20;
        long amount5 = sums.openSum5;
        long amount10 = sums.openSum10;
        int index = sums.startIndex;
        int count = data.size();
        while (index < count) {
            CandleEntry candle = data.get(index);
            sum5 += candle.getClose().rawValue;
            sum10 += candle.getClose().rawValue;
            sum20 += candle.getClose().rawValue;
            amount5 += candle.getPrevClose().rawValue;
            amount10 += candle.getPrevClose().rawValue;
            if (index >= 5) {
                sum5 -= data.get(index - 5).getClose().rawValue;
                candle.setAmount(sum5 / 5);
                amount5 -= data.get(index - 5).getPrevClose().rawValue;
                candle.setAmountScaled(amount5 / 5);
            } else {
                candle.setAmount(sum5 / (index + 1));
                candle.setAmountScaled(amount5 / (index + 1));
            }

            if (index >= 10) {
                sum10 -= data.get(index - 10).getClose().rawValue;
                candle.setQuantity(sum10 / 10);
                amount10 -= data.get(index - 10).getPrevClose().rawValue;
                candle.setTurnoverScaled(amount10 / 10);
            } else {
                candle.setQuantity(sum10 / (index + 1));
                candle.setTurnoverScaled(amount10 / (index + 1));
            }

            if (index >= 20) {
                sum20 -= data.get(index - 20).getClose().rawValue;
                candle.setTurnover(sum20 / 20);
            } else {
                candle.setTurnover(sum20 / (index + 1));
            }
            // State is saved after the second-to-last entry with startIndex at the last one, so
            // the next call recomputes the last entry; this relies on the next list having the
            // same earlier entries.
            if (index == count - 2) {
                sums.closeSum5 = sum5;
                sums.closeSum10 = sum10;
                sums.closeSum20 = sum20;
                sums.openSum5 = amount5;
                sums.openSum10 = amount10;
                sums.startIndex = index + 1;
            }
            index++;
        }
    }

    class MovingAverageSums {
        long closeSum5 = 0;
        long closeSum10 = 0;
        long closeSum20 = 0;

        long openSum5 = 0;
        long openSum10 = 0;
        long openSum20 = 0;

        long highSum = 0;
        long lowSum = 0;

        long volumeSum5 = 0;
        long volumeSum10 = 0;
        long volumeSum20 = 0;

        long turnoverSum5 = 0;
        long turnoverSum10 = 0;
        long turnoverSum20 = 0;

        long rangeSum = 0;

        long amountSum = 0;

        int startIndex = 0;
    }
}
