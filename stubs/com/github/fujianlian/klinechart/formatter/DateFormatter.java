// Stand-in for the KLineChart library (fujianlian, a modified fork), which no registry serves:
// the time-axis formatter that shows month, day, hour and minute.
package com.github.fujianlian.klinechart.formatter;

import com.github.fujianlian.klinechart.base.IDateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter implements IDateTimeFormatter {
    @Override
    public String format(Date date) {
        if (date == null) return "";
        return new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(date);
    }
}
