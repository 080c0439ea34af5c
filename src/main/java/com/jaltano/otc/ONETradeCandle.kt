/*
 * Gson-parsed candle with open, high, low and close kept as strings, and two raw fields turned
 * into typed values on each read. The period getter maps integer codes to
 * Constants.ONETradeCandlePeriod, and the time getter parses the text as GMT. Neither result is
 * cached, so every access recomputes it and a repeated read of time after a failure yields a new
 * current time.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ONETradeCandle(
    @SerializedName("market_id") override val marketId: String,
    @SerializedName("period") private val periodCode: Int,
    @SerializedName("time") private val timeText: String,
    @SerializedName("open") override val open: String,
    @SerializedName("high") override val high: String,
    @SerializedName("low") override val low: String,
    @SerializedName("close") override val close: String) : IONETradeCandle {

    /**
     * Codes 1 to 5 map to MIN1, HOUR1, DAY, WEEK and MON. Any other code, such as 0 or 6, also
     * yields MIN1, so a bad code looks like one-minute data.
     */
    override val period: Constants.ONETradeCandlePeriod
        get() = when(periodCode) {
            1 -> Constants.ONETradeCandlePeriod.MIN1
            2 -> Constants.ONETradeCandlePeriod.HOUR1
            3 -> Constants.ONETradeCandlePeriod.DAY
            4 -> Constants.ONETradeCandlePeriod.WEEK
            5 -> Constants.ONETradeCandlePeriod.MON
            else -> Constants.ONETradeCandlePeriod.MIN1
        }

    override val time: Date
        get() {
            return try {
                // A new formatter is built on each read, so no SimpleDateFormat instance is shared
                // between threads.
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                // The pattern carries no zone, so the text is read as GMT, and the resulting Date
                // is the same instant whatever the device zone.
                formatter.timeZone = TimeZone.getTimeZone("GMT")
                formatter.parse(timeText)
            } catch (ex: Exception) {
                // Any parse failure returns the current time, so a malformed timestamp looks like
                // a fresh candle rather than raising an error.
                Date()
            }
        }

}
