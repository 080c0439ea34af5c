/*
 * Wraps the JSON "list" array of Gather items for IOTCGatherResult.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCGatherResult(
        @SerializedName("list") override val list: List<Gather>) : IOTCGatherResult
