/*
 * Serializable trade limit per asset symbol: total and remaining amounts as strings, plus
 * kycLevel.
 */
package com.jaltano.otc

interface IOTCTradeLimit : java.io.Serializable {

    val assetSymbol: String
    val kycLevel: Int
    val remaining: String
    val sellRemaining: String
    val total: String

}
