/*
 * One entry of an investment_profits list: asset, amount, period, rate, end time and a reason
 * enum. createdAt and updatedAt stay raw strings, while Gson parses endAt into a Date. toString
 * prints every field, including id and assetUuid, which have no getters.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class InvestSummary {
    @SerializedName("id")
    private int id;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("asset_uuid")
    private String assetUuid;

    @SerializedName("asset_symbol")
    private String assetSymbol;

    @SerializedName("amount")
    private String amount;

    @SerializedName("period")
    private String period;

    /**
     * Kept as a string so float parsing does not round the rate; parse it with a decimal type.
     */
    @SerializedName("exact_rate")
    private String exactRate;

    @SerializedName("end_at")
    private Date endAt;

    @SerializedName("reason")
    private InvestReason reason;

    public String getAssetSymbol() {
        return assetSymbol;
    }

    public String getAmount() {
        return amount;
    }

    public String getPeriod() {
        return period;
    }

    public String getExactRate() {
        return exactRate;
    }

    public Date getEndAt() {
        return endAt;
    }

    public InvestReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "InvestSummary{" +
                "id=" + id +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", assetUuid='" + assetUuid + '\'' +
                ", assetSymbol='" + assetSymbol + '\'' +
                ", amount='" + amount + '\'' +
                ", period='" + period + '\'' +
                ", exactRate=" + exactRate +
                ", end_at='" + endAt + '\'' +
                ", reason=" + reason +
                '}';
    }

    /**
     * The constants are mixed case, so the JSON must carry exactly Finished, Cancelled,
     * QuickCancelled or Daily. Any other spelling, such as FINISHED, deserializes to null.
     */
    public enum InvestReason {
        Finished, Cancelled, QuickCancelled, Daily
    }
}
