package com.evvelin.xcertplay

/** Co udělat se zastaralou projekcí. */
enum class StaleProjectionAction {
    /**
     * NONE means the stale projection is left alone.
     */
    NONE,
    FORGET,
    HAND_BACK
}
