/*
 * Checks AirPlayTouchSlots, which maps contact ids onto a fixed number of slot indexes from frame
 * to frame. It also checks AirPlayMediaActivity, which remembers when media last arrived and says
 * whether that is within a window. The media clock is replaced with a nanosecond counter that the
 * test advances.
 */
package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AirPlayTest {
    private fun down(id: Int) = AirPlayContact(id, down = true)
    private fun up(id: Int) = AirPlayContact(id, down = false)

    @Test
    fun touchSlotsKeepTheirContactsAcrossMovesAndReleases() {
        // With two slots, a new pressed contact takes the lowest free slot and keeps it while it
        // stays in the frames.
        val slots = AirPlayTouchSlots(2)
        assertEquals(listOf(down(0)), slots.assign(listOf(down(70))))
        // Output is ordered by slot: 70 keeps slot 0 and the new 90 takes slot 1, although 90
        // comes first in the input.
        assertEquals(listOf(down(0), down(1)), slots.assign(listOf(down(90), down(70))))
        // 70 is gone: its slot sends one release and is free again for the next new contact.
        assertEquals(listOf(up(0), down(1)), slots.assign(listOf(down(90))))
        // The new contact 11 takes the freed slot 0.
        assertEquals(listOf(down(0), down(1)), slots.assign(listOf(down(90), down(11))))
        // A third contact finds no slot; an unknown contact that is not pressed is dropped.
        assertEquals(listOf(down(0), up(1)), slots.assign(listOf(down(11), up(90), down(12), up(13))))
        assertEquals(listOf(down(0), down(1)), slots.assign(listOf(down(11), down(12))))
        // An empty frame releases every held slot once; a second empty frame sends nothing.
        assertEquals(listOf(up(0), up(1)), slots.assign(emptyList()))
        assertEquals(emptyList<AirPlayContact>(), slots.assign(emptyList()))
    }

    @Test
    fun mediaCountsAsRecentOnlyWithinItsWindow() {
        var now = 5_000_000_000L
        AirPlayMediaActivity.clock = { now }
        AirPlayMediaActivity.resetForTest()
        assertFalse(AirPlayMediaActivity.recent())
        AirPlayMediaActivity.onPayload()
        // 999 ms after the payload is inside a 1000 ms window, but exactly 1000 ms is not, so the
        // bound is strict.
        now += 999_000_000L
        assertTrue(AirPlayMediaActivity.recentFor(1_000))
        now += 1_000_000L
        assertFalse(AirPlayMediaActivity.recentFor(1_000))
        // recent uses RECENT_WINDOW_MILLIS, still open after 1 s. Adding a whole window more puts
        // the payload outside it.
        assertTrue(AirPlayMediaActivity.recent())
        now += AirPlayMediaActivity.RECENT_WINDOW_MILLIS * 1_000_000L
        assertFalse(AirPlayMediaActivity.recent())
    }
}
