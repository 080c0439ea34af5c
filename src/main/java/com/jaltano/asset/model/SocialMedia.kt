/*
 * Holds an asset's five community links, any of which may be null.
 */
package com.jaltano.asset.model

import com.google.gson.annotations.SerializedName

data class SocialMedia(
    @SerializedName("twitter") val twitter: String?,
    @SerializedName("facebook") val facebook: String?,
    @SerializedName("telegram") val telegram: String?,
    @SerializedName("medium") val medium: String?,
    @SerializedName("github") val github: String?
)
