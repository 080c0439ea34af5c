/*
 * Describes one payment account as a data class, so equality and copy cover every field.
 * payment_method_id is read as an int into paymentType, and extra_info is nested as PaymentExtra.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

data class OTCPayment(
        @SerializedName("account_id")
        override val accountId: String,
        @SerializedName("extra_info")
        override val extra: PaymentExtra,
        @SerializedName("payment_method_id")
        override val paymentType: Int,
        @SerializedName("picture")
        override val image: String,
        @SerializedName("id")
        override val id: String,
        @SerializedName("tax_num")
        override val taxNum: String
) : IOTCPayment
