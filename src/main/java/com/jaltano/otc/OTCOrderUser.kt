/*
 * Holds one order party's real name and nickname, read by Gson from the name and nickname keys.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCOrderUser(
        @SerializedName("name")
        override val realName: String,
        @SerializedName("nickname")
        override val nickName: String
) : IOTCOrderUser
