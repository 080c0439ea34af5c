package com.jaltano.asset.data.remote

import com.jaltano.asset.info.AssetInfoRepository
import com.jaltano.asset.remote.AssetInfoApi

/**
 * The remote source of asset details: the info service, read through the OTC API client.
 */
class AssetInfoRemoteDataSource : AssetInfoApi by AssetInfoRepository()
