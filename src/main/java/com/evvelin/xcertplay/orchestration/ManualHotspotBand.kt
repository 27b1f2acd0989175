package com.evvelin.xcertplay.orchestration

/** Radio band of a manually configured hotspot. */
enum class ManualHotspotBand {
    AUTO,
    GHZ_2_4,
    GHZ_5,
}
