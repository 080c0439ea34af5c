/*
 * Maps the nested social_media JSON object onto IOTCAssetSocialMedia, where each capitalised key,
 * such as "Twitter", fills one link string.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCAssetSocialMedia(
        @SerializedName("Twitter") override val twitter: String,
        @SerializedName("Facebook") override val facebook: String,
        @SerializedName("Github") override val github: String,
        @SerializedName("Telegram") override val telegram: String,
        @SerializedName("Medium") override val medium: String) : IOTCAssetSocialMedia
