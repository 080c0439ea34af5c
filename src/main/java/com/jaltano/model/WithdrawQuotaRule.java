package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * One withdrawal quota rule: the daily quota of a verification level (key BASIC_VERIFIED,
 * ADVANCED_VERIFIED, ...) in its unit.
 */
public class WithdrawQuotaRule {

    /**
     * The rule group asked for; its name is sent as the group query value.
     */
    public enum QuotaGroup {
        KYC, VIP
    }

    @SerializedName("key")
    private String key;

    @SerializedName("quota")
    private String quota;

    @SerializedName("unit")
    private String unit;

    @SerializedName("group")
    private String group;

    public String getKey() {
        return key;
    }

    public String getQuota() {
        return quota;
    }

    public String getUnit() {
        return unit;
    }

    public String getGroup() {
        return group;
    }
}
