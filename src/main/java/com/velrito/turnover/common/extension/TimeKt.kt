/*
 * Formats a seconds count with one truncated unit: 125 gives 2min, 7199 gives 1hour.
 */
package com.velrito.turnover.common.extension

fun Int.showTimeAndBasis(): String {
    return if (this < 60) {
        "${this}s"
    } else if (this < 3600) {
        "${this / 60}min"
    } else {
        "${this / 3600}hour"
    }
}
