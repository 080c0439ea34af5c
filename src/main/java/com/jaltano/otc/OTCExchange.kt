/*
 * Carries one exchange offer decoded by Gson into IOTCExchange. Prices, amounts, minimum pay and
 * times stay strings, so no number or time parsing happens here, while currency_precision and
 * token_precision arrive as Ints beside them.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

/**
 * Here show_bm and type are Strings, while OTCMerchantsAd reads the same show_bm key and its own
 * type key as Ints, so values from the two classes are not directly comparable.
 */
class OTCExchange(
        @SerializedName("cid") override val cid: String,
        @SerializedName("currency") override val currency: String,
        @SerializedName("currency_precision") override val currencyPrecision: Int,
        @SerializedName("id") override val id: String,
        @SerializedName("manual_updated_at") override val manualUpdatedAt: String,
        @SerializedName("min_pay") override val minPay: String,
        @SerializedName("payment") override val payment: String,
        @SerializedName("payment_id") override val paymentId: Int,
        @SerializedName("price") override val price: String,
        @SerializedName("remain_amount") override val remainAmount: String,
        @SerializedName("remark") override val remark: String,
        @SerializedName("show_bm") override val showBm: String,
        @SerializedName("token_type") override val tokenType: String,
        @SerializedName("token_precision") override val tokenPrecision: Int,
        @SerializedName("total_amount") override val totalAmount: String,
        @SerializedName("type") override val type: String,
        @SerializedName("updated_time") override val updatedTime: String) : IOTCExchange
