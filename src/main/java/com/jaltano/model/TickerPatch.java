/*
 * Immutable set of ticker values, built with TickerPatchBuilder and read by Ticker.applyPatch.
 * build copies the builder's fields into a new TickerPatch through the private constructor, so
 * later builder calls leave built patches unchanged. Any setter not called leaves its field null.
 */
package com.jaltano.model;

public class TickerPatch {
    private String assetPairName;
    private String open;
    private String high;
    private String low;
    private String close;
    private String volume;
    private String dailyChange;
    private String dailyChangePercent;

    /**
     * Private, so build is the only way to make a patch.
     */
    private TickerPatch(TickerPatchBuilder builder) {
        assetPairName = builder.assetPairName;
        open = builder.open;
        high = builder.high;
        low = builder.low;
        close = builder.close;
        volume = builder.volume;
        dailyChange = builder.dailyChange;
        dailyChangePercent = builder.dailyChangePercent;
    }

    public String getAssetPairName() {
        return assetPairName;
    }

    public String getOpen() {
        return open;
    }

    public String getHigh() {
        return high;
    }

    public String getLow() {
        return low;
    }

    public String getClose() {
        return close;
    }

    public String getVolume() {
        return volume;
    }

    public String getDailyChangePercent() {
        return dailyChangePercent;
    }

    /**
     * Lists each field on its own line; null fields print as the word null through string
     * concatenation.
     */
    @Override
    public String toString() {
        return "\n" +
                "class TickerPatch {\n" +
                "  assetPairName: " + assetPairName + "\n" +
                "  open: " + open + "\n" +
                "  close: " + close + "\n" +
                "  high: " + high + "\n" +
                "  low: " + low + "\n" +
                "  volume: " + volume + "\n" +
                "  dailyChange: " + dailyChange + "\n" +
                "  dailyChangePercent: " + dailyChangePercent + "\n" +
                "}\n";
    }

    /**
     * Setters return this so calls chain: new
     * TickerPatchBuilder().setOpen("1").setClose("2").build() gives open "1", close "2" and every
     * other field null. A builder can be reused, and each build takes its current values.
     */
    public static final class TickerPatchBuilder {
        private String assetPairName;
        private String open;
        private String high;
        private String low;
        private String close;
        private String volume;
        private String dailyChange;
        private String dailyChangePercent;

        public TickerPatchBuilder setAssetPairName(String assetPairName) {
            this.assetPairName = assetPairName;
            return this;
        }

        public TickerPatchBuilder setOpen(String open) {
            this.open = open;
            return this;
        }

        public TickerPatchBuilder setHigh(String high) {
            this.high = high;
            return this;
        }

        public TickerPatchBuilder setLow(String low) {
            this.low = low;
            return this;
        }

        public TickerPatchBuilder setClose(String close) {
            this.close = close;
            return this;
        }

        public TickerPatchBuilder setVolume(String volume) {
            this.volume = volume;
            return this;
        }

        public TickerPatchBuilder setDailyChange(String dailyChange) {
            this.dailyChange = dailyChange;
            return this;
        }

        /**
         * Fills dailyChangePercent, which Ticker.applyPatch copies into the ticker's
         * dailyChangePerc.
         */
        public TickerPatchBuilder setDailyChangePercent(String dailyChangePerc) {
            this.dailyChangePercent = dailyChangePerc;
            return this;
        }

        public TickerPatch build() {
            return new TickerPatch(this);
        }
    }
}
