/*
 * Splits a millisecond countdown into zero-padded day, hour, minute and second strings, in that
 * order.
 */
package com.jaltano.util

object CountdownFormatter {
    /**
     * Example: 90061000 ms gives 1 day with 3661000 left, 1 hour with 61000 left, 1 minute with
     * 1000 left, then 1 second, so 01, 01, 01, 01; days of 100 or more keep all their digits.
     */
    fun splitCountdown(countdown: Long): Array<String> {
        val results = arrayOf("", "", "", "")
        val day = 1000 * 60 * 60 * 24//计算天数
        results[0] = "${if (countdown / day < 10) "0" else ""}${countdown / day}"//天数赋值
        val countdownHour = countdown % day
        val hour = 1000 * 60 * 60//计算小时
        results[1] = "${if (countdownHour / hour < 10) "0" else ""}${countdownHour / hour}"//小时数赋值
        val countdownMinute = countdownHour % hour
        val minute = 60 * 1000//计算分钟
        results[2] = "${if (countdownMinute / minute < 10) "0" else ""}${countdownMinute / minute}"//分钟数赋值
        val countdownSecond = countdownMinute % minute
        val second = 1000//计算秒
        val sec = countdownSecond / second
        results[3] = "${if (sec < 10) "0" else ""}$sec"
        return results
    }
}
