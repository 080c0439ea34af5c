/*
 * Gson body carrying one nickname under the key nickname.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class CreateInitNameInput constructor(
        @SerializedName("nickname")
        val name: String
)
