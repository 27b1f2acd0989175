package com.evvelin.xcertplay.orchestration

/** The startup watchdog around one `StartSession` request. It arms no timer of its own: the
 * caller brings the scheduler, which returns a function that cancels the scheduled callback.
 *
 * At the first expiry it holds instead of timing out if a second request can still go out,
 * raising the total allowance to HELD_TIMEOUT_MILLIS. Otherwise [onTimeout] fires. */
class WiredStartWatchdog(
    private val schedule: (Long, () -> Unit) -> () -> Unit,
    private val onTimeout: () -> Unit,
    /** Asked under the watchdog lock at the first expiry whether the request can still be sent
     * again; if so, the watchdog holds and calls [onHold] instead of [onTimeout]. */
    private val secondRequestCanStillGoOut: () -> Boolean = { false },
    private val onHold: () -> Unit = {},
    private val timeoutMillis: Long = TIMEOUT_MILLIS,
) {
    // armed: first send seen; finished: no further callback may fire; rearmed: second send seen;
    // held: the one hold is spent.
    private var armed = false
    private var finished = false
    private var rearmed = false
    private var held = false
    // Each arm bumps the generation, so a callback from a timer that was cancelled too late finds
    // a stale number and does nothing.
    private var generation = 0
    private var cancelTimer: (() -> Unit)? = null

    /** The request was sent: arms the watchdog. Later calls are ignored. */
    fun startSessionSent() = synchronized(this) {
        if (!armed && !finished) {
            armed = true
            arm(timeoutMillis)
        }
    }

    /** The request was sent again: restarts the full timeout, once. */
    fun startSessionSentAgain() = synchronized(this) {
        // Ignored before the first send, after finishing, or once already rearmed, so the full
        // timeout restarts at most once.
        if (armed && !finished && !rearmed) {
            rearmed = true
            cancel()
            arm(timeoutMillis)
        }
    }

    /** A start answer arrived for this attempt: the session outlives the watchdog. */
    fun sessionActive() = synchronized(this) {
        // Marking finished before cancelling lets a callback already running see finished and
        // return.
        finished = true
        cancel()
    }

    /** Cancel permanently — the caller is tearing the attempt down for its own reason. */
    fun terminate() = synchronized(this) {
        finished = true
        cancel()
    }

    private fun arm(delayMillis: Long) {
        val armedGeneration = ++generation
        cancelTimer = schedule(delayMillis) { expire(armedGeneration) }
    }

    private fun expire(armedGeneration: Int) {
        val hold: Boolean
        synchronized(this) {
            if (finished || armedGeneration != generation) return
            // Only one hold per attempt, and none once a second request was sent; the predicate
            // runs under the lock.
            hold = !held && !rearmed && secondRequestCanStillGoOut()
            if (hold) held = true else finished = true
            if (hold) {
                // Allowance raised to the held budget: the remainder after the first timeout.
                arm(HELD_TIMEOUT_MILLIS - timeoutMillis)
            } else {
                // Expired timer needs no cancel; dropping it stops a later cancel() from calling
                // it.
                cancelTimer = null
            }
        }
        // Callbacks run outside the lock.
        if (hold) onHold() else onTimeout()
    }

    private fun cancel() {
        cancelTimer?.invoke()
        cancelTimer = null
    }

    companion object {
        const val TIMEOUT_MILLIS = 30_000L
        /** Total allowance once the watchdog holds for a second request. */
        const val HELD_TIMEOUT_MILLIS = 45_000L
    }
}
