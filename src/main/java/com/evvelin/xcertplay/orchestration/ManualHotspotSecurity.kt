package com.evvelin.xcertplay.orchestration

/** Security mode of a manually configured hotspot. */
enum class ManualHotspotSecurity {
    OPEN,
    WPA2,
    WPA3_TRANSITION,
    WPA3,
}
