package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An asset of the Mixin network, as bound to an exchange asset.
 */
public class MixinAsset implements Serializable {

    @SerializedName("asset_id")
    private String assetId;

    @SerializedName("symbol")
    private String symbol;

    @SerializedName("name")
    private String name;

    @SerializedName("icon_url")
    private String iconUrl;

    public String getAssetId() {
        return assetId;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
