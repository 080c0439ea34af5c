/*
 * Serializable profile summary. It holds KYC level, acceptance, login and registration times as
 * strings, and security and binding flags. It also has a merchant flag, a trade count and a USDT
 * volume kept as a string.
 */
package com.jaltano.otc

interface IOTCOtherSummary : java.io.Serializable {

    val advancedAcceptedAt: String
    val assetPinEnabled: Boolean
    val basicAcceptedAt: String
    val kycLevel: Int
    val lastLoginTime: String
    val name: String
    val nickname: String
    val otpEnable: Boolean
    val isEmailBound: Boolean
    val isMobileBound: Boolean
    val isMerchant: Boolean
    val registerAt: String
    val totalTxNum: Int
    val totalVolumeUsdt: String

}
