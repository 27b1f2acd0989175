package com.evvelin.xcertplay.transport

/** One speed sample: when it was read, on the uptime clock, and the speed. */
data class VehicleSpeedSample(
    val systemUptimeMillis: Long,
    val metersPerSecond: Double,
)

/** The gear and the speed samples drained from a [VehicleSpeedSource]. */
data class VehicleSpeedReading(
    val gear: VehicleGear,
    val samples: List<VehicleSpeedSample>,
)
