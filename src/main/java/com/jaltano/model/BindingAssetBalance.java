/*
 * Pairs a mixin asset with its bound asset and carries a transfer flag, a balance and an estimated
 * BTC value, all read from JSON; amounts stay as decimal text.
 */
package com.jaltano.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BindingAssetBalance implements Serializable {
    @SerializedName("mixin_asset")
    private MixinAsset mixinAsset;

    @SerializedName("binding_asset")
    private BindingAsset bindingAsset;

    /**
     * Primitive, so an absent is_transferable reads as false.
     */
    @SerializedName("is_transferable")
    private boolean transferable;

    @SerializedName("balance")
    private String balance;

    @SerializedName("estimated_btc")
    private String estimatedBtc;

    public MixinAsset getMixinAsset() {
        return mixinAsset;
    }

    public BindingAsset getBindingAsset() {
        return bindingAsset;
    }

    public boolean isTransferable() {
        return transferable;
    }

    public String getBalance() {
        return balance;
    }

    /**
     * Turns both a missing and an empty estimated_btc into null, so callers need to check only for
     * null.
     */
    public String getEstimatedBtc() {
        return TextUtils.isEmpty(estimatedBtc) ? null : estimatedBtc;
    }
}
