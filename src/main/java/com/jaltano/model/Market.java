/*
 * Represents a market that groups asset pairs, filled either by Gson from JSON or by
 * MarketBuilder. The builder offers only id and asset pairs, so a built Market has null index and
 * title and amm false. MarketWithPairs reads it through its getters.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Market {
    @SerializedName(value = "id")
    private String marketId;
    @SerializedName(value = "index")
    private Integer marketIndex;
    @SerializedName(value = "title")
    private String marketTitle;
    @SerializedName(value = "asset_pairs")
    private List<AssetPair> assetPairs;
    @SerializedName(value = "is_amm")
    private boolean amm;

    /**
     * Private, so outside code must use the builder; Gson, finding no no-argument constructor,
     * allocates instances without calling this.
     */
    private Market(MarketBuilder builder) {
        marketId = builder.marketId;
        marketIndex = builder.marketIndex;
        marketTitle = builder.marketTitle;
        assetPairs = builder.assetPairs;
        amm = builder.amm;
    }

    public String getMarketId() {
        return marketId;
    }

    public Integer getMarketIndex() {
        return marketIndex;
    }

    public String getMarketTitle() {
        return marketTitle;
    }

    public List<AssetPair> getAssetPairs() {
        return assetPairs;
    }

    public static final class MarketBuilder {
        private String marketId;
        private Integer marketIndex;
        private String marketTitle;
        private List<AssetPair> assetPairs;
        private boolean amm;

        public MarketBuilder() {
        }

        public MarketBuilder withMarketId(String val) {
            marketId = val;
            return this;
        }

        public MarketBuilder withAssetPairs(List<AssetPair> val) {
            assetPairs = val;
            return this;
        }

        /**
         * Each call makes a new Market that holds the builder's own list reference, not a copy of
         * it.
         */
        public Market build() {
            return new Market(this);
        }
    }

    /**
     * Includes amm, which has no getter, and nests each asset pair's own toString.
     */
    @Override
    public String toString() {
        return "\n" +
                "class Market {\n" +
                "  id: " + marketId + "\n" +
                "  index: " + marketIndex + "\n" +
                "  title: " + marketTitle + "\n" +
                "  assetPairs: " + assetPairs + "\n" +
                "  isAmm: " + amm + "\n" +
                "}\n";
    }

}
