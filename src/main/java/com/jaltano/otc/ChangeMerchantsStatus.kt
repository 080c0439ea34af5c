/*
 * Gson request body carrying an id plus a status code and a type code as integers.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class ChangeMerchantsStatus constructor(@SerializedName("id") val id: String,
                                        @SerializedName("status") val status: Int,
                                        @SerializedName("type") val type: Int)
