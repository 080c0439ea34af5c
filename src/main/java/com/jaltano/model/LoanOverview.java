/*
 * Holds a parsed loan overview: the margin accounts and a summary of total balance and total loan,
 * both kept as strings from the JSON.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoanOverview {

    @SerializedName("accounts")
    private List<MarginAccount> accounts;

    @SerializedName("summary")
    private Summary summary;

    public List<MarginAccount> getAccounts() {
        return accounts;
    }

    public Summary getSummary() {
        return summary;
    }

    public class Summary {

        @SerializedName("total_balance")
        private String totalBalance;

        @SerializedName("total_loan")
        private String totalLoan;

        public String getTotalBalance() {
            return totalBalance;
        }

        public String getTotalLoan() {
            return totalLoan;
        }
    }

    /**
     * Gson maps these constants by their exact names; a string matching none of them reads as
     * null.
     */
    public enum RiskState {
        NORMAL,
        LIQUIDATION,
        PIERCING,
    }

}
