package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Borrowing terms of one asset of a margin market (GET mg/v1/me/loan/info). Amounts and rates are the server's decimal strings.
 */
public class LoanInfo implements Serializable {
    @SerializedName("min_amount")
    private String minAmount;

    @SerializedName("max_amount")
    private String maxAmount;

    @SerializedName("loaned_amount")
    private String loanedAmount;

    @SerializedName("rate")
    private String rate;

    @SerializedName("discount")
    private String discount;

    @SerializedName("precision")
    private int precision;

    public String getMinAmount() {
        return minAmount;
    }

    public String getMaxAmount() {
        return maxAmount;
    }

    public String getLoanedAmount() {
        return loanedAmount;
    }

    public String getRate() {
        return rate;
    }

    public String getDiscount() {
        return discount;
    }

    public int getPrecision() {
        return precision;
    }
}
