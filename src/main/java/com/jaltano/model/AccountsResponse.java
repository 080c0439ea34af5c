/*
 * Holds an accounts payload parsed by Gson: a list of per-asset ValuatedAccount entries plus an
 * AccountsSummary of totals. Both classes are Serializable, so a parsed response can be passed on
 * as a whole. The totals stay as strings exactly as the JSON gave them.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AccountsResponse implements Serializable {

    @SerializedName("accounts")
    private List<ValuatedAccount> accounts;

    @SerializedName("summary")
    private AccountsSummary summary;

    public List<ValuatedAccount> getAccounts() {
        return accounts;
    }

    public AccountsSummary getSummary() {
        return summary;
    }

    /**
     * Every total is a string; callers parse it, for example with BigDecimal, before doing
     * arithmetic, and any key absent from the JSON leaves its field null.
     */
    public class AccountsSummary implements Serializable {
        @SerializedName("total_balance")
        private String totalBalance;

        @SerializedName("total_liquidity_amount")
        private String totalLiquidityAmount;

        @SerializedName("total_profit")
        private String totalProfit;

        @SerializedName("total_loan")
        private String totalLoan;

        public String getTotalBalance() {
            return totalBalance;
        }

        public String getTotalLiquidityAmount() {
            return totalLiquidityAmount;
        }

        public String getTotalProfit() {
            return totalProfit;
        }

        public String getTotalLoan() {
            return totalLoan;
        }
    }
}
