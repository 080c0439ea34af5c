/*
 * Gson maps the JSON key cash to fiat and the key amount to token.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class ONETradePriceRangeValue(
    @SerializedName("cash") override val fiat: String,
    @SerializedName("amount") override val token: String) : IONETradePriceRangeValue
