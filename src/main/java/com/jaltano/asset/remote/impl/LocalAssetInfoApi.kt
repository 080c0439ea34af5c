/*
 * Serves asset details from the bundled assets_info.json file. The first request parses the whole
 * file into a list kept on the instance. Each request then searches that list for an exact symbol
 * match and reports the result or any thrown error through the call's callback.
 */
package com.jaltano.asset.remote.impl

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltano.app.AppHolder
import com.jaltano.asset.model.AssetInfo
import com.jaltano.asset.remote.AssetInfoApi
import com.jaltano.net.Call
import com.jaltano.net.Response
import com.jaltano.net.createCall
import java.io.InputStreamReader

class LocalAssetInfoApi : AssetInfoApi {

    private lateinit var mAssetInfoList: List<AssetInfo>

    override fun getAssetInfo(symbol: String): Call<AssetInfo> {
        @Suppress("UNCHECKED_CAST")
        return createCall<AssetInfo?> {
            try {
                // The bundled asset list is parsed once and cached.
                if (!::mAssetInfoList.isInitialized) {
                    val inputStream = AppHolder.app.assets.open("assets_info.json")
                    mAssetInfoList = gson.fromJson(
                        InputStreamReader(inputStream, Charsets.UTF_8),
                        object : TypeToken<List<AssetInfo>>() {}.type
                    )
                    inputStream.close()
                }
                // If no symbol matches, the Response holds null; the cast on the returned Call
                // hides that from callers.
                it.onResponse(Response(mAssetInfoList.find { info ->
                    info.symbol == symbol
                }))
            } catch (t: Throwable) {
                // If opening or parsing throws, mAssetInfoList stays uninitialized, so the next
                // request tries the parse again.
                it.onFailure(t)
            }
        } as Call<AssetInfo>
    }

    companion object {
        private val gson = Gson()
    }
}
