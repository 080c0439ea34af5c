package com.jaltano.asset.remote.impl

import android.text.Html
import com.jaltano.JaltanoConfig
import com.jaltano.app.DomainHolder
import com.jaltano.asset.model.AssetInfo
import com.jaltano.asset.model.SocialMedia
import com.jaltano.asset.remote.AssetInfoApi
import com.jaltano.net.Call
import com.jaltano.net.Response
import com.jaltano.net.createCall

/**
 * The remote AssetInfoApi: asset details from the info service, through the OTC API client.
 */
class AssetInfoApiImpl : AssetInfoApi {

    override fun getAssetInfo(symbol: String): Call<AssetInfo> = createCall { callback ->
        try {
            val response = JaltanoConfig.getOtcApi().getAssetInfo("""${JaltanoConfig.getScheme()}://${DomainHolder.currentHost}/api/info/v1/app/coin/$symbol""")
            val assetInfo = AssetInfo(response.num.toString(), response.symbol, response.enName, response.zhName, response.releaseTime, cleanDescription(response.enDescr), cleanDescription(response.zhDescr), response.enTotal, response.zhTotal, response.website, response.enWhitePaper, response.zhWhitePaper, SocialMedia(response.socialMedia.twitter, response.socialMedia.facebook, response.socialMedia.telegram, response.socialMedia.medium, response.socialMedia.github))
            callback.onResponse(Response(assetInfo))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    // Strips the HTML markup and surrounding whitespace
    private fun cleanDescription(description: String): String {
        return Html.fromHtml(description).toString().trim()
    }
}
