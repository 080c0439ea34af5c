/*
 * Describes a bound asset by its guid, the wallet asset it refers to and its withdrawal scale, all
 * read from JSON.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BindingAsset implements Serializable {

    @SerializedName("guid")
    private String guid;

    @SerializedName("asset")
    private WalletAsset asset;

    /**
     * A primitive int, so it reads as 0 when the JSON omits the key.
     */
    @SerializedName("withdrawal_scale")
    private int withdrawalScale;

    public String getGuid() {
        return guid;
    }

    public WalletAsset getAsset() {
        return asset;
    }

    public int getWithdrawalScale() {
        return withdrawalScale;
    }
}
