/*
 * Wraps a list of IOTCMerchantsAds records.
 */
package com.jaltano.otc

interface IOTCMerchantsAdsResult {

    val list: List<IOTCMerchantsAds>

}
