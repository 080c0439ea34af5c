/*
 * Holds one open order as Gson decodes it from JSON, with each property bound by SerializedName to
 * a key of the same spelling. Amounts, sizes and prices stay as strings, ts is a Long and the
 * flags are Booleans. The conditional, meta and profit parts are nested types.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only liquidateUserId, conditional, meta and profit have defaults, so Kotlin callers must pass
 * every other field. Serializable allows Java serialization of an instance.
 */
data class OrdersOpening(
    @SerializedName("liquidateUserId")
    val liquidateUserId: String? = null,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("side")
    val side: String,
    @SerializedName("filledNotional")
    val filledNotional: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("isLiquidate")
    val isLiquidate: Boolean,
    @SerializedName("notional")
    val notional: String,
    @SerializedName("reduceOnly")
    val reduceOnly: Boolean,
    @SerializedName("type")
    val type: String,
    @SerializedName("size")
    val size: String,
    @SerializedName("symbol")
    val symbol: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("filled")
    val filled: String,
    @SerializedName("conditional")
    val conditional: OrdersOpeningConditional? = null,
    @SerializedName("avgPrice")
    val avgPrice: String,
    @SerializedName("meta")
    val meta: OrdersOpeninMeta? = null,
    @SerializedName("ts")
    val ts: Long,
    @SerializedName("price")
    val price: String,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("closePosition")
    val closePosition: Boolean,
    @SerializedName("profit")
    val profit: ProfitConfigV2? = null
) : Serializable {

}
