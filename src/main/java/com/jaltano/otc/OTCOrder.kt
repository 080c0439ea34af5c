/*
 * Models one trade order decoded by Gson and exposed through IOTCOrder. Several keys are renamed
 * rather than camel-cased, such as order_serial to orderNumber, paid to payStatus and explain to
 * complain. Nested objects carry the ad, the payment accounts and either party, and the raw bu
 * number stays private so callers read the bu enum instead.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

/**
 * Only paymentTypeId, complain, buyer and seller are declared nullable, and every other property
 * is typed non-null.
 */
class OTCOrder(
        @SerializedName("created_at") override val createdAt: String,
        @SerializedName("currency") override val currency: String,
        @SerializedName("order_serial") override val orderNumber: String,
        @SerializedName("price") override val price: String,
        @SerializedName("status") override val status: Int,
        @SerializedName("token_amount") override val amount: String,
        @SerializedName("token_type") override val tokenType: String,
        @SerializedName("total_price") override val totalPrice: String,
        @SerializedName("updated_at") override val updatedAt: String,
        @SerializedName("paid") override val payStatus: Int,
        @SerializedName("refer_code") override val referCode: String,
        @SerializedName("ads_info") override val adInfo: OTCAdInfo,
        @SerializedName("pay_account_id") override val paymentTypeId: String?,
        @SerializedName("payment_accounts") override val payments: List<OTCPayment>,
        @SerializedName("ads_type") override val adsType: Int,
        @SerializedName("explain") override val complain: OTCComplain?,
        @SerializedName("buyer_info") override val buyer: OTCOrderUser?,
        @SerializedName("seller_info") override val seller: OTCOrderUser?,
        @SerializedName("buyer_cid") override val buyerCid: String,
        @SerializedName("seller_cid") override val sellerCid: String,
        @SerializedName("pre_pay_account_id") override val prePayAccountId: String,
        @SerializedName("show_refer") override val showRefer: Int,
        @SerializedName("bu") private val buValue: Int) : IOTCOrder {

    // The getter works this out from buValue on each read, so a code other than 1 or 2 throws only
    // when bu is accessed, not while Gson builds the object. The RuntimeException it throws
    // carries no message, so a bu of 3 fails with no text.
    override val bu: Constants.OTCOrderBu
        get() = when (buValue) {
            1 -> Constants.OTCOrderBu.NORMAL
            2 -> Constants.OTCOrderBu.LIGHTNING
            else -> throw RuntimeException()
        }
}
