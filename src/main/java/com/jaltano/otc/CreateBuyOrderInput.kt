/*
 * Gson body for placing a buy order on an ad; amounts travel as strings, and both optional codes
 * default to null.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

data class CreateBuyOrderInput constructor(
        @SerializedName("ads_id")
        val adId: String,
        @SerializedName("token_amount")
        val amount: String,
        @SerializedName("cash_amount")
        val cash: String,
        @SerializedName("business_unit")
        val bu: Int? = null,
        @SerializedName("pre_payment_method")
        val prePaymentMethod: Int? = null
)
