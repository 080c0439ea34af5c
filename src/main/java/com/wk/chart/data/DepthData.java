/*
 * Order-book depth data. On load, buildDepth splits entries by side and rewrites the list as bids
 * then asks, padded and trimmed so both sides span the same price distance. calculateRange only
 * resets the enabled indicators and feeds them every entry in [start, end). The scale passed to
 * the constructor is kept in its own field and returned by getScale, which the synthetic entries
 * in buildDepth use.
 */
package com.wk.chart.data;

import com.wk.chart.config.ChartUtils;
import com.wk.chart.entry.OhlcEntry;
import com.wk.chart.indicator.BaseIndicator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DepthData extends AbstractChartData<OhlcEntry> {
    private String symbol;
    private String exchange;
    private int scale;

    public DepthData(String symbol, String exchange, int scale) {
        setFields(symbol, exchange, scale);
    }

    private void setFields(String symbol, String exchange, int scale) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.scale = scale;
    }

    @Override
    void processData(List<OhlcEntry> list) {
        buildDepth(list);
    }

    public String getSymbol() {
        return symbol;
    }

    public String getExchange() {
        return exchange;
    }

    public int getScale() {
        return scale;
    }

    public void calculateRange(int start, int end, List<BaseIndicator> indicators) {
        for (BaseIndicator indicator : indicators) {
            if (indicator.isEnabled()) {
                indicator.resetRange();
            }
        }

        OhlcEntry point;
        for (int index = start; index < end; index++) {
            point = getItem(index);
            for (BaseIndicator indicator : indicators) {
                if (indicator.isEnabled()) {
                    indicator.applyValues(index, point);
                }
            }
        }
    }

    /**
     * Entries with side 0 go to bidList and those with 1 go to askList; any other entry is
     * dropped. The list is then refilled in place as bid entries followed by ask entries, and left
     * empty if both sides are empty.
     */
    private void buildDepth(List<OhlcEntry> list) {
        if (ChartUtils.isEmpty(list)) {
            return;
        }
        List<OhlcEntry> bidList = new ArrayList<>();
        List<OhlcEntry> askList = new ArrayList<>();
        int count = list.size();
        OhlcEntry entry;
        for (int index = 0; index < count; index++) {
            entry = list.get(index);
            switch (entry.getSide()) {
                case 0:
                    bidList.add(entry);
                    break;
                case 1:
                    askList.add(entry);
                    break;
                default:
                    break;
            }
        }
        // The caller's list is cleared and refilled in place, since onDataLoaded posts that same
        // object to observers.
        list.clear();
        if (ChartUtils.isEmpty(bidList) && ChartUtils.isEmpty(askList)) {
            return;
        }
        if (ChartUtils.isEmpty(bidList)) {
            // A missing side gets a synthetic entry built from the other side's first high, so the
            // steps below, which read the first and last entry of each list, always find one.
            bidList.add(new OhlcEntry(null, getOffset(), getScale(), askList.get(0).getHigh().ratio, 0, 0, BigDecimal.ZERO, 0));
        } else if (ChartUtils.isEmpty(askList)) {
            askList.add(new OhlcEntry(null, getOffset(), getScale(), bidList.get(0).getHigh().rawValue +
                    (bidList.get(0).getHigh().rawValue - bidList.get(bidList.size() - 1).getHigh().rawValue), 0, 0, BigDecimal.ZERO, 1));
        }
        // A side with a single entry gets a second one, so each side has two points to measure a
        // distance between.
        if (bidList.size() == 1) {
            bidList.add(new OhlcEntry(null, getOffset(), getScale(), 0, 0, bidList.get(0).getVolume().ratio, bidList.get(0).getAmount(), 0));
        }
        if (askList.size() == 1) {
            askList.add(new OhlcEntry(null, getOffset(), getScale(), askList.get(0).getHigh().rawValue +
                    (bidList.get(0).getHigh().rawValue - bidList.get(bidList.size() - 1).getHigh().rawValue), 0, askList.get(0).getVolume().rawValue, askList.get(0).getAmount(), 1));
        }

        // bidDist is first high minus last high and askDist is last minus first. The longer side
        // is cut to the shorter side's distance and ends with an entry at the cut price. For
        // example, bids 100..80 (20) and asks 101..111 (10) give range 90, so bids are cut at 90.
        long bidDist = bidList.get(0).getHigh().rawValue - bidList.get(bidList.size() - 1).getHigh().rawValue;
        long askDist = askList.get(askList.size() - 1).getHigh().rawValue - askList.get(0).getHigh().rawValue;

        if (bidDist > askDist) {
            long range = bidList.get(0).getHigh().rawValue - askDist;
            // index counts the bids to keep: the sublist ends at the last bid not below range, and
            // the cut entry at range follows.
            int index = binarySearchIndex(range, 0, bidList.size() - 1, bidList, 1);
            bidList = bidList.subList(0, index);
            bidList.add(new OhlcEntry(null, getOffset(), getScale(), range, 0, bidList.get(bidList.size() - 1).getVolume().rawValue,
                    bidList.get(bidList.size() - 1).getAmount(), 0));
        } else if (bidDist < askDist) {
            long range = askList.get(0).getHigh().rawValue + bidDist;
            // Asks rise, so the kept asks are those not above range; for example, range 111 over
            // 101,104,107,111,115 keeps four.
            int index = binarySearchIndex(range, 0, askList.size() - 1, askList, 2);
            askList = askList.subList(0, index);
            askList.add(new OhlcEntry(null, getOffset(), getScale(), range, 0, askList.get(askList.size() - 1).getVolume().rawValue,
                    askList.get(askList.size() - 1).getAmount(), 1));
        }

        list.addAll(bidList);
        list.addAll(askList);
    }

    /**
     * Recursive halving over [start, end] that returns how many leading entries to keep; type 1
     * reads the list as falling prices, type 2 as rising, and any other type gives 0. Example,
     * type 1, target 92 over highs 100,95,90,85,80: mid 2 holds 90, and 92 is higher, so the
     * search moves to [0,2]; mid 1 holds 95, and 92 is lower, so it moves to [1,2]; a gap of one
     * returns 2, keeping 100 and 95.
     */
    private int binarySearchIndex(long target, int start, int end, List<OhlcEntry> list, int type) {
        if (list.size() == 0) {
            return 0;
        }
        // When start and end meet, everything through end is kept; when they are one apart, the
        // entries before end are kept.
        if (end == start) {
            return 1 + end;
        }
        int mid = (end - start);
        if (mid == 1) {
            return end;
        }
        mid = mid / 2 + start;
        long check = list.get(mid).getHigh().rawValue;
        switch (type) {
            case 1:
                if (target < check) {
                    return binarySearchIndex(target, mid, end, list, type);
                } else if (target > check) {
                    return binarySearchIndex(target, start, mid, list, type);
                }
                // An exact match keeps entries through mid.
                return mid + 1;
            case 2:
                if (target < check) {
                    return binarySearchIndex(target, start, mid, list, type);
                } else if (target > check) {
                    return binarySearchIndex(target, mid, end, list, type);
                }
                return mid + 1;
            default:
                return 0;
        }
    }
}
