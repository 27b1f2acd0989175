package com.evvelin.xcertplay.transport

/** Source of the car's position, as NMEA sentences for iAP2 location updates. */
interface Iap2LocationProvider {
    /** Starts updates; false when no position can be had. */
    fun start(): Boolean

    /** The newest NMEA sentence, or null when none has arrived. */
    fun latestNmea(): String?

    fun stop()
}
