package com.evvelin.xcertplay.iap2.message

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Iap2LaneGuidanceTest {
    /** An iAP2 parameter: length (header included) and id, both 2 bytes big-endian, then the payload. */
    private fun parameter(id: Int, vararg payload: Int) =
        byteArrayOf((payload.size + 4 shr 8).toByte(), (payload.size + 4).toByte(), (id shr 8).toByte(), id.toByte()) +
            payload.map { it.toByte() }.toByteArray()

    private fun lane(vararg fields: ByteArray) = parameter(2, *fields.reduce(ByteArray::plus).map { it.toInt() and 0xff }.toIntArray())

    @Test
    fun readsLanesAndSkipsABrokenOne() {
        val payload = parameter(0, 0, 7) +
            lane(parameter(0, 0x01, 0x2c), parameter(1, 1), parameter(2, 0xff, 0xa6)) +
            parameter(2, 0, 9, 0, 0, 1) +
            lane(parameter(0, 0, 2), parameter(1, 2), parameter(2, 0, 45), parameter(3, 0, 30))
        assertEquals(
            listOf(LaneGuidanceLane(2, 2, 45, 30), LaneGuidanceLane(300, 1, -90, null)),
            Iap2LaneGuidance.parse(payload),
        )
        assertTrue(Iap2LaneGuidance.parse(payload).first().recommended)
    }

    @Test
    fun brokenPayloadsAndShortFields() {
        // A length below the 4-byte header, a length past the end, or a cut header: no lanes at all.
        assertEquals(emptyList<LaneGuidanceLane>(), Iap2LaneGuidance.parse(byteArrayOf(0, 3, 0, 2)))
        assertEquals(emptyList<LaneGuidanceLane>(), Iap2LaneGuidance.parse(lane(parameter(1, 2)).copyOf(7)))
        assertEquals(emptyList<LaneGuidanceLane>(), Iap2LaneGuidance.parse(lane(parameter(1, 2)) + byteArrayOf(0, 4, 0)))
        // Short fields read as 0, a missing highlight as none; an empty lane group is a lane at index 0.
        assertEquals(
            listOf(LaneGuidanceLane(0, 0, 0, 0), LaneGuidanceLane(0, 0, 0, null)),
            Iap2LaneGuidance.parse(lane(parameter(0, 5), parameter(3)) + parameter(2)),
        )
    }
}
