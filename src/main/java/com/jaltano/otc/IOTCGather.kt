/*
 * Serializable receiving account: account id and name, bank details, a picture string, a tax
 * number, and flags for default and on state.
 */
package com.jaltano.otc

interface IOTCGather : java.io.Serializable {

    val accountId: String
    val accountName: String
    val bank: String
    val bankExt: String
    val id: String
    val paymentMethodId: Int
    val picture: String
    val taxNum: String
    val isDefault: Boolean
    val isOn: Boolean

}
