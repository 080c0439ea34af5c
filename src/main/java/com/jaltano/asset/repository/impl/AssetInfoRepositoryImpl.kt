/*
 * Hands each lookup straight to the injected AssetInfoApi without caching or changing it, so
 * callers receive the source's own Call.
 */
package com.jaltano.asset.repository.impl

import com.jaltano.asset.model.AssetInfo
import com.jaltano.asset.remote.AssetInfoApi
import com.jaltano.asset.repository.AssetInfoRepository
import com.jaltano.net.Call

class AssetInfoRepositoryImpl(private val source: AssetInfoApi) : AssetInfoRepository {
    override fun getAssetInfo(symbol: String): Call<AssetInfo> = source.getAssetInfo(symbol)
}
