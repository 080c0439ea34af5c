/*
 * Gson-mapped min and max bounds, each an ONETradePriceRangeValue, exposed through
 * IONETradePriceRange.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class ONETradePriceRange(
    @SerializedName("min") override val min: ONETradePriceRangeValue,
    @SerializedName("max") override val max: ONETradePriceRangeValue) : IONETradePriceRange
