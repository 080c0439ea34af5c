/*
 * Wraps ts and deviceId in a nested Ping, so the JSON puts them under a ping key, with deviceId
 * keyed as x-device-id.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class PingPong(
    private val ts: Long,
    private val deviceId: String
) {
    @SerializedName("ping")
    val ping: Ping = Ping(ts, deviceId)

    data class Ping(
        @SerializedName("ts")
        val ts: Long,
        @SerializedName("x-device-id")
        val deviceId: String
    )
}
