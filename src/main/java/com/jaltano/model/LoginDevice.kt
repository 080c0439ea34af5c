/*
 * Describes one device seen at login: its guid, IP address and location, and an is_unusual flag
 * that stays false when missing.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LoginDevice : Serializable {
    @SerializedName("is_unusual")
    val isUnusual = false

    @SerializedName("guid")
    var guid = ""

    @SerializedName("device_type")
    private var deviceType = ""

    @SerializedName("ip_address")
    val ipAddress = ""

    @SerializedName("ip_location")
    val ipLocation = ""
}
