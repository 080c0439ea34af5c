/*
 * Holds base and quote lock amounts as JSON strings, each null when its key is absent; parse them
 * as decimals after a null check.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class LockAmounts {

    @SerializedName("base_lock")
    private String baseLock;
    @SerializedName("quote_lock")
    private String quoteLock;

    public String getBaseLock() {
        return baseLock;
    }

    public String getQuoteLock() {
        return quoteLock;
    }
}
