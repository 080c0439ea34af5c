/*
 * Holds a base asset symbol and its current price as read by Gson. The price stays a string, and
 * both fields are null until deserialized.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 当前实际货币价格实体类
 */
public class BasePrice {

    @SerializedName("base_asset_symbol")
    private String baseAssetSymbol;
    @SerializedName("price")
    private String price;

    public BasePrice() {
        //do nothing
    }

    public String getBaseAssetSymbol() {
        return baseAssetSymbol;
    }

    public String getPrice() {
        return price;
    }
}
