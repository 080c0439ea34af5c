/*
 * Gson-mapped payment account record that fills every IOTCGather property from its JSON key, so
 * code holding the interface can read it directly.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

/**
 * The account name key is accountname with no underscore, unlike account_name in
 * CreateAddPaymentInput.
 */
class Gather constructor(
        @SerializedName("id")
        override val id: String,
        @SerializedName("payment_method_id")
        override val paymentMethodId: Int,
        @SerializedName("account_id")
        override val accountId: String,
        @SerializedName("is_default")
        override val isDefault: Boolean,
        @SerializedName("is_on")
        override val isOn: Boolean,
        @SerializedName("bank")
        override val bank: String,
        @SerializedName("bank_ext")
        override val bankExt: String,
        @SerializedName("accountname")
        override val accountName: String,
        @SerializedName("picture")
        override val picture: String,
        @SerializedName("tax_num")
        override val taxNum: String

): IOTCGather
