/*
 * Holds the conditional part nested in OrdersOpening, with type, price and priceType read from
 * JSON keys of the same names.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OrdersOpeningConditional(
    //Order type.
    @SerializedName("type")
    val type: String,
    @SerializedName("price")
    val price: String,
    @SerializedName("priceType")
    val priceType: String
):Serializable {

}
