/*
 * One OTC transfer as Gson reads it: the asset, a direction from CreateOTCTransferInput.Direction,
 * the amount as text and the transfer time. Gson parses transfered_at into a Date using the date
 * format of the Gson instance that reads it.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;
import com.jaltano.otc.CreateOTCTransferInput;

import java.util.Date;

public class OtcTransfer {
    @SerializedName("asset")
    private WalletAsset asset;
    @SerializedName("direction")
    private CreateOTCTransferInput.Direction direction;
    @SerializedName("amount")
    private String amount;
    @SerializedName("transfered_at")
    private Date transferedAt;

    public WalletAsset getAsset() {
        return asset;
    }

    public CreateOTCTransferInput.Direction getDirection() {
        return direction;
    }

    public String getAmount() {
        return amount;
    }

    public Date getTransferedAt() {
        return transferedAt;
    }
}
