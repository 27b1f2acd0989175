package com.evvelin.xcertplay

/** What to do with a stale projection. */
enum class StaleProjectionAction {
    /**
     * NONE means the stale projection is left alone.
     */
    NONE,
    FORGET,
    HAND_BACK
}
