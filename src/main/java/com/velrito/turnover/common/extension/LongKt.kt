/*
 * Turns epoch-millisecond Long values into display strings: English month abbreviations,
 * pattern-formatted dates, relative time labels and clock-style durations. The calendar-based
 * functions read Calendar fields in the default time zone and compare them with the current
 * moment. toTime wraps SimpleDateFormat with the default locale and is the shared formatter the
 * other functions fall back to. No state is kept between calls.
 */
package com.velrito.turnover.common.extension

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Long.getDayField() = toTime("dd")

/**
 * Returns English abbreviations whatever the locale, with the month taken in the default time
 * zone.
 */
fun Long.getMonthField(): String {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = this

    return when (calendar[Calendar.MONTH]) {
        Calendar.JANUARY ->
            "Jan."
        Calendar.FEBRUARY ->
            "Feb."
        Calendar.MARCH ->
            "Mar."
        Calendar.APRIL ->
            "Apr."
        Calendar.MAY ->
            "May"
        Calendar.JUNE ->
            "Jun."
        Calendar.JULY ->
            "Jul."
        Calendar.AUGUST ->
            "Aug."
        Calendar.SEPTEMBER ->
            "Sep."
        Calendar.OCTOBER ->
            "Oct."
        Calendar.NOVEMBER ->
            "Nov."
        Calendar.DECEMBER ->
            "Dec."
        else ->
            ""
    }
}


fun Long.toTime(pattern: String): String {
    // A new formatter is built on every call, so no SimpleDateFormat instance is shared between
    // threads; a Long is accepted because format takes any Number as epoch millis.
    return SimpleDateFormat(pattern, Locale.getDefault()).format(this)
}

fun Long.toMessageTime(): String {
    val nowCalendar = Calendar.getInstance()
    val msgCalendar = Calendar.getInstance()
    msgCalendar.timeInMillis = this

    val msgYear = msgCalendar[Calendar.YEAR]
    val msgMonth = msgCalendar[Calendar.MONTH] + 1
    val msgDay = msgCalendar[Calendar.DAY_OF_MONTH]

    val nowYear = nowCalendar[Calendar.YEAR]
    val nowMonth = nowCalendar[Calendar.MONTH] + 1

    // 年
    if (msgYear != nowYear) {
        return "${msgYear}年${msgMonth}月${msgDay}日"
    }

    // 月
    if (msgMonth != nowMonth) {
        return "${msgMonth}月${msgDay}日"
    }
    val showTime = this.toTime("HH:mm")

    // Reached only inside the current month. A day exactly one before today gets the yesterday
    // label with HH:mm, and any other day, earlier or later, gets month and day plus time. For
    // example, with today on the 15th, a message on the 3rd at 09:30 shows month, day 3 and 09:30.
    if (msgDay != nowCalendar[Calendar.DAY_OF_MONTH]) {
        return if (msgDay - nowCalendar[Calendar.DAY_OF_MONTH] == -1) "昨天 $showTime" else "${msgMonth}月${msgDay}日 $showTime"
    } else {
        return "今天 $showTime"
    }
}

fun Long.toSimpleTime(): String {
    val nowCalendar = Calendar.getInstance()
    val msgCalendar = Calendar.getInstance()
    msgCalendar.timeInMillis = this

    val msgYear = msgCalendar[Calendar.YEAR]
    val msgMonth = msgCalendar[Calendar.MONTH] + 1
    val msgDay = msgCalendar[Calendar.DAY_OF_MONTH]

    val nowYear = nowCalendar[Calendar.YEAR]
    val nowMonth = nowCalendar[Calendar.MONTH] + 1

    // 年
    if (msgYear != nowYear) {
        return "${msgYear}年"
    }

    // 月
    if (msgMonth != nowMonth) {
        return "${msgMonth}月${msgDay}日"
    }

    if (msgDay != nowCalendar[Calendar.DAY_OF_MONTH]) {
        return if (msgDay - nowCalendar[Calendar.DAY_OF_MONTH] == -1) "昨天" else "${msgMonth}月${msgDay}日"
    } else {
        val msgHour = msgCalendar[Calendar.HOUR_OF_DAY]
        val msgMinute = msgCalendar[Calendar.MINUTE]

        val nowHour = nowCalendar[Calendar.HOUR_OF_DAY]
        val nowMinute = nowCalendar[Calendar.MINUTE]

        if (msgHour != nowHour) {
            return this.toTime("HH:mm")
        }
        // Same day and same hour: a gap of more than five minutes shows HH:mm, otherwise the
        // just-now label. For example, now 10:07 and a message at 10:02 give a gap of 5, so it
        // stays just now; a message in an earlier hour always shows HH:mm.
        if ((nowMinute - msgMinute) > 5) {
            return this.toTime("HH:mm")
        }
        return "刚刚"
    }
}

fun Long.toDuration(): String {
    // Truncates to whole seconds. For example, 3725000 ms gives h=1, m=2, s=5 and the result
    // 1:02:05, while 65000 ms gives 01:05 with the hour part left out.
    val seconds = (this / 1000).toInt()
    val h = if (seconds >= 3600) seconds / 3600 else 0
    val m = (if (seconds - h * 3600 >= 60) (seconds - h * 3600) / 60 else 0)
    val s = (seconds - h * 3600 - m * 60)
    val pt_h = if (h > 0) h.toString() else ""
    val pt_m = if (m > 0) if (m < 10) "0$m" else m.toString() else "00"
    val pt_s = if (s < 10) "0$s" else s.toString()

    return StringBuilder().apply {
        if (h > 0) {
            append(pt_h)
            append(":")
        }
        append(pt_m)
        append(":")
        append(pt_s)
    }.toString()
}

fun Long.isCurrentYear(): Boolean {
    return Calendar.getInstance()[Calendar.YEAR].toString() == toTime("yyyy")
}

/**
 * Moment style: just now, minutes or hours ago today, yesterday, then the date.
 */
fun Long.toMomentTime(): String {
    // diff is in milliseconds; a moment later than now gives a negative diff and takes the first
    // branch.
    val diff = Date().trueTime - this
    return when {
        diff < 60_000 -> "刚刚"
        // Minute and hour counts are floored, so a diff of 150000 ms shows 2 minutes.
        diff < 3600_000 -> "${diff / 60_000}分钟前"
        Date(this).isToday() -> "${diff / 3600_000}小时前"
        Date(this).isYesterday() -> "昨天 ${toTime("HH:mm")}"
        isCurrentYear() -> toTime("M月d日")
        else -> toTime("yyyy年M月d日")
    }
}

/**
 * The month is zero-padded, so February renders as 02.
 */
fun Long.getDataFormatYYMM(): String = toTime("yyyy年MM月")
