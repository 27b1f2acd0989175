package com.evvelin.xcertplay.airplay

/**
 * Tracks when the last AirPlay media payload was received, so callers can tell
 * whether media arrived within a short grace window.
 */
object AirPlayMediaActivity {

    private const val NANOS_PER_MILLIS = 1_000_000L

    /** Grace window after the last media payload during which [recent] stays true. */
    const val RECENT_WINDOW_MILLIS = 15_000L

    @Volatile private var lastNanos: Long = 0L

    /** Monotonic clock; tests substitute a fake. */
    @Volatile internal var clock: () -> Long = { System.nanoTime() }

    /** Call on every AirPlay media payload receipt. */
    fun onPayload() {
        lastNanos = clock()
    }

    /** True if media was received within the last [windowMillis] milliseconds. */
    fun recentFor(windowMillis: Long): Boolean {
        val last = lastNanos
        if (last == 0L) return false
        return clock() - last < windowMillis * NANOS_PER_MILLIS
    }

    /** True if media was received within the last [RECENT_WINDOW_MILLIS]. */
    fun recent(): Boolean = recentFor(RECENT_WINDOW_MILLIS)

    internal fun resetForTest() {
        lastNanos = 0L
    }
}
