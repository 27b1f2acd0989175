/*
 * Decodes a lane-guidance payload into a list of lanes sorted by index. The outer parameter list
 * is parsed, then each lane-information group is parsed again as a nested list, and its fields are
 * read as big-endian integers. A failed outer parse gives an empty list, and a failed group is
 * dropped. Missing fields default to 0, except the highlight angle, which stays null.
 */
package com.evvelin.xcertplay.iap2.message

import com.evvelin.xcertplay.iap2.wire.Iap2Parameter
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList

internal object Iap2LaneGuidance {
    private const val LANE_INFORMATION = 0x0002
    private const val FIELD_INDEX = 0x0000
    private const val FIELD_STATUS = 0x0001
    private const val FIELD_ANGLE = 0x0002
    private const val FIELD_ANGLE_HIGHLIGHT = 0x0003

    /** Lanes decoded from the payload, sorted by lane index; unparseable groups are skipped. */
    fun parse(payload: ByteArray): List<LaneGuidanceLane> {
        val root = runCatching { Iap2ParameterList.parse(payload) }.getOrNull() ?: return emptyList()
        return root.all(LANE_INFORMATION).mapNotNull { lane ->
            val fields = runCatching { Iap2ParameterList.parse(lane.payload) }.getOrNull() ?: return@mapNotNull null
            LaneGuidanceLane(
                index = fields.first(FIELD_INDEX)?.u16() ?: 0,
                status = fields.first(FIELD_STATUS)?.u8() ?: 0,
                angle = fields.first(FIELD_ANGLE)?.s16() ?: 0,
                highlightAngle = fields.first(FIELD_ANGLE_HIGHLIGHT)?.s16()
            )
        }.sortedBy { it.index }
    }

    private fun Iap2Parameter.u16(): Int {
        if (payload.size < 2) return 0
        return ((payload[0].toInt() and 0xff) shl 8) or (payload[1].toInt() and 0xff)
    }

    private fun Iap2Parameter.u8(): Int = payload.firstOrNull()?.toInt()?.and(0xff) ?: 0

    /**
     * Reinterprets the u16 as two's complement, so bytes FF FE give 65534, which becomes -2; a
     * payload shorter than two bytes still gives 0.
     */
    private fun Iap2Parameter.s16(): Int = u16().let { if (it and 0x8000 != 0) it - 65536 else it }
}
