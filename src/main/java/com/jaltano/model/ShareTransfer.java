/*
 * Holds one share transfer as parsed by Gson: the changes in base amount, quote amount and share
 * ratio as decimal strings, a guid and the transfer state.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class ShareTransfer {


    @SerializedName("delta_base_amount")
    private String deltaBaseAmount;

    @SerializedName("delta_quote_amount")
    private String deltaQuoteAmount;

    @SerializedName("state")
    private TransferState state;

    @SerializedName("guid")
    private String guid;

    @SerializedName("delta_share_ratio")
    private String deltaShareRatio;

    /**
     * Matched by exact constant name; any other state string from the JSON gives a null state.
     */
    public enum TransferState {
        PENDING,
        TRANSFERRED,
        FAILED,
        REFUNDED,
        SUCCESS,
    }

    public String getDeltaBaseAmount() {
        return deltaBaseAmount;
    }

    public String getDeltaQuoteAmount() {
        return deltaQuoteAmount;
    }

    public TransferState getState() {
        return state;
    }

    public String getGuid() {
        return guid;
    }

    public String getDeltaShareRatio() {
        return deltaShareRatio;
    }
}
