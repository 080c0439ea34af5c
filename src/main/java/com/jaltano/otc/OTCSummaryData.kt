/*
 * Holds a user's trade summary. Gson reads every count, the trade month and the finish rate as
 * strings, so any arithmetic on these values needs them parsed first.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCSummaryData(
        @SerializedName("user_name")
        override val userName: String,
        @SerializedName("trade_times")
        override val tradeTimes: String,
        @SerializedName("buy_times")
        override val buyTimes: String,
        @SerializedName("sell_times")
        override val sellTimes: String,
        @SerializedName("trade_month")
        override val tradeMonth: String,
        @SerializedName("finish_rate")
        override val finishRate: String
) : IOTCSummaryData
