package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One reward asset of a liquidity position: what is pending or was just claimed (symbol, logo and amount as the server's decimal string).
 */
public class LiquidityReward implements Serializable {
    @SerializedName("symbol")
    private String symbol;

    @SerializedName("logo")
    private String logo;

    @SerializedName("amount")
    private String amount;

    public String getSymbol() {
        return symbol;
    }

    public String getLogo() {
        return logo;
    }

    public String getAmount() {
        return amount;
    }
}
