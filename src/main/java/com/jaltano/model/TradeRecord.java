/*
 * Holds one trade as read by Gson: the amount, price and time, the viewer's side and the taker's
 * side as raw strings, both fees, and the asset pair. Getters flatten the asset pair so callers
 * can read its name and symbols directly.
 */
package com.jaltano.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 交易记录实体类
 */
public class TradeRecord {

    /**
     * 数量
     */
    @SerializedName("amount")
    private String amount;

    /**
     * 价格
     */
    @SerializedName("price")
    private String price;

    /**
     * 时间戳
     */
    @SerializedName("inserted_at")
    private Date insertedAt;

    /**
     * 用户角色
     */
    @SerializedName("viewer_side")
    private String viewerSide;

    /**
     * taker方向
     */
    @SerializedName("taker_side")
    private String takerSide;

    /**
     * maker费用
     */
    @SerializedName("maker_fee")
    private String makerFee;

    /**
     * taker费用
     */
    @SerializedName("taker_fee")
    private String takerFee;

    @SerializedName("asset_pair")
    private AssetPairInfo assetPair;

    public TradeRecord() {
    }

    public String getAmount() {
        return amount;
    }

    public String getPrice() {
        return price;
    }

    public Date getInsertedAt() {
        return insertedAt;
    }

    public String getViewerSide() {
        return viewerSide;
    }

    public String getTakerSide() {
        return takerSide;
    }

    /**
     * Parses the fee on each call. Null or empty text gives zero, so "" returns BigDecimal.ZERO
     * while "0.002" returns 0.002. Text that is not a number makes new BigDecimal throw
     * NumberFormatException.
     */
    public BigDecimal getMakerFee() {
        return TextUtils.isEmpty(makerFee) ? BigDecimal.ZERO : new BigDecimal(makerFee);
    }

    public BigDecimal getTakerFee() {
        return TextUtils.isEmpty(takerFee) ? BigDecimal.ZERO : new BigDecimal(takerFee);
    }

    /**
     * These three getters dereference the nested asset pair and its assets without null checks.
     * They throw NullPointerException when asset_pair, or its base or quote asset, is missing.
     */
    public String getAssetPairName() {
        return assetPair.name;
    }

    public String getBaseAssetSymbol() {
        return assetPair.baseAsset.symbol;
    }

    public String getQuoteAssetSymbol() {
        return assetPair.quoteAsset.symbol;
    }


    private static class AssetPairInfo {
        @SerializedName("base_asset")
        public SymbolInfo baseAsset;
        @SerializedName("quote_asset")
        public SymbolInfo quoteAsset;
        @SerializedName("name")
        public String name;
    }

    private static class SymbolInfo {
        @SerializedName("symbol")
        public String symbol;
    }

}
