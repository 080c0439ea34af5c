/*
 * Holds extra payment account details: the account name, bank name and bankext value, read from
 * the accountname, bank and bankext keys.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

data class PaymentExtra(
        @SerializedName("accountname")
        override val name: String,
        @SerializedName("bank")
        override val bankName: String,
        @SerializedName("bankext")
        override val bankExt: String
) : IPaymentExtra
