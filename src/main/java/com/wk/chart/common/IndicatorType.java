/*
 * Enumerates the indicator kinds a chart can draw, from the floating panel to the depth line, each
 * paired with a sequential int code from 0 to 8.
 */
package com.wk.chart.common;

/**
 * description:表示浮窗、蜡烛图、成交量、MACD、KDJ、RSI、布林带、时间线、深度线指标
 */
public enum IndicatorType {
    FLOAT(0), CANDLE(1), VOLUME(2), MACD(3), KDJ(4), RSI(5), BOLL(6), TIME(7), DEPTH(8);
    final int nativeInt;

    IndicatorType(int i) {
        this.nativeInt = i;
    }
}
