package com.jaltano.asset.remote.impl

/**
 * The remote AssetInfoApi: asset details from the info service, through the OTC API client.
 */
typealias AssetInfoApiImpl = com.jaltano.asset.info.AssetInfoRepository
