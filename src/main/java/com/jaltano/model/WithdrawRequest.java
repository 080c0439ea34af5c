/*
 * Request body for a withdrawal: the bound asset guid, an amount as decimal text, an encrypted
 * asset PIN and a separate guid, all filled through setters and read by Gson on serialization.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class WithdrawRequest {

    @SerializedName("binding_asset_guid")
    private String bindingAssetGuid;

    @SerializedName("amount")
    private String amount;

    /**
     * Takes the PIN already encrypted; this class does no encryption itself.
     */
    @SerializedName("encrypted_asset_pin")
    private String encryptedAssetPin;

    @SerializedName("guid")
    private String guid;

    public void setBindingAssetGuid(String bindingAssetGuid) {
        this.bindingAssetGuid = bindingAssetGuid;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setEncryptedAssetPin(String encryptedAssetPin) {
        this.encryptedAssetPin = encryptedAssetPin;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
