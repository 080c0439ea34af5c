/*
 * Serializable price lists, one list of strings for each of btc, eos, eth and usdt.
 */
package com.jaltano.otc

interface IPublishAdsAssetPrice : java.io.Serializable {

    val btc: List<String>
    val eos: List<String>
    val eth: List<String>
    val usdt: List<String>

}
