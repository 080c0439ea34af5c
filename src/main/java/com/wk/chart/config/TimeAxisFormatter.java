/*
 * Formats an axis time label whose detail depends on the candle period: month-day with hour and
 * minute for periods from one minute to six hours, month-day alone for one day, and full
 * year-month-day with hour and minute for every other period.
 */
package com.wk.chart.config;

import com.wk.chart.common.TimeFrame;

import java.util.Date;

public class TimeAxisFormatter {
    public static String format(Date date, TimeFrame period) {
        // A null date gives an empty label rather than reaching a formatter.
        if (date == null) {
            return "";
        }
        String result;
        switch (period) {
            case oneMinute:
                result = DateFormats.formatDate(date, DateFormats.shortDateTimeFormat).trim();
                break;
            case fiveMinute:
                result = DateFormats.formatDate(date, DateFormats.shortDateTimeFormat).trim();
                break;
            case fifteenMinute:
                result = DateFormats.formatDate(date, DateFormats.shortDateTimeFormat).trim();
                break;
            case thirtyMinute:
                result = DateFormats.formatDate(date, DateFormats.shortDateTimeFormat).trim();
                break;
            case oneHour:
                result = DateFormats.formatDate(date, DateFormats.shortDateTimeFormat).trim();
                break;
            case threeHour:
                result = DateFormats.formatDate(date, DateFormats.shortDateTimeFormat).trim();
                break;
            case sixHour:
                result = DateFormats.formatDate(date, DateFormats.shortDateTimeFormat).trim();
                break;
            case oneDay:
                result = DateFormats.formatDate(date, DateFormats.shortDateFormat).trim();
                break;
            // Any period not listed above falls here and keeps the year in the label.
            default:
                result = DateFormats.formatDate(date, DateFormats.minuteDateTimeFormat);
                break;
        }
        return result;
    }
}
