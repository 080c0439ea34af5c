/*
 * Holds candle-chart styling on top of ChartStyle: a candle width, a shadow width, and line, fill
 * and border colours for rising and falling candles. ChartAttrLoader overwrites all of these
 * except candleShadowWidth from attributes.
 */
package com.wk.chart.config.chart;

import android.content.Context;

/**
 * 蜡烛的属性
 */

public class CandleStyle extends ChartStyle {
    /**
     * 蜡烛图的宽度，单位为dp
     */
    public float candleWidth = 3;

    /**
     * 蜡烛投影div
     */
    public float candleShadowWidth = 12;

    /**
     * 上涨的k线的颜色
     */
    public int candleRisingColor = 0xFF2CC597;

    /**
     * 下跌的k线的颜色
     */
    public int candleFallingColor = 0xFFFF6262;

    /**
     * 上涨的k线的填充颜色
     */
    public int candleRisingFill = 0x142CC597;

    /**
     * 下跌的k线的填充颜色
     */
    public int candleFallingFill = 0x14FF6262;

    /**
     * 上涨的k线的边框颜色
     */
    public int candleRisingBorder = 0x402CC597;

    /**
     * 下跌的k线的边框颜色
     */
    public int candleFallingBorder = 0x40FF6262;

    public CandleStyle(Context context) {
        super(context);
    }
}
