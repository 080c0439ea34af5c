/*
 * Data set of placeholder entries whose load step does no processing.
 */
package com.wk.chart.data;

import com.wk.chart.entry.PlaceholderEntry;

import java.util.List;

public class IndexData extends AbstractChartData<PlaceholderEntry> {
    public void checkRange(int start, int end) {
        if (end < 2 || end >= getCount()) {
            int count = getCount();
        }
    }

    @Override
    void processData(List<PlaceholderEntry> list) {

    }
}
