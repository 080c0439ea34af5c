/*
 * Holds a real name, read from the name key and exposed as value.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCRealName(
        @SerializedName("name")
        override val value: String
) : IOTCRealName
