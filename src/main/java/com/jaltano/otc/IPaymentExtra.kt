/*
 * Serializable bank extras for a payment: bankExt, bankName and holder name.
 */
package com.jaltano.otc

interface IPaymentExtra : java.io.Serializable {

    val bankExt: String
    val bankName: String
    val name: String

}
