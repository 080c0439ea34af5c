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
     * Entries with side 0 go to airList and those with 1 go to seaList; any other entry is
     * dropped. The list is then refilled in place as air entries followed by sea entries, and left
     * empty if both sides are empty.
     */
    private void buildDepth(List<OhlcEntry> list) {
        if (ChartUtils.isEmpty(list)) {
            return;
        }
        List<OhlcEntry> airList = new ArrayList<>();
        List<OhlcEntry> seaList = new ArrayList<>();
        int count = list.size();
        OhlcEntry entry;
        for (int index = 0; index < count; index++) {
            entry = list.get(index);
            switch (entry.getSide()) {
                case 0:
                    airList.add(entry);
                    break;
                case 1:
                    seaList.add(entry);
                    break;
                default:
                    break;
            }
        }
        list.clear();
        if (ChartUtils.isEmpty(airList) && ChartUtils.isEmpty(seaList)) {
            return;
        }
        // An empty side gets one entry derived from the other side, so both sides always have
        // data.
        if (ChartUtils.isEmpty(airList)) {
            airList.add(new OhlcEntry(null, getOffset(), getScale(), seaList.get(0).getHigh().ratio, 0, 0, BigDecimal.ZERO, 0));
        } else if (ChartUtils.isEmpty(seaList)) {
            seaList.add(new OhlcEntry(null, getOffset(), getScale(), airList.get(0).getHigh().rawValue +
                    (airList.get(0).getHigh().rawValue - airList.get(airList.size() - 1).getHigh().rawValue), 0, 0, BigDecimal.ZERO, 1));
        }
        // A side with a single entry is padded to two, so its distance from first to last high can
        // be measured below.
        if (airList.size() == 1) {
            airList.add(new OhlcEntry(null, getOffset(), getScale(), 0, 0, airList.get(0).getVolume().ratio, airList.get(0).getAmount(), 0));
        }
        if (seaList.size() == 1) {
            seaList.add(new OhlcEntry(null, getOffset(), getScale(), seaList.get(0).getHigh().rawValue +
                    (airList.get(0).getHigh().rawValue - airList.get(airList.size() - 1).getHigh().rawValue), 0, seaList.get(0).getVolume().rawValue, seaList.get(0).getAmount(), 1));
        }

        // airDist is first high minus last high and seaDist is last minus first. The longer side
        // is cut to the shorter side's distance and ends with an entry at the cut price. For
        // example, air 100..80 (20) and sea 101..111 (10) give range 90, so air is cut at 90.
        long airDist = airList.get(0).getHigh().rawValue - airList.get(airList.size() - 1).getHigh().rawValue;
        long seaDist = seaList.get(seaList.size() - 1).getHigh().rawValue - seaList.get(0).getHigh().rawValue;

        if (airDist > seaDist) {
            long range = airList.get(0).getHigh().rawValue - seaDist;
            int index = binarySearchIndex(range, 0, airList.size() - 1, airList, 1);
            // subList is a view, so the add below inserts into the backing list.
            airList = airList.subList(0, index);
            airList.add(new OhlcEntry(null, getOffset(), getScale(), range, 0, airList.get(airList.size() - 1).getVolume().rawValue,
                    airList.get(airList.size() - 1).getAmount(), 0));
        } else if (airDist < seaDist) {
            long range = seaList.get(0).getHigh().rawValue + airDist;
            int index = binarySearchIndex(range, 0, seaList.size() - 1, seaList, 2);
            seaList = seaList.subList(0, index);
            seaList.add(new OhlcEntry(null, getOffset(), getScale(), range, 0, seaList.get(seaList.size() - 1).getVolume().rawValue,
                    seaList.get(seaList.size() - 1).getAmount(), 1));
        }

        list.addAll(airList);
        list.addAll(seaList);
    }

    /**
     * Searches [start, end] and returns an exclusive end index for subList. Type 1 expects highs
     * that fall with the index, type 2 highs that rise; any other type returns 0. An exact match
     * returns mid + 1, which keeps the matching entry.
     */
    private int binarySearchIndex(long target, int start, int end, List<OhlcEntry> list, int type) {
        if (list.size() == 0) {
            return 0;
        }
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
