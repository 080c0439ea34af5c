/*
 * One transfer entry: amount and currencyType as strings, direction and status as integer codes.
 */
package com.jaltano.otc

interface ITransferHistory {

    val amount: String
    val currencyType: String
    val direction: Int
    val status: Int
    val updatedAt: String

}
