/*
 * Lists the digital and fiat currencies that Gson reads from the "digitals" and "fiats" arrays.
 * Each entry has buy and sell flags, a scale and a symbol. The two asset types share these fields
 * but build their logo links differently, and AssetType names the two groups.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VisaCurrencies {
    @SerializedName("digitals")
    private List<DigitalAsset> digitals;
    @SerializedName("fiats")
    private List<FiatAsset> fiats;

    public List<DigitalAsset> getDigitals() {
        return digitals;
    }

    public List<FiatAsset> getFiats() {
        return fiats;
    }

    public class FiatAsset {

        @SerializedName("buy_enabled")
        private boolean buyEnabled;
        /**
         * Exposed through getCScale; an absent c_scale reads as 0.
         */
        @SerializedName("c_scale")
        private int cScale;
        @SerializedName("sell_enabled")
        private boolean sellEnabled;
        @SerializedName("symbol")
        private String symbol;

        public boolean getBuyEnabled() {
            return buyEnabled;
        }

        public int getCScale() {
            return cScale;
        }

        public boolean getSellEnabled() {
            return sellEnabled;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getLogoUrl() {
            // Appends the symbol unchanged to a fixed prefix, so "USD" ends in USD.png; a null
            // symbol yields null.png through string concatenation.
            return "https://coins.example/credit/coins/" + symbol + ".png";
        }
    }

    public class DigitalAsset {

        @SerializedName("buy_enabled")
        private boolean buyEnabled;
        @SerializedName("c_scale")
        private int cScale;
        @SerializedName("sell_enabled")
        private boolean sellEnabled;
        @SerializedName("symbol")
        private String symbol;

        public boolean getBuyEnabled() {
            return buyEnabled;
        }

        public int getCScale() {
            return cScale;
        }

        public boolean getSellEnabled() {
            return sellEnabled;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getLogoUrl() {
            // Lowercases the symbol first, so "BTC" ends in btc.png; unlike the fiat version, a
            // null symbol throws NullPointerException here.
            return "https://assets.example/assets/v1/color/normal/" + symbol.toLowerCase() + ".png";
        }
    }

    public enum AssetType {
        DIGITALS,
        FIATS
    }
}
