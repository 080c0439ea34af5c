package com.wk.chart.common;

/**
 * description：蜡烛图分几分钟、几十分钟来的
 */

public enum TimeFrame {
    // 1m 5m 15m 30m 1H 3H 6H 1D
    oneMinute(0), fiveMinute(1), fifteenMinute(2), thirtyMinute(3), oneHour(4), threeHour(5), sixHour(6), oneDay(7);

    /**
     * nativeInt follows declaration order, from oneMinute 0 to oneDay 7.
     */
    final int nativeInt;

    TimeFrame(int i) {
        this.nativeInt = i;
    }
}
