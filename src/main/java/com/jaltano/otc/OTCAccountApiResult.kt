/*
 * Response holding one OTCAccount per asset under the upper-case keys USDT, BTC, ETH and EOS. Each
 * field is typed nullable, so readers must expect null for a key missing from the JSON.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCAccountApiResult(@SerializedName("USDT") val usdt: OTCAccount?,
                          @SerializedName("BTC") val btc: OTCAccount?,
                          @SerializedName("ETH") val eth: OTCAccount?,
                          @SerializedName("EOS") val eos: OTCAccount?)
