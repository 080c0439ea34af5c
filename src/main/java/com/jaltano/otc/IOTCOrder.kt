/*
 * Serializable order bundling its ad info, both parties, payments, an optional complaint and
 * string amounts. buyer, seller, complain and paymentTypeId are nullable, so readers must handle
 * their absence. buyerCid and sellerCid are non-null strings.
 */
package com.jaltano.otc

interface IOTCOrder : java.io.Serializable {

    val adInfo: IOTCAdInfo
    val adsType: Int
    val amount: String
    val bu: Constants.OTCOrderBu
    /**
     * Nullable, unlike buyerCid, so code that needs buyer names must null-check before reading
     * nickName or realName.
     */
    val buyer: IOTCOrderUser?
    val buyerCid: String
    val complain: IOTCComplain?
    val createdAt: String
    val currency: String
    val orderNumber: String
    val payStatus: Int
    val paymentTypeId: String?
    val payments: List<IOTCPayment>
    val prePayAccountId: String
    val price: String
    val referCode: String
    val seller: IOTCOrderUser?
    val sellerCid: String
    val showRefer: Int
    val status: Int
    val tokenType: String
    val totalPrice: String
    val updatedAt: String

}
