package com.evvelin.xcertplay.media

/**
 * Chooses AirPlay audio prebuffer depth from the dropout rate of the live stream instead of a fixed
 * constant. Every stream starts at the configured value; once a window shows enough dropouts the
 * suggested depth is raised to [STABLE_MILLIS].
 *
 * The live value is one volatile read. Only ever raises: a stream that drops once should not then
 * risk running lean.
 */
internal object MediaBufferAutoTuner {
    /** Dropouts in one window before the cushion deepens. */
    const val DROPOUTS_PER_WINDOW = 3
    private const val STABLE_MILLIS = 1000

    @Volatile
    private var suggested = 0

    /** Latest tuned depth, or 0 when no raise has happened and the configured value applies. */
    fun suggestedMillis(): Int = suggested

    /**
     * Reports one window of dropouts and reports whether the depth changed.
     */
    fun reportDropouts(dropouts: Int, windowMillis: Long): Boolean {
        // Windows with fewer than three dropouts, or a non-positive length, never change the
        // depth.
        if (dropouts < DROPOUTS_PER_WINDOW || windowMillis <= 0L) return false
        // Already raised, so false is returned and callers react only to the first change.
        if (suggested >= STABLE_MILLIS) return false
        suggested = STABLE_MILLIS
        return true
    }

    /** Clears the tuned depth so the configured value applies again. */
    internal fun reset() {
        // Zero means the configured value applies again, as suggestedMillis() documents.
        suggested = 0
    }
}
