/*
 * Checks that BydCarMusicRhythmBands parses exactly 16 levels, each from 1 to 15, and checks
 * entries of its feature id table. It also checks how WheelSpeedReads counts speed and gear
 * replies into a describe line.
 */
package com.evvelin.xcertplay.hud

import com.evvelin.xcertplay.transport.VehicleGear
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class HudRulesTest {
    @Test
    fun rhythmBandsAreSixteenLevelsOneToFifteen() {
        val levels = (1..15).toList() + 15
        // Spaces around and between the numbers are accepted.
        assertArrayEquals(levels.toIntArray(), BydCarMusicRhythmBands.parse("  " + levels.joinToString("  ") + " "))
        // 15 numbers, a 16, a 0 or a word each make parse return null.
        assertNull(BydCarMusicRhythmBands.parse(levels.drop(1).joinToString(" ")))
        assertNull(BydCarMusicRhythmBands.parse((levels.drop(1) + 16).joinToString(" ")))
        assertNull(BydCarMusicRhythmBands.parse((levels.drop(1) + 0).joinToString(" ")))
        assertNull(BydCarMusicRhythmBands.parse(levels.drop(1).joinToString(" ") + " x"))
        // 17 values fail valid as well.
        assertFalse(BydCarMusicRhythmBands.valid(IntArray(17) { 1 }))
        val ids = BydCarMusicRhythmBands.featureIds()
        // Only the first, second and last of the 16 ids are checked.
        assertEquals(listOf(774897672, 774897676, 774897732), listOf(ids[0], ids[1], ids[15]))
    }

    @Test
    fun wheelSpeedReadsCountValuesAndKeepTheFirstFailedReply() {
        val reads = WheelSpeedReads()
        // Each call counts one read, and only a non-null value counts as good, so 1 of 3 speed
        // reads succeeded.
        reads.speed("12.5", 12.5)
        // Failed replies are trimmed and their whitespace runs joined into single spaces. Only the
        // first failed reply is kept, not "later".
        reads.speed("  no\n\tvalue ", null)
        reads.speed("later", null)
        reads.gear("gear   ?", null)
        reads.gear("later", null)
        assertEquals("adb=ok speed=1/3 gear=none speedReply=\"no value\" gearReply=\"gear ?\"", reads.describe("ok", null))
        // A known gear prints its letter and drops the gear reply.
        assertEquals("adb=ok speed=1/3 gear=R speedReply=\"no value\"", reads.describe("ok", VehicleGear.REVERSE))
        val long = WheelSpeedReads().apply { speed("x".repeat(200), null); gear(null, null) }
        // A failed reply longer than 80 characters is cut to 80, and a null reply prints as none.
        assertEquals("adb=none speed=0/1 gear=none speedReply=\"${"x".repeat(80)}\" gearReply=none", long.describe("none", null))
    }
}
