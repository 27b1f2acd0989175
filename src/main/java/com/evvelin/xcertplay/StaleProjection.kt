package com.evvelin.xcertplay

/**
 * Decide what to do with a projection recorded as held by an earlier run.
 *
 * Nothing is done while this process holds the projection, nothing is recorded, or Map Mode is on.
 * Without a projection service the flag is forgotten; otherwise the service's answer picks between handing
 * the projection back and forgetting the flag, and an unknown answer leaves everything as it is.
 */
fun staleProjectionAction(
    heldInProcess: Boolean,
    claimed: Boolean,
    mapEnabled: Boolean,
    supported: Boolean,
    projecting: () -> Boolean?
): StaleProjectionAction {
    // A projection this process holds, or one kept for Map Mode, is never handed back here.
    if (heldInProcess || !claimed || mapEnabled) return StaleProjectionAction.NONE
    if (!supported) return StaleProjectionAction.FORGET
    // An unknown answer keeps the flag, so a later run can decide.
    val live = projecting() ?: return StaleProjectionAction.NONE
    return if (live) StaleProjectionAction.HAND_BACK else StaleProjectionAction.FORGET
}
