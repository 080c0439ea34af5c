/*
 * Enumerates the chart kinds (candle, time and depth), each paired with an int code from 0 to 2.
 */
package com.wk.chart.common;

/**
 * description：表示蜡烛图、分时图或深度图
 */
public enum ChartType {
    CANDLE(0), TIME(1), DEPTH(2);
    final int nativeInt;

    ChartType(int i) {
        this.nativeInt = i;
    }
}
