/*
 * Records one change to a loan as read from JSON: when it happened, which asset, how much as
 * decimal text and which kind.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LoanAdjustment {
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("asset_symbol")
    private String assetSymbol;
    @SerializedName("amount")
    private String amount;
    @SerializedName("kind")
    private LoanAdjustmentKind kind;

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getAssetSymbol() {
        return assetSymbol;
    }

    public String getAmount() {
        return amount;
    }

    public LoanAdjustmentKind getKind() {
        return kind;
    }

    /**
     * Gson matches these names to the kind text case-sensitively and yields null for anything
     * else.
     */
    public enum LoanAdjustmentKind {
        ManualInterest,
        ManualPrincipal,
        AutoInterest,
        LiquidationPrincipal,
        LiquidationInterest,
    }

}
