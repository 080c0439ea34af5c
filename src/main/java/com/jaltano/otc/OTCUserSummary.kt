/*
 * Holds the user's phone and a flag read as a boolean from the googlecode key into bindGA.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCUserSummary(@SerializedName("phone")
                     override val phone: String,
                     @SerializedName("googlecode")
                     override val bindGA: Boolean) : IOTCUserSummary
