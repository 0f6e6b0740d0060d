/*
 * Checks the round arithmetic: a round runs from 18:00 to 06:00 the next day, and an early-morning
 * time belongs to the round that began the evening before.
 */
package com.velrito.turnover.manager.anonymous

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class AnonymousManagerKtTest {
    /**
     * Epoch millis for [day] of a fixed month at [hour]:00 sharp, in the default time zone.
     */
    private fun at(day: Int, hour: Int) = Calendar.getInstance().apply { set(2026, 0, day, hour, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    @Test
    fun lightsOffRoundRunsFromSixPmToSixAm() {
        assertEquals(listOf(at(10, 18), at(11, 6)), at(10, 10).thisRound())
        assertEquals(listOf(at(9, 18), at(10, 6)), at(10, 3).thisRound())
        assertTrue(at(10, 23).isSameRound(at(10, 23)))
        assertTrue(at(10, 3).isSameRound(at(10, 3)))
        // 10:00 lies in no round, so even a time is not in the same round as itself.
        assertFalse(at(10, 10).isSameRound(at(10, 10)))
        assertTrue(at(10, 19).isSameRound(at(11, 5)))
        assertFalse(at(10, 5).isSameRound(at(10, 19)))
    }
}
