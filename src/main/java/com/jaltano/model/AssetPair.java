/*
 * Represents one trading pair as read from JSON: its identifiers, base and quote precisions, quote
 * value limits, a nested Ticker, and mode and display flags. Most fields are set only by Gson,
 * while a few display and mode fields also have setters so they can be changed after parsing.
 * Price updates arrive as TickerPatch objects and are merged into the held Ticker through
 * updateTicker, so the pair keeps ownership of its ticker. getMark and isTakerEnabled turn missing
 * data into defaults.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AssetPair implements Serializable {
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("name")
    private String name;
    /**
     * These are boxed Integers rather than ints, so an absent base_scale or quote_scale stays null
     * instead of 0. Unboxing that null in arithmetic throws NullPointerException.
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
     * Primitive int, so a missing leverage reads as 0 rather than null.
     */
    @SerializedName("leverage")
    private int leverage;
    @SerializedName("allow_change_at")
    private Date allowChangeAt;
    @SerializedName("depth_scale_fixed")
    private boolean depthScaleFixed;
    @SerializedName("max_display_price_level")
    private int maxDisplayPriceLevel;
    /**
     * opening_at and close_at are kept as raw strings, not Dates, so no date parsing happens for
     * them during deserialization.
     */
    @SerializedName("opening_at")
    private String openingAt;
    @SerializedName("extra_rate_note")
    private String extraRateNote;
    @SerializedName("is_suspend_before_open")
    private boolean isSuspendBeforeOpen;

    /**
     * Only isTakerEnabled interprets this value, and it compares it against "POSTONLY". Every
     * other value is stored without meaning here.
     */
    @SerializedName("mode")
    private String mode;

    @SerializedName("mark")
    private Mark mark;

    /**
     * Null when zone_class is absent; the getter returns the list as held, with no empty-list
     * default.
     */
    @SerializedName("zone_class")
    private List<String> zoneClass;

    @SerializedName("is_amm")
    private boolean isAmm;

    @SerializedName("trade_mode")
    private String tradeMode;

    @SerializedName("trade_level")
    private String tradeLevel;

    @SerializedName("close_at")
    private String closeAt;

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

    public int getLeverage() {
        return leverage;
    }

    public boolean isDepthScaleFixed() {
        return depthScaleFixed;
    }

    public int getMaxDisplayPriceLevel() {
        return maxDisplayPriceLevel;
    }

    public void setDepthScaleFixed(boolean depthScaleFixed) {
        this.depthScaleFixed = depthScaleFixed;
    }

    public void setMaxDisplayPriceLevel(int maxDisplayPriceLevel) {
        this.maxDisplayPriceLevel = maxDisplayPriceLevel;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isSuspendBeforeOpen() {
        return isSuspendBeforeOpen;
    }

    public String getExtraRateNote() {
        return extraRateNote;
    }

    public void setExtraRateNote(String extraRateNote) {
        this.extraRateNote = extraRateNote;
    }

    public String getOpeningAt() {
        return openingAt;
    }

    public void setOpeningAt(String openingAt) {
        this.openingAt = openingAt;
    }

    public Date getAllowChangeAt() {
        return allowChangeAt;
    }

    public Mark getMark() {
        // Substitutes Mark.DEFAULT when mark is null, for example when the key is absent, so this
        // getter never returns null.
        return mark==null?Mark.DEFAULT:mark;
    }

    public List<String> getZoneClass() {
        return zoneClass;
    }

    /**
     * Taker orders are taken unless the pair is in post-only mode, where only maker orders rest.
     */
    public boolean isTakerEnabled() {
        // equals is called on the literal, so a null mode gives true rather than throwing. Only
        // the exact string disables takers: "postonly" in lower case still returns true.
        return !"POSTONLY".equals(mode);
    }

    public String getTradeMode() {
        return tradeMode;
    }

    public void setTradeMode(String tradeMode) {
        this.tradeMode = tradeMode;
    }

    public String getTradeLevel() {
        return tradeLevel;
    }

    public void setTradeLevel(String tradeLevel) {
        this.tradeLevel = tradeLevel;
    }

    public String getCloseAt() {
        return closeAt;
    }

    public void setCloseAt(String closeAt) {
        this.closeAt = closeAt;
    }

    public boolean isAmm() {
        return isAmm;
    }

    /**
     * Applies the patch to the existing Ticker in place. If either the patch or the stored ticker
     * is null, nothing happens, so a pair parsed without a ticker never gains one through this
     * call.
     */
    public void updateTicker(TickerPatch tickerPatch) {
        if (tickerPatch != null && ticker != null) {
            ticker.applyPatch(tickerPatch);
        }
    }

    @Override
    public String toString() {
        // Lists only identity, scale, limit and ticker fields; mode, mark, leverage and the other
        // flags are left out of this text.
        return "\n" +
                "class AssetPair {\n" +
                "  baseAssetUuid: " + baseAssetUuid + "\n" +
                "  baseScale: " + baseScale + "\n" +
                "  minQuoteValue: " + minQuoteValue + "\n" +
                "  maxQuoteValue: " + maxQuoteValue + "\n" +
                "  name: " + name + "\n" +
                "  quoteAssetUuid: " + quoteAssetUuid + "\n" +
                "  quoteScale: " + quoteScale + "\n" +
                "  ticker: " + ticker + "\n" +
                "  uuid: " + uuid + "\n" +
                "}\n";
    }

    /**
     * DEFAULT also serves as the value getMark returns when no mark was sent.
     */
    public enum Mark {
        DEFAULT,NEW,HOT,DEFI
    }
}
