package com.evvelin.xcertplay.orchestration

/** Which network the iPhone joins for wireless CarPlay. */
enum class WirelessHotspotMode {
    MANUAL,
    EXISTING_WIFI,
    WIFI_P2P,
    LOCAL_ONLY_HOTSPOT,
}
