/*
 * Holds one candle's price, volume and indicator values as formatted ChartValue objects, each
 * built through DataEntry's toValue helpers. In this class only amount, quantity, turnover and
 * their scaled forms have setters; every other field is exposed through a getter alone. Each
 * setter takes a raw long and replaces the whole ChartValue instead of changing it in place.
 */
package com.wk.chart.entry;

public class CandleEntry extends DataEntry {
    //K线的数据
    private ChartValue open, high, low, close, prevClose, highLimit, lowLimit, amount, quantity, turnover, amountScaled, turnoverScaled, ratio;
    private ChartValue ma5, ma10, ma20, ma30, ma60, bias;
    private ChartValue diff, spread;
    private ChartValue weight, momentum, signal;

    /**
     * Passes a null date and precision 0 to DataEntry, so toValue(long) formats with precision 0
     * here and getDate() returns null, which toString then prints as "null".
     */
    protected CandleEntry() {
        super(null, 0);
    }

    /**
     * Goes through DataEntry.toValue(long), which uses the entry's stored precision; that is 0 for
     * entries built by this constructor.
     */
    public void setAmount(long amount) {
        this.amount = toValue(amount);
    }

    public void setQuantity(long quantity) {
        this.quantity = toValue(quantity);
    }

    public void setTurnover(long turnover) {
        this.turnover = toValue(turnover);
    }

    /**
     * Unlike setAmount, this formats with a fixed precision of 2 instead of the stored one, so the
     * same raw long can yield a different ChartValue than getAmount returns.
     */
    public void setAmountScaled(long amount) {
        this.amountScaled = toValue(amount, 2);
    }

    /**
     * Uses the same fixed precision of 2 as setAmountScaled, independent of the entry precision.
     */
    public void setTurnoverScaled(long turnover) {
        this.turnoverScaled = toValue(turnover, 2);
    }

    public ChartValue getOpen() {
        return open;
    }

    public ChartValue getHigh() {
        return high;
    }

    public ChartValue getLow() {
        return low;
    }

    public ChartValue getClose() {
        return close;
    }

    public ChartValue getPrevClose() {
        return prevClose;
    }

    public ChartValue getHighLimit() {
        return highLimit;
    }

    public ChartValue getLowLimit() {
        return lowLimit;
    }

    public ChartValue getAmount() {
        return amount;
    }

    public ChartValue getQuantity() {
        return quantity;
    }

    public ChartValue getTurnover() {
        return turnover;
    }

    public ChartValue getAmountScaled() {
        return amountScaled;
    }

    public ChartValue getTurnoverScaled() {
        return turnoverScaled;
    }

    public ChartValue getRatio() {
        return ratio;
    }

    public ChartValue getMa5() {
        return ma5;
    }

    public ChartValue getMa10() {
        return ma10;
    }

    public ChartValue getMa20() {
        return ma20;
    }

    public ChartValue getMa30() {
        return ma30;
    }

    public ChartValue getMa60() {
        return ma60;
    }

    public ChartValue getBias() {
        return bias;
    }

    public ChartValue getDiff() {
        return diff;
    }

    public ChartValue getSpread() {
        return spread;
    }

    public ChartValue getWeight() {
        return weight;
    }

    public ChartValue getMomentum() {
        return momentum;
    }

    public ChartValue getSignal() {
        return signal;
    }

    @Override
    public String toString() {
        // Prints only the open, high, low and close texts plus the date; a null ChartValue prints
        // as null instead of throwing, and the other fields are left out.
        return "CandleEntry{" +
                "open=" + (getOpen() == null ? null : getOpen().text) +
                ", high=" + (getHigh() == null ? null : getHigh().text) +
                ", low=" + (getLow() == null ? null : getLow().text) +
                ", close=" + (getClose() == null ? null : getClose().text) +
                ", time=" + getDate() +
                '}';
    }

}
