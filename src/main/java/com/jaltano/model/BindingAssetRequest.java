/*
 * Request body naming a bound asset by guid and an amount as decimal text; it is filled through
 * setters and read by Gson on serialization.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class BindingAssetRequest {

    @SerializedName("binding_asset_guid")
    private String bindingAssetGuid;

    @SerializedName("amount")
    private String amount;

    public void setBindingAssetGuid(String bindingAssetGuid) {
        this.bindingAssetGuid = bindingAssetGuid;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
