/*
 * Holds one account's balance as Gson reads it from JSON, with each field filled from the key
 * named in its SerializedName. Every amount stays as the text the server sent, so callers parse it
 * themselves. The nested BalanceAsset and AssetLogo types carry the asset's symbol, scale and logo
 * links. The class has getters only, so its values come from deserialization and this code never
 * changes them afterwards.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class AccountBalance {
    @SerializedName("asset")
    private BalanceAsset asset;
    @SerializedName("balance")
    private String balance;
    @SerializedName("available")
    private String available;
    @SerializedName("order_margin")
    private String orderMargin;
    @SerializedName("position_margin")
    private String positionMargin;
    @SerializedName("margin_balance")
    private String marginBalance;
    @SerializedName("unrealized_pnl")
    private String unrealizedPnl;
    @SerializedName("bonus_balance")
    private String bonusBalance;
    @SerializedName("estimated_btc")
    private String estimatedBtc;

    public BalanceAsset getAsset() {
        return asset;
    }

    public String getBalance() {
        return balance;
    }

    public String getAvailable() {
        return available;
    }

    public String getOrderMargin() {
        return orderMargin;
    }

    public String getPositionMargin() {
        return positionMargin;
    }

    public String getMarginBalance() {
        return marginBalance;
    }

    public String getUnrealizedPnl() {
        return unrealizedPnl;
    }

    public String getBonusBalance() {
        return bonusBalance;
    }

    public String getEstimatedBtc() {
        return estimatedBtc;
    }

    public class AssetLogo {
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
     * Asset description nested under the "asset" key; scale is a primitive int, so it reads as 0
     * when the key is absent.
     */
    public class BalanceAsset {
        @SerializedName("logo")
        private AssetLogo logo;
        @SerializedName("scale")
        private int scale;
        @SerializedName("symbol")
        private String symbol;

        public AssetLogo getLogo() {
            return logo;
        }

        public int getScale() {
            return scale;
        }

        public String getSymbol() {
            return symbol;
        }
    }
}
