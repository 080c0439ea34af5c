/*
 * Describes one account in an accounts response: its asset, total and locked balances and a BTC
 * estimate, all kept as strings from the JSON. getAvailableBalance turns the two balances into
 * BigDecimal to get the spendable part. The nested AssetInfo and LogoUrls carry display data and
 * are Serializable along with the account.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

public class ValuatedAccount implements Serializable {

    @SerializedName("asset")
    private AssetInfo asset;

    @SerializedName("balance")
    private String balance;

    @SerializedName("locked_balance")
    private String lockedBalance;

    @SerializedName("estimated_btc")
    private String estimatedBtc;

    public AssetInfo getAsset() {
        return asset;
    }

    public String getBalance() {
        return balance;
    }
    public String getLockedBalance() {
        return lockedBalance;
    }
    public String getEstimatedBtc() {
        return estimatedBtc;
    }

    /**
     * Balance minus locked balance with exact decimal arithmetic, e.g. "1.5" and "0.2" give 1.3. A
     * null field throws NullPointerException and a non-numeric one throws NumberFormatException.
     */
    public BigDecimal getAvailableBalance() {
        return new BigDecimal(balance).subtract(new BigDecimal(lockedBalance));
    }

    public class LogoUrls implements Serializable {
        @SerializedName("default")
        private String defaultUrl;

        @SerializedName("white")
        private String whiteUrl;


        public String getDefaultUrl() {
            return defaultUrl;
        }

        public String getWhiteUrl() {
            return whiteUrl;
        }
    }

    public class AssetInfo implements Serializable {

        @SerializedName("logo")
        private LogoUrls logo;

        /**
         * A primitive, so it reads as 0 when the key is missing.
         */
        @SerializedName("scale")
        private int scale;

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("name")
        private String name;

        @SerializedName("uuid")
        private String uuid;


        public LogoUrls getLogo() {
            return logo;
        }

        public int getScale() {
            return scale;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getName() {
            return name;
        }

        public String getUuid() {
            return uuid;
        }
    }

}
