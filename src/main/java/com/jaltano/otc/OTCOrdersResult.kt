/*
 * Wraps the list key of an orders response as OTCOrderInList items. @JvmSuppressWildcards keeps
 * the element type exact in the Java signature.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCOrdersResult(
    @SerializedName("list")
    override val list: List<@JvmSuppressWildcards OTCOrderInList>
) : IOTCOrdersResult
