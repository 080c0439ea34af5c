/*
 * Descriptive data for one asset. Description, name, total and white paper each come in an en and
 * a zh variant, alongside symbol, website and IOTCAssetSocialMedia links.
 */
package com.jaltano.otc

interface IOTCAssetInfo {

    val enDescr: String
    val enName: String
    val enTotal: String
    val enWhitePaper: String
    val num: Int
    val releaseTime: String
    val socialMedia: IOTCAssetSocialMedia
    val symbol: String
    val website: String
    val zhDescr: String
    val zhName: String
    val zhTotal: String
    val zhWhitePaper: String

}
