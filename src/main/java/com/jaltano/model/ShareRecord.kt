/*
 * Holds one share change read from JSON: base and quote assets, a TransferState, market identity,
 * type, share, and the change in share, base and quote amounts and share ratio as strings.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ShareRecord : Serializable {
    @SerializedName("base_asset")
    val baseAsset: Asset? = null

    @SerializedName("quote_asset")
    val quoteAsset: Asset? = null

    /**
     * Gson matches the JSON string to a constant by its exact name and yields null for a name it
     * doesn't know, or when the key is missing.
     */
    @SerializedName("state")
    val state: TransferState? = null

    @SerializedName("market_uuid")
    private val marketUuid = ""

    @SerializedName("market_name")
    private val marketName = ""

    @SerializedName("type")
    private var type = ""

    @SerializedName("share")
    private var share = ""

    @SerializedName("delta_share")
    private var deltaShare = ""

    @SerializedName("delta_base_amount")
    val deltaBaseAmount = ""

    @SerializedName("delta_quote_amount")
    val deltaQuoteAmount = ""

    @SerializedName("delta_share_ratio")
    val deltaShareRatio = ""

    /**
     * Gson reads these by name, so renaming a constant changes which JSON values it accepts.
     */
    enum class TransferState {
        PENDING,
        TRANSFERRED,
        FAILED,
        REFUNDED,
        SUCCESS;
    }
}
