/*
 * Social account strings for an asset, one per named network, nested in IOTCAssetInfo.
 */
package com.jaltano.otc

interface IOTCAssetSocialMedia {

    val facebook: String
    val github: String
    val medium: String
    val telegram: String
    val twitter: String

}
