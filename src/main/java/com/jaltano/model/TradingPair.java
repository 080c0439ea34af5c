/*
 * Gives spot and margin pairs one interface: an instance wraps either an AssetPair or a
 * MarginMarket, and each delegating getter uses the AssetPair when present, else the MarginMarket.
 * Base and quote names are split from the pair name once, at construction, and then kept as
 * fields.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TradingPair implements Serializable {
    @SerializedName("asset_pair")
    private AssetPair assetPair;

    @SerializedName("base_name")
    private String baseName;

    @SerializedName("quote_name")
    private String quoteName;

    @SerializedName("margin_asset_pair")
    private MarginMarket marginAssetPair;

    /**
     * The name must contain a hyphen: BTC-USDT gives base BTC and quote USDT; a name without one
     * throws ArrayIndexOutOfBoundsException, and A-B-C keeps only A and B.
     */
    public TradingPair(AssetPair assetPair) {
        this.assetPair = assetPair;
        String[] ss = assetPair.getName().split("-");
        this.baseName = ss[0];
        this.quoteName = ss[1];
    }

    public TradingPair(MarginMarket marginAssetPair) {
        this.marginAssetPair = marginAssetPair;
        String[] ss = marginAssetPair.getName().split("-");
        this.baseName = ss[0];
        this.quoteName = ss[1];
    }

    /**
     * For margin pairs the uuid comes from the ticker, not from the market's own uuid field, so
     * the margin market must carry a ticker.
     */
    public String getAssetPairUuid() {
        return assetPair == null ? marginAssetPair.getTicker().getAssetPairUuid() : assetPair.getUuid();
    }

    public String getName() {
        return (assetPair == null ? marginAssetPair.getName() : assetPair.getName());
    }

    public Integer getBaseScale() {
        return assetPair == null ? marginAssetPair.getBaseScale() : assetPair.getBaseScale();
    }

    public Integer getQuoteScale() {
        return assetPair == null ? marginAssetPair.getQuoteScale() : assetPair.getQuoteScale();
    }

    public String getBaseAssetUuid() {
        return assetPair == null ? marginAssetPair.getBaseAssetUuid() : assetPair.getBaseAssetUuid();
    }

    public String getQuoteAssetUuid() {
        return assetPair == null ? marginAssetPair.getQuoteAssetUuid() : assetPair.getQuoteAssetUuid();
    }

    public String getMinQuoteValue() {
        return assetPair == null ? marginAssetPair.getMinQuoteValue() : assetPair.getMinQuoteValue();
    }

    public String getMaxQuoteValue() {
        return assetPair == null ? marginAssetPair.getMaxQuoteValue() : assetPair.getMaxQuoteValue();
    }

    public Ticker getTicker() {
        return assetPair == null ? marginAssetPair.getTicker() : assetPair.getTicker();
    }

    public String getBaseName() {
        return baseName;
    }

    public String getQuoteName() {
        return quoteName;
    }

    public SymbolInfo getBaseAsset() {
        return assetPair == null ? marginAssetPair.getBaseAsset() : assetPair.getBaseAsset();
    }

    public MarginMarket getMarginAssetPair() {
        return marginAssetPair;
    }

    /**
     * Reads the margin market directly, so it needs an instance built from a MarginMarket.
     */
    public String getLeverage() {
        return marginAssetPair.getLeverage();
    }

    public AssetPair getAssetPair() {
        return assetPair;
    }
}
