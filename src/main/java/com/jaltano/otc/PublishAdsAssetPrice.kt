/*
 * Gson model of the asset price response, filled from upper-case coin keys and read through
 * IPublishAdsAssetPrice.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class PublishAdsAssetPrice(
        @SerializedName("BTC")
    override val btc: List<String>,
        @SerializedName("ETH")
    override val eth: List<String>,
        @SerializedName("EOS")
    override val eos: List<String>,
        @SerializedName("USDT")
    override val usdt: List<String>
) : IPublishAdsAssetPrice
