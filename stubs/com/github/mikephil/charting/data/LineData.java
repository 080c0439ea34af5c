// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// the data sets of a line chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public LineData(LineDataSet... dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
    }

    public List<LineDataSet> getDataSets() { return dataSets; }
    public int getDataSetCount() { return dataSets.size(); }

    public LineDataSet getDataSetByIndex(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }
}
