/*
 * Wraps the JSON "list" array of merchant ads for IOTCMerchantsAdsResult.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCMerchantsAdsResult(@SerializedName("list") override val list: List<OTCMerchantsAd>) : IOTCMerchantsAdsResult
