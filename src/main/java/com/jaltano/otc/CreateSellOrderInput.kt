/*
 * Gson body for placing a sell order on an ad; unlike the buy input it also carries a pin, and its
 * payment field is a nullable account id string.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class CreateSellOrderInput constructor(
        @SerializedName("ads_id")
        val adId: String,
        @SerializedName("token_amount")
        val amount: String,
        @SerializedName("cash_amount")
        val cash: String,
        @SerializedName("pin")
        val pin: String,
        @SerializedName("business_unit")
        val bu: Int? = null,
        @SerializedName("pre_pay_account_id")
        val prePayAccountId: String? = null //付款方式
)
