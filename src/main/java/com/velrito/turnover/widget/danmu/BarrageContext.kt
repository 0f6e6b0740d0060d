/*
 * Holds the barrage limits with chainable setters: at most maxCount items shown at once, and
 * intervalDuration milliseconds between spawn attempts.
 */
package com.velrito.turnover.widget.danmu

class BarrageContext private constructor() {

    var maxCount = 5

    var intervalDuration = 2 * 1000L

    fun maxCount(max: Int): BarrageContext {
        this.maxCount = max
        return this
    }

    fun intervalDuration(duration: Long): BarrageContext {
        this.intervalDuration = duration
        return this
    }

    companion object {
        fun create() = BarrageContext()
    }

}
