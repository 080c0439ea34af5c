/*
 * Gson body for both the trade create and update calls in Services, with each property written
 * under the snake_case key in its annotation and every amount kept as text.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class PublishAds(
        @SerializedName("currency")
        val currency: String,
        @SerializedName("id")
        val id: String? = null,
        @SerializedName("min_pay")
        val minPay: String,
        @SerializedName("payment")
        val payment: String,
        @SerializedName("platform")
        val platform: Int,
        @SerializedName("price")
        val price: String,
        @SerializedName("rate")
        val rate: String,
        @SerializedName("remark")
        val remark: String,
        @SerializedName("show_bm")
        val showBm: String,
        @SerializedName("show_refer")
        val showRefer: String,
        @SerializedName("token_type")
        val tokenType: String,
        @SerializedName("total_amount")
        val totalAmount: String,
        @SerializedName("type")
        val type: String
)
