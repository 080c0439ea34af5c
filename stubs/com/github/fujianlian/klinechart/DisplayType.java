// Stand-in for the KLineChart library (fujianlian, a modified fork), which no registry serves:
// the candle periods the chart shows, with the length of each.
package com.github.fujianlian.klinechart;

public enum DisplayType {
    oneMinute(60_000L),
    fiveMinute(5 * 60_000L),
    fifteenMinute(15 * 60_000L),
    thirtyMinute(30 * 60_000L),
    oneHour(3_600_000L),
    fourHour(4 * 3_600_000L),
    twelveHour(12 * 3_600_000L),
    oneDay(86_400_000L),
    oneWeek(7 * 86_400_000L),
    oneMonth(30 * 86_400_000L);

    private final long millis;

    DisplayType(long millis) {
        this.millis = millis;
    }

    /** Length of one candle in milliseconds (a month is taken as 30 days). */
    public long getMillis() {
        return millis;
    }
}
