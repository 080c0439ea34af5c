package com.jaltano.asset.data.remote

import com.jaltano.asset.remote.AssetInfoApi
import com.jaltano.asset.remote.impl.AssetInfoApiImpl

/**
 * The remote source of asset details: the info service, read through the OTC API client.
 */
class AssetInfoRemoteDataSource : AssetInfoApi by AssetInfoApiImpl()
