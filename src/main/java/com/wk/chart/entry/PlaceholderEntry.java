/*
 * A single-value data point whose ChartValue ratio supplies the y coordinates that LineRenderer
 * draws; it is constructed with a null date and precision 0.
 */
package com.wk.chart.entry;

public class PlaceholderEntry extends DataEntry {

    //列表数据
    private ChartValue value;

    protected PlaceholderEntry() {
        super(null, 0);
    }

    public ChartValue getValue() {
        return value;
    }
}
