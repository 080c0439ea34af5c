/*
 * Holds one asset balance as parsed from JSON, with balances kept as decimal strings and converted
 * only when the available amount is asked for. clone and copy go through the same shallow field
 * copy, so an original and its copy share one WalletAsset reference.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

public class Account implements Serializable, Cloneable {
    @SerializedName("id")
    private String id;

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("asset_uuid")
    private String assetUuid;

    @SerializedName("asset")
    private WalletAsset asset;

    @SerializedName("balance")
    private String balance;

    @SerializedName("locked_balance")
    private String lockedBalance;

    @SerializedName("estimated_btc")
    private String estimatedBtc;

    public Account() {
        // ignore
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public WalletAsset getAsset() {
        return asset;
    }

    public String getBalance() {
        return balance;
    }

    public String getLockedBalance() {
        return lockedBalance;
    }

    public String getEstimatedBtc() {
        return estimatedBtc;
    }

    public BigDecimal getAvailableBalance() {
        // Parses both strings as BigDecimal, so a null value throws NullPointerException and a
        // non-numeric one throws NumberFormatException; for balance "10.5" and lockedBalance
        // "2.25" the result is 8.25.
        return new BigDecimal(this.balance).subtract(new BigDecimal(this.lockedBalance));
    }

    public Account copy() throws CloneNotSupportedException {
        return (Account) super.clone();
    }

    @Override public String toString() {
        // Prints estimatedBtc under the label btcPrice, so search logs for that label rather than
        // the field name.
        return "Account{" + "id='" + id + '\'' + ", customerId='" + customerId + '\'' + ", assetUuid='" + assetUuid
                + '\'' + ", asset=" + asset + ", balance='" + balance + '\'' + ", lockedBalance='" + lockedBalance
                + '\'' + ", btcPrice='" + estimatedBtc + '\'' + '}';
    }
}
