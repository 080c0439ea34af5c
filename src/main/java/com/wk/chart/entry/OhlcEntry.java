/*
 * A data point whose high, low and volume are turned into ChartValue objects once, at
 * construction, alongside a raw BigDecimal amount and an int side. The three constructors take
 * double, BigDecimal or long inputs and differ only in which toValue overload they call. High, low
 * and volume are final, so the formatted values cannot be replaced afterwards.
 */
package com.wk.chart.entry;

import java.math.BigDecimal;
import java.util.Date;

public class OhlcEntry extends DataEntry {

    //不可修改的数据
    private final ChartValue high, low, volume;
    private final BigDecimal amount;
    private int side;

    public OhlcEntry(Date date, int precision, int scalePrecision, double high, double low, double volume, BigDecimal amount, int side) {
        super(date, precision);
        // High and low use scalePrecision while volume uses the entry precision, so prices and
        // volume can be formatted with different precisions, for example 2 and 4.
        this.high = toValue(high, scalePrecision);
        this.low = toValue(low, scalePrecision);
        this.volume = toValue(volume);
        // The amount is kept exactly as passed, with no formatting.
        this.amount = amount;
        this.side = side;
    }

    public OhlcEntry(Date date, int precision, int scalePrecision, BigDecimal high, BigDecimal low, BigDecimal volume, BigDecimal amount, int side) {
        super(date, precision);
        this.high = toValue(high, scalePrecision);
        this.low = toValue(low, scalePrecision);
        this.volume = toValue(volume);
        this.amount = amount;
        this.side = side;
    }

    public OhlcEntry(Date date, int precision, int scalePrecision, long high, long low, long volume, BigDecimal amount, int side) {
        super(date, precision);
        this.high = toValue(high, scalePrecision);
        this.low = toValue(low, scalePrecision);
        this.volume = toValue(volume);
        this.amount = amount;
        this.side = side;
    }

    public ChartValue getHigh() {
        return high;
    }

    public ChartValue getVolume() {
        return volume;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public int getSide() {
        return side;
    }
}
