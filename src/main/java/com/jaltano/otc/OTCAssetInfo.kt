/*
 * Holds one asset's profile as read by Gson, which matches each JSON key in @SerializedName to a
 * constructor property and exposes it through IOTCAssetInfo. Keys ending in _en and _zh, plus
 * total_cn, fill paired English and Chinese texts, and social_media nests an OTCAssetSocialMedia
 * object.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCAssetInfo(
        @SerializedName("num") override val num: Int,
        @SerializedName("symbol") override val symbol: String,
        @SerializedName("full_name_en") override val enName: String,
        @SerializedName("full_name_zh") override val zhName: String,
        @SerializedName("desc_en") override val enDescr: String,
        @SerializedName("desc_zh") override val zhDescr: String,
        @SerializedName("release_time") override val releaseTime: String,
        @SerializedName("total_en") override val enTotal: String,
        @SerializedName("total_cn") override val zhTotal: String,
        @SerializedName("website") override val website: String,
        @SerializedName("white_paper_en") override val enWhitePaper: String,
        @SerializedName("white_paper_zh") override val zhWhitePaper: String,
        @SerializedName("social_media") override val socialMedia: OTCAssetSocialMedia) : IOTCAssetInfo
