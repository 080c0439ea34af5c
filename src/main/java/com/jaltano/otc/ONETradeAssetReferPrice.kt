/*
 * Gson maps the JSON price key onto value for IONETradeAssetReferPrice.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class ONETradeAssetReferPrice(@SerializedName("price") override val value: String) : IONETradeAssetReferPrice
