/*
 * Contract for looking up one asset's details by symbol through a Call.
 */
package com.jaltano.asset.remote

import com.jaltano.asset.model.AssetInfo
import com.jaltano.net.Call

interface AssetInfoApi {
    fun getAssetInfo(symbol: String): Call<AssetInfo>
}
