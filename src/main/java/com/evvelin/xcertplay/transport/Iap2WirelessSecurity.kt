package com.evvelin.xcertplay.transport

/** Wi-Fi security type as told to the iPhone over iAP2. */
enum class Iap2WirelessSecurity {
    NONE,
    WPA_WPA2,
    WPA3_TRANSITION,
    WPA3_ONLY,
}
