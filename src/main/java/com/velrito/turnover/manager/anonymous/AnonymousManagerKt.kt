/*
 * Splits time into twelve-hour rounds from 18:00 to 06:00 the next morning in the default time
 * zone, given as millisecond bounds. isSameRound checks a timestamp against the inclusive bounds
 * of another timestamp's round.
 */
@file:JvmName("AnonymousManagerKt")

package com.velrito.turnover.manager.anonymous

import java.util.Calendar

fun Long.isSameRound(targetTime: Long): Boolean {
    val round = this.thisRound()
    return targetTime in round[0]..round[1]
}

fun Long.thisRound(): List<Long> {
    val now = this
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = now
    calendar.set(Calendar.HOUR_OF_DAY, 6)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val lastEndDate = calendar.time

    val calendar2 = Calendar.getInstance()
    calendar2.timeInMillis = now
    calendar2.set(Calendar.HOUR_OF_DAY, 18)
    calendar2.set(Calendar.MINUTE, 0)
    calendar2.set(Calendar.SECOND, 0)
    calendar2.set(Calendar.MILLISECOND, 0)
    val nextStartDate = calendar2.time

    // After 06:00 the round ahead is used, so 10:00 gives 18:00 today to 06:00 tomorrow. Up to
    // 06:00 inclusive gives 18:00 yesterday to 06:00 today.
    return if (now > lastEndDate.time) {
        // 18 - 6(+1天)
        listOf(nextStartDate.time, nextStartDate.time + 12 * 60 * 60 * 1000)
    } else {
        // 18(-1) - 6
        listOf(lastEndDate.time - 12 * 60 * 60 * 1000, lastEndDate.time)
    }
}
