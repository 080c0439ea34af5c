/*
 * Groups account data parsed by Gson, one entry per key: spot, coffer, fund, contract and otc,
 * plus a list under mixin. The class is Serializable, so the account types it references must be
 * serializable too.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WalletAccounts implements Serializable {

    @SerializedName("spot")
    private Account spot;

    @SerializedName("coffer")
    private Account coffer;

    @SerializedName("fund")
    private Account fund;

    @SerializedName("contract")
    private AvailableBalance contract;

    @SerializedName("mixin")
    private List<BindingAssetBalance> mixin;

    @SerializedName("otc")
    private Account otc;

    public Account getCoffer() {
        return coffer;
    }

    public AvailableBalance getContract() {
        return contract;
    }

    public Account getFund() {
        return fund;
    }

    public Account getOtc() {
        return otc;
    }

    public Account getSpot() {
        return spot;
    }

    /**
     * Exposes only the first mixin entry. It returns null when the list is absent or empty and
     * ignores any later elements.
     */
    public BindingAssetBalance getMixin() {
        if (mixin != null && !mixin.isEmpty()) {
            return mixin.get(0);
        }
        return null;
    }
}
