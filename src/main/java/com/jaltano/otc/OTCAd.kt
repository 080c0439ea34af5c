/*
 * Gson-parsed IOTCAd that binds snake_case JSON keys to camelCase properties. Three properties
 * take keys whose names differ beyond case: created_time, updated_time and show_bm. Prices and
 * amounts stay strings, while the two precisions and paymentId are Ints.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCAd(@SerializedName("cid") override val cid: String,
            @SerializedName("created_time") override val createdAt: String,
            @SerializedName("currency") override val currency: String,
            @SerializedName("currency_precision") override val currencyPrecision: Int,
            @SerializedName("id") override val id: String,
            @SerializedName("min_pay") override val minPay: String,
            @SerializedName("month_rate") override val monthRate: String,
            @SerializedName("payment") override val payment: String,
            @SerializedName("payment_id") override val paymentId: Int,
            @SerializedName("price") override val price: String,
            @SerializedName("remain_amount") override val remainAmount: String,
            @SerializedName("remark") override val remark: String,
            @SerializedName("show_bm") override val tradeWithBM: String,
            @SerializedName("token_type") override val tokenType: String,
            @SerializedName("token_precision") override val tokenPrecision: Int,
            @SerializedName("total_times") override val totalTimes: String,
            @SerializedName("updated_time") override val updatedAt: String,
            @SerializedName("user_name") override val userName: String): IOTCAd
