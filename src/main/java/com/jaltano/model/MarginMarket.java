/*
 * Describes a margin market as read from JSON: identity, the two asset uuids, base and quote
 * scales, min and max quote value, a ticker, base asset info, leverage and liquidation risk rate.
 * Every method is a plain getter and nothing is computed here. TradingPair wraps an instance to
 * expose the same values as a spot pair.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MarginMarket implements Serializable {
    @SerializedName("uuid")
    private String uuid;

    @SerializedName("name")
    private String name;

    /**
     * Boxed Integer rather than int, so a missing scale reads as null, and unboxing it into an int
     * throws NullPointerException.
     */
    @SerializedName("base_scale")
    private Integer baseScale;

    @SerializedName("quote_scale")
    private Integer quoteScale;

    @SerializedName("base_asset_uuid")
    private String baseAssetUuid;

    @SerializedName("quote_asset_uuid")
    private String quoteAssetUuid;

    @SerializedName("min_quote_value")
    private String minQuoteValue;

    @SerializedName("max_quote_value")
    private String maxQuoteValue;

    @SerializedName("ticker")
    private Ticker ticker;

    @SerializedName("base_asset")
    private SymbolInfo baseAsset;

    /**
     * Leverage and risk rate stay as decimal text; no numeric parsing happens in this class.
     */
    @SerializedName("leverage")
    private String leverage;

    @SerializedName("liquidation_risk_rate")
    private String liquidationRiskRate;


    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Integer getBaseScale() {
        return baseScale;
    }

    public Integer getQuoteScale() {
        return quoteScale;
    }

    public String getBaseAssetUuid() {
        return baseAssetUuid;
    }

    public String getQuoteAssetUuid() {
        return quoteAssetUuid;
    }

    public String getMinQuoteValue() {
        return minQuoteValue;
    }

    public String getMaxQuoteValue() {
        return maxQuoteValue;
    }

    public Ticker getTicker() {
        return ticker;
    }

    public SymbolInfo getBaseAsset() {
        return baseAsset;
    }

    public String getLeverage() {
        return leverage;
    }

    public String getLiquidationRiskRate() {
        return liquidationRiskRate;
    }
}
