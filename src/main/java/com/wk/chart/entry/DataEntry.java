/*
 * Base class for chart data points: it stores a date and a default precision and turns doubles,
 * BigDecimals and longs into ChartValue objects through NumberFormatter. Each toValue overload
 * either uses the stored precision or takes an explicit one from the caller, so subclasses can
 * format different fields with different precisions.
 */
package com.wk.chart.entry;

import com.wk.chart.config.NumberFormatter;

import java.math.BigDecimal;
import java.util.Date;

public abstract class DataEntry {

    //时间轴数据
    private Date date;
    private int precision;

    public DataEntry(Date date, int precision) {
        this.date = date;
        this.precision = precision;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Builds the BigDecimal from String.valueOf, so 0.1 becomes exactly 0.1 rather than the long
     * binary expansion that new BigDecimal(0.1) would give.
     */
    ChartValue toValue(double value) {
        return NumberFormatter.formatDecimal(new BigDecimal(String.valueOf(value)), precision);
    }

    /**
     * The parameter shadows the field, so the caller's precision is used and the stored one is
     * ignored.
     */
    ChartValue toValue(double value, int precision) {
        return NumberFormatter.formatDecimal(new BigDecimal(String.valueOf(value)), precision);
    }

    ChartValue toValue(BigDecimal value) {
        return NumberFormatter.formatDecimal(value, precision);
    }

    ChartValue toValue(BigDecimal value, int precision) {
        return NumberFormatter.formatDecimal(value, precision);
    }

    /**
     * Longs go through formatLong instead of BigDecimal, keeping the raw integer for
     * NumberFormatter to scale by the precision.
     */
    ChartValue toValue(long value) {
        return NumberFormatter.formatLong(value, precision);
    }

    ChartValue toValue(long value, int precision) {
        return NumberFormatter.formatLong(value, precision);
    }
}
