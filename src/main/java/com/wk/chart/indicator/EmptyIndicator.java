/*
 * Placeholder indicator on a float scale whose applyValues leaves the ranges untouched. It uses
 * the given rect itself as its bounds.
 */
package com.wk.chart.indicator;

import android.graphics.RectF;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.entry.DataEntry;

public class EmptyIndicator extends BaseIndicator<DataEntry> {

    public EmptyIndicator(RectF bounds) {
        super(IndicatorType.FLOAT);
        setBounds(bounds);
    }

    @Override
    public void applyValues(int index, DataEntry entry) {

    }

}
