/*
 * Describes one asset's deposit and withdrawal settings as read from JSON. Amounts and the fee are
 * kept as strings, and precisions are kept as int scales. The only logic is the fallback in
 * getDisplayName.
 */
package com.jaltano.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AssetConfig implements Serializable {
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("is_deposit_enabled")
    private boolean isDepositEnabled;
    @SerializedName("is_memo_required")
    private boolean isMemoRequired;
    @SerializedName("is_withdrawal_enabled")
    private boolean isWithdrawalEnabled;
    /**
     * The amounts and the fee are Strings, so the decimal text from JSON is kept exactly as sent,
     * and converting it is left to whoever reads it.
     */
    @SerializedName("min_withdrawal_amount")
    private String minWithdrawalAmount;
    @SerializedName("min_internal_withdrawal_amount")
    private String minInternalWithdrawalAmount;
    @SerializedName("min_deposit_amount")
    private String minDepositAmount;
    /**
     * There are two separate precisions, scale and withdrawal_scale, and each is 0 when its key is
     * absent.
     */
    @SerializedName("scale")
    private int scale;
    @SerializedName("withdrawal_fee")
    private String withdrawalFee;
    @SerializedName("withdrawal_scale")
    private int withdrawalScale;
    @SerializedName("gateway_name")
    private String gatewayName;
    @SerializedName("guid")
    private String guid;

    public String getDisplayName() {
        // TextUtils.isEmpty is true for null and for "", so a missing or empty display_name falls
        // back to gateway_name. For example, display_name "" with gateway_name "X" returns "X",
        // and when both are missing the result is null.
        return TextUtils.isEmpty(displayName) ? gatewayName : displayName;
    }

    public boolean isDepositEnabled() {
        return isDepositEnabled;
    }

    public boolean isMemoRequired() {
        return isMemoRequired;
    }

    public boolean isWithdrawalEnabled() {
        return isWithdrawalEnabled;
    }

    public String getMinWithdrawalAmount() {
        return minWithdrawalAmount;
    }

    public String getMinInternalWithdrawalAmount() {
        return minInternalWithdrawalAmount;
    }

    public String getMinDepositAmount() {
        return minDepositAmount;
    }

    public int getScale() {
        return scale;
    }

    public String getWithdrawalFee() {
        return withdrawalFee;
    }

    public int getWithdrawalScale() {
        return withdrawalScale;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public String getGuid() {
        return guid;
    }
}
