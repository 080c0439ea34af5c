package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * Market reference for one OTC pair (GET otc/v1/market/config): the average price and the
 * fractions above it (buy) or below it (sell) at which an ad price is warned about. All three are
 * decimal strings, e.g. avg_price "7.00" and buy_threshold "0.05".
 */
public class OtcMarketConfig {
    @SerializedName("avg_price")
    private String avgPrice;
    @SerializedName("buy_threshold")
    private String buyThreshold;
    @SerializedName("sell_threshold")
    private String sellThreshold;

    public String getAvgPrice() {
        return avgPrice;
    }

    public String getBuyThreshold() {
        return buyThreshold;
    }

    public String getSellThreshold() {
        return sellThreshold;
    }
}
