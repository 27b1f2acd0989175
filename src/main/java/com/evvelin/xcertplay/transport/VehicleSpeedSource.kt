package com.evvelin.xcertplay.transport

/**
 * Source of vehicle speed for the speed-sensor input.
 */
interface VehicleSpeedSource {
    /**
     * Starts the read loop.
     */
    fun start()

    /**
     * Stops the read loop.
     */
    fun stop()

    /**
     * Drains the freshest reading that has arrived, for the speed-sensor loop.
     */
    fun drain(): VehicleSpeedReading?

    /**
     * One short status line, or null for a source with nothing to report.
     */
    fun status(): String? = null
}
