package com.evvelin.xcertplay.iap2.message

/** One lane-guidance lane decoded from a lane-information group parameter. */
internal data class LaneGuidanceLane(
    val index: Int,
    val status: Int,
    val angle: Int,
    val highlightAngle: Int?
) {
    /**
     * Only status 2 counts as recommended; a missing status reads as 0.
     */
    val recommended: Boolean get() = status == 2
}
