package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.transport.Iap2WiredControlClient

/** Decides whether to send the wired `StartSession` request one more time after a quiet window. */
object WiredStartAgain {
    const val QUIET_MILLIS = 2_000L

    private const val NANOS_PER_MILLI = 1_000_000L

    /** Decides, from the link's state and clock readings alone, whether the caller should emit
     * the request again now or wait for the quiet window to elapse.
     *
     *  - [WAIT] the link has not opened yet, or it has opened but the quiet window is still
     *    running; the caller should re-check later.
     *  - [SEND] the link opened on or after [startSentAtNanos], the quiet window has elapsed, no
     *    session exists yet and no new attempt has begun since the link opened; send the request
     *    once more.
     *  - [DONE] the link opened before the request was sent, or a session/attempt has already
     *    started; give up. */
    fun decide(
        nowNanos: Long,
        startSentAtNanos: Long,
        linkOpenedAtNanos: Long?,
        sessionActive: Boolean,
        connectionAttemptSinceLinkOpened: Boolean,
    ): Iap2WiredControlClient.StartAgain {
        // An active session or a newer attempt wins over every clock check, even before the link
        // has opened.
        if (sessionActive || connectionAttemptSinceLinkOpened) return Iap2WiredControlClient.StartAgain.DONE
        val openedAt = linkOpenedAtNanos ?: return Iap2WiredControlClient.StartAgain.WAIT
        // A link that opened before this request was sent is stale.
        if (openedAt - startSentAtNanos < 0L) return Iap2WiredControlClient.StartAgain.DONE
        // Quiet window in nanoseconds: 2,000 ms × 1,000,000 = 2,000,000,000 ns measured from the
        // link opening.
        if (nowNanos - openedAt < QUIET_MILLIS * NANOS_PER_MILLI) return Iap2WiredControlClient.StartAgain.WAIT
        return Iap2WiredControlClient.StartAgain.SEND
    }
}
