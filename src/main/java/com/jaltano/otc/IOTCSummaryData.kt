/*
 * Serializable trading summary for a user, with every count and rate held as a string.
 */
package com.jaltano.otc

interface IOTCSummaryData : java.io.Serializable {

    val buyTimes: String
    val finishRate: String
    val sellTimes: String
    val tradeMonth: String
    val tradeTimes: String
    val userName: String

}
