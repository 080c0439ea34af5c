/*
 * Request body for moving an amount of one asset between two account types. All values are set
 * once in the constructor and are read only by Gson, since the class has no getters or setters.
 * Either market UUID may be null, and Gson's default settings then leave its key out.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class CreateTransferInput {
    @SerializedName("asset_uuid")
    private String assetUuid;
    @SerializedName("from_account_type")
    private TransferAccountType fromAccountType;
    @SerializedName("to_account_type")
    private TransferAccountType toAccountType;
    @SerializedName("amount")
    private String amount;
    @SerializedName("from_market_uuid")
    private String fromMarketUuid;
    @SerializedName("to_market_uuid")
    private String toMarketUuid;

    public CreateTransferInput(final String assetUuid, final TransferAccountType fromAccountType,
                               final TransferAccountType toAccountType, final String amount, final String fromMarketUuid,
                               final String toMarketUuid) {
        this.assetUuid = assetUuid;
        this.fromAccountType = fromAccountType;
        this.toAccountType = toAccountType;
        this.amount = amount;
        this.fromMarketUuid = fromMarketUuid;
        this.toMarketUuid = toMarketUuid;
    }

    /**
     * Gson writes each constant by name, so both account-type fields appear as strings such as
     * "FUND".
     */
    public enum TransferAccountType {
        FUND,
        SPOT,
        MARGIN,
        OTC,
        CONTRACT,
        COFFER,
    }
}
