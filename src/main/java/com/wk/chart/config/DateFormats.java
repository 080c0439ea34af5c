/*
 * Shared date formatters, one per pattern, each built with the default locale and time zone, plus
 * a helper that formats a date with a given one.
 */
package com.wk.chart.config;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats {
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat timeSecFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd");
    public static final SimpleDateFormat minuteDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Unlike the others this one is not final, so code can replace it; its pattern is the same as
     * timeFormat.
     */
    public static SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");

    private static final int maxDigits = 16;

    public static String formatDate(Date date, SimpleDateFormat formatter) {
        return formatter.format(date);
    }
}
