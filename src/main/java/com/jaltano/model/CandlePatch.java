/*
 * Carries one candle update for a named asset pair and period. It is built in code rather than
 * parsed, and none of its fields has a SerializedName. Values are gathered on the mutable
 * CandlePatchBuilder and copied once into the patch by the private constructor, after which the
 * patch has no setters. Getters exist for price, volume and time, but assetPairName and period can
 * be seen only through toString.
 */
package com.jaltano.model;

import java.util.Date;

public class CandlePatch {
    private String assetPairName;
    private String open;
    private String close;
    private String high;
    private String low;
    private String volume;
    private Candle.Period period;
    private Date time;

    /**
     * Reachable only through CandlePatchBuilder.build. Each field is copied as is, so any builder
     * setter that was not called leaves its field null, and nothing checks for that.
     */
    private CandlePatch(CandlePatchBuilder builder) {
        assetPairName = builder.assetPairName;
        open = builder.open;
        close = builder.close;
        high = builder.high;
        low = builder.low;
        volume = builder.volume;
        period = builder.period;
        time = builder.time;
    }

    public String getOpen() {
        return open;
    }

    public String getClose() {
        return close;
    }

    public String getHigh() {
        return high;
    }

    public String getLow() {
        return low;
    }

    public String getVolume() {
        return volume;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "\n" +
                "class CandlePatch {\n" +
                "  assetPairName: " + assetPairName + "\n" +
                "  open: " + open + "\n" +
                "  close: " + close + "\n" +
                "  high: " + high + "\n" +
                "  low: " + low + "\n" +
                "  volume: " + volume + "\n" +
                "  period: " + period + "\n" +
                "  time: " + time + "\n" +
                "}\n";
    }

    /**
     * Each setter returns this so calls can chain. Every build call makes a new CandlePatch from
     * the builder's current values, so reassigning a builder field later does not change patches
     * already built.
     */
    public static final class CandlePatchBuilder {
        private String assetPairName;
        private String open;
        private String close;
        private String high;
        private String low;
        private String volume;
        private Candle.Period period;
        private Date time;

        public CandlePatchBuilder setAssetPairName(String assetPairName) {
            this.assetPairName = assetPairName;
            return this;
        }

        public CandlePatchBuilder setOpen(String open) {
            this.open = open;
            return this;
        }

        public CandlePatchBuilder setClose(String close) {
            this.close = close;
            return this;
        }

        public CandlePatchBuilder setHigh(String high) {
            this.high = high;
            return this;
        }

        public CandlePatchBuilder setLow(String low) {
            this.low = low;
            return this;
        }

        public CandlePatchBuilder setVolume(String volume) {
            this.volume = volume;
            return this;
        }

        public CandlePatchBuilder setPeriod(Candle.Period period) {
            this.period = period;
            return this;
        }

        public CandlePatchBuilder setTime(Date time) {
            this.time = time;
            return this;
        }

        public CandlePatch build() {
            return new CandlePatch(this);
        }
    }
}
