package com.evvelin.xcertplay.network

/** Why the wireless connection could not start. */
enum class WirelessStartupFailure {
    BLUETOOTH_UNUSABLE,
    WIFI_DIRECT_BESIDE_HOTSPOT,
    HOTSPOT_NOT_READY,
    HOTSPOT_CONFIGURATION,
    FIRST_TCP_TIMEOUT,
}
