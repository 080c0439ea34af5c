/*
 * A market candle: four string prices, a period and a Date.
 */
package com.jaltano.otc

import java.util.Date

interface IONETradeCandle {
    val marketId: String
    val open: String
    val close: String
    val high: String
    val low: String
    val period: Constants.ONETradeCandlePeriod
    val time: Date
}
