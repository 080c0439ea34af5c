/*
 * Holds one asset's bundled details as read by Gson, with JSON keys mapped through
 * @SerializedName, plus two checks for whether its optional links have content.
 */
package com.jaltano.asset.model

import com.google.gson.annotations.SerializedName

data class AssetInfo(
    @SerializedName("num") val num: String,
    @SerializedName("symbol") val symbol: String,
    @SerializedName("full_name_en") val nameEn: String,
    @SerializedName("full_name_zh") val nameZh: String?,
    @SerializedName("release_time") val issueTime: String?,
    @SerializedName("desc_en") val introductionEn: String,
    @SerializedName("desc_zh") val introductionZh: String,
    @SerializedName("total_en") val totalAmountEn: String?,
    @SerializedName("total_cn") val totalAmountZh: String?,
    @SerializedName("website") val officialWebsite: String,
    val whitePaperEn: String?,
    val whitePaperZh: String?,
    @SerializedName("social_media") val officialCommunities: SocialMedia
) {
    /**
     * True when at least one of the five community links is non-null and non-empty; unlike
     * hasWhitePapers, a whitespace-only link counts as present.
     */
    fun hasSocialMedia(): Boolean {
        return !(officialCommunities.twitter.isNullOrEmpty() &&
                officialCommunities.facebook.isNullOrEmpty() &&
                officialCommunities.telegram.isNullOrEmpty() &&
                officialCommunities.medium.isNullOrEmpty() &&
                officialCommunities.github.isNullOrEmpty())
    }

    // True only when both the English and the Chinese white paper are present.
    fun hasWhitePapers() :Boolean = !whitePaperEn.isNullOrBlank() && !whitePaperZh.isNullOrBlank()
}
