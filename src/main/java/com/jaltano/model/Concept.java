package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A market concept (a themed group of coins) from GET fox/v1/concepts: its name and description,
 * its 24 h change, the shares of rising and falling coins, and its best and worst coin.
 */
public class Concept implements Serializable {
    @SerializedName("trend_type")
    private String trendType = "";
    @SerializedName("name")
    private String name = "";
    @SerializedName("detail")
    private String detail = "";
    @SerializedName("up_percent")
    private String upPercent = "";
    @SerializedName("down_percent")
    private String downPercent = "";
    @SerializedName("change_percent")
    private String changePercent = "";
    @SerializedName("primary_asset")
    private Coin primaryAsset;
    @SerializedName("secondary_asset")
    private Coin secondaryAsset;

    public String getTrendType() { return trendType; }
    public String getName() { return name; }
    public String getDetail() { return detail; }
    public String getUpPercent() { return upPercent; }
    public String getDownPercent() { return downPercent; }
    public String getChangePercent() { return changePercent; }
    public Coin getPrimaryAsset() { return primaryAsset; }
    public Coin getSecondaryAsset() { return secondaryAsset; }

    /** A coin of the concept with its price and 24 h change. */
    public static class Coin implements Serializable {
        @SerializedName("symbol")
        private String symbol = "";
        @SerializedName("price")
        private String price = "";
        @SerializedName("price_change_percentage")
        private String priceChangePercentage = "";

        public String getSymbol() { return symbol; }
        public String getPrice() { return price; }
        public String getPriceChangePercentage() { return priceChangePercentage; }
    }
}
