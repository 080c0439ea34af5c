// Stand-in for the KLineChart library (fujianlian, a modified fork), which no registry serves:
// one candle with its open, high, low, close and volume, and the indicator values that
// DataHelper.calculate fills in.
package com.github.fujianlian.klinechart;

import java.math.BigDecimal;
import java.util.Date;

public class KLineEntity {
    private final int scale;
    private final BigDecimal open;
    private final BigDecimal high;
    private final BigDecimal low;
    private final BigDecimal close;
    private final BigDecimal volume;
    private final String date;
    private final Date time;
    private final boolean lightTheme;

    /** MA, EMA (three periods each), BOLL, MACD, KDJ and RSI (three periods) values. */
    public float[] ma = new float[3];
    public float[] ema = new float[3];
    public float up;
    public float mb;
    public float dn;
    public float dif;
    public float dea;
    public float macd;
    public float k;
    public float d;
    public float j;
    public float[] rsi = new float[3];

    public KLineEntity(int scale, BigDecimal open, BigDecimal high, BigDecimal low, BigDecimal close,
                       BigDecimal volume, String date, Date time, boolean lightTheme) {
        this.scale = scale;
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.volume = volume;
        this.date = date;
        this.time = time;
        this.lightTheme = lightTheme;
    }

    public int getScale() { return scale; }
    public BigDecimal getOpen() { return open; }
    public BigDecimal getHigh() { return high; }
    public BigDecimal getLow() { return low; }
    public BigDecimal getClose() { return close; }
    public BigDecimal getVolume() { return volume; }
    public String getDate() { return date; }
    /** Start of the candle, epoch milliseconds. */
    public Long getTime() { return time == null ? 0L : time.getTime(); }
    public boolean isLightTheme() { return lightTheme; }

    public float getOpenPrice() { return open.floatValue(); }
    public float getHighPrice() { return high.floatValue(); }
    public float getLowPrice() { return low.floatValue(); }
    public float getClosePrice() { return close.floatValue(); }
}
