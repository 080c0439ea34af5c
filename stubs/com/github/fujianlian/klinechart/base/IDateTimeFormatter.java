// Stand-in for the KLineChart library (fujianlian, a modified fork), which no registry serves:
// formats the dates of the time axis.
package com.github.fujianlian.klinechart.base;

import java.util.Date;

public interface IDateTimeFormatter {
    String format(Date date);
}
