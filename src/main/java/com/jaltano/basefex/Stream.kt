/*
 * Gson-mapped grouping of cash, positions, profits, trades and orders, each nullable so an absent
 * JSON key leaves null; trades stay untyped.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class Stream(
    @SerializedName("cash")
    val cash: Cash?,
    @SerializedName("positions")
    val positions: List<Position>?,
    @SerializedName("profits")
    val profits: List<Profit>?,
    @SerializedName("trades")
    val trades: List<Any>?,
    @SerializedName("orders")
    val orders: List<OrdersOpening>?
)
