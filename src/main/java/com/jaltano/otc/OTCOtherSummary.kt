/*
 * Holds a profile summary of a user, filled by Gson from snake_case keys and exposed through
 * IOTCOtherSummary. Email and mobile binding, asset PIN, OTP and merchant status arrive as
 * booleans. KYC level and trade count arrive as ints. Volume and all timestamps stay as strings.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCOtherSummary(@SerializedName("nickname") override val nickname: String,
                      @SerializedName("is_email_bound") override val isEmailBound: Boolean,
                      @SerializedName("is_mobile_bound") override val isMobileBound: Boolean,
                      @SerializedName("total_volume_usdt") override val totalVolumeUsdt: String,
                      @SerializedName("register_at") override val registerAt: String,
                      @SerializedName("asset_pin_enabled") override val assetPinEnabled: Boolean,
                      @SerializedName("otp_enabled") override val otpEnable: Boolean,
                      @SerializedName("name") override val name: String,
                      @SerializedName("kyc_level") override val kycLevel: Int,
                      @SerializedName("basic_accepted_at") override val basicAcceptedAt: String,
                      @SerializedName("advanced_accepted_at") override val advancedAcceptedAt: String,
                      @SerializedName("total_tx_num") override val totalTxNum: Int,
                      @SerializedName("is_merchant") override val isMerchant: Boolean,
                      @SerializedName("last_login_time") override val lastLoginTime: String)
    : IOTCOtherSummary
