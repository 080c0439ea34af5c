/*
 * One transfer history entry parsed by Gson. Direction and status stay integer codes, while amount
 * and updatedAt stay as text.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class TransferHistory(
        @SerializedName("currency_type")
    override val currencyType: String,
        @SerializedName("direction")
    override val direction: Int,
        @SerializedName("amount")
    override val amount: String,
        @SerializedName("status")
    override val status: Int,
        @SerializedName("updated_at")
    override val updatedAt: String
) : ITransferHistory
