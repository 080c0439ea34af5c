/*
 * Data class, so equals and hashCode compare the remark, which Gson reads from the remark key.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

data class OTCAdInfo(@SerializedName("remark") override val remark: String) : IOTCAdInfo
