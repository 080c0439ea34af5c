/*
 * Enumerates the three ways candle data is pushed into the chart, each carrying an int code from 0
 * to 2 in declaration order.
 */
package com.wk.chart.common;

public enum UpdateMode {
    /**
     * 刷新已存在{@link com.wk.chart.entry.CandleEntry}的数据
     */
    update(0),
    /**
     * 刷新已存在且最后一个{@link com.wk.chart.entry.CandleEntry}之后的数据
     */
    normal(1),
    /**
     * 初始化K线图表
     */
    init(2);

    final int nativeInt;

    UpdateMode(int i) {
        this.nativeInt = i;
    }
}
