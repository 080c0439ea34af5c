/*
 * Describes one market's yield data read from JSON: per-platform PlatYield entries, market uuid
 * and name, base and quote assets, locked totals, 7-day and 24-hour yields and volume, with
 * figures as strings and scales as Int.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class YieldProduct : Serializable {
    @SerializedName("plat_yields")
    val platYields: List<PlatYield>? = null

    @SerializedName("market_uuid")
    val marketUuid = ""

    @SerializedName("market_name")
    val marketName = ""

    /**
     * Defaults to a fresh Asset rather than null, unlike the nullable assets in the record
     * classes.
     */
    @SerializedName("base_asset")
    val baseAsset = Asset()

    @SerializedName("quote_asset")
    val quoteAsset = Asset()

    @SerializedName("total_lock")
    val totalLock = ""

    @SerializedName("base_lock")
    private var baseLock = ""

    @SerializedName("quote_lock")
    private var quoteLock = ""

    @SerializedName("7d_yield")
    val yield7d = ""

    @SerializedName("24h_yield")
    val yield24h = ""

    @SerializedName("volume")
    val volume = ""

    /**
     * Both scales stay 8 when their keys are missing.
     */
    @SerializedName("base_scale")
    val baseScale= 8

    @SerializedName("quote_scale")
    val quoteScale = 8

    /**
     * Replaces every hyphen, so "AAA-BBB" becomes "AAA/BBB" and "A-B-C" becomes "A/B/C".
     */
    fun getDisplayName(): String {
        return marketName.replace("-", "/")
    }
}
