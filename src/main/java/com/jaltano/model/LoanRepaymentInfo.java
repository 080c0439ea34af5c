package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Repayment figures of one asset of a margin market (GET mg/v1/me/loan/repayments/info). Amounts are the server's decimal strings.
 */
public class LoanRepaymentInfo implements Serializable {
    @SerializedName("loaned_amount")
    private String loanedAmount;

    @SerializedName("interest_amount")
    private String interestAmount;

    @SerializedName("available_amount")
    private String availableAmount;

    @SerializedName("precision")
    private int precision;

    public String getLoanedAmount() {
        return loanedAmount;
    }

    public String getInterestAmount() {
        return interestAmount;
    }

    public String getAvailableAmount() {
        return availableAmount;
    }

    public int getPrecision() {
        return precision;
    }
}
