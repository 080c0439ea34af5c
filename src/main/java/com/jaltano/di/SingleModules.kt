/*
 * Declares the app-wide single definitions: a LocalAssetInfoApi bound as AssetInfoApi, and an
 * AssetInfoRepositoryImpl built on it through get(), exported together as singleModules.
 */
package com.jaltano.di

import com.jaltano.asset.remote.AssetInfoApi
import com.jaltano.asset.remote.impl.LocalAssetInfoApi
import com.jaltano.asset.repository.AssetInfoRepository
import com.jaltano.asset.repository.impl.AssetInfoRepositoryImpl
import org.koin.dsl.module.module

private
val singleModuleDef = module {

    single<AssetInfoApi> {
        LocalAssetInfoApi()
    }
}

private
val ControllerModuleDef = module {

    single<AssetInfoRepository> {
        AssetInfoRepositoryImpl(get())
    }

}

val singleModules = arrayOf(
    singleModuleDef,
    ControllerModuleDef
)
