// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// labels an axis value with the label at that index ("" outside the list).
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IndexAxisValueFormatter extends ValueFormatter {
    private final List<String> values = new ArrayList<>();

    public IndexAxisValueFormatter(Collection<String> values) {
        if (values != null) this.values.addAll(values);
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index < 0 || index >= values.size() ? "" : values.get(index);
    }
}
