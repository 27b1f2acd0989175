package com.evvelin.xcertplay.hud

/** Shape of the cluster projection, identified by its [key]. */
enum class BydClusterProjectionShape(val key: String) {
    /**
     * The key is a fixed string, so renaming a constant does not change its key.
     */
    HALF("half"),
    FULL("full"),
}
