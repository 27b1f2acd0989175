/*
 * Gates a cluster launch on host focus. A request launches at once when the host is focused;
 * otherwise it starts a wait that a later due check ends once focus arrives, the host is hidden or
 * the wait times out.
 */
package com.evvelin.xcertplay

class ClusterLaunchGate(private val focusWaitMillis: Long = FOCUS_WAIT_MILLIS) {
    private var awaitingFocusSince = -1L

    val awaitingFocus get() = awaitingFocusSince >= 0L

    fun request(now: Long, hostFocused: Boolean): Boolean {
        if (hostFocused) return launch()
        // Only the first unfocused request sets the start time, so repeated requests do not extend
        // the wait.
        if (awaitingFocusSince < 0L) awaitingFocusSince = now
        return false
    }

    fun due(now: Long, hostFocused: Boolean, hostVisible: Boolean): Boolean {
        val started = awaitingFocusSince.takeIf { it >= 0L } ?: return false
        // Example: waiting since 1000 with the 1500 default, a check at 2500 launches even without
        // focus.
        if (hostFocused || !hostVisible || now - started >= focusWaitMillis) return launch()
        return false
    }

    fun reset() {
        awaitingFocusSince = -1L
    }

    private fun launch(): Boolean {
        awaitingFocusSince = -1L
        return true
    }

    companion object {
        const val FOCUS_WAIT_MILLIS = 1_500L
        const val TICK_MILLIS = 100L
    }
}
