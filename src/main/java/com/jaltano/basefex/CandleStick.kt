/*
 * Holds one candle read from JSON by Gson. Prices, time and volume stay as strings, and the
 * interval code is private, so callers can reach it only through getType. The nested Type enum
 * gives each interval its own text form, and getType picks a constant by exact, case-sensitive
 * string comparison.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class CandleStick(
        @SerializedName("open") val open: String,
        @SerializedName("close") val close: String,
        @SerializedName("high") val high: String,
        @SerializedName("low") val low: String,
        @SerializedName("time") val time: String,
        @SerializedName("volume") val volume: String,
        @SerializedName("type") private val type: String
) {
    /**
     * Each constant overrides toString, so string templates and concatenation give the interval
     * code instead of the constant name; for example "$t" with t = H1 gives "1H", not "H1".
     */
    enum class Type {
        MIN15 {
            override fun toString(): String {
                return "15MIN"
            }
        },
        H1 {
            override fun toString(): String {
                return "1H"
            }
        },
        H4 {
            override fun toString(): String {
                return "4H"
            }
        },
        D1 {
            override fun toString(): String {
                return "1DAY"
            }
        },
        MIN1 {
            override fun toString(): String {
                return "1MIN"
            }
        },
        MIN5 {
            override fun toString(): String {
                return "5MIN"
            }
        },
        MIN30 {
            override fun toString(): String {
                return "30MIN"
            }
        },
        H12 {
            override fun toString(): String {
                return "12H"
            }
        },
        W1 {
            override fun toString(): String {
                return "1W"
            }
        },
        M1 {
            override fun toString(): String {
                return "1M"
            }
        },
        H6 {
            override fun toString(): String {
                return "6H"
            }
        }
    }

    // Maps the raw interval string from the server to its Type; unknown values throw.
    fun getType(): CandleStick.Type = when (type) {
        "1H" -> CandleStick.Type.H1
        "4H" -> CandleStick.Type.H4
        "6H" -> CandleStick.Type.H6
        "12H" -> CandleStick.Type.H12
        "1DAY" -> CandleStick.Type.D1
        "1MIN" -> CandleStick.Type.MIN1
        "5MIN" -> CandleStick.Type.MIN5
        "15MIN" -> CandleStick.Type.MIN15
        "1WEEK" -> CandleStick.Type.W1
        "30MIN" -> CandleStick.Type.MIN30
        "1MONTH" -> CandleStick.Type.M1
        else -> throw RuntimeException()
    }
}
