/*
 * Computes instants a fixed span before now (one week, one month, three months or six months),
 * either as epoch milliseconds or as ISO-8601 UTC text from threetenbp Instant. Every method
 * resets the one shared Calendar to the current time before adding the offset, so a result does
 * not depend on earlier calls. Month arithmetic follows the Calendar's default time zone and
 * clamps the day, so day 31 minus one month lands on the last day of a shorter month.
 */
package com.jaltano.ui.wallet

import java.util.Calendar
import java.util.Date

class WalletDateUtil {

    companion object {
        // Shared calendar reused by every range computation below.
        var calendar: Calendar = Calendar.getInstance()

        fun nowText(): String {
            // Instant.toString gives ISO-8601 in UTC with a trailing Z.
            return  org.threeten.bp.Instant.now().toString()
        }

        fun weekAgoText(): String {
            calendar.time = Date()
            // Subtracting days rolls back across month and year boundaries as needed.
            calendar.add(Calendar.DAY_OF_MONTH, -7)
            return  org.threeten.bp.Instant.ofEpochMilli(calendar.time.time).toString()
        }

        fun weekAgoMillis(): Long {
            calendar.time = Date()
            calendar.add(Calendar.DAY_OF_MONTH, -7)
            return calendar.time.time
        }

        fun monthAgoText(): String {
            calendar.time = Date()
            // This is a calendar month, not a fixed number of days, so the span varies between 28
            // and 31 days.
            calendar.add(Calendar.MONTH, -1)
            return  org.threeten.bp.Instant.ofEpochMilli(calendar.time.time).toString()
        }

        fun monthAgoMillis(): Long {
            calendar.time = Date()
            calendar.add(Calendar.MONTH, -1)
            return calendar.time.time
        }

        fun threeMonthsAgoText(): String {
            calendar.time = Date()
            calendar.add(Calendar.MONTH, -3)
            return  org.threeten.bp.Instant.ofEpochMilli(calendar.time.time).toString()
        }

        fun threeMonthsAgoMillis(): Long {
            calendar.time = Date()
            calendar.add(Calendar.MONTH, -3)
            return calendar.time.time
        }

        fun halfYearAgoText(): String {
            calendar.time = Date()
            calendar.add(Calendar.MONTH, -6)
            return  org.threeten.bp.Instant.ofEpochMilli(calendar.time.time).toString()
        }

        fun halfYearAgoMillis(): Long {
            calendar.time = Date()
            calendar.add(Calendar.MONTH, -6)
            return calendar.time.time
        }
    }
}
