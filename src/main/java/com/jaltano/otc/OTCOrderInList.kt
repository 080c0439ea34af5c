/*
 * Holds one order from an order list response. Gson fills each constructor parameter from the JSON
 * key named in its @SerializedName annotation, and the values are exposed through IOTCOrder.
 * Amounts, prices and timestamps are kept as strings, so they reach callers exactly as sent. The
 * raw bu integer stays private and is mapped to Constants.OTCOrderBu only when bu is read.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCOrderInList(
        @SerializedName("created_at")
        override val createdAt: String,
        @SerializedName("currency")
        override val currency: String,
        @SerializedName("order_serial")
        override val orderNumber: String,
        @SerializedName("price")
        override val price: String,
        @SerializedName("status")
        override val status: Int,
        @SerializedName("token_amount")
        override val amount: String,
        @SerializedName("token_type")
        override val tokenType: String,
        @SerializedName("total_price")
        override val totalPrice: String,
        @SerializedName("updated_at")
        override val updatedAt: String,
        @SerializedName("paid")
        override val payStatus: Int,
        @SerializedName("refer_code")
        override val referCode: String,
        @SerializedName("ads_info")
        override val adInfo: OTCAdInfo,
        @SerializedName("pay_account_id")
        override val paymentTypeId: String,
        @SerializedName("payment_accounts")
        override val payments: List<OTCPayment>,
        @SerializedName("ads_type")
        override val adsType: Int,
        @SerializedName("explain")
        override val complain: OTCComplain?,
        @SerializedName("buyer")
        override val buyer: OTCOrderUser?,
        @SerializedName("seller")
        override val seller: OTCOrderUser?,
        @SerializedName("buyer_cid")
        override val buyerCid: String,
        @SerializedName("seller_cid")
        override val sellerCid: String,
        @SerializedName("pre_pay_account_id")
        override val prePayAccountId: String,
        @SerializedName("show_refer")
        override val showRefer: Int,
        @SerializedName("bu")
        private val buCode: Int
) : IOTCOrder{
    // The mapping runs on each read, not at parse time. A code of 1 gives NORMAL and 2 gives
    // LIGHTNING. Any other value, such as 0, throws RuntimeException, so an unknown code fails
    // only where bu is used.
    override val bu: Constants.OTCOrderBu
        get() = when(buCode) {
            1 -> Constants.OTCOrderBu.NORMAL
            2 -> Constants.OTCOrderBu.LIGHTNING
            else -> throw RuntimeException()
        }
}
