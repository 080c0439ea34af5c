/*
 * Holds a market's two sides, base and quote, each with a symbol, a scale and a transferable
 * amount as read from JSON.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MarketBalance implements Serializable {
    @SerializedName("market_uuid")
    private String marketUuid;

    @SerializedName("base")
    private MarketSideAsset base;

    @SerializedName("quote")
    private MarketSideAsset quote;

    public String getMarketUuid() {
        return marketUuid;
    }

    public MarketSideAsset getBase() {
        return base;
    }

    public MarketSideAsset getQuote() {
        return quote;
    }

    /**
     * Serves both sides; assetScale is an int, so an absent asset_scale reads as 0, while the
     * transferable amount stays as decimal text.
     */
    public static class MarketSideAsset implements Serializable {
        @SerializedName("asset_symbol")
        private String assetSymbol;
        @SerializedName("asset_scale")
        private int assetScale;
        @SerializedName("transferable_amount")
        private String transferableAmount;

        public String getAssetSymbol() {
            return assetSymbol;
        }

        public int getAssetScale() {
            return assetScale;
        }

        public String getTransferableAmount() {
            return transferableAmount;
        }
    }
}
