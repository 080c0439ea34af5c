/*
 * Gson request body for adding an OTC payment account, with each property mapped to its snake_case
 * JSON key.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName
import com.jaltano.model.LoginRequest
import com.jaltano.model.OtcPaymentAccount

/**
 * paymentType defaults to null, but verifyMethod after it has no default, so a caller relying on
 * that default must pass verifyMethod by name.
 */
class CreateAddPaymentInput constructor(
        @SerializedName("account")
        val account: String,

        @SerializedName("account_name")
        val name: String,

        @SerializedName("bank")
        val bankNumber: String,

        @SerializedName("bank_ext")
        val bankBranch: String,

        @SerializedName("two_fa_code")
        val verifyCode: String,

        @SerializedName("picture_path")
        val imagePath: String,

        @SerializedName("tax_num")
        val tax_num: String,

        @SerializedName("method") val paymentType: OtcPaymentAccount.PaymentMethodType? = null,
        @SerializedName("two_fa_channel")
        val verifyMethod: LoginRequest.TwoFaChannel

)
