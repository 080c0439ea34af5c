/*
 * Pairs a list of per-account balances with a summary of totals, both filled by Gson from the
 * "accounts" and "summary" keys. getAccounts returns the list field itself, so changes a caller
 * makes to it show through later calls, and it returns null when the key is absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccountsOverview {
    @SerializedName("accounts")
    private List<AccountBalance> accounts;
    @SerializedName("summary")
    private AccountsSummary summary;

    public List<AccountBalance> getAccounts() {
        return accounts;
    }

    public AccountsSummary getSummary() {
        return summary;
    }

    /**
     * Totals across the accounts, kept as text; each getter returns null when its key is missing.
     */
    public class AccountsSummary {
        @SerializedName("total_balance")
        private String totalBalance;
        @SerializedName("total_locked_balance")
        private String totalLockedBalance;
        @SerializedName("total_position_value")
        private String totalPositionValue;
        @SerializedName("total_unrealized_pnl")
        private String totalUnrealizedPnl;

        public String getTotalBalance() {
            return totalBalance;
        }

        public String getTotalLockedBalance() {
            return totalLockedBalance;
        }

        public String getTotalPositionValue() {
            return totalPositionValue;
        }

        public String getTotalUnrealizedPnl() {
            return totalUnrealizedPnl;
        }
    }
}
