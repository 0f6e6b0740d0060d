/*
 * Checks millisecond-to-clock formatting, where hours appear only when nonzero.
 */
package com.velrito.turnover.common.extension

import org.junit.Assert.assertEquals
import org.junit.Test

class LongKtTest {
    @Test
    fun durationShowsHoursOnlyWhenPresent() {
        // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s.
        assertEquals("1:02:05", 3725000L.toDuration())
        assertEquals("1:00:00", 3600000L.toDuration())
        assertEquals("01:05", 65000L.toDuration())
        assertEquals("00:09", 9000L.toDuration())
    }
}
