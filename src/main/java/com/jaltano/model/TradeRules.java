package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Trading rules of one spot market (xn trade rules): the quantity, price and order-total limits, each with the unit it is shown in.
 */
public class TradeRules implements Serializable {
    @SerializedName("market_name")
    private String marketName;

    @SerializedName("min_quantity")
    private String minQuantity;

    @SerializedName("min_quantity_unit")
    private String minQuantityUnit;

    @SerializedName("max_quantity")
    private String maxQuantity;

    @SerializedName("max_quantity_unit")
    private String maxQuantityUnit;

    @SerializedName("min_price")
    private String minPrice;

    @SerializedName("min_price_unit")
    private String minPriceUnit;

    @SerializedName("max_price")
    private String maxPrice;

    @SerializedName("max_price_unit")
    private String maxPriceUnit;

    @SerializedName("min_trade_amount")
    private String minTradeAmount;

    @SerializedName("min_trade_amount_unit")
    private String minTradeAmountUnit;

    @SerializedName("min_trade_total")
    private String minTradeTotal;

    @SerializedName("min_trade_total_unit")
    private String minTradeTotalUnit;

    @SerializedName("max_trade_total")
    private String maxTradeTotal;

    @SerializedName("max_trade_total_unit")
    private String maxTradeTotalUnit;

    public String getMarketName() {
        return marketName;
    }

    public String getMinQuantity() {
        return minQuantity;
    }

    public String getMinQuantityUnit() {
        return minQuantityUnit;
    }

    public String getMaxQuantity() {
        return maxQuantity;
    }

    public String getMaxQuantityUnit() {
        return maxQuantityUnit;
    }

    public String getMinPrice() {
        return minPrice;
    }

    public String getMinPriceUnit() {
        return minPriceUnit;
    }

    public String getMaxPrice() {
        return maxPrice;
    }

    public String getMaxPriceUnit() {
        return maxPriceUnit;
    }

    public String getMinTradeAmount() {
        return minTradeAmount;
    }

    public String getMinTradeAmountUnit() {
        return minTradeAmountUnit;
    }

    public String getMinTradeTotal() {
        return minTradeTotal;
    }

    public String getMinTradeTotalUnit() {
        return minTradeTotalUnit;
    }

    public String getMaxTradeTotal() {
        return maxTradeTotal;
    }

    public String getMaxTradeTotalUnit() {
        return maxTradeTotalUnit;
    }
}
