/*
 * Gson body moving an asset amount in a chosen direction.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class CreateOTCTransferInput constructor(
        @SerializedName("amount")
        val amount: String,
        @SerializedName("asset_uuid")
        val assetUuid: String,
        @SerializedName("direction")
        val direction: Direction
) {
    /**
     * Gson writes a case by its constant name, so renaming one changes the JSON sent.
     */
    enum class Direction {
        EXCHANGE_TO_OTC,
        OTC_TO_EXCHANGE,
        EXCHANGE_TO_COFFER,
        COFFER_TO_EXCHANGE
    }
}
