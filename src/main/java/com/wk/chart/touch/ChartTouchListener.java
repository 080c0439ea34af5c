/*
 * Callback base for chart touches: subclasses must handle highlight selection and deselection,
 * while the down, value-selected, up and reset hooks do nothing unless overridden.
 */
package com.wk.chart.touch;

import android.view.MotionEvent;

import com.wk.chart.entry.DataEntry;

public abstract class ChartTouchListener {

    public void onTouchDown(MotionEvent event, float x, float y) {
    }

    public abstract void onHighlightSelected(DataEntry entry);

    public void onValueSelected(DataEntry entry, int index, float x, float y) {
    }

    public abstract void onHighlightDeselected(DataEntry entry);

    public void onTouchUp(MotionEvent event, float x, float y) {
    }

    public void onReset() {
    }
}
