/*
 * Holds one loan as read from JSON: amount, repaid amount, interest, rate and discount stay as
 * strings, the creation time is parsed into a Date by the Gson instance's date handling, and the
 * status becomes an enum.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Loan implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("asset_symbol")
    private String assetSymbol;
    @SerializedName("amount")
    private String amount;
    @SerializedName("repaid_amount")
    private String repaidAmount;
    @SerializedName("interest")
    private String interest;
    /**
     * Null when the JSON status text matches neither constant.
     */
    @SerializedName("status")
    private LoanStatus status;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("interest_rate")
    private String interestRate;

    @SerializedName("discount")
    private String discount;

    /**
     * Mixed-case names must match the status text exactly, since no per-constant SerializedName is
     * given.
     */
    public enum LoanStatus {
        Accrual,
        Cleared,
    }

    public String getId() {
        return id;
    }

    public String getAssetSymbol() {
        return assetSymbol;
    }

    public String getAmount() {
        return amount;
    }

    public String getRepaidAmount() {
        return repaidAmount;
    }

    public String getInterest() {
        return interest;
    }

    public LoanStatus getStatus() {
        return status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getInterestRate() {
        return interestRate;
    }

    public String getDiscount() {
        return discount;
    }
}
