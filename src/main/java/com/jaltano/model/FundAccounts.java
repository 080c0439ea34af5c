/*
 * Gson maps the "funding" and "spot" keys to two FundAccount objects, each pairing a FundAsset
 * with the amount that can be transferred. The nested types follow the JSON nesting: FundAccount
 * holds a FundAsset, which holds a FundAssetLogo with default and white image links. No setters
 * exist, so values change only through deserialization.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class FundAccounts {
    @SerializedName("funding")
    private FundAccount funding;
    @SerializedName("spot")
    private FundAccount spot;

    public FundAccount getFunding() {
        return funding;
    }

    public FundAccount getSpot() {
        return spot;
    }

    public class FundAssetLogo {
        @SerializedName("default")
        private String defaultLogo;

        @SerializedName("white")
        private String whiteLogo;

        public String getDefaultLogo() {
            return defaultLogo;
        }

        public String getWhiteLogo() {
            return whiteLogo;
        }
    }

    /**
     * Identifies the asset by uuid, symbol and name; scale is a primitive int that reads as 0 when
     * absent.
     */
    public class FundAsset {
        @SerializedName("logo")
        private FundAssetLogo logo;
        @SerializedName("scale")
        private int scale;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("uuid")
        private String uuid;
        @SerializedName("name")
        private String name;

        public FundAssetLogo getLogo() {
            return logo;
        }

        public int getScale() {
            return scale;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }
    }

    public class FundAccount {
        @SerializedName("asset")
        private FundAsset asset;
        /**
         * Kept as the server's text, so the amount is not rounded before display or parsing.
         */
        @SerializedName("transferable_amount")
        private String transferableAmount;

        public FundAsset getAsset() {
            return asset;
        }

        public String getTransferableAmount() {
            return transferableAmount;
        }
    }
}
