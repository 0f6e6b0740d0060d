/*
 * Date helpers that prefer TrueTime's synchronized clock and fall back to the device clock
 * whenever TrueTime throws. isToday and isYesterday both reduce to isSameDay, which compares year,
 * month and day in the default time zone.
 */
package com.velrito.turnover.common.extension

import com.instacart.library.truetime.TrueTime
import java.util.Calendar
import java.util.Date
import java.util.Locale

val Date.trueTime: Long
    get() {
        return try {
            TrueTime.now().time
        } catch (e: Exception) {
            time
        }
    }

fun Date.isToday(): Boolean {
    val today = try {
        TrueTime.now()
    } catch (e: Exception) {
        Date()
    }
    return this.isSameDay(today)
}

fun Date.isYesterday(): Boolean {
    // Subtracts a fixed 86,400,000 ms from the current time before comparing calendar days.
    val yesterday = Date(Date().trueTime - 1000 * 60 * 60 * 24)
    return this.isSameDay(yesterday)
}

fun Date.isSameDay(other: Date): Boolean {
    val cal1 = Calendar.getInstance(Locale.getDefault())
    cal1.time = this
    val cal2 = Calendar.getInstance(Locale.getDefault())
    cal2.time = other
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
            && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
            && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
}
