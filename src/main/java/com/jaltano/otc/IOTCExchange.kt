/*
 * Read-only listing record close to IOTCAd. It adds type, totalAmount, showBm and manualUpdatedAt,
 * and it is not Serializable. All prices and amounts are strings, with precisions held as Ints.
 */
package com.jaltano.otc

interface IOTCExchange {

    val cid: String
    val currency: String
    val currencyPrecision: Int
    val id: String
    val manualUpdatedAt: String
    val minPay: String
    val payment: String
    val paymentId: Int
    val price: String
    val remainAmount: String
    val remark: String
    val showBm: String
    val tokenType: String
    val tokenPrecision: Int
    val totalAmount: String
    val type: String
    val updatedTime: String

}
