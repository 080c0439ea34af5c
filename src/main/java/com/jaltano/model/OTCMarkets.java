package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One OTC market (GET otc/v1/markets): an asset traded against a fiat currency. Lists of it travel
 * between screens as Serializable extras.
 * token and symbol name the traded asset; when the server leaves them out, they fall back to
 * assetSymbol.
 */
public class OTCMarkets implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("asset_symbol")
    private String assetSymbol;
    @SerializedName("asset_name")
    private String assetName;
    @SerializedName("asset_scale")
    private int assetScale;
    @SerializedName("currency_symbol")
    private String currencySymbol;
    @SerializedName("currency_short_symbol")
    private String currencyShortSymbol;
    @SerializedName("currency_scale")
    private int currencyScale;
    @SerializedName("token")
    private String token;
    @SerializedName("symbol")
    private String symbol;
    @SerializedName("icon")
    private String icon;
    @SerializedName("is_active")
    private boolean active;

    public String getId() {
        return id;
    }

    public String getAssetSymbol() {
        return assetSymbol;
    }

    public String getAssetName() {
        return assetName;
    }

    public int getAssetScale() {
        return assetScale;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /** The currency's display sign (e.g. "¥"); the currency symbol when none is given. */
    public String getCurrencyShortSymbol() {
        return currencyShortSymbol != null ? currencyShortSymbol : currencySymbol;
    }

    public int getCurrencyScale() {
        return currencyScale;
    }

    public String getToken() {
        return token != null ? token : assetSymbol;
    }

    public String getSymbol() {
        return symbol != null ? symbol : assetSymbol;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isActive() {
        return active;
    }
}
