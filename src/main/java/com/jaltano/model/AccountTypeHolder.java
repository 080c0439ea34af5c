/*
 * Wraps one AccountType so that it serializes as an object with an account_type key, for example
 * {"account_type":"SPOT"} under Gson's default enum naming.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class AccountTypeHolder {
    @SerializedName("account_type")
    private AccountType accountType;

    public AccountTypeHolder(AccountType accountType) {
        this.accountType = accountType;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public enum AccountType {
        SPOT,
        FUNDING,
    }
}
