package com.jaltano.util

/**
 * Time helpers under the name the contract screen uses; the splitting is CountdownFormatter's.
 */
object TimeUtils {
    /** [days, hours, minutes, seconds] of a duration in milliseconds, two digits each. */
    @JvmStatic
    fun splitDuration(millis: Long): Array<String> = CountdownFormatter.splitCountdown(millis)
}
