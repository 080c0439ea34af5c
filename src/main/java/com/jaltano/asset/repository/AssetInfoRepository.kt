/*
 * Repository contract for fetching one asset's details by symbol as a Call.
 */
package com.jaltano.asset.repository

import com.jaltano.asset.model.AssetInfo
import com.jaltano.net.Call

interface AssetInfoRepository {
    fun getAssetInfo(symbol: String): Call<AssetInfo>
}
