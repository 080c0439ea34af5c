/*
 * Gson-mapped account balances. The four balance fields bind snake_case keys such as otc_available
 * and xn_locked. assetUuid, name, icon and scale have no annotation, so their Kotlin names serve
 * as the JSON keys. The first three are var, so they can be set after parsing.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCAccount(override var assetUuid:String,
                 override var name: String,
                 override var icon: String,
                 override val scale:Int,
                 @SerializedName("otc_available") override val otcAvailable: String,
                 @SerializedName("otc_locked") override val otcLocked: String,
                 @SerializedName("xn_available") override val xnAvailable: String,
                 @SerializedName("xn_locked") override val xnLocked: String
     ) : IOTCAccount
