/*
 * Serializable payment entry: account id, image string, tax number, integer payment type, and
 * nested IPaymentExtra bank details.
 */
package com.jaltano.otc

interface IOTCPayment : java.io.Serializable {

    val accountId: String
    val extra: IPaymentExtra
    val id: String
    val image: String
    val paymentType: Int
    val taxNum: String

}
