package com.jaltano.otc

import com.google.gson.annotations.SerializedName

/**
 * "initname" and "initphone" map to the shouldInit flags. "expire" stays a string, so no time
 * parsing happens here. "code" is the account's status code (1: the name is fixed).
 */
class OTCLoginStatus @JvmOverloads constructor(
        @SerializedName("cid") override val cid: String,
        @SerializedName("expire") override val expire: String,
        @SerializedName("initname") override val shouldInitName: Boolean,
        @SerializedName("initphone") override val shouldInitPhone: Boolean,
        @SerializedName("name") override val name: String,
        @SerializedName("role") override val role: Int,
        @SerializedName("token") override val token: String,
        @SerializedName("code") override val code: Int = 0) : IOTCLoginStatus
