/*
 * Serializable ad record that adds status, platform, limitPrice, rate, orderingAmount and
 * totalAmount to the fields IOTCAd has. Unlike IOTCAd and IOTCExchange, showBm and type are Ints
 * here, and showRefer is an Int too. Monetary values remain strings, with precisions as separate
 * Ints.
 */
package com.jaltano.otc

interface IOTCMerchantsAds : java.io.Serializable {

    val cid: String
    val createdTime: String
    val currency: String
    val currencyPrecision: Int
    val id: String
    val limitPrice: String
    val manualUpdatedAt: String
    val minPay: String
    val monthRate: String
    val orderingAmount: Int
    val payment: String
    val platform: Int
    val price: String
    val rate: String
    val remainAmount: String
    val remark: String
    val showBm: Int
    val showRefer: Int
    val status: Int
    val tokenPrecision: Int
    val tokenType: String
    val totalAmount: String
    val totalTimes: String
    val type: Int
    val updatedTime: String
    val userName: String

}
