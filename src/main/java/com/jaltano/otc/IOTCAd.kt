/*
 * Read-only fields of one advertisement. Prices and amounts are strings, and their decimal
 * precisions are separate Ints. OTCAd fills it from JSON.
 */
package com.jaltano.otc

interface IOTCAd {

    val cid: String
    val createdAt: String
    val currency: String
    val currencyPrecision: Int
    val id: String
    val minPay: String
    val monthRate: String
    val payment: String
    val paymentId: Int
    val price: String
    val remainAmount: String
    val remark: String
    /**
     * OTCAd fills this from the show_bm key, so the property name differs from the wire field.
     */
    val tradeWithBM: String
    val tokenType: String
    val tokenPrecision: Int
    val totalTimes: String
    val updatedAt: String
    val userName: String

}
