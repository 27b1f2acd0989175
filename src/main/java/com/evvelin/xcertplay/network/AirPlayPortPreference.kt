/*
 * Remembers the last bound port in 1..65535 and prefers it over the configured port; out-of-range
 * values are ignored, and until one is remembered the configured port is used.
 */
package com.evvelin.xcertplay.network

class AirPlayPortPreference(
    private val configuredPort: Int,
) {
    private var stablePort: Int = 0

    fun getStablePort(): Int = stablePort

    fun preferred(): Int =
        stablePort.takeIf { it in MIN_PORT..MAX_PORT } ?: configuredPort

    fun remember(boundPort: Int) {
        if (boundPort in MIN_PORT..MAX_PORT) {
            stablePort = boundPort
        }
    }

    private companion object {
        const val MIN_PORT = 1
        const val MAX_PORT = 65_535
    }
}
