/*
 * Returns the platform encoder if available, else the software one, else null.
 */
package com.evvelin.xcertplay.media

internal object MicrophoneOpusEncoders {
    fun create(
        bitrate: Int,
        platform: (Int) -> MicrophoneOpusEncoder = { OpusEncoder(it) },
        software: (Int) -> MicrophoneOpusEncoder = { SoftwareOpusEncoder(it) },
    ): MicrophoneOpusEncoder? {
        val hardware = platform(bitrate)
        if (hardware.available) return hardware
        // Each rejected encoder is closed before trying the next, so only the returned one stays
        // open.
        hardware.close()
        val libopus = software(bitrate)
        if (libopus.available) return libopus
        libopus.close()
        return null
    }
}
