/*
 * Serializable view of one asset's balances, with available and locked amounts under the otc and
 * xn prefixes, all kept as strings.
 */
package com.jaltano.otc

interface IOTCAccount : java.io.Serializable {

    /**
     * assetUuid, name and icon are var, so they can be reassigned after construction, unlike scale
     * and the balances.
     */
    var assetUuid: String
    var name: String
    var icon: String
    val scale: Int
    val otcAvailable: String
    val otcLocked: String
    val xnAvailable: String
    val xnLocked: String

}
