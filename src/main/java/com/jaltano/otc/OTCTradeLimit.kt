/*
 * Holds 24-hour trade quotas for a KYC level. The remaining, total and sell-remaining amounts are
 * kept as strings, in the asset named by quota_asset_symbol.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCTradeLimit(@SerializedName("kyc_level") override val kycLevel: Int,
                    @SerializedName("quota_asset_symbol") override val assetSymbol: String,
                    @SerializedName("remaining_quota_in_24h") override val remaining: String,
                    @SerializedName("total_quota_in_24h") override val total: String,
                    @SerializedName("sell_remaining_quota_in_24h") override val sellRemaining: String)
    : IOTCTradeLimit
